/*
 * Adapts a native Arrow-to-Parquet writer to the ParquetWriter interface. Construction converts
 * the Avro schema to an Arrow schema, creates the native writer for the given compression codec,
 * and opens it on HDFS, OBS or the local file system, depending on the path's storage kind. Writes
 * pass each record's merge-iterator pointer to the native side. Record count and data size are
 * read back from it, and close is guarded so the native writer is closed at most once.
 */
package org.apache.hudi.io.hadoop;

import java.io.IOException;

import org.apache.avro.Schema;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.nativeio.arrow.ArrowRecord;
import org.apache.hudi.nativeio.parquet.NativeParquetArrowWriter;
import org.apache.hudi.nativeio.parquet.NativeParquetWriterFactory;
import org.apache.hudi.nativeio.schema.AvroSchemaConverter;
import org.apache.hudi.storage.StorageConfiguration;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.storage.helper.HdfsConf;
import org.apache.hudi.storage.helper.ObsConf;
import org.apache.hudi.storage.helper.StoragePathHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeParquetArrowBatchWriter implements ParquetWriter<ArrowRecord> {
  private static final Logger LOG = LoggerFactory.getLogger(NativeParquetArrowBatchWriter.class);

  private final NativeParquetArrowWriter arrowWriter;

  /**
   * Set before the native close is attempted, so a failed close is not retried by a later close()
   * or tryClose().
   */
  private boolean isClosed = false;

  public NativeParquetArrowBatchWriter(Schema schema,
                                       StoragePath storagePath,
                                       TypedProperties props,
                                       StorageConfiguration storageConf,
                                       String compressionCodec) {
    // The second argument of the conversion is null here; only the Avro schema drives the Arrow
    // schema.
    org.apache.arrow.vector.types.pojo.Schema arrowSchema = AvroSchemaConverter.convert(schema, null);

    NativeParquetWriterFactory factory = new NativeParquetWriterFactory();
    this.arrowWriter = factory.createArrowWriter(compressionCodec);
    try {
      StoragePathHelper storagePathHelper = new StoragePathHelper(storageConf, storagePath);
      String filePath = storagePathHelper.getFilePath();
      // The storage kinds are checked in order: HDFS, then OBS, then local file. Any other scheme
      // is rejected.
      if (storagePathHelper.isHdfs()) {
        HdfsConf hdfsConf = storagePathHelper.getHdfsConf();
        arrowWriter.initHdfs(
            hdfsConf.getEndpoint(),
            filePath,
            arrowSchema);
      } else if (storagePathHelper.isObs()) {
        ObsConf obsConf = storagePathHelper.getObsConf();
        // OBS needs endpoint, access key, secret key, security token and bucket in addition to the
        // path; all are taken from the storage configuration.
        arrowWriter.initObs(
            obsConf.getEndpoint(),
            obsConf.getAccessKey(),
            obsConf.getSecretKey(),
            obsConf.getSecurityToken(),
            obsConf.getBucketName(),
            filePath,
            arrowSchema);
      } else if (storagePathHelper.isFile()) {
        arrowWriter.initLocal(
            filePath,
            arrowSchema);
      } else {
        throw new UnsupportedOperationException("Unsupported storage: " + storagePathHelper.toUri());
      }
    } catch (Exception e) {
      // quietly close
      tryClose();
      // Every setup failure, including an unsupported storage kind, first closes the native writer
      // and then rethrows as HoodieException, so a partly created writer is released.
      throw new HoodieException(e);
    }
  }

  @Override
  public void write(ArrowRecord object) throws IOException {
    try {
      // Only the native pointer is passed across; the ArrowRecord object itself is not read here.
      // Native failures become IOException.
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
        isClosed = true;
        arrowWriter.close();
      } catch (Exception e) {
        throw new IOException(e);
      }
    }
  }

  /**
   * A close that swallows errors and logs them, used when construction fails and the original
   * exception must be the one thrown.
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
