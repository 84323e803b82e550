/*
 * Buffers Flink rows column by column into an Arrow VectorSchemaRoot and passes them to a native
 * Parquet writer in batches. The constructor builds one field writer per column and initializes
 * the native writer for OBS or HDFS. writeRow fills slot rowId in every column, and once
 * bufferSize rows are held the batch is written and rowId restarts at 0, so the same vectors are
 * reused. close writes what remains, then releases the native writer and the vectors.
 */
package org.apache.hudi.io.storage.row.parquet;

import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.TimestampType;
import org.apache.hudi.io.storage.row.HoodieRowDataFileWriter;
import org.apache.hudi.io.storage.row.parquet.arrow.ArrowFieldWriter;
import org.apache.hudi.io.storage.row.parquet.arrow.ArrowFieldWriterFactory;
import org.apache.hudi.io.storage.row.parquet.arrow.ArrowFieldWriterFactoryVisitor;
import org.apache.hudi.io.storage.row.parquet.arrow.ArrowFieldWriters;
import org.apache.hudi.io.storage.row.parquet.arrow.ArrowUtils;
import org.apache.hudi.nativeio.parquet.NativeParquetArrowWriter;

public class NativeParquetRowDataWriter implements HoodieRowDataFileWriter {

  private final NativeParquetArrowWriter parquetArrowWriter;
  private final VectorSchemaRoot vectorSchemaRoot;
  private final ArrowFieldWriter[] fieldWriters;
  private final int batchSize;
  /**
   * Next free row slot in the vectors, which equals the number of rows buffered since the last
   * flush.
   */
  private int rowId;

  private NativeParquetRowDataWriter(
      RowType rowType,
      BufferAllocator bufferAllocator,
      NativeParquetArrowWriter parquetArrowWriter,
      String url,
      @Nullable String accessKey,
      @Nullable String secretKey,
      @Nullable String bucketName,
      String filePath,
      int bufferSize,
      boolean forceShiftToUtcTimestamp) {
    vectorSchemaRoot = ArrowUtils.createVectorSchemaRoot(rowType, bufferAllocator);
    fieldWriters = new ArrowFieldWriter[rowType.getFieldCount()];
    for (int i = 0; i < fieldWriters.length; i++) {
      LogicalType type = rowType.getFields().get(i).getType();
      // Timestamp columns get a dedicated writer that takes the column precision and
      // forceShiftToUtcTimestamp, and every other type gets its writer from the visitor-built
      // factory.
      if (type instanceof TimestampType) {
        fieldWriters[i] =
            new ArrowFieldWriters.TimestampWriter(
                vectorSchemaRoot.getVector(i),
                ((TimestampType) type).getPrecision(),
                null,
                type.isNullable(),
                forceShiftToUtcTimestamp);
      } else {
        fieldWriters[i] =
            ((ArrowFieldWriterFactory) type.accept(ArrowFieldWriterFactoryVisitor.INSTANCE))
                .create(vectorSchemaRoot.getVector(i), type.isNullable());
      }
    }
    this.batchSize = bufferSize;
    this.parquetArrowWriter = parquetArrowWriter;
    // OBS is chosen only when the access key, secret key and bucket name are all non-null;
    // otherwise HDFS is used.
    if (accessKey != null && secretKey != null && bucketName != null) {
      this.parquetArrowWriter.initObs(
          url, accessKey, secretKey, null, bucketName, filePath, vectorSchemaRoot.getSchema());
    } else {
      this.parquetArrowWriter.initHdfs(url, filePath, vectorSchemaRoot.getSchema());
    }
  }

  private boolean needFlushBuffer() {
    // With batchSize 3, rows fill slots 0, 1 and 2, rowId reaches 3 and the batch is flushed; a
    // batchSize of 0 or less flushes after every row.
    return rowId >= batchSize;
  }

  private void flushBuffer() {
    // Setting the row count first limits the batch to the rowId filled slots of the reused
    // vectors, and the reset lets the next rows overwrite from slot 0.
    vectorSchemaRoot.setRowCount(rowId);
    parquetArrowWriter.write(vectorSchemaRoot);
    rowId = 0;
  }

  @Override
  public boolean canWrite() {
    // No size limit is checked, so every row is accepted.
    return true;
  }

  @Override
  public void writeRow(String key, RowData row) throws IOException {
    // The key is ignored and the row is written as in writeRow(RowData).
    writeRow(row);
  }

  @Override
  public void writeRow(RowData rowData) throws IOException {
    // Iterates over the row's arity, so a row may have no more fields than the schema used to
    // build fieldWriters.
    for (int i = 0; i < rowData.getArity(); ++i) {
      fieldWriters[i].write(rowId, rowData, i);
    }
    ++rowId;
    if (needFlushBuffer()) {
      flushBuffer();
    }
  }

  @Override
  public void close() throws IOException {
    try {
      // The nested finally blocks close the native writer even if the last flush throws, and free
      // the Arrow vectors even if that close throws.
      flushBuffer();
    } finally {
      try {
        parquetArrowWriter.close();
      } finally {
        vectorSchemaRoot.close();
      }
    }
  }

  public static NativeParquetRowDataWriter getInstanceHdfs(
      RowType rowType,
      BufferAllocator bufferAllocator,
      NativeParquetArrowWriter parquetArrowWriter,
      String url,
      String filePath,
      int bufferSize,
      boolean forceShiftToUtcTimestamp) {
    return new NativeParquetRowDataWriter(
        rowType,
        bufferAllocator,
        parquetArrowWriter,
        url,
        null,
        null,
        null,
        filePath,
        bufferSize,
        forceShiftToUtcTimestamp);
  }

  /**
   * Passes the OBS credentials through, but the constructor still falls back to HDFS if any of
   * them is null.
   */
  public static NativeParquetRowDataWriter getInstanceObs(
      RowType rowType,
      BufferAllocator bufferAllocator,
      NativeParquetArrowWriter parquetArrowWriter,
      String url,
      String accessKey,
      String secretKey,
      String bucketName,
      String filePath,
      int bufferSize,
      boolean forceShiftToUtcTimestamp) {
    return new NativeParquetRowDataWriter(
        rowType,
        bufferAllocator,
        parquetArrowWriter,
        url,
        accessKey,
        secretKey,
        bucketName,
        filePath,
        bufferSize,
        forceShiftToUtcTimestamp);
  }
}
