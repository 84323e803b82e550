/*
 * Prepares a Spark row dataset for a bucketed streaming upsert and then runs that upsert.
 * transform builds a bucket-aware row partitioner from the write config and the table meta client,
 * turns off combining before insert, and passes the rows to the bulk-insert preparation helper.
 * doWriteOperation runs transform with the client's own meta client and config, then calls the
 * client's streaming upsert with the same instant time. transform changes the passed write config
 * in place, so later readers of that config object also see combining turned off.
 */
package org.apache.hw.hudi.table.action.deltacommit;

import org.apache.huawei.bucket.HoodieBucketDecision;
import org.apache.hudi.HoodieDatasetBulkInsertHelper;
import org.apache.hudi.client.HoodieWriteResult;
import org.apache.hudi.client.SparkRDDWriteClient;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.WriteOperationType;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.table.BulkInsertPartitioner;
import org.apache.hw.execution.bulkinsert.BucketPartitionerWithRows;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class SparkRowTransform {
  public static Dataset<Row> transform(Dataset<Row> records, HoodieTableMetaClient metaClient,
                                       HoodieWriteConfig writeConfig, String instantTime,
                                       boolean preppedWrites) {
    // Optional bucket metadata hint path; when it is unset or empty a fixed default hint string is
    // used instead, so the bucket metadata lookup below never receives a null or empty hint.
    String hintBucketMeta = writeConfig.getString("hoodie_hint_bucket_meta_path");
    if (StringUtils.isNullOrEmpty(hintBucketMeta)) {
      hintBucketMeta = "00000000000000";
    }
    // The partitioner takes the hash field (or its default), the bucket count, the base path, the
    // bucket metadata resolved from the hint, the prepped flag and the table's LSM-style setting.
    BulkInsertPartitioner<Dataset<Row>> bulkInsertPartitionerRows = new BucketPartitionerWithRows(
            writeConfig.getBucketIndexHashFieldWithDefault(), writeConfig.getBucketIndexNumBuckets(),
            writeConfig.getBasePath(), HoodieBucketDecision.getHoodieSimpleBucketMetaData(metaClient, hintBucketMeta),
            preppedWrites, null, metaClient.getTableConfig().isEnableLsmStyle());
    // do not combine the record again
    writeConfig.setValue(HoodieWriteConfig.COMBINE_BEFORE_INSERT, "false");
    // The helper reshapes the rows using the partitioner above; because of the setting just
    // applied, records are not combined a second time.
    return HoodieDatasetBulkInsertHelper
            .prepareForBulkInsert(records, writeConfig,
                    bulkInsertPartitionerRows, instantTime);
  }


  /**
   * Transforms the dataset into bucketed rows and writes it with the given operation.
   * Only UPSERT is supported.
   */
  public static HoodieWriteResult doWriteOperation(SparkRDDWriteClient client, JavaRDD<HoodieRecord> hoodieRecords,
                                                   String instantTime, WriteOperationType operation,
                                                   Dataset<Row> dataset, boolean preppedWrites)
          throws HoodieException {
    // Meta client and config come from the client itself, so the dataset is bucketed for the same
    // table the upsert writes to.
    Dataset<Row> transformedDataSet = transform(dataset, client.getOrCreateMetaClient(), client.getConfig(),
            instantTime, preppedWrites);
    // Any operation other than UPSERT throws a HoodieException, but only after the transform has
    // already run.
    switch (operation) {
      case UPSERT:
        return new HoodieWriteResult(client.streamUpsert(transformedDataSet, instantTime));
      default:
        throw new HoodieException("Not a valid operation type for spark stream write: " + operation.toString());
    }
  }
}
