/*
 * Adapts a Parquet base-file writer to records that carry Arrow data. Each incoming record is cast
 * to HoodieArrowRecord, and its ArrowRecord payload is handed to the writer inherited from
 * HoodieBaseParquetWriter. Closing is delegated to the superclass, and the record count is read
 * back from the underlying writer.
 */
package org.apache.hudi.io.hadoop;

import java.io.IOException;
import java.util.Properties;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.hudi.avro.HoodieAvroWriteSupport;
import org.apache.hudi.common.engine.TaskContextSupplier;
import org.apache.hudi.common.model.HoodieArrowRecord;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.io.storage.HoodieFileWriter;
import org.apache.hudi.io.storage.HoodieParquetConfig;
import org.apache.hudi.nativeio.arrow.ArrowRecord;
import org.apache.avro.Schema;
import org.apache.hudi.storage.StoragePath;

@NotThreadSafe
public class HoodieArrowParquetWriter extends HoodieBaseParquetWriter<ArrowRecord> implements HoodieFileWriter {

  public HoodieArrowParquetWriter(Schema schema,
                                  StoragePath file,
                                  HoodieParquetConfig<HoodieAvroWriteSupport> parquetConfig,
                                  String instantTime,
                                  TaskContextSupplier taskContextSupplier,
                                  boolean populateMetaFields) throws IOException {
    super(schema, file, parquetConfig);
  }

  @Override
  public void writeWithMetadata(HoodieKey key,
                                HoodieRecord record,
                                Schema schema,
                                Properties props) throws IOException {
    // Key, schema and props are ignored. A record that is not a HoodieArrowRecord fails here with
    // ClassCastException.
    super.write((ArrowRecord) ((HoodieArrowRecord) record).getData());
  }

  @Override
  public void write(String recordKey,
                    HoodieRecord record,
                    Schema schema,
                    Properties props) throws IOException {
    // Unlike writeWithMetadata, this skips the superclass write and goes straight to the inherited
    // parquetWriter.
    parquetWriter.write(((HoodieArrowRecord) record).getData());
    writtenRecordCount.addAndGet(parquetWriter.getWrittenRecordCount());
  }

  @Override
  public void close() throws IOException {
    super.close();
  }

  @Override
  public long getWrittenRecordCount() {
    // Reports the underlying writer's own count, not the writtenRecordCount field that write
    // updates.
    return parquetWriter.getWrittenRecordCount();
  }
}
