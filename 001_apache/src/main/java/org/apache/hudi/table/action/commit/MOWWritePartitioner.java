/*
 * Assigns the records of a write to buckets for each partition path. It fills the bucketInfoMap,
 * partitionPathToBucket and updateLocationToBucket maps inherited from MOWUpsertPartitioner, and
 * can also record per-location counts in the profile's output stats. init walks each input
 * partition and sizes it by its inserts and updates together. A partition that fits in one bucket
 * gets a single INSERT or UPDATE bucket, and all of its update locations point to that bucket; a
 * larger partition is split by assignInserts and assignUpdates. One AtomicInteger counter is
 * shared across all partitions, so bucket numbers are handed out in sequence over the whole
 * workload.
 */
package org.apache.hudi.table.action.commit;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hudi.common.fs.FSUtils;
import org.apache.hudi.common.model.HoodieRecordLocation;
import org.apache.hudi.common.model.HoodieRecordPayload;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.table.HoodieTable;
import org.apache.hudi.table.WorkloadProfile;
import org.apache.hudi.table.WorkloadStat;

public class MOWWritePartitioner<T extends HoodieRecordPayload<T>> extends MOWUpsertPartitioner<T>  {
  public MOWWritePartitioner(WorkloadProfile profile, HoodieTable table, HoodieWriteConfig config) {
    super(profile, table, config);
  }

  @Override
  protected void init(WorkloadProfile profile) {
    Set<Map.Entry<String, WorkloadStat>> partitionStatEntries = profile.getInputPartitionPathStatMap().entrySet();
    AtomicInteger bucketNum = new AtomicInteger(0);

    for (Map.Entry<String, WorkloadStat> partitionStat : partitionStatEntries) {
      // Bucket assigned by partition
      long averageRecordSize = config.getCopyOnWriteRecordSizeEstimate();
      // Capacity comes from the configured copy-on-write record size estimate, and inserts and
      // updates are both measured against this same per-bucket limit.
      long insertRecordsPerBucket = getRecordsPerBucket(averageRecordSize, config);

      WorkloadStat workloadStat = partitionStat.getValue();
      long numInserts = workloadStat.getNumInserts();
      long numUpdates = workloadStat.getNumUpdates();

      // Inserts and updates are counted together. For example, 150 inserts plus 100 updates at 100
      // records per bucket gives ceil(2.5) = 3, which takes the split path, while 60 plus 30 gives
      // 1.
      int totalBuckets = (int) Math.ceil((1.0 * (numInserts + numUpdates)) / insertRecordsPerBucket);
      // Records of this partition do not fit into a single bucket
      if (totalBuckets > 1) {
        // Create new buckets to store insert records because the number of records exceeds one bucket's capacity
        assignInserts(bucketNum, numInserts, averageRecordSize, partitionStat.getKey());
        // Create update buckets and associate updated records with them
        assignUpdates(bucketNum, workloadStat, averageRecordSize, partitionStat.getKey());
      } else {
        // All records of this partition go into a single bucket
        if (numUpdates == 0) {
          bucketInfoMap.put(bucketNum.get(), new BucketInfo(BucketType.INSERT, FSUtils.createNewFileIdPfx(), partitionStat.getKey()));
        } else {
          // Picks the update location of this partition whose instant sorts highest, so the single
          // UPDATE bucket reuses that file id; the result is null when the partition has no update
          // locations.
          String lastFileIdInPartition = profile.getInputPartitionPathStatMap().entrySet().stream()
                  .filter(entry -> entry.getKey().equals(partitionStat.getKey()))
                  .findAny().map(e -> getLastFileId(e.getValue())).orElse(null);
          bucketInfoMap.put(bucketNum.get(), new BucketInfo(BucketType.UPDATE, lastFileIdInPartition, partitionStat.getKey()));
        }
        partitionPathToBucket.put(partitionStat.getKey(), bucketNum.get());
        // getOrDefault supplies an empty WorkloadStat for a partition with no output entry yet; it
        // is written back only when output stats are enabled.
        WorkloadStat outputWorkloadStats =  profile.getOutputPartitionPathStatMap().getOrDefault(partitionStat.getKey(), new WorkloadStat());
        for (Map.Entry<String, Pair<String, Long>> updateLocEntry : workloadStat.getUpdateLocationToCount().entrySet()) {
          // Every update location of the partition routes to this one bucket.
          updateLocationToBucket.put(updateLocEntry.getKey(), bucketNum.get());
          if (profile.hasOutputWorkLoadStats()) {
            HoodieRecordLocation hoodieRecordLocation = new HoodieRecordLocation(updateLocEntry.getValue().getKey(), updateLocEntry.getKey());
            outputWorkloadStats.addUpdates(hoodieRecordLocation, updateLocEntry.getValue().getValue());
          }
        }
        if (profile.hasOutputWorkLoadStats()) {
          profile.updateOutputPartitionPathStatMap(partitionStat.getKey(), outputWorkloadStats);
        }
        // For single-bucket partitions the counter advances only here; on the split path,
        // assignUpdates advances it once for each bucket it creates.
        bucketNum.getAndIncrement();
      }
    }
  }

