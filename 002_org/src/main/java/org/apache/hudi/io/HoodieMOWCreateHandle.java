/*
 * A create handle for merge-on-write tables. It writes merged records into a new file and, for
 * each record that replaces or deletes a row in an existing file, notes that row's position in a
 * bitmap kept per old file location. doWrite is called once per record. close first flushes the
 * collected bitmaps through writeDeletionVectors and then runs the base close. setupWriteStatus
 * puts the update count on the write stat before the base class fills in the rest.
 */
package org.apache.hudi.io;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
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
import org.apache.hudi.table.HoodieTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HoodieMOWCreateHandle<T, I, K, O> extends HoodieCreateHandle<T, I, K, O> {

  private static final Logger LOG = LoggerFactory.getLogger(HoodieMOWCreateHandle.class);
  /**
   * Holds one bitmap per old file location; positions accumulate across doWrite calls until close.
   */
  private final Map<HoodieRecordLocation, RoaringBitmapArray> updateDVMap;
  private long updatedRecordsWritten = 0;

  public HoodieMOWCreateHandle(HoodieWriteConfig config, String instantTime, HoodieTable<T, I, K, O> hoodieTable,
      String partitionPath, String fileId, TaskContextSupplier taskContextSupplier) {
    super(config, instantTime, hoodieTable, partitionPath, fileId, taskContextSupplier);
    updateDVMap = new HashMap<>();
  }

  public void doWrite(MergedRecordInfo<T> mergedRecordInfo, Schema schema) {
    HoodieRecord<T> record = mergedRecordInfo.getRecord();
    Option<Map<String, String>> recordMetadata = record.getMetadata();
    try {
      if (!mergedRecordInfo.isDeleted()) {
        if (record.shouldIgnore(schema, config.getProps())) {
          return;
        }
        HoodieRecord populatedRecord = getPopulatedRecord(record, schema);
        fileWriter.writeWithMetadata(mergedRecordInfo.getRecordKey(), populatedRecord, writeSchemaWithMetaFields);
        // The old row is marked only once the new row is written.
        addToDeletionVector(mergedRecordInfo);
        updateRecordLocation(record);
        recordsWritten++;

        // A record that already had a location counts as an update, otherwise as an insert; both
        // kinds also count in recordsWritten.
        if (record.getCurrentLocation() != null) {
          updatedRecordsWritten ++;
        } else {
          insertRecordsWritten ++;
        }
      } else {
        // A delete writes nothing to the new file; it only marks the old row's position.
        addToDeletionVector(mergedRecordInfo);
        recordsDeleted++;
      }
      HoodieRecordDelegate recordDelegate =
          HoodieRecordDelegate.create(mergedRecordInfo.getRecordKey(), record.getCurrentLocation(), record.getNewLocation());
      writeStatus.markSuccess(recordDelegate, recordMetadata);
      // Releases the record's data once its outcome has been reported to the write status.
      record.deflate();
    } catch (Throwable t) {
      // Not throwing exception from here; the failure is recorded in the write status
      writeStatus.markFailure(mergedRecordInfo.getRecordKey().getRecordKey(), mergedRecordInfo.getRecordKey().getPartitionPath(), t);
      LOG.error("Error writing record " + record, t);
    }
  }

  private void addToDeletionVector(MergedRecordInfo<T> mergedRecordInfo) {
    HoodieRecord<T> record = mergedRecordInfo.getRecord();
    // Rows with no prior location (pure inserts) or with no known old position are skipped. For a
    // new location, getOrDefault yields a fresh bitmap and putIfAbsent stores it. For a known
    // location, the stored bitmap is mutated in place, so the map already holds the addition.
    if (record.getCurrentLocation() != null && mergedRecordInfo.getOldPosition() != null) {
      RoaringBitmapArray deletionVector = updateDVMap.getOrDefault(record.getCurrentLocation(), new RoaringBitmapArray());
      deletionVector.add(mergedRecordInfo.getOldPosition());
      updateDVMap.putIfAbsent(record.getCurrentLocation(), deletionVector);
    }
  }

  @Override
  public List<WriteStatus> close() {
    // Bitmaps gathered by doWrite are written before the base close runs; if doWrite was never
    // called, an empty map is passed.
    writeDeletionVectors(updateDVMap);
    return super.close();
  }

  @Override
  protected void setupWriteStatus() throws IOException {
    HoodieWriteStat stat = writeStatus.getStat();
    // Set before super.setupWriteStatus, so the update count sits on the same stat the base class
    // finishes.
    stat.setNumUpdateWrites(updatedRecordsWritten);
    super.setupWriteStatus();
  }
}
