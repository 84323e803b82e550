/*
 * Repartitions a Spark Dataset of rows for bucketed bulk insert. When shuffling is enabled,
 * repartitionRecords hands the stored key fields, bucket count, table path, bucket metadata,
 * inference string and local-sort flag to BucketPartitionUtils.createDataFrameV1. Otherwise it
 * returns the input Dataset unchanged, ignoring the requested partition count.
 */
package org.apache.hw.execution.bulkinsert;

import org.apache.huawei.bucket.HoodieSimpleBucketMetadata;
import org.apache.hudi.table.BulkInsertPartitioner;
import org.apache.spark.sql.BucketPartitionUtils$;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class BucketPartitionerWithRows implements BulkInsertPartitioner<Dataset<Row>> {

  private String indexKeyFields;
  private int bucketNum;
  private String tablePath;
  private HoodieSimpleBucketMetadata bucketMetadata;
  private boolean needShuffle;
  private String inferInto;
  private boolean localSort;

  public BucketPartitionerWithRows(String indexKeyFields,
                                   int bucketNum,
                                   String tablePath,
                                   HoodieSimpleBucketMetadata bucketMetadata,
                                   boolean disableShuffle,
                                   String inferInfo, boolean localSort) {
    this.indexKeyFields = indexKeyFields;
    this.bucketNum = bucketNum;
    this.tablePath = tablePath;
    this.bucketMetadata = bucketMetadata;
    // The constructor takes a disable flag, so it is inverted here; true means rows are
    // reshuffled.
    this.needShuffle = !disableShuffle;
    // A null inference string is stored as empty, so null is never passed to the Scala helper.
    this.inferInto = inferInfo == null ? "" : inferInfo;
    this.localSort = localSort;
  }

  @Override
  public Dataset<Row> repartitionRecords(Dataset<Row> rows, int outputSparkPartitions) {
    return needShuffle ? BucketPartitionUtils$.MODULE$.createDataFrameV1(rows, indexKeyFields, bucketNum,
        outputSparkPartitions, tablePath, bucketMetadata, inferInto, localSort) : rows;
  }

  @Override
  public boolean arePartitionRecordsSorted() {
    // Returns false in every case, including when localSort is set.
    return false;
  }
}
