/*
 * Writes Avro records straight into a new file, adding Hudi commit metadata fields to each record
 * before passing it to the inherited file writer. writeIter feeds every element of an iterator
 * into the two-argument write with no HoodieRecord, so status updates carry no record reference.
 * Each call updates the inherited write and delete counters and the writeStatus. The no-argument
 * write is not supported and always throws.
 */
package org.apache.hudi.io;

import java.util.Iterator;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.IndexedRecord;
import org.apache.hudi.common.engine.TaskContextSupplier;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieRecordPayload;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.table.HoodieTable;

/**
 * A HoodieCreateHandle that writes Avro records directly into the new file.
 */
@NotThreadSafe
public class HoodieSparkCreateHandle<T extends HoodieRecordPayload, I, K, O> extends HoodieCreateHandle<T, I, K, O> {

  public HoodieSparkCreateHandle(HoodieWriteConfig config, String instantTime, HoodieTable<T, I, K, O> hoodieTable,
                                 String partitionPath, String fileId, TaskContextSupplier taskContextSupplier) {
    super(config, instantTime, hoodieTable, partitionPath, fileId, taskContextSupplier);

  }

  /**
   * A null element from the iterator becomes an empty Option and is counted as a delete rather
   * than written.
   */
  public void writeIter(Iterator<IndexedRecord> avroRecord) {
    while (avroRecord.hasNext()) {
      write(null, Option.ofNullable(avroRecord.next()));
    }
  }

  /**
   * Perform the actual writing of the given record into the backing file.
   */
  @Override
  public void write(HoodieRecord record, Option<IndexedRecord> avroRecord) {
    try {
      if (avroRecord.isPresent()) {
        // Records equal to the IGNORE_RECORD sentinel are dropped before any counter or
        // writeStatus update.
        if (avroRecord.get().equals(IGNORE_RECORD)) {
          return;
        }
        // Convert GenericRecord to GenericRecord with hoodie commit metadata in schema
        GenericRecord genericRecord = (GenericRecord) avroRecord.get();
        // The key is read from the incoming record's own key metadata field, so a null value there
        // throws on toString and the catch below records it as a failure.
        fileWriter.writeAvro(genericRecord.get(HoodieRecord.RECORD_KEY_METADATA_FIELD).toString(),
            rewriteRecordWithMetadata((GenericRecord) avroRecord.get(), path.getName()));
        recordsWritten++;
        insertRecordsWritten++;
      } else {
        // An empty Option stands for a delete: only the counter moves and nothing is written to
        // the file.
        recordsDeleted++;
      }
      writeStatus.markSuccess(null, Option.empty());
    } catch (Throwable t) {
      writeStatus.markFailure(null, t, Option.empty());
    }
  }
  /**
   * Not supported by this handle.
   */
  @Override
  public void write() {
    throw new UnsupportedOperationException("failed to support log bitCast write");
  }

  @Override
  protected String makeWriteToken() {
    return super.makeWriteToken() + "-s";
  }
}
