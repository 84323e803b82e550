/*
 * Writes Arrow data to a Parquet file through a native writer, choosing HDFS, OBS or local-file
 * output from the target path. The constructor converts the Avro schema to an Arrow schema,
 * creates the native writer for the given compression codec and initialises it for the resolved
 * storage. write then passes each record's merge-iterator pointer to it, and the record count and
 * data size are read back from the native side. close can be called more than once, and every call
 * after the first is a no-op.
 */
package org.apache.hudi.io.hadoop;

import java.io.IOException;

import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.nativeio.arrow.ArrowRecord;
import org.apache.hudi.nativeio.parquet.NativeParquetArrowWriter;
import org.apache.hudi.nativeio.parquet.NativeParquetWriterFactory;
import org.apache.hudi.nativeio.schema.AvroSchemaConverter;
import org.apache.avro.Schema;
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

  private boolean isClosed = false;

  public NativeParquetArrowBatchWriter(Schema schema,
                                       StoragePath storagePath,
                                       TypedProperties props,
                                       StorageConfiguration storageConf,
                                       String compressionCodec) {
    org.apache.arrow.vector.types.pojo.Schema arrowSchema = AvroSchemaConverter.convert(schema, null);
    NativeParquetWriterFactory factory = new NativeParquetWriterFactory();
    this.arrowWriter = factory.createArrowWriter(compressionCodec);
    try {
      StoragePathHelper storagePathHelper = new StoragePathHelper(storageConf, storagePath);
      String filePath = storagePathHelper.getFilePath();
      // Storage is tested in the order HDFS, OBS, local file. Any other path throws, and the catch
      // below turns that into a HoodieException after closing the native writer.
      if (storagePathHelper.isHdfs()) {
        HdfsConf hdfsConf = storagePathHelper.getHdfsConf();
        arrowWriter.initHdfs(hdfsConf.getEndpoint(), filePath, arrowSchema);
      } else if (storagePathHelper.isObs()) {
        ObsConf obsConf = storagePathHelper.getObsConf();
        arrowWriter.initObs(obsConf.getEndpoint(), obsConf.getAccessKey(), obsConf.getSecretKey(), obsConf.getSecurityToken(), obsConf.getBucketName(), filePath, arrowSchema);
      } else if (storagePathHelper.isFile()) {
        arrowWriter.initLocal(filePath, arrowSchema);
      } else {
        throw new UnsupportedOperationException("Unsupported storage: " + storagePathHelper.toUri());
      }
    } catch (Exception e) {
      // Releases the native writer that was already created. tryClose only logs a failure to
      // close, so the initialisation error is the one that gets rethrown.
      tryClose();
      throw new HoodieException(e);
    }
  }

  @Override
  public void write(ArrowRecord object) throws IOException {
    try {
      // Only the native merge-iterator pointer is handed over, not field values. Any failure is
      // rethrown as IOException.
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
        // Set before the native close, so a close that throws is not attempted again.
        isClosed = true;
        arrowWriter.close();
      } catch (Exception e) {
        throw new IOException(e);
      }
    }
  }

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
