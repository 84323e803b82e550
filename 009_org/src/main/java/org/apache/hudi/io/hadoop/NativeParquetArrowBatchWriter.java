/*
 * Writes Arrow-backed records to a Parquet file through a native writer, with the URL scheme
 * choosing HDFS, OBS or local storage. The constructor converts the Avro schema to an Arrow schema
 * and initializes the writer once. After that, write passes on each record, and the count and size
 * methods read from the native writer.
 */
package org.apache.hudi.io.hadoop;

import java.io.IOException;

import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.nativeio.arrow.ArrowRecord;
import org.apache.hudi.nativeio.parquet.NativeParquetArrowWriter;
import org.apache.hudi.nativeio.parquet.NativeParquetWriterFactory;
import org.apache.hudi.nativeio.schema.AvroSchemaConverter;
import org.apache.hudi.nativeio.util.ObsUtil;
import org.apache.avro.Schema;
import org.apache.hudi.storage.StorageConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeParquetArrowBatchWriter implements ParquetWriter<ArrowRecord> {

  private static final Logger LOG = LoggerFactory.getLogger(NativeParquetArrowBatchWriter.class);

  private final NativeParquetArrowWriter arrowWriter;
  private boolean isClosed = false;

  public NativeParquetArrowBatchWriter(
      Schema schema,
      String url,
      String filePath,
      TypedProperties props,
      StorageConfiguration storageConf) {
    // A null URL is rejected before any native writer exists, so nothing needs closing at this
    // point.
    if (url == null) {
      throw new HoodieException("Can't create native writer: url is null");
    }

    NativeParquetWriterFactory factory = new NativeParquetWriterFactory();
    arrowWriter = factory.createArrowWriter();
    org.apache.arrow.vector.types.pojo.Schema arrowSchema =
        AvroSchemaConverter.convert(schema, null);
    // Only storage initialization is guarded here: on failure, the partly set-up writer is closed
    // and the cause is rethrown as a HoodieException.
    try {
      if (url.startsWith("hdfs://")) {
        arrowWriter.initHdfs(url, filePath, arrowSchema);
      } else if (url.startsWith("obs://")) {
        String bucketNameFromConfig =
            storageConf.getString("fs.obs.bucket.name", null);
        String endpoint =
            storageConf.getString("fs.obs.endpoint", null);
        String accessKey =
            storageConf.getString("fs.obs.access.key", null);
        String secretKey =
            storageConf.getString("fs.obs.secret.key", null);
        // The bucket name comes from the URL together with fs.obs.bucket.name, and unset OBS
        // settings are passed on as null.
        String bucketName = ObsUtil.getBucketName(url, bucketNameFromConfig);
        arrowWriter.initObs(endpoint, accessKey, secretKey, bucketName, filePath, arrowSchema);
      } else if (url.startsWith("file://")) {
        arrowWriter.initLocal(filePath, arrowSchema);
      } else {
        // Any other scheme, including a URL without one, is caught below, so the writer is closed
        // before the error propagates.
        throw new UnsupportedOperationException("Unsupported url storage: " + url);
      }
    } catch (Exception e) {
      tryClose();
      throw new HoodieException(e);
    }
  }

  @Override
  public void write(ArrowRecord object) throws IOException {
    try {
      // Only the record's merge iterator pointer is handed over, and any failure is wrapped as an
      // IOException.
      arrowWriter.write(object.getMergeIteratorPointer());
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  @Override
  public long getWrittenRecordCount() {
    return arrowWriter.getRecordWritten();
  }

  @Override
  public void close() throws IOException {
    if (!isClosed) {
      try {
        // The flag is set before the native close, so a close that throws is not tried again by
        // later calls.
        isClosed = true;
        arrowWriter.close();
      } catch (Exception e) {
        throw new IOException(e);
      }
    }
  }

  /**
   * Swallows and logs close failures, so that the original construction error is the one that
   * reaches the caller.
   */
  public void tryClose() {
    try {
      close();
    } catch (Exception e) {
      LOG.error("Failed to close arrow writer.", e);
    }
  }

  @Override
  public long getDataSize() {
    return arrowWriter.getDataSize();
  }
}
