package org.apache.hw.row;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.avro.Schema;
import org.apache.hudi.client.model.HoodieInternalRow;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieIOException;
import org.apache.hudi.io.storage.HoodieSparkFileWriterFactory;
import org.apache.hudi.io.storage.HoodieSparkParquetStreamWriter;

/**
 * Buffers rows as a parquet file held in memory, so the bytes can be embedded as a log data block.
 * Each instance buffer can be serialized only once per init().
 */
public class InMemoryParquet {
  private ByteArrayOutputStream outputStream;
  private HoodieSparkParquetStreamWriter parquetWriter;

  private final HoodieTableMetaClient mc;
  private final HoodieWriteConfig config;
  private final Schema writeSchemaWithMetaFields;
  private int writeSize = 0;

  // in memory parquet memory size
  private long memSize = -1;

  private boolean used = false;

  public InMemoryParquet(HoodieTableMetaClient mc, HoodieWriteConfig config, Schema writeSchemaWithMetaFields) {
    this.mc = mc;
    this.config = config;
    this.writeSchemaWithMetaFields = writeSchemaWithMetaFields;
  }

  /**
   * Starts a fresh stream and writer and clears the used flag. This must be called again before
   * reusing the buffer after asByte().
   */
  public void init() {
    outputStream = new ByteArrayOutputStream();
    HoodieSparkFileWriterFactory fileWriterFactory =
            new HoodieSparkFileWriterFactory(mc.getStorage());
    try {
      parquetWriter = (HoodieSparkParquetStreamWriter) fileWriterFactory.newParquetFileWriter(
              outputStream, config, writeSchemaWithMetaFields);
    } catch (IOException ioException) {
      throw new HoodieIOException("cannot create parquet write", ioException);
    }
    used = false;
  }

  public void writeRecord(HoodieInternalRow record) throws IOException {
    checkValid();
    parquetWriter.writeRow(null, record);
    writeSize++;
    // Measuring size costs time, so it is refreshed only on every 1000th row. Between refreshes
    // getMemSize() returns the previous value, or -1 before the first refresh.
    if (writeSize % 1000 == 0) {
      // estimated memory size effected by compress algorithm is far less than actual memory size
      long estimatedMemory = parquetWriter.getDataSize();
      // HoodieSparkParquetStreamWriter memory is less than the bytes written to byte under some compress algorithm
      long actualInStream = outputStream.size();
      // The larger of the two figures is kept, because each one alone can under-report the true
      // size depending on the compression codec.
      memSize = Math.max(estimatedMemory, actualInStream);
    }
  }

  public long getMemSize() {
    return memSize;
  }

  /**
   * Closes the writer so the parquet footer is written, then returns the complete file bytes and
   * marks the buffer as used. A close failure raised in finally replaces any flush exception.
   */
  public byte[] asByte() {
    checkValid();
    try {
      outputStream.flush();
    } catch (IOException ioException) {
      throw new HoodieIOException("failed to serialize spark record", ioException);
    } finally {
      if (parquetWriter != null) {
        try {
          parquetWriter.close();
        } catch (IOException ioException) {
          throw new HoodieIOException("failed to close memory parquet write", ioException);
        }
      }
    }
    used = true;
    return outputStream.toByteArray();
  }

  // in memory parquet is used only for once for one outputStream, must init() once used
  // otherwise, will read empty file meta information
  private void checkValid() {
    if (used) {
      throw new HoodieIOException("current outputStream is already used");
    }
  }
}
