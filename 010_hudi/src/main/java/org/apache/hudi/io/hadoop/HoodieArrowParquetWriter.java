/*
 * Writes the Arrow data carried by HoodieArrowRecord instances into a Parquet file through the
 * base Parquet writer. Both write paths unwrap the record to its ArrowRecord. The record count is
 * read from the underlying writer.
 */
package org.apache.hudi.io.hadoop;

import java.io.IOException;
import java.util.Properties;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.avro.Schema;
import org.apache.hudi.avro.HoodieAvroWriteSupport;
import org.apache.hudi.common.engine.TaskContextSupplier;
import org.apache.hudi.common.model.HoodieArrowRecord;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.io.storage.HoodieFileWriter;
import org.apache.hudi.io.storage.HoodieParquetConfig;
import org.apache.hudi.nativeio.arrow.ArrowRecord;
import org.apache.hudi.storage.StoragePath;

/**
 * Parquet file writer for {@link HoodieArrowRecord}s, writing their underlying {@link ArrowRecord} data.
 */
@NotThreadSafe
public class HoodieArrowParquetWriter
    extends HoodieBaseParquetWriter<ArrowRecord>
    implements HoodieFileWriter {

  /**
   * Only the schema, file and Parquet config are passed on; the instant time, task context and
   * meta-field flag are accepted but not stored.
   */
  public HoodieArrowParquetWriter(
      Schema schema,
      StoragePath file,
      HoodieParquetConfig<HoodieAvroWriteSupport> parquetConfig,
      String instantTime,
      TaskContextSupplier taskContextSupplier,
      boolean populateMetaFields) throws IOException {
    super(schema, file, parquetConfig);
  }

  @Override
  public void writeWithMetadata(HoodieKey key, HoodieRecord record, Schema schema, Properties props) throws IOException {
    // The key, schema and properties are not used. The record must be a HoodieArrowRecord whose
    // data is an ArrowRecord, or the casts throw ClassCastException.
    super.write(((ArrowRecord) ((HoodieArrowRecord)record).getData()));
  }

  @Override
  public void write(String recordKey, HoodieRecord record, Schema schema, Properties props) throws IOException {
    // Writes straight to the underlying writer and adds that writer's running total to
    // writtenRecordCount.
    parquetWriter.write(((HoodieArrowRecord)record).getData());
    writtenRecordCount.addAndGet(parquetWriter.getWrittenRecordCount());
  }

  @Override
  public void close() throws IOException {
    super.close();
  }

  @Override
  public long getWrittenRecordCount() {
    return parquetWriter.getWrittenRecordCount();
  }
}
