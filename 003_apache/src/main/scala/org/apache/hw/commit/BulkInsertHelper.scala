/*
 * Chooses the commit executor for Hudi's row-writer bulk insert and sizes buckets for
 * dynamic-bucket tables. generateExecutor maps the operation and save mode, together with index
 * type, table type, partitioning and LSM settings, to an executor and a flag.
 * inferBucketNumForBulkInsert reads one row to build a partition path and asks
 * DynamicBucketPredict for its bucket count before writing. autoSplitBucketNum runs after a write
 * has completed: it reads that instant's commit metadata and may call change_bucket_num to
 * multiply the partition's bucket count. The methods share no state and work only from the
 * clients, configs and paths passed in.
 */
package org.apache.hw.commit

import org.apache.hudi.client.SparkRDDWriteClient
import org.apache.hudi.common.config.TypedProperties
import org.apache.hudi.common.model.{HoodieCommitMetadata, HoodieRecordPayload, WriteOperationType}
import org.apache.hudi.common.table.{HoodieTableConfig, HoodieTableMetaClient}
import org.apache.hudi.common.util.collection.Pair
import org.apache.hudi.config.HoodieWriteConfig
import org.apache.hudi.exception.HoodieException
import org.apache.hudi.index.HoodieIndex.IndexType
import org.apache.hudi.commit.{BaseDatasetBulkInsertCommitActionExecutor, DatasetBulkInsertCommitActionExecutor, DatasetBulkInsertOverwriteCommitActionExecutor, DatasetBulkInsertOverwriteTableCommitActionExecutor}
import org.apache.hudi.hadoop.fs.HadoopFSUtils
import org.apache.hudi.index.HoodieIndex
import org.apache.huawei.bucket.{DynamicBucketPredict, HoodieBucketDecision}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.{DataFrame, SaveMode, SparkSession}

import scala.collection.JavaConverters._

object BulkInsertHelper extends Logging {
  /**
   * Returns the executor paired with a flag that is true only when a stock
   * DatasetBulkInsertOverwrite or OverwriteTable executor is chosen; plain bulk insert and every
   * HW executor return false.
   */
  def generateExecutor(writeClient: SparkRDDWriteClient[HoodieRecordPayload[Nothing]], writeConfig: HoodieWriteConfig,
                       mode: SaveMode,
                       instantTime: String, overwriteOperationType: WriteOperationType,
                       tableConfig: HoodieTableConfig)
  : (BaseDatasetBulkInsertCommitActionExecutor, Boolean) = {
    val indexType: IndexType = HoodieIndex.getIndexType(writeConfig)
    val bucketIndex: Boolean = indexType == HoodieIndex.IndexType.BUCKET
    val mowTable: Boolean = writeConfig.getTableType.name().equals("MERGE_ON_WRITE")
    val nonPartition: Boolean = tableConfig.getPartitionFields.isEmpty
    // A table counts as dynamic if its metadata says so or if the write config enables automatic
    // bucket splitting.
    val isDynamicTable: Boolean = HoodieBucketDecision.isDynamicBucketTable(writeClient.getOrCreateMetaClient) || writeConfig.autoSplitBucketNum()
    val lsmWrite: java.lang.Boolean = tableConfig.isEnableLsmStyle
    // Checked before matching, so an LSM non-partitioned table fails whatever the operation and
    // mode.
    if (nonPartition && lsmWrite)
      throw new UnsupportedOperationException("spark cannot support lsm write for non-partition table ");
    (overwriteOperationType, mode) match {
      // This bucket-index guard must stay above the generic INSERT_OVERWRITE case at the next
      // pattern, or bucket tables would always receive the stock executor.
      case (_, SaveMode.Append) if overwriteOperationType == WriteOperationType.INSERT_OVERWRITE && bucketIndex =>
        if ((mowTable || nonPartition) && !isDynamicTable) {
          (new DatasetBulkInsertOverwriteCommitActionExecutor(writeConfig, writeClient, instantTime), true)
        } else {
          // dynamic bucket need to use bucket executor
          (new HWDatasetBulkInsertOverwriteCommitActionExecutor(writeConfig, writeClient, instantTime), false)
        }
      case (_, SaveMode.Append) if overwriteOperationType == WriteOperationType.INSERT_OVERWRITE =>
        (new DatasetBulkInsertOverwriteCommitActionExecutor(writeConfig, writeClient, instantTime), true)
      case (_, SaveMode.Overwrite) if overwriteOperationType == WriteOperationType.INSERT_OVERWRITE_TABLE =>
        if (isDynamicTable || lsmWrite) {
          (new HWDatasetBulkInsertOverwriteCommitActionExecutor(writeConfig, writeClient, instantTime), false)
        } else {
          // lsm can not use TableCommitActionExecutor for bulk_insert_overwrite_table
          (new DatasetBulkInsertOverwriteTableCommitActionExecutor(writeConfig, writeClient, instantTime), true)
        }
      // Any non-null operation not matched above throws, for example INSERT_OVERWRITE_TABLE with
      // Append or INSERT_OVERWRITE with Overwrite; only a null operation reaches plain bulk
      // insert.
      case (operation, _) if operation != null =>
        throw new HoodieException(s"$mode with bulk_insert in row writer path is not supported yet")
      case (_, _) =>
        // Same split as for bucket overwrite: merge-on-write or non-partitioned tables that are
        // not dynamic use the stock executor.
        if ((mowTable || nonPartition) && !isDynamicTable) {
          (new DatasetBulkInsertCommitActionExecutor(writeConfig, writeClient, instantTime), false)
        } else {
          (new HWDatasetBulkInsertCommitActionExecutor(writeConfig, writeClient, instantTime), false)
        }
    }
  }

