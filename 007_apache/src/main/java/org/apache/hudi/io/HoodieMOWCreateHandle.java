package org.apache.hudi.io;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hudi.client.MergedRecordInfo;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.common.deletionvector.RoaringBitmapArray;
import org.apache.hudi.common.engine.TaskContextSupplier;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieRecordDelegate;
import org.apache.hudi.common.model.HoodieRecordLocation;
import org.apache.hudi.common.model.HoodieWriteStat;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.avro.Schema;
import org.apache.hudi.table.HoodieTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A HoodieCreateHandle for MOW tables which writes merged records into a new base file and records the old
 * positions of updated records in deletion vectors.
 */
public class HoodieMOWCreateHandle<T, I, K, O> extends HoodieCreateHandle<T, I, K, O> {
  private static final Logger LOG = LoggerFactory.getLogger(HoodieMOWCreateHandle.class);
  /**
   * Keyed by the location a record was previously written to; each bitmap gathers the old row
   * positions in that file that this handle supersedes, and is written out once in close().
   */
  private final Map<HoodieRecordLocation, RoaringBitmapArray> updateDVMap = new HashMap<>();
  /**
   * Counted apart from insertRecordsWritten so setupWriteStatus can report update writes; together
   * the two equal recordsWritten.
   */
  private long updatedRecordsWritten = 0;

  public HoodieMOWCreateHandle(HoodieWriteConfig config, String instantTime, HoodieTable<T, I, K, O> hoodieTable,
                               String partitionPath, String fileId, TaskContextSupplier taskContextSupplier) {
    super(config, instantTime, hoodieTable, partitionPath, fileId, taskContextSupplier);
  }

  /**
   * Write the merged record into the file, or count it as deleted.
   *
   * @param mergedRecordInfo      Merged record info.
   * @param schema             Schema.
   */
  public void doWrite(MergedRecordInfo<T> mergedRecordInfo, Schema schema) {
    HoodieRecord<T> record = mergedRecordInfo.getRecord();
    Option<Map<String, String>> recordMetadata = record.getMetadata();
    try {
      if (!mergedRecordInfo.isDeleted()) {
        // An ignored record returns early and is neither counted nor marked as success or failure
        // in the write status.
        if (record.shouldIgnore(schema, config.getProps())) {
          return;
        }
        // Convert HoodieRecord to GenericRecord to parquet write supported
        HoodieRecord populatedRecord = this.getPopulatedRecord(record, schema);
        fileWriter.writeWithMetadata(mergedRecordInfo.getRecordKey(), populatedRecord, writeSchemaWithMetaFields);
        // The old row is marked only once the new row is written.
        addToDeletionVector(mergedRecordInfo);
        updateRecordLocation(record);
        recordsWritten++;
        // A current location means the key already existed in an earlier file, so the write counts
        // as an update rather than an insert.
        if (record.getCurrentLocation() != null){
          updatedRecordsWritten++;
        } else {
          insertRecordsWritten++;
        }
      } else {
        addToDeletionVector(mergedRecordInfo);
        recordsDeleted++;
      }
      HoodieRecordDelegate recordDelegate = HoodieRecordDelegate.create(mergedRecordInfo.getRecordKey(), record.getCurrentLocation(),
          record.getNewLocation());
      writeStatus.markSuccess(recordDelegate, recordMetadata);
      // deflate record payload after recording success. This will help users access payload as a
      // part of marking
      // record successful.
      record.deflate();
    } catch (Throwable t) {
      // Failures are recorded per record and not rethrown, so one bad record does not abort the
      // rest of the file.
      writeStatus.markFailure(mergedRecordInfo.getRecordKey().getRecordKey(), mergedRecordInfo.getRecordKey().getPartitionPath(),t);
      LOG.error("Error writing record " + record, t);
    }
  }

  // In MOW table flow, all records will be written into parquet file.
  // Add the old position to the deletion vector of the current location if the record has both.
  private void addToDeletionVector(MergedRecordInfo<T> mergedRecordInfo) {
    HoodieRecord<T> record = mergedRecordInfo.getRecord();
    if (record.getCurrentLocation() != null && mergedRecordInfo.getOldPosition() != null) {
      // The new bitmap is stored only by putIfAbsent below; an existing bitmap is changed in
      // place, so both paths leave the map holding the updated set.
      RoaringBitmapArray deletionVector = updateDVMap.getOrDefault(record.getCurrentLocation(), new RoaringBitmapArray());
      deletionVector.add(mergedRecordInfo.getOldPosition());
      updateDVMap.putIfAbsent(record.getCurrentLocation(), deletionVector);
    }
  }

  /**
   * Write deletion vector then call super close() to write record block.
   */
  @Override
  public List<WriteStatus> close() {
    // Deletion vectors must be written before super.close() finalizes the write status.
    writeDeletionVectors(updateDVMap);
    return super.close();
  }

  @Override
  protected void setupWriteStatus() throws IOException {
    HoodieWriteStat stat = writeStatus.getStat();
    // Set before super.setupWriteStatus() so the stat carries the update count when the parent
    // fills in the remaining fields.
    stat.setNumUpdateWrites(updatedRecordsWritten);
    super.setupWriteStatus();
  }
}
