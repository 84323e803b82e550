/*
 * Assigns bucket numbers for the merge-on-write shuffle from a workload profile. For each input
 * partition path, it first creates INSERT buckets sized from the configured record size estimate,
 * each with a fresh file id prefix. It then creates one UPDATE bucket per updated file id. A
 * single counter numbers all buckets consecutively across paths. getPartition sends a record with
 * a current location to its file's update bucket, and sends a record without one to an insert
 * bucket of its partition path.
 */
package org.apache.hudi.table.action.commit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hudi.common.fs.FSUtils;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieRecordLocation;
import org.apache.hudi.common.model.HoodieRecordPayload;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.table.HoodieTable;
import org.apache.hudi.table.WorkloadProfile;
import org.apache.hudi.table.WorkloadStat;

import scala.Tuple2;

/**
 * Partitioner for MOW
 * @param <T>
 */
public class MOWUpsertPartitioner<T extends HoodieRecordPayload<T>> extends SparkHoodiePartitioner<T> {
    /**
     * Maps an updated file id to its bucket number.
     */
    protected final Map<String, Integer> updateLocationToBucket;
    /**
     * Maps a bucket number to its BucketInfo; its size is the number of Spark partitions.
     */
    protected final Map<Integer, BucketInfo> bucketInfoMap;
    /**
     * For each partition path, its insert buckets paired with cumulative weights, used to choose a
     * bucket for a new record.
     */
    protected final Map<String, List<InsertBucketCumulativeWeightPair>> partitionPathToInsertBucketInfos;
    /**
     * Consulted by getPartition only when a partition path has no insert bucket list.
     */
    protected final Map<String, Integer> partitionPathToBucket;
    protected final HoodieWriteConfig config;

    public MOWUpsertPartitioner(WorkloadProfile profile, HoodieTable table, HoodieWriteConfig config) {
        super(profile, table);
        Objects.requireNonNull(config, "Parameter [config] should not be null");
        updateLocationToBucket = new HashMap<>();
        this.config = config;
        bucketInfoMap = new HashMap<>();
        partitionPathToBucket = new HashMap<>();
        partitionPathToInsertBucketInfos = new HashMap<>();
        // init runs after every map is created, because it fills them.
        init(profile);
    }

    /**
     * Bucket keys, include location(old records) and each partition path(new inserts)
     */
    protected void init(WorkloadProfile profile) {
        Set<Map.Entry<String, WorkloadStat>> partitionStatEntries = profile.getInputPartitionPathStatMap().entrySet();
        // A single mutable counter, shared across the loop and the update lambda, keeps numbering
        // consecutive. For example, path A with 2 insert buckets and 1 updated file takes 0 and 1
        // for inserts and 2 for the update, so the next path starts at 3.
        AtomicInteger bucketNum = new AtomicInteger(0);
        for (Map.Entry<String, WorkloadStat> partitionStat : partitionStatEntries) {
            long averageRecordSize = config.getCopyOnWriteRecordSizeEstimate();
            WorkloadStat workloadStat = partitionStat.getValue();
            long numInserts = workloadStat.getNumInserts();
            // 处理 new inserts
            assignInserts(bucketNum, numInserts, averageRecordSize, partitionStat.getKey());
            // 处理 old record
            assignUpdates(bucketNum, workloadStat, partitionStat.getKey());
        }
    }

    /**
     * assign bucket for update
     */
    private void assignUpdates(AtomicInteger bucketCounter, WorkloadStat workloadStat, String partitionPath) {
        // A path with no updates gets no update buckets.
        if (workloadStat.getNumUpdates() == 0L) {
            return;
        }
        // 每个 location 构建一个 bucket, 该 bucket 代表该组 records 应落入对应的 location file 中
        workloadStat.getUpdateLocationToCount().keySet().forEach(updateLocation -> {
            BucketInfo bucketInfo = new BucketInfo(BucketType.UPDATE, updateLocation, partitionPath);
            // get and then getAndIncrement give both maps the same number before the counter
            // advances.
            updateLocationToBucket.put(updateLocation, bucketCounter.get());
            bucketInfoMap.put(bucketCounter.getAndIncrement(), bucketInfo);
        });
    }