  @Override
  protected void updateOutputWorkloadStats(WorkloadStat outputWorkloadStats, List<Long> recordsPerBucket, BucketInfo bucketInfo) {
    if (profile.hasOutputWorkLoadStats()) {
      // Only the last entry of recordsPerBucket is recorded, keyed by this bucket's file id prefix
      // with the literal instant string "null".
      outputWorkloadStats.addInserts(new HoodieRecordLocation("null", bucketInfo.getFileIdPrefix()), recordsPerBucket.get(recordsPerBucket.size() - 1));
    }
  }

  /**
   * Returns the update-location key whose instant compares greatest, or null when the stats hold
   * no update locations.
   */
  private static String getLastFileId(WorkloadStat workloadStat) {
    return workloadStat.getUpdateLocationToCount().entrySet().stream()
            .max(MOWWritePartitioner::compareByInstant).map(Map.Entry::getKey)
            .orElse(null);
  }

  /**
   * Orders entries by the instant string held as the pair's key, using plain lexicographic String
   * comparison.
   */
  private static int compareByInstant(Map.Entry<String,Pair<String,Long>> entry1, Map.Entry<String,Pair<String,Long>> entry2) {
    String instant1 = entry1.getValue().getKey();
    String instant2 = entry2.getValue().getKey();
    return instant1.compareTo(instant2);
  }

  /**
   * Spreads the partition's update locations round-robin over ceil(numUpdates / capacity) new
   * UPDATE buckets numbered from the current counter, then moves the counter past them.
   */
  private void assignUpdates(AtomicInteger bucketCounter, WorkloadStat workloadStat, long averageRecordSize, String partitionPath) {
    WorkloadStat outputWorkloadStats = profile.getOutputPartitionPathStatMap().getOrDefault(partitionPath, new WorkloadStat());
    long updateRecordsPerBucket = SparkHoodiePartitioner.getRecordsPerBucket(averageRecordSize, config);
    int updateBuckets = (int) Math.ceil(1.0 * workloadStat.getNumUpdates() / updateRecordsPerBucket);
    int iterator = 0;

    for (Map.Entry<String, Pair<String, Long>> updateLocEntry : workloadStat.getUpdateLocationToCount().entrySet()) {
      Long updatedRecordsInLoc = updateLocEntry.getValue().getValue();
      // Offsets cycle starting at 1, because the counter is read before the buckets below are
      // created. With 3 buckets and the counter at 5, successive locations get 6, 7, 5, 6 and so
      // on.
      updateLocationToBucket.put(updateLocEntry.getKey(), (++iterator) % updateBuckets + bucketCounter.get());
      if (profile.hasOutputWorkLoadStats()) {
        HoodieRecordLocation hoodieRecordLocation = new HoodieRecordLocation(updateLocEntry.getValue().getKey(), updateLocEntry.getKey());
        outputWorkloadStats.addUpdates(hoodieRecordLocation, updatedRecordsInLoc);
      }
    }
    for (int i = 0; i < updateBuckets; i++) {
      // Each update bucket gets a newly generated file id prefix rather than an existing file id.
      BucketInfo bucketInfo = new BucketInfo(BucketType.UPDATE, FSUtils.createNewFileIdPfx(), partitionPath);
      bucketInfoMap.put(bucketCounter.getAndIncrement(), bucketInfo);
    }
    if (profile.hasOutputWorkLoadStats()) {
      profile.updateOutputPartitionPathStatMap(partitionPath, outputWorkloadStats);
    }
  }
}
