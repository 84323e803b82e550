/*
 * Assigns each upserted record to a numbered output bucket, one per RDD partition, and describes
 * each bucket as an insert into a new file or an update of an existing file. The constructor runs
 * init once over the profile's per-partition statistics. A partition that fits in one bucket gets
 * a single shared bucket, while a larger one gets insert buckets sized from the configured record
 * size estimate plus one update bucket per existing file id. getPartition then routes a record by
 * its known file location or, for a new record, by its partition path, and getBucketInfo returns
 * the bucket's description. When the profile keeps output statistics, each assignment also records
 * its planned inserts and updates there.
 */
package org.apache.hudi.table.action.commit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hudi.common.fs.FSUtils;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieRecordLocation;
import org.apache.hudi.common.model.HoodieRecordPayload;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.table.HoodieTable;
import org.apache.hudi.table.WorkloadProfile;
import org.apache.hudi.table.WorkloadStat;

import scala.Tuple2;

/**
 * Packs incoming records to be upserted, into buckets (1 bucket = 1 RDD partition).
 */
public class MOWUpsertPartitioner<T extends HoodieRecordPayload<T>> extends SparkHoodiePartitioner<T> {

  /**
   * Helps decide which bucket an incoming update should go to.
   */
  private final HashMap<String, Integer> updateLocationToBucket = new HashMap<>();

  /**
   * 保存了所有的bucketInfo
   */
  private final HashMap<Integer, BucketInfo> bucketInfoMap;

  /**
   * Keep track of all Insert buckets for incoming records.
   */
  private final HashMap<String, List<InsertBucketCumulativeWeightPair>> partitionPathToInsertBucketInfos;

  /**
   * Keep track of the single bucket of partitions whose records fit into one bucket.
   */
  private final HashMap<String, Integer> partitionPathToBucket;

  /**
   * Supplies the record size estimate used to size every bucket, in both the single-bucket and
   * split paths.
   */
  protected final HoodieWriteConfig config;

  /**
   * The maps must be created before init runs because init fills all of them; the bucket layout is
   * fixed once construction finishes.
   */
  public MOWUpsertPartitioner(WorkloadProfile profile, HoodieTable table, HoodieWriteConfig config) {
    super(profile, table);
    this.config = config;
    bucketInfoMap = new HashMap<>();
    partitionPathToBucket = new HashMap<>();
    partitionPathToInsertBucketInfos = new HashMap<>();
    init(profile);
  }