    protected void assignInserts(AtomicInteger bucketCounter, long numRecords, long averageRecordSize, String partitionPath) {
        WorkloadStat outputWorkloadStats = profile.getOutputPartitionPathStatMap().getOrDefault(partitionPath, new WorkloadStat());
        // 生成 new record bucket
        long insertRecordsPerBucket = SparkHoodiePartitioner.getRecordsPerBucket(averageRecordSize, config);
        // Splits inserts by rounding up. For example, 250 inserts at 100 per bucket give 3 buckets
        // of 100, 100 and 50. Zero inserts give no buckets, yet an empty list is still stored for
        // the path.
        int insertBuckets = (int) Math.ceil(1.0 * numRecords / insertRecordsPerBucket);
        List<Long> recordsPerBucket = new ArrayList<>();
        List<Integer> bucketNumbers = new ArrayList<>();
        for (int b = 0; b < insertBuckets; b++) {
            BucketInfo bucketInfo = new BucketInfo(BucketType.INSERT, FSUtils.createNewFileIdPfx(), partitionPath);
            bucketNumbers.add(bucketCounter.get());
            bucketInfoMap.put(bucketCounter.get(), bucketInfo);
            if (b < insertBuckets -1) {
                recordsPerBucket.add(insertRecordsPerBucket);
            } else {
                // The last bucket takes the remainder: 250 - (3 - 1) * 100 = 50.
                recordsPerBucket.add(numRecords - (insertBuckets -1) * insertRecordsPerBucket);
            }
            // The hook does nothing here; subclasses can record per-bucket output stats.
            updateOutputWorkloadStats(outputWorkloadStats, recordsPerBucket, bucketInfo);
            bucketCounter.getAndIncrement();
        }
        // Output stats are written back only when the profile tracks them.
        if (profile.hasOutputWorkLoadStats()) {
            profile.updateOutputPartitionPathStatMap(partitionPath, outputWorkloadStats);
        }
        List<InsertBucketCumulativeWeightPair> insertBucketList = getInsertBucketCumulativeWeightPairs(partitionPath, profile.getWorkloadStat(partitionPath), bucketNumbers, recordsPerBucket);
        partitionPathToInsertBucketInfos.put(partitionPath, insertBucketList);
    }

    /**
     * Template Methods only
     */
    protected void updateOutputWorkloadStats(WorkloadStat outputWorkloadStats, List<Long> recordsPerBucket, BucketInfo bucketInfo) {}

    @Override
    public int numPartitions() {
        // One Spark partition per bucket, insert and update alike.
        return bucketInfoMap.size();
    }

    @Override
    public int getPartition(Object key) {
        Tuple2<HoodieKey, Option<HoodieRecordLocation>> keyLocation = (Tuple2) key;
        // First update
        if (keyLocation._2().isPresent()) {
            HoodieRecordLocation location = keyLocation._2().get();
            // A record with a location is routed by its file id alone, to the update bucket
            // created for that file.
            return updateLocationToBucket.get(location.getFileId());
        } else {
            String partitionPath = keyLocation._1().getPartitionPath();
            List<InsertBucketCumulativeWeightPair> targetBuckets = partitionPathToInsertBucketInfos.get(partitionPath);
            // No insert buckets exist for this partition path
            if (targetBuckets == null) {
                return partitionPathToBucket.get(partitionPath);
            }
            // Picks among the path's insert buckets using their cumulative weights.
            return getPartitionByBucketInfoMap(partitionPathToInsertBucketInfos, keyLocation, profile);
        }
    }

    @Override
    public BucketInfo getBucketInfo(int bucketNumber) {
        return bucketInfoMap.get(bucketNumber);
    }
}
