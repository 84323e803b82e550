/*
 * Bulk-insert partitioner for Spark row datasets that either hands the dataset to
 * BucketPartitionUtils.createDataFrameV1 to redistribute it by bucket or returns it unchanged. The
 * choice is fixed at construction: the redistribution runs only when singletonDecision is false,
 * and the other stored settings are passed straight into that call.
 */
package org.apache.hw.execution.bulkinsert;

import org.apache.huawei.bucket.HoodieSimpleBucketMetadata;
import org.apache.hudi.table.BulkInsertPartitioner;
import org.apache.spark.sql.BucketPartitionUtils$;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class BucketPartitionerWithRows
        implements BulkInsertPartitioner<Dataset<Row>> {

    private String indexKeyFields;
    private int bucketNum;

    private String tablePath;
    private HoodieSimpleBucketMetadata bucketMetadata;
    private boolean needShuffle;
    private String inferInto;
    private boolean localSort;


    public BucketPartitionerWithRows(String indexKeyFields, int bucketNum, String tablePath,
                                     HoodieSimpleBucketMetadata bucketMetadata,
                                     boolean singletonDecision, String inferInfo, boolean localSort) {
        this.indexKeyFields = indexKeyFields;
        this.bucketNum = bucketNum;
        this.tablePath = tablePath;
        this.bucketMetadata = bucketMetadata;
        this.needShuffle = !singletonDecision;
        // A null inferInfo is stored as an empty string, so createDataFrameV1 never receives null
        // for this argument.
        this.inferInto = inferInfo == null ? "" : inferInfo;
        this.localSort = localSort;
    }

    @Override
    public Dataset<Row> repartitionRecords(Dataset<Row> dataset, int outputSparkPartitions) {
        return needShuffle
                ?
                BucketPartitionUtils$.MODULE$.createDataFrameV1(
                        dataset, indexKeyFields, bucketNum, outputSparkPartitions, tablePath,
                        bucketMetadata, inferInto, localSort)
                : dataset;

    }

    @Override
    public boolean arePartitionRecordsSorted() {
        // Reports unsorted even when localSort is true.
        return false;
    }
}
