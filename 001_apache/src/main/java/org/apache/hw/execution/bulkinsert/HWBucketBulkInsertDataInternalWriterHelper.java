/*
 * Writes Spark InternalRows for a bucket-indexed bulk insert, sending rows to row-create handles
 * cached per partition and bucket id. write extracts the partition path and record key and may
 * call tryCreateNewHandle. tryCreateNewHandle picks the bucket count, either from the
 * hoodie.bucket.infer.num override or from the bucket decision, and hashes the key to a bucket id.
 * It then gets a handle through getBucketRowCreateHandle, which creates handles on demand and
 * keeps them in bucketHandles. The inherited handle field, lastWritePartition and
 * lastKnownBucketNum track the current target. close must run last: it closes every cached handle
 * and gathers their write statuses.
 */
package org.apache.hw.execution.bulkinsert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.huawei.bucket.HoodieBucketDecision;
import org.apache.hudi.HoodieDatasetBulkInsertHelper;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.config.HoodieIndexConfig;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.index.bucket.BucketIdentifier;
import org.apache.hudi.io.storage.row.HoodieRowCreateHandle;
import org.apache.hudi.io.storage.row.HoodieRowCreateHandleFactory;
import org.apache.hudi.keygen.constant.KeyGeneratorOptions;
import org.apache.hudi.table.HoodieTable;
import org.apache.hudi.table.action.commit.BucketBulkInsertDataInternalWriterHelper;
import org.apache.hudi.util.JavaScalaConverters;
import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.unsafe.types.UTF8String;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HWBucketBulkInsertDataInternalWriterHelper extends BucketBulkInsertDataInternalWriterHelper {

  private static final Logger LOG = LoggerFactory.getLogger(HWBucketBulkInsertDataInternalWriterHelper.class);

  // lastKnownBucketNum是已存在的bucket序列号，和getBucketRowCreateHandle方法中使用的bucketHandles配置是对应的
  // lastWritePartition 是已存在的分区
  private int lastKnownBucketNum = -1;
  private String lastWritePartition;

  // partitionName : {bucketId : bucket handle}; (一个partition中有bucket个数个handle，一个partition对应的文件目录下有bucket个parquet文件)
  private Map<String, Map<Integer, HoodieRowCreateHandle>> bucketHandles = new HashMap<>();
  private HoodieBucketDecision hoodieBucketDecision;

  private String indexKeyFields;
  private int bucketNum = -1;
  private Pair<String, Integer> inferInfo;
  private boolean shouldDropPartitionColumns;

  public HWBucketBulkInsertDataInternalWriterHelper(HoodieTable hoodieTable, HoodieWriteConfig writeConfig,
                                                    String instantTime, int taskPartitionId, long taskId, long taskEpochId,
                                                    StructType structType, boolean populateMetaFields,
                                                    boolean arePartitionRecordsSorted) {
    super(hoodieTable, writeConfig, instantTime, taskPartitionId, taskId, taskEpochId, structType, populateMetaFields, arePartitionRecordsSorted);

    // When no bucket hash field is configured, the record key field names are hashed instead.
    indexKeyFields = writeConfig.getStringOrDefault(HoodieIndexConfig.BUCKET_INDEX_HASH_FIELD,
        writeConfig.getString(KeyGeneratorOptions.RECORDKEY_FIELD_NAME.key()));
    this.bucketNum = writeConfig.getInt(HoodieIndexConfig.BUCKET_INDEX_NUM_BUCKETS);
    // Mutates the shared write config so the handles created later write without bloom filters.
    this.writeConfig.setValue(HoodieWriteConfig.WRITE_WITHOUT_BLOOM.key(), "true");

    shouldDropPartitionColumns = writeConfig.shouldDropPartitionColumns();

    // If the property is absent, a fixed default hint string is passed to the bucket metadata
    // lookup.
    String hintBucketMeta = writeConfig.getProps().getString("hoodie_hint_bucket_meta_path", "00000000000000");
    hoodieBucketDecision = new HoodieBucketDecision(hoodieTable.getMetaClient().getBasePath(), hoodieTable.getMetaClient().getStorage(),
        HoodieBucketDecision.getHoodieSimpleBucketMetaData(hoodieTable.getMetaClient(), hintBucketMeta));

    setUpInferInfo(writeConfig);
  }

  private void setUpInferInfo(HoodieWriteConfig writeConfig) {
    // Expected format is "<partitions>;<count>", e.g. "dt=1,dt=2;4" gives Pair("dt=1,dt=2", 4). A
    // count of -1, or a value without exactly one ";", leaves inferInfo null. A non-numeric count
    // throws NumberFormatException.
    String bucketInferParam = writeConfig.getProps().getString("hoodie.bucket.infer.num", "");
    if(!StringUtils.isNullOrEmpty(bucketInferParam)) {
      String[] parts = bucketInferParam.split(";");
      if (parts.length == 2 && !parts[1].trim().equals("-1")) {
        // 分区路径包含在该配置中时，都会得到相同的bucket number
        inferInfo = Pair.of(parts[0], Integer.valueOf(parts[1].trim()));
        LOG.info(String.format("use bucketNum: %s for partition %s", inferInfo.getRight(), inferInfo.getLeft()));
      }
    }
  }

  protected void tryCreateNewHandle(String partitionPath, String recordKey) throws IOException {
    int realBucketNum;
    // The check is a substring test on the raw configured text, so any partition path found inside
    // it, such as "dt=1" in "dt=1,dt=2", uses the inferred count.
    if(inferInfo != null && inferInfo.getLeft().contains(partitionPath)) {
      realBucketNum = inferInfo.getRight();
    } else {
      realBucketNum = hoodieBucketDecision.getBucketNum(partitionPath, bucketNum);
    }
    // 根据key取hash，得到0~realBucketNum-1之间的bucketId
    int bucketId = BucketIdentifier.getBucketId(recordKey, indexKeyFields, realBucketNum);

    // 分区或bucket变化、或handle不可再写时切换handle
    if (lastWritePartition == null || !lastWritePartition.equals(partitionPath) || !handle.canWrite() || bucketId != lastKnownBucketNum) {
      handle = getBucketRowCreateHandle(partitionPath, bucketId);
      // Recording the partition and bucket lets the next call skip the lookup while both stay the
      // same.
      lastWritePartition = partitionPath;
      lastKnownBucketNum = bucketId;
    }
  }

  // 每个分区按bucketId缓存handle，每个handle对应一个parquet文件
  protected HoodieRowCreateHandle getBucketRowCreateHandle(String partitionPath, int bucketId) throws IOException {
    // { partition: { bucketId： Handler } }
    Map<Integer,HoodieRowCreateHandle> bucketHandleMap = bucketHandles.getOrDefault(partitionPath, new HashMap<>());
    // Handles are cached and left open when the writer switches to another bucket. They are only
    // closed in close().
    if (!bucketHandleMap.isEmpty() && bucketHandleMap.containsKey(bucketId)) {
      return bucketHandleMap.get(bucketId);
    }

    // 给新的bucketId建立一个handle
    HoodieRowCreateHandle rowCreateHandle = HoodieRowCreateHandleFactory.create(hoodieTable, writeConfig,
        partitionPath, getNextBucketFileId(bucketId), instantTime,
        taskPartitionId, taskId, taskEpochId, structType, shouldPreserveHoodieMetadata);
    // The map from getOrDefault is not stored for a new partition until this put, so both steps
    // are needed to register the first handle.
    bucketHandleMap.put(bucketId, rowCreateHandle);
    bucketHandles.put(partitionPath, bucketHandleMap);
    return rowCreateHandle;
  }

  @Override
  public void write(InternalRow row) throws IOException {
    try {
      // 分区名相当于目录，形式类似 col=0/dt=20230304
      UTF8String partitionPath = extractPartitionPath(row);
      // 和bucket id相关
      UTF8String recordKey = extractRecordKey(row);

      if (lastWritePartition == null || !Objects.equals(lastWritePartition, partitionPath) || !handle.canWrite()) {
        tryCreateNewHandle(partitionPath.toString(), String.valueOf(recordKey));
        // The partition is kept as a String copy, which tryCreateNewHandle compares against its
        // own String argument.
        lastWritePartition = partitionPath.clone().toString();
      }

      // Partition columns are removed from the written row. Example: schema (id, name, dt) with
      // partition column dt turns values [1, "a", "x"] into [1, "a"]. fieldIndex throws if a
      // configured partition column is not in the schema.
      if (shouldDropPartitionColumns) {
        List<String> partitionCols = JavaScalaConverters.convertScalaListToJavaList(HoodieDatasetBulkInsertHelper.getPartitionPathCols(writeConfig));
        Set<Integer> partitionIdx = new HashSet<>();
        for (String col : partitionCols) {
          partitionIdx.add(structType.fieldIndex(col));
        }

        List<Object> cols = JavaScalaConverters.convertScalaListToJavaList(row.toSeq(structType));
        int idx = 0;
        List<Object> newCols = new ArrayList<>();
        for (Object o : cols) {
          if (!partitionIdx.contains(idx)) {
            newCols.add(o);
          }
          idx++;
        }

        InternalRow newRow = InternalRow.fromSeq(JavaScalaConverters.convertJavaListToScalaSeq(newCols));
        handle.write(newRow);
      } else {
        handle.write(row);
      }

    } catch (Throwable t) {
      // Logs and rethrows the same Throwable, so callers still see the original failure.
      LOG.error("Global error thrown while trying to write records in HoodieRowCreateHandle ", t);
      throw t;
    }
  }

  @Override
  public void close() throws IOException {
    List<Exception> closeExceptions = new ArrayList<>();
    for (Map<Integer,HoodieRowCreateHandle> entry : bucketHandles.values()) {
      for (HoodieRowCreateHandle rowCreateHandle : entry.values()) {
        // Each handle is closed in its own try, so one failure does not stop the others from
        // closing and reporting their statuses.
        try {
          writeStatusList.add(rowCreateHandle.close());
        } catch (Exception e) {
          LOG.error("close write handle failed", e);
          closeExceptions.add(e);
        }
      }
      entry.clear();
    }

    bucketHandles.clear();
    if (!closeExceptions.isEmpty()) {
      // Only the first failure is attached as the cause. super.close is reached only when all
      // handles closed cleanly.
      throw new IOException("failed to close write handle", closeExceptions.get(0));
    }
    super.close();
  }

  @Override
  protected String getNextBucketFileId(int bucketInt) {
    // The file id starts with a bucket-id prefix, followed by the next file id from the parent.
    return BucketIdentifier.newBucketFileIdPrefix(getNextFileId(), bucketInt);
  }
}
