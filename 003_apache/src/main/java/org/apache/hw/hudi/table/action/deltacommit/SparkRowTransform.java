/*
 * Prepares a row Dataset for a bucket-indexed stream write and then runs the write. transform lays
 * out the rows using a bucket partitioner and Hudi's bulk-insert preparation. doWriteOperation
 * transforms first and then accepts only UPSERT, rejecting any other operation with
 * HoodieException.
 */
package org.apache.hw.hudi.table.action.deltacommit;

import org.apache.huawei.bucket.HoodieBucketDecision;
import org.apache.hudi.HoodieDatasetBulkInsertHelper;
import org.apache.hudi.client.HoodieWriteResult;
import org.apache.hudi.client.SparkRDDWriteClient;
import org.apache.hudi.common.model.WriteOperationType;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.table.BulkInsertPartitioner;
import org.apache.hw.execution.bulkinsert.BucketPartitionerWithRows;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class SparkRowTransform {

  public static Dataset<Row> transform(
      Dataset<Row> records,
      HoodieTableMetaClient metaClient,
      HoodieWriteConfig writeConfig,
      String instantTime) {
    String hintBucketMeta = writeConfig.getString("hoodie_hint_bucket_meta_path");
    if (StringUtils.isNullOrEmpty(hintBucketMeta)) {
      // A null or empty hint path is replaced with this fixed default before the bucket metadata
      // is loaded.
      hintBucketMeta = "00000000000000";
    }
    BulkInsertPartitioner<Dataset<Row>> bulkInsertPartitionerRows =
      new BucketPartitionerWithRows(
      writeConfig.getBucketIndexHashFieldWithDefault(),
      writeConfig.getBucketIndexNumBuckets(),
      writeConfig.getBasePath(),
      HoodieBucketDecision.getHoodieSimpleBucketMetaData(metaClient, hintBucketMeta),
      false,
      null,
      metaClient.getTableConfig().isEnableLsmStyle());
    // This changes the caller's write config itself, so combine-before-insert also stays off for
    // any later use of the same config.
    writeConfig.setValue(HoodieWriteConfig.COMBINE_BEFORE_INSERT, "false");
    return HoodieDatasetBulkInsertHelper.prepareForBulkInsert(records, writeConfig, bulkInsertPartitionerRows, instantTime);
  }

  public static HoodieWriteResult doWriteOperation(
      SparkRDDWriteClient client,
      String instantTime,
      WriteOperationType operation,
      Dataset<Row> dataset) throws HoodieException {
    // The transform happens before the operation is checked, so an unsupported operation still
    // builds the prepared Dataset before the exception is thrown.
    Dataset<Row> transformedDataSet = transform(dataset, client.getOrCreateMetaClient(), client.getConfig(), instantTime);
    switch (operation) {
      case UPSERT:
        return new HoodieWriteResult(client.streamUpsert(transformedDataSet, instantTime));
      default:
        throw new HoodieException("Not a valid operation type for spark stream write: " + operation.toString());
    }
  }
}