  private void init(WorkloadProfile profile) {
    Set<Map.Entry<String, WorkloadStat>> partitionStatEntries = profile.getInputPartitionPathStatMap().entrySet();
    // One counter is shared with assignInserts and assignUpdates, which advance it once per bucket
    // they create, so bucket numbers run from 0 without gaps across all partitions.
    AtomicInteger bucketNum = new AtomicInteger(0);
    for (Map.Entry<String, WorkloadStat> partitionStat : partitionStatEntries) {
      long averageRecordSize = this.config.getCopyOnWriteRecordSizeEstimate();
      long insertRecordsPerBucket = getRecordsPerBucket(averageRecordSize, config);

      WorkloadStat workloadStat = partitionStat.getValue();
      long numInserts = workloadStat.getNumInserts();
      long numUpdates = workloadStat.getNumUpdates();

      // Inserts and updates together decide the split: with 100 records per bucket, 150 inserts
      // plus 30 updates give ceil(1.8) = 2 and take the split path, while 40 plus 30 give 1 and
      // share one bucket.
      int totalBuckets = (int) Math.ceil(1.0 * (numInserts + numUpdates) / insertRecordsPerBucket);
      if (totalBuckets > 1) {
        // Allocate inserts
        assignInserts(bucketNum, numInserts, averageRecordSize, partitionStat.getKey());
        // Allocate updates
        assignUpdates(bucketNum, workloadStat, averageRecordSize, partitionStat.getKey());
        // The helpers have already advanced the counter for every bucket they made, so the
        // single-bucket steps below, including the increment at the end, must be skipped.
        continue;
      }

      // A partition with no records at all also reaches this branch, since ceil(0) = 0, and still
      // gets one INSERT bucket under a fresh file id.
      if (numUpdates==0) {
        // 没有更新数据，那第一个bucket是INSERT类型
        bucketInfoMap.put(bucketNum.get(), new BucketInfo(BucketType.INSERT, newFileId(), partitionStat.getKey()));
      } else {
        // Picks, from this partition's update locations, the file id whose instant is greatest; it
        // is null only when the location map is empty.
        String lastFileIdInPartition = profile.getInputPartitionPathStatMap().entrySet().stream()
            .filter(entry->entry.getKey().equals(partitionStat.getKey()))
            .findAny()
            .map(MOWUpsertPartitioner::getLastFileId)
            .orElse(null);
        // Updates aimed at every other file id in the partition are also sent to this one bucket
        // by the loop below.
        bucketInfoMap.put(bucketNum.get(), new BucketInfo(BucketType.UPDATE, lastFileIdInPartition, partitionStat.getKey()));
      }
      partitionPathToBucket.put(partitionStat.getKey(), bucketNum.get());

      WorkloadStat outputWorkloadStats = profile.getOutputPartitionPathStatMap().getOrDefault(partitionStat.getKey(), new WorkloadStat());
      for (Map.Entry<String, Pair<String, Long>> updateLocEntry :
          workloadStat.getUpdateLocationToCount().entrySet()) {
        // Every update file id of this partition maps to the same single bucket number.
        updateLocationToBucket.put(updateLocEntry.getKey(), bucketNum.get());
        if (profile.hasOutputWorkLoadStats()) {
          HoodieRecordLocation hoodieRecordLocation = new HoodieRecordLocation(updateLocEntry.getValue().getKey(), updateLocEntry.getKey());
          outputWorkloadStats.addUpdates(hoodieRecordLocation, updateLocEntry.getValue().getValue());
        }
      }

      if (profile.hasOutputWorkLoadStats()) {
        profile.updateOutputPartitionPathStatMap(partitionStat.getKey(), outputWorkloadStats);
      }
      // Incremented only after all maps are written, so they all hold the same number for this
      // partition.
      bucketNum.getAndIncrement();
    }
  }
  /**
   * Chooses by the instant in each entry's value pair, not by file id.
   */
  private static String getLastFileId(Map.Entry<String, WorkloadStat> workloadStatEntry){
    return workloadStatEntry.getValue().getUpdateLocationToCount().entrySet().stream()
        .max(MOWUpsertPartitioner::compareByInstant)
        .map(Map.Entry::getKey)
        .orElse(null);
  }
  /**
   * Instants are compared as plain strings, so the order is lexicographic.
   */
  private static int compareByInstant(Map.Entry<String, Pair<String, Long>> entry1, Map.Entry<String, Pair<String, Long>> entry2) {
    String instant1 = entry1.getValue().getKey();
    String instant2 = entry2.getValue().getKey();
    return instant1.compareTo(instant2);
  }
  private String newFileId() {
    return FSUtils.createNewFileIdPfx();
  }

  private void assignUpdates(AtomicInteger bucketCounter, WorkloadStat workloadStat, long averageRecordSize, String partitionPath) {
    WorkloadStat outputWorkloadStats = profile.getOutputPartitionPathStatMap().getOrDefault(partitionPath, new WorkloadStat());
    // each update location gets its own update bucket
    long updateRecordsPerBucket = getRecordsPerBucket(averageRecordSize, config);

    int updateBuckets = (int) Math.ceil(1.0 * workloadStat.getNumUpdates() /updateRecordsPerBucket);
    int iterator = 0;
    for (Map.Entry<String, Pair<String, Long>> updateLocEntry :
        workloadStat.getUpdateLocationToCount().entrySet()) {
      // This count is used only for the output statistics, not for bucket numbering.
      Long updatedRecordsInLoc = updateLocEntry.getValue().getValue();
      // Each update file id gets its own bucket, offset by the first free bucket number. With 3
      // file ids starting at 5 the locations go to 5, 6 and 7.
      updateLocationToBucket.put(updateLocEntry.getKey(), bucketCounter.get() + iterator++);
      if (profile.hasOutputWorkLoadStats()) {
        HoodieRecordLocation hoodieRecordLocation = new HoodieRecordLocation(updateLocEntry.getValue().getKey(), updateLocEntry.getKey());
        outputWorkloadStats.addUpdates(hoodieRecordLocation, updatedRecordsInLoc);
      }
    }

    // The counter is only advanced here, which is why the loop above adds an offset to get();
    // iterator now equals the number of update file ids.
    for (int i = 0; i < iterator; i++) {
      // Update bucket i is labelled with the i-th file id in the map's key iteration order. That
      // is the same order used above.
      String updateLocation = new ArrayList<>(workloadStat.getUpdateLocationToCount().keySet()).get(i);
      BucketInfo bucketInfo = new BucketInfo(BucketType.UPDATE, updateLocation, partitionPath);
      bucketInfoMap.put(bucketCounter.getAndIncrement(), bucketInfo);
    }

    if (profile.hasOutputWorkLoadStats()) {
      profile.updateOutputPartitionPathStatMap(partitionPath, outputWorkloadStats);
    }
  }

