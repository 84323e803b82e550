/*
 * Writes rows for one file while tracking the record keys it has seen. For each key it may add the
 * key to a Bloom filter, and it keeps the lexicographically smallest and largest keys. At
 * finalization these are copied onto the write stat, but only when that stat is a
 * HoodieMOWWriteStatus. Whether the filter is used is read from the config once, in the
 * constructor.
 */
package org.apache.hudi.io.storage.row;

import org.apache.hudi.common.model.HoodieMOWWriteStatus;
import org.apache.hudi.common.model.HoodieWriteStat;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.table.HoodieTable;
import org.apache.spark.sql.MowUpsertExec$;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.util.sketch.BloomFilter;

public class HoodieMOWRowCreateHandle extends HoodieRowCreateHandle {

  /**
   * Each handle owns its own filter, which collects every key written through it until
   * finalizeWriteStatus serializes it.
   */
  private final BloomFilter bloomFilter = MowUpsertExec$.MODULE$.createBloomFilter();
  private boolean enableBloomFilter;
  private String maxRecord = null;
  private String minRecord = null;

  public HoodieMOWRowCreateHandle(
      HoodieTable table, HoodieWriteConfig writeConfig, String partitionPath, String fileId, String instantTime, int taskPartitionId, long taskId, long taskEpochId,
      StructType structType, boolean shouldPreserveHoodieMetadata) {
    super(table, writeConfig, partitionPath, fileId, instantTime, taskPartitionId, taskId, taskEpochId, structType, shouldPreserveHoodieMetadata);
    enableBloomFilter = writeConfig.enableBloomFilterWrite();
  }

  @Override
  protected void prepareWriteStatForRecord(String recordKey) {
    if (enableBloomFilter) {
      bloomFilter.putString(recordKey);
    }
    // Min and max use String.compareTo, so ordering is by character, not by number: given keys
    // "a10" and "a9", the max becomes "a9".
    if (maxRecord == null) {
      maxRecord = recordKey;
    } else {
      if (maxRecord.compareTo(recordKey) < 0) {
        maxRecord = recordKey;
      }
    }
    if (minRecord == null) {
      minRecord = recordKey;
    } else {
      if (minRecord.compareTo(recordKey) > 0) {
        minRecord = recordKey;
      }
    }
  }

  @Override
  protected void finalizeWriteStatus(HoodieWriteStat stat) {
    // Any other stat type is left untouched, so no filter or key range is recorded for it.
    if (stat instanceof HoodieMOWWriteStatus) {
      HoodieMOWWriteStatus mowWriteStat = (HoodieMOWWriteStatus) stat;
      if (enableBloomFilter) {
        mowWriteStat.setBloomFilterBytes(MowUpsertExec$.MODULE$.serializeBloomFilter(bloomFilter));
      }
      // An empty key is never stored as min or max, and if no record was written both stay null
      // and the stat keeps whatever range it had.
      if (minRecord != null && !minRecord.isEmpty()) {
        mowWriteStat.setMinRecordKey(minRecord);
      }
      if (maxRecord != null && !maxRecord.isEmpty()) {
        mowWriteStat.setMaxRecordKey(maxRecord);
      }
    }
  }

}