  /**
   * Infers the first partition path of the data and predicts its bucket num.
   */
  def inferBucketNumForBulkInsert(df: DataFrame, basePath: org.apache.hadoop.fs.Path,
                                  partitionColumns: String, defaultBucketSize: Long = -1): Pair[String, Integer] = {
    // Splits and trims the column list, so "dt, hr" becomes dt and hr.
    var pars = partitionColumns.split(",").map(partitionField => partitionField.trim)
    // Takes only the first row, casts each column to string and joins name=value pairs, giving
    // "dt=a/hr=b"; an empty DataFrame yields "" as the path.
    val inferPar = df.selectExpr(pars.map(p => s"cast ($p as string)"): _*)
      .take(1).headOption
      .map(f => pars.zipWithIndex.map(par => s"${par._1}=${f.getString(par._2)}").mkString("/"))
      .getOrElse("")
    val mc = HoodieTableMetaClient.builder()
      .setConf(HadoopFSUtils.getStorageConfWithCopy(df.sparkSession.sessionState.newHadoopConf))
      .setBasePath(basePath.toString)
      .build()
    // defaultBucketSize is forwarded unchanged, including its -1 default.
    val predict = new DynamicBucketPredict(mc, defaultBucketSize, "")
    Pair.of(inferPar, predict.predictBucketNum(inferPar))
  }

  /**
   * @return the split bucket num, the default bucket num if no split is done, or -1 on failure
   */
  def autoSplitBucketNum(spark: SparkSession, props: TypedProperties, metaClient: HoodieTableMetaClient,
                         writeInstantTime: String, defaultBucketNum: Int, dryRun: Boolean = false): Long = {
    try {
      // now just support for one partition
      metaClient.reloadActiveTimeline()
      // None unless an instant with exactly writeInstantTime is completed on the write timeline;
      // otherwise the write stats from its commit metadata.
      val writeStatus = metaClient.getActiveTimeline.getWriteTimeline
        .filterCompletedInstants()
        .filter(_.getTimestamp.equals(writeInstantTime))
        .getInstants().toArray.map(_.asInstanceOf[org.apache.hudi.common.table.timeline.HoodieInstant])
        .headOption.map(instance =>
          HoodieCommitMetadata
            .fromBytes(metaClient.getActiveTimeline.getInstantDetails(instance).get(),
              classOf[HoodieCommitMetadata]).getWriteStats.asScala)
      var finalBucketNum = defaultBucketNum.toLong
      // Only a write touching a single partition is considered; otherwise defaultBucketNum is
      // returned unchanged.
      if (writeStatus.isDefined && writeStatus.get.map(k => k.getPartitionPath).distinct.size == 1) {
        val partition = writeStatus.get.head.getPartitionPath
        // Size is read from the first write stat only.
        val parquetSize: Long = writeStatus.get.head.getFileSizeInBytes
        val bucketSplitSize = props.getLong(HoodieWriteConfig.DEFAULT_BUCKET_SPLIT_SIZE.key(),
          DynamicBucketPredict.DEFAULT_BUCKET_SIZE)
        // Integer division: 3 GB of data with a 1 GB split size gives 3, and anything under twice
        // the split size gives at most 1, so no split happens.
        val dynamicBucketNum = parquetSize / bucketSplitSize
        val decision = new HoodieBucketDecision(metaClient)
        val oldBucketNum = decision.getBucketNum(partition, defaultBucketNum)
        // Also requires the number of write stats to equal the current bucket count; with 4
        // buckets and a factor of 3 the new count is 12.
        if (dynamicBucketNum > 1 && oldBucketNum > 0 && writeStatus.get.size == oldBucketNum) {
          log.info(s"try to split bucket num from $oldBucketNum to ${dynamicBucketNum * oldBucketNum}")
          if (!dryRun) {
            val dataBase = metaClient.getTableConfig.getStringOrDefault(HoodieTableConfig.DATABASE_NAME, "default")
            // Backslashes are escaped before quotes so that the escape characters added for quotes
            // are not doubled, which keeps the partition literal inside the SQL single quotes.
            val escapedPartition = partition.replace("\\", "\\\\").replace("'", "\\'")
            spark.sql(
              s"""
                 |call change_bucket_num(table => '$dataBase.${metaClient.getTableConfig.getTableName}', partition => '$escapedPartition', bucketNum => '${dynamicBucketNum * oldBucketNum}')
                 |""".stripMargin)
          }
          // Set even on a dry run, so the caller sees the bucket count the split would produce.
          finalBucketNum = dynamicBucketNum * oldBucketNum
        }
      }
      finalBucketNum
    } catch {
      // Any Throwable, including a failure of the SQL call, is logged and turned into -1.
      case e: Throwable => log.error("failed to split bucket", e); -1
    }
  }
}
