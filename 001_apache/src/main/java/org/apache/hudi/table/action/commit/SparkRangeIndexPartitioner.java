/*
 * Spark partitioner that sends each record to the file group it was tagged with. The constructor
 * collects the file ids in the workload profile's update locations for each partition path. It
 * then numbers every (partition path, file id) pair consecutively from zero, and those numbers are
 * the Spark partitions. getBucketInfo turns a number back into an update or insert bucket.
 * getPartition maps a tuple of record key and location to the same numbering.
 */
package org.apache.hudi.table.action.commit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.hudi.common.engine.HoodieEngineContext;
import org.apache.hudi.common.model.FileSlice;
import org.apache.hudi.common.model.HoodieFileGroupId;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieRecordLocation;
import org.apache.hudi.common.model.HoodieRecordPayload;
import org.apache.hudi.common.model.WriteOperationType;
import org.apache.hudi.common.table.view.TableFileSystemView;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.index.range.RangeId;
import org.apache.hudi.table.HoodieTable;
import org.apache.hudi.table.WorkloadProfile;
import org.apache.hudi.table.WorkloadStat;

import scala.Tuple2;

/**
 * This a partitioner for range index
 */
public class SparkRangeIndexPartitioner<T extends HoodieRecordPayload<T>> extends SparkHoodiePartitioner<T> {
  /**
   * These two inverse maps are filled together in assignUpdates, so a partition id and its file
   * group always point at each other.
   */
  private Map<HoodieFileGroupId, Integer> fileGroupIdToPartitionId = new HashMap<>();
  private Map<Integer, HoodieFileGroupId> partitionIdTofileGroupId = new HashMap<>();
  /**
   * File ids per partition path; this also limits which latest file slices getAllLastetFileSlices
   * returns.
   */
  private Map<String, Set<String>> partitionPathToFileIds = new HashMap<>();

  public SparkRangeIndexPartitioner(WorkloadProfile profile,
                                    HoodieEngineContext context, HoodieTable table,
                                    HoodieWriteConfig writeConfig) {
    super(profile, table);
    assignUpdates(profile);
  }

  private void assignUpdates(WorkloadProfile profile) {
    partitionPathToFileIds = new HashMap<>();
    Set<Map.Entry<String, WorkloadStat>> partitionStatEntries = profile.getInputPartitionPathStatMap().entrySet();
    for (Map.Entry<String, WorkloadStat> partitionStat: partitionStatEntries) {
      // Every partition path in the profile gets a set, even one with no update locations, but
      // such a path receives no partition id.
      if (!partitionPathToFileIds.containsKey(partitionStat.getKey())) {
        partitionPathToFileIds.put(partitionStat.getKey(), new HashSet<>());
      }
      // The keys of the update location map are file ids; the set drops duplicates so each file
      // group is numbered once.
      for (Map.Entry<String, Pair<String, Long>> updateLocEntry: partitionStat.getValue().getUpdateLocationToCount().entrySet()) {
        partitionPathToFileIds.get(partitionStat.getKey()).add(updateLocEntry.getKey());
      }
    }
    // assign a consecutive partition id to every file group that gets written
    int partionId = 0;
    // Ids follow the map's iteration order. For example, paths with two and one file ids yield ids
    // 0, 1 and 2, and numPartitions returns 3.
    for (Map.Entry<String, Set<String>> partitionPathToFileId: partitionPathToFileIds.entrySet()) {
      String partitionPath = partitionPathToFileId.getKey();
      Set<String> fileIds = partitionPathToFileId.getValue();
      for (String fileId: fileIds) {
        HoodieFileGroupId fileGroupId = new HoodieFileGroupId(partitionPath, fileId);
        fileGroupIdToPartitionId.put(fileGroupId, partionId);
        partitionIdTofileGroupId.put(partionId, fileGroupId);
        partionId ++;
      }
    }
  }

  @Override
  public Map<String, Map<String, FileSlice>> getAllLastetFileSlices() {
    Map<String, Map<String, FileSlice>> allfileSlices = new HashMap<>();
    TableFileSystemView.SliceView rtView = table.getSliceView();
    for (Map.Entry<String, Set<String>> entry: partitionPathToFileIds.entrySet()) {
      String partitionPath = entry.getKey();
      Set<String> fileIds = entry.getValue();
      HashMap<String, FileSlice> fileSlices = new HashMap<>();
      // Only latest slices whose file id was tagged as a target are kept; a path with none of them
      // maps to an empty map.
      rtView.getLatestFileSlices(partitionPath)
          .forEach(fileSlice -> {
            if (fileIds.contains(fileSlice.getFileId())) {
              fileSlices.put(fileSlice.getFileId(), fileSlice);
            }
          });
      allfileSlices.put(partitionPath, fileSlices);
    }
    return allfileSlices;
  }

  @Override
  public BucketInfo getBucketInfo(int bucketNumber) {
    // bucketNumber is expected to be one of the partition ids assigned in assignUpdates.
    HoodieFileGroupId fileGroupId = partitionIdTofileGroupId.get(bucketNumber);
    // A range-format file id under an overwrite becomes an insert into a new file id built from
    // its range prefix. A range-format id under any other operation is updated in place. Any other
    // file id is used as the prefix for a new range file id and inserted.
    if (RangeId.isValidFileId(fileGroupId.getFileId())) {
      if (WriteOperationType.isOverwrite(profile.getOperationType())) {
        // overwrite: insert into a new file that keeps the range prefix of the existing file id
        long rangId = RangeId.rangeIdFromFileId(fileGroupId.getFileId());
        return new BucketInfo(BucketType.INSERT, RangeId.newRangeFileIdPrefix(RangeId.prefixFromRangeId(rangId)),
            fileGroupId.getPartitionPath());
      } else {
        return new BucketInfo(BucketType.UPDATE, fileGroupId.getFileId(), fileGroupId.getPartitionPath());
      }
    } else {
      return new BucketInfo(BucketType.INSERT, RangeId.newRangeFileIdPrefix(fileGroupId.getFileId()),
          fileGroupId.getPartitionPath());
    }
  }

  @Override
  public int numPartitions() {
    // There is one Spark partition per numbered file group, and zero when the profile has no
    // update locations.
    return fileGroupIdToPartitionId.size();
  }

  @Override
  public int getPartition(Object key) {
    Tuple2<HoodieKey, Option<HoodieRecordLocation>> keyLocation =
        (Tuple2<HoodieKey, Option<HoodieRecordLocation>>) key;
    String partitionPath = keyLocation._1.getPartitionPath();
    Option<HoodieRecordLocation> location = keyLocation._2;
    // Keys must carry a location whose file group was numbered in assignUpdates, because the
    // lookup result is unboxed to an int.
    String fileId = location.get().getFileId();
    return fileGroupIdToPartitionId.get(new HoodieFileGroupId(partitionPath, fileId));
  }
}
