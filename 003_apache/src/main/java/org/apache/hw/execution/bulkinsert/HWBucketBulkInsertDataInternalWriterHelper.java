/*
 * Row writer for bulk inserts into a bucket-indexed table that sends each Spark InternalRow to a
 * create handle picked by partition path and bucket id. The constructor reads the hash fields, the
 * default bucket count and an optional per-partition bucket count from the write config.
 * tryCreateNewHandle resolves the bucket count, hashes the record key to a bucket id, and gets the
 * handle from getBucketRowCreateHandle, which reuses or opens a handle cached per partition and
 * bucket. write optionally strips partition columns before writing, and close collects every
 * cached handle's status into writeStatusList before the parent close.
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
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.config.HoodieIndexConfig;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.index.bucket.BucketIdentifier;
import org.apache.hudi.io.storage.row.HoodieRowCreateHandle;
import org.apache.hudi.io.storage.row.HoodieRowCreateHandleFactory;
import org.apache.hudi.keygen.constant.KeyGeneratorOptions;
import org.apache.hudi.table.HoodieTable;
import org.apache.hudi.table.action.commit.BulkInsertDataInternalWriterHelper;
import org.apache.hudi.util.JavaScalaConverters;
import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.unsafe.types.UTF8String;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HWBucketBulkInsertDataInternalWriterHelper extends BulkInsertDataInternalWriterHelper {

    private static final Logger LOG = LoggerFactory.getLogger(HWBucketBulkInsertDataInternalWriterHelper.class);
    /**
     * Bucket id the current handle was chosen for; -1 until the first handle is resolved.
     */
    private int lastKnownBucketNum = -1;
    private String lastWritePartition;
    /**
     * Handles keyed by partition path, then bucket id; they stay open until close, so a bucket
     * seen again gets its earlier handle back.
     */
    private Map<String, Map<Integer, HoodieRowCreateHandle>> bucketHandles = new HashMap<>();

    private HoodieBucketDecision hoodieBucketDecision;

    private String indexKeyFields;
    private int bucketNum = -1;

    private Pair<String, Integer> inferInfo;

    private boolean shouldDropPartitionColumns;

    public HWBucketBulkInsertDataInternalWriterHelper(HoodieTable hoodieTable, HoodieWriteConfig writeConfig,
                                                      String instantTime, int taskPartitionId, long taskId,
                                                      long taskEpochId, StructType structType,
                                                      boolean populateMetaFields, boolean arePartitionRecordsSorted) {
        super(hoodieTable, writeConfig, instantTime, taskPartitionId, taskId, taskEpochId, structType, populateMetaFields, arePartitionRecordsSorted);
        // When no bucket hash field is configured, the record key field names are hashed instead.
        this.indexKeyFields =  writeConfig.getStringOrDefault(HoodieIndexConfig.BUCKET_INDEX_HASH_FIELD,writeConfig.getString(KeyGeneratorOptions.RECORDKEY_FIELD_NAME.key()));
        this.bucketNum = writeConfig.getInt(HoodieIndexConfig.BUCKET_INDEX_NUM_BUCKETS);
        this.writeConfig.setValue(HoodieWriteConfig.WRITE_WITHOUT_BLOOM.key(), "true");
        this.shouldDropPartitionColumns = writeConfig.shouldDropPartitionColumns();
        String hintBucketMeta = writeConfig.getProps().getString("hoodie_hint_bucket_meta_path", "00000000000000");
        hoodieBucketDecision = new HoodieBucketDecision(hoodieTable.getMetaClient().getBasePath(),hoodieTable.getMetaClient().getStorage(), HoodieBucketDecision.getHoodieSimpleBucketMetaData(hoodieTable.getMetaClient(), hintBucketMeta));
        setUpInferInfo(writeConfig);
    }



    /**
     * Parses hoodie.bucket.infer.num as "partitions;count", e.g. "p1;8" sets inferInfo to (p1, 8).
     * A value that does not split into exactly two parts, or a count of -1, leaves inferInfo null;
     * a non-numeric count makes Integer.valueOf throw NumberFormatException.
     */
    private void setUpInferInfo(HoodieWriteConfig writeConfig){
        String bucketInferParam = writeConfig.getProps().getString("hoodie.bucket.infer.num","");
        if(!StringUtils.isNullOrEmpty(bucketInferParam)){
            final String[] parts = bucketInferParam.split(";");
            if(parts.length == 2 && !parts[1].trim().equals("-1")){
                this.inferInfo = Pair.of(parts[0], Integer.valueOf(parts[1].trim()));
                LOG.info(String.format("use bucketNum: %s for partition %s", inferInfo.getRight(), inferInfo.getLeft()));
            }
        }
    }

    protected void tryCreateNewHandle(String partitionPath, String recordKey) throws IOException{
        int realBucketNum;
        // The override is a substring match, so a configured left side of "dt=1,dt=2" applies to
        // both "dt=1" and "dt=2"; other partitions get their count from the bucket decision, which
        // is given bucketNum.
        if(inferInfo != null && inferInfo.getLeft().contains(partitionPath)){
            realBucketNum = inferInfo.getRight();
        } else {
            realBucketNum = hoodieBucketDecision.getBucketNum(partitionPath, bucketNum);
        }
        int bucketId = BucketIdentifier.getBucketId(recordKey,indexKeyFields,realBucketNum);
        // A different handle is fetched when the partition, the bucket id, or the handle's ability
        // to write changed; otherwise the current handle is kept.
        if(lastWritePartition == null || !lastWritePartition.equals(partitionPath) || !handle.canWrite() || bucketId != lastKnownBucketNum){
            handle = getBucketRowCreateHandle(partitionPath, bucketId);
            lastWritePartition = partitionPath;
            lastKnownBucketNum = bucketId;
        }
    }

    protected HoodieRowCreateHandle getBucketRowCreateHandle(String partitionPath,int bucketId) throws IOException {
        Map<Integer, HoodieRowCreateHandle> bucketHandleMap = bucketHandles.getOrDefault(partitionPath,new HashMap<>());
        // Handles are opened lazily, one per partition and bucket, with a file id carrying the
        // bucket number.
        if(bucketHandleMap.isEmpty() || !bucketHandleMap.containsKey(bucketId)){
            HoodieRowCreateHandle rowCreateHandle = HoodieRowCreateHandleFactory.create(hoodieTable, writeConfig, partitionPath, getNextBucketFileId(bucketId), instantTime,
                taskPartitionId, taskId, taskEpochId, structType, shouldPreserveHoodieMetadata);
            bucketHandleMap.put(bucketId,rowCreateHandle);
            // The map is stored back because getOrDefault returns a new, unregistered map for a
            // partition seen for the first time.
            bucketHandles.put(partitionPath,bucketHandleMap);
            return rowCreateHandle;
        } else {
            return bucketHandleMap.get(bucketId);
        }
    }

    @Override
    public void write(InternalRow row) throws IOException {
        try {
            UTF8String partitionPath = extractPartitionPath(row);
            // lastWritePartition starts null, so the first row always resolves a handle.
            if (lastWritePartition == null || !Objects.equals(lastWritePartition, partitionPath) || !handle.canWrite()) {
                // The record key is read from the record-key meta column, which the bucket id is
                // hashed from.
                tryCreateNewHandle(partitionPath.toString(),row.getUTF8String(HoodieRecord.RECORD_KEY_META_FIELD_ORD).toString());
                lastWritePartition = partitionPath.clone().toString();
            }

            // Removes partition columns by position in structType, e.g. schema (a, dt, b) with
            // partition column dt turns row (1, d1, 2) into (1, 2).
            if(shouldDropPartitionColumns){

                List<String> partitionCols = JavaScalaConverters.convertScalaListToJavaList(HoodieDatasetBulkInsertHelper.getPartitionPathCols(writeConfig));

                Set<Integer> partitionIdx = new HashSet<>();
                for(String col: partitionCols){
                    partitionIdx.add(structType.fieldIndex(col));
                }

                List<Object> cols = JavaScalaConverters.convertScalaListToJavaList(row.toSeq(structType));
                int idx = 0;
                List<Object> newCols = new ArrayList<>();
                // idx counts every value, kept or not, so it lines up with the positions from
                // fieldIndex.
                for(Object o:cols){
                    if(!partitionIdx.contains(idx)){
                        newCols.add(o);
                    }
                    idx += 1;
                }
                InternalRow newRow = InternalRow.fromSeq(JavaScalaConverters.convertJavaListToScalaSeq(newCols));
                handle.write(newRow);

            } else {
                handle.write(row);
            }

        } catch (Throwable t) {
            // Logged and rethrown, so the failure still reaches the caller.
            LOG.error("Global error thrown while trying to write records in HoodieRowCreateHandle ", t);
            throw t;
        }
    }


    @Override
    public void close() throws IOException {
        // Every handle is closed even if an earlier one fails; failures are gathered and only the
        // first is rethrown as the cause, after all maps are cleared.
        List<Exception> closeExceptions = new ArrayList<>();
        for (Map<Integer, HoodieRowCreateHandle> entry :bucketHandles.values()){
            for(HoodieRowCreateHandle rowCreateHandle : entry.values()){
                try{
                    writeStatusList.add(rowCreateHandle.close());
                } catch (Exception e){
                    LOG.error("close write handle failed", e);
                    closeExceptions.add(e);
                }
            }
            entry.clear();
        }
        bucketHandles.clear();
        if (!closeExceptions.isEmpty()) {
            throw new IOException("failed to close write handle", closeExceptions.get(0));
        }
        // The parent close runs only when every handle closed without an exception.
        super.close();
    }

    protected String getNextBucketFileId(int bucketInt) {
        // The file id joins a fresh id from getNextFileId with the bucket number, so files of one
        // bucket can be told apart by prefix.
        return BucketIdentifier.newBucketFileIdPrefix(getNextFileId(), bucketInt);
    }
}