  private void assignInserts(AtomicInteger bucketCounter, long numRecords, long averageRecordSize, String partitionPath) {
    WorkloadStat outputWorkloadStats = profile.getOutputPartitionPathStatMap().getOrDefault(partitionPath, new WorkloadStat());
    // for new inserts, compute buckets depending on how many records we have for each partition

    long insertRecordsPerBucket = getRecordsPerBucket(averageRecordSize, config);

    //当前Partition有多少条记录，需要几个bucket
    int insertBuckets = (int) Math.ceil(1.0 * numRecords / insertRecordsPerBucket);

    List<Long> recordsPerBucket = new ArrayList<>();
    List<Integer> bucketNumbers = new ArrayList<>();
    // Every bucket but the last holds the full per-bucket count and the last takes the rest: 250
    // records at 100 per bucket give 3 buckets of 100, 100 and 50.
    for (int b = 0; b < insertBuckets; b++) {
      BucketInfo bucketInfo = new BucketInfo(BucketType.INSERT, newFileId(), partitionPath);
      bucketNumbers.add(bucketCounter.get());
      bucketInfoMap.put(bucketCounter.get(), bucketInfo);
      if (b < insertBuckets - 1) {
        recordsPerBucket.add(insertRecordsPerBucket);
      } else {
        recordsPerBucket.add(numRecords -  (insertBuckets - 1) * insertRecordsPerBucket);
      }
      if (profile.hasOutputWorkLoadStats()) {
        // Records the planned inserts under the bucket's new file id prefix, with the literal
        // string "null" in the instant position.
        outputWorkloadStats.addInserts(new HoodieRecordLocation("null", bucketInfo.getFileIdPrefix()), recordsPerBucket.get(recordsPerBucket.size() - 1));
      }

      bucketCounter.getAndIncrement();
    }
    if (profile.hasOutputWorkLoadStats()) {
      profile.updateOutputPartitionPathStatMap(partitionPath, outputWorkloadStats);
    }

    // Bucket numbers and record counts are passed in the same creation order; the resulting list
    // is what getPartition uses for new records of this partition.
    List<InsertBucketCumulativeWeightPair> insertBucketList = getInsertBucketCumulativeWeightPairs(
        partitionPath,
        profile.getWorkloadStat(partitionPath),
        bucketNumbers,
        recordsPerBucket
    );
    partitionPathToInsertBucketInfos.put(partitionPath, insertBucketList);
  }

  @Override
  public int numPartitions() {
    // Bucket numbers run without gaps from 0, so the map's size is also one more than the highest
    // bucket number.
    return bucketInfoMap.size();
  }

  @Override
  public int getPartition(Object key) {
    // Each key pairs the record key with its current location, present only when the record
    // already exists in a file.
    Tuple2<HoodieKey, Option<HoodieRecordLocation>> keyLocation = (Tuple2<HoodieKey, Option<HoodieRecordLocation>>) key;
    //如果这里能读取到Location，说明是之前的更新了,直接去读bucket
    if (keyLocation._2().isPresent()) {
      HoodieRecordLocation location = keyLocation._2().get();
      // Known records go to the bucket registered for their file id, whether in the single-bucket
      // or the split path.
      return updateLocationToBucket.get(location.getFileId());
    } else {
      //新插入的记录
      String partitionPath = keyLocation._1().getPartitionPath();
      List<InsertBucketCumulativeWeightPair> targetBuckets = partitionPathToInsertBucketInfos.get(partitionPath);
      //如果该分区已经有bucket存在，就走bucket,如果没有就去读默认的bucketInfo
      if (targetBuckets==null){
        return partitionPathToBucket.get(partitionPath);
      }else {
        return getPartitionByBucketInfoMap(partitionPathToInsertBucketInfos, keyLocation,profile);
      }
    }
  }


  @Override
  public BucketInfo getBucketInfo(int bucketNumber) {
    // Returns null for a number that no bucket was created for.
    return bucketInfoMap.get(bucketNumber);
  }


}
