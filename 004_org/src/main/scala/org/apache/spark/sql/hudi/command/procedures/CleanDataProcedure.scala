/*
 * Runs a user query to pick rows to remove from a merge-on-read Hudi table, then writes their keys
 * as delete records and records the results under the table's metadata directory. call rejects
 * copy-on-write tables and takes the latest completed commit or compaction timestamp as the
 * instant. It prepares .hoodie/.cleanData/<instant> and checks the query output with
 * checkPrimaryKeyAndFileName. saveDeleteKey gives each partition-path and file-id pair its own
 * Spark partition and appends empty-payload records through one append handle per pair.
 * saveMetaData stores the returned strings as "request" entries, and the instant directory is
 * deleted when nothing was written or the metadata step throws.
 */
package org.apache.spark.sql.hudi.command.procedures

import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hudi.HoodieBaseRelation
import org.apache.hudi.cleandata.CleanDataFileManager
import org.apache.hudi.common.fs.FSUtils
import org.apache.hudi.common.model._
import org.apache.hudi.common.table.{HoodieTableMetaClient, TableSchemaResolver}
import org.apache.hudi.config.HoodieWriteConfig
import org.apache.hudi.exception.HoodieException
import org.apache.hudi.hadoop.fs.HadoopFSUtils
import org.apache.hudi.io.CleanDataAppendHandle
import org.apache.spark.{Partitioner, TaskContext}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.expressions.{AttributeReference, AttributeSet}
import org.apache.spark.sql.{DataFrame, Row, functions}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.hudi.HoodieSqlCommonUtils.getTableLocation
import org.apache.spark.sql.types.{DataTypes, Metadata, StructField, StructType}

import java.util.function.Supplier
import scala.collection.JavaConverters.asScalaBufferConverter
import scala.collection.JavaConverters.mapAsJavaMapConverter
import scala.collection.JavaConverters.asJavaIteratorConverter

class CleanDataProcedure extends BaseProcedure with ProcedureBuilder with Logging {

  // check delete output
  val checkColumns = Set("_hoodie_record_key", "_hoodie_partition_path", "_hoodie_file_name")
  /**
   * Compared to the sql argument ignoring case, so "DELETE CLEANDATA" also takes the force-delete
   * path.
   */
  val forceDeleteCommand = "delete cleanData"

  /**
   * 执行 sql 查询出需要删除的数据，将删除的key写入文件并记录清理元数据；
   * 当 sql 为 "delete cleanData" 时，强制删除已有的清理数据。
   */
  override def call(args: ProcedureArgs): Seq[Row] = {
    checkArgs(PARAMETERS, args)

    // PARAMETERS declares both arguments required: index 0 is the table name, index 1 the query
    // text.
    val tableName = getArgValueOrDefault(args, PARAMETERS(0)).get.asInstanceOf[String]
    val deleteSql = getArgValueOrDefault(args, PARAMETERS(1)).get.asInstanceOf[String]

    val table = sparkSession.sessionState.catalog.getTableMetadata(ProcedureHelpers.getTableIdentifier(sparkSession, tableName))
    val tableBasePath = getTableLocation(table, sparkSession)

    val metaClient = HoodieTableMetaClient.builder.setConf(HadoopFSUtils.getStorageConfWithCopy(spark.sessionState.newHadoopConf())).setBasePath(tableBasePath).build()
    val tableType = metaClient.getTableType
    // Only copy-on-write is rejected; every other table type continues.
    if (tableType == HoodieTableType.COPY_ON_WRITE) {
      throw new HoodieException("now cleanData only support mor table, pls use delete command to delete records for cow table")
    }

    // 获取到当前最后一次的提交信息
    val instantTimeOpt = metaClient.getCommitsAndCompactionTimeline
            .filterCompletedInstants.lastInstant()
    // With no completed commit or compaction, the call returns before any directory is made or the
    // query runs.
    if (!instantTimeOpt.isPresent) {
      return Seq.empty[Row]
    }
    // This timestamp names the per-run directory and is stamped on every delete record and passed
    // to each append handle.
    val instantTime = instantTimeOpt.get.getTimestamp

    // 创建元数据目录：<table_path>/.hoodie/.cleanData
    val fs = HadoopFSUtils.getFs(tableBasePath, spark.sessionState.newHadoopConf())
    val cleanDataPath = new Path(metaClient.getMetaPath.toString, ".cleanData")
    if (!fs.exists(cleanDataPath)) {
      fs.mkdirs(cleanDataPath)
    }

    val cleanDataFileManager = new CleanDataFileManager(metaClient)
    // 如果是强制删除命令，则不执行sql
    if (deleteSql.equalsIgnoreCase(forceDeleteCommand)) {
      // This runs before the unfinished-cleanData check, so a force delete still works while a
      // normal run would be refused.
      cleanDataFileManager.forceDeleteCleanData()
      return Seq.empty[Row]
    }

    // 如果存在未完成的cleanData，则抛出异常，本次任务不执行
    if (!cleanDataFileManager.checkCleanDataValid()) {
      throw new HoodieException("There is currently unfinished cleanData. Please execute the compaction task in time and wait for its completion")
    }

    // 通过sql获取到最新的删除数据
    val df = spark.sql(deleteSql)

    // 1.检查 logicalPlan 中是否包含需要的列，包括主键、分区和文件名，如果不包含则抛出异常；
    if (!checkPrimaryKeyAndFileName(df.queryExecution.analyzed, tableBasePath)) {
      throw new HoodieException("_hoodie_record_key, _hoodie_file_name,_hoodie_partition_path should in select sql.")
    }

    // 创建本次的元数据目录：<table_path>/.hoodie/.cleanData/<instant_time>
    val finalCleanDataPath = new Path(cleanDataPath, instantTime)
    if (!fs.exists(finalCleanDataPath)) {
      fs.mkdirs(finalCleanDataPath)
    }
    val writeResult = saveDeleteKey(df, metaClient, instantTime)
    try {
      // An empty write result makes saveMetaData return false, and the empty instant directory is
      // removed.
      if (!saveMetaData(fs, finalCleanDataPath, writeResult)) {
        fs.delete(finalCleanDataPath)
      }
    } catch {
      // The directory is removed before the error is rethrown, so a failed metadata step leaves no
      // partial instant directory.
      case e: Throwable => fs.delete(finalCleanDataPath); throw e;
    }

    logInfo(s"start clean data on table $tableName by sql statement: $deleteSql")
    Seq.empty[Row]
  }

  /**
   * Caches the selected rows, builds a bucket per file group, writes one append handle per bucket,
   * and returns the strings that every handle's close yields.
   */
  def saveDeleteKey(df: DataFrame, metaClient: HoodieTableMetaClient, instantTime: String): Array[String] = {
    // Turns each _hoodie_file_name value into the file id that FSUtils extracts from it.
    val getFileIdUdf = functions.udf((x: String) => FSUtils.getFileId(x))
    val schema = new TableSchemaResolver(metaClient).getTableAvroSchema(true).toString
    val config = HoodieWriteConfig.newBuilder()
      .withPath(metaClient.getBasePath)
      .withSchema(schema)
      .build()

    // dataset[_hoodie_record_key, fileId, _hoodie_partition_path]
    val dfCleanData = df.withColumn("fileId", getFileIdUdf(col("_hoodie_file_name")))
      .select("_hoodie_record_key", "fileId", "_hoodie_partition_path")

    // 根据partition和fileId自定义分区函数
    dfCleanData.cache()
    // Each distinct pair is keyed as partition path concatenated with file id and numbered from
    // zero. For example, pairs (p1,f1) and (p2,f9) give p1f1 -> 0 and p2f9 -> 1.
    val keyToBucketMap = dfCleanData.select("_hoodie_partition_path", "fileId").distinct()
            .collect().map(f => f.getString(0) + f.getString(1))
            .zipWithIndex.toMap
    val partitionNum: Int = keyToBucketMap.size
    // Broadcast so executors can map row keys to bucket numbers without shipping the map with
    // every task.
    val broadCastValue = spark.sparkContext.broadcast(keyToBucketMap)

    // rdd[value:row]
    val partitionedRdd = dfCleanData.queryExecution.toRdd.mapPartitions { iter =>
      // Ordinals follow the select order: 0 is the record key, 1 the file id and 2 the partition
      // path. The key is built in the same partition-then-file-id order as the bucket map.
      iter.map { it => (it.getString(2) + it.getString(1), it) }
    }.partitionBy(new Partitioner {
      // Lazy, so the broadcast value is read on the executor at the first lookup.
      lazy val keyToBucket: Map[String, Int] = broadCastValue.value

      override def numPartitions: Int = partitionNum

      override def getPartition(key: Any): Int = {
        val realKey = key.asInstanceOf[String]
        keyToBucket.get(realKey) match {
          case Some(t) => t
          // Raised when a row's key is not among the pairs collected into the bucket map.
          case None => throw new HoodieException("unExpected bucket num found")
        }
      }
    }).map(_._2)

    // write to file
    try partitionedRdd.mapPartitions {
      // Every row in one Spark partition shares one partition path and file id, so each task
      // appends to a single file group.
      iter =>
        // 按行生成Record
        val recordIter = iter.map { it =>
          // The key pairs the record key with the partition path. The location pairs the instant
          // with the file id and tells the handle which file group to append to.
          val key = new HoodieKey(it.getString(0), it.getString(2))
          new HoodieAvroRecord(key, new EmptyHoodieRecordPayload)
                  .setCurrentLocation(new HoodieRecordLocation(instantTime, it.getString(1))).asInstanceOf[HoodieRecord[EmptyHoodieRecordPayload]]
        }
        // 将record写入到文件中
        val writeToken = TaskContext.getPartitionId() + "-" + TaskContext.get().stageId() + "-" + TaskContext.get().attemptNumber();
        // The token joins partition id, stage id and attempt number, for example "3-7-0".
        val append = new CleanDataAppendHandle(metaClient, recordIter.asJava, config, instantTime, writeToken)
        // 执行写操作
        try append.doAppend() catch { case e: Throwable => try append.close() catch { case c: Throwable => e.addSuppressed(c) }; throw e }
        // 关闭写句柄，并返回状态
        append.close().asScala.iterator
    }.collect() finally dfCleanData.unpersist()
  }

  /**
   * Returns false with a warning for an empty result. Otherwise every string maps to the status
   * "request", with duplicates collapsing into one entry. The result of createRequestCleanData is
   * returned.
   */
  def saveMetaData(fs: FileSystem, path: Path, writeResult: Array[String]): Boolean = {
    if (writeResult.isEmpty) {
      logWarning(s"nothing to delete, pls check the delete sql")
      false
    } else {
      val cleanDataMetaData = new CleanDataMetaData(fs, path)
      val value = writeResult.map((_, "request")).toMap.asJava
      cleanDataMetaData.setProps(value)
      cleanDataMetaData.createRequestCleanData()
    }
  }

  def checkPrimaryKeyAndFileName(logicalPlan: LogicalPlan, tablePath: String): Boolean = {

    // 1.检查 logicalPlan 中是否包含需要的列，包括主键、分区和文件名，如果不包含则抛出异常；
    // 2.检查 logicalPlan 中 是否包含表tableName，如果包含则检查主键、分区和文件名是否和该表一致；
    val referenceCheck = logicalPlan.output.filter(f => checkColumns.contains(f.name))
            .map(_.asInstanceOf[AttributeReference])
    // Takes the metadata columns from the first Hudi relation whose table location equals
    // tablePath. Relations of other tables become null and are filtered out.
    val referenceCols = logicalPlan.collect {
      case plan: LogicalRelation if plan.relation.isInstanceOf[HoodieBaseRelation] =>
        // 通过tablepath进行唯一的区分是否是统一表
        if (getTableLocation(plan.catalogTable.get, sparkSession).equals(tablePath)) {
          plan.output.filter(f => checkColumns.contains(f.name))
        } else {
          null
        }
    }.filter(_ != null).headOption.getOrElse(Seq.empty)
    // All three columns must appear both in the query output and in that table's scan with the
    // same attribute ids. A column renamed from another table or computed under one of these names
    // gets a new id and fails the check.
    referenceCols.size == 3 &&
      referenceCheck.size == 3 &&
      AttributeSet(referenceCols).intersect(AttributeSet(referenceCheck)).size == 3
  }

  override def build: Procedure = new CleanDataProcedure

  override def parameters: Array[ProcedureParameter] = PARAMETERS

  override def outputType: StructType = OUTPUT_TYPE

  private val PARAMETERS: Array[ProcedureParameter] = Array[ProcedureParameter](
    ProcedureParameter.required(0, "table", DataTypes.StringType),
    ProcedureParameter.required(1, "sql", DataTypes.StringType)
  )

  private val OUTPUT_TYPE: StructType = new StructType(Array[StructField](
    StructField("result", DataTypes.StringType, nullable = true, Metadata.empty))
  )

}

object CleanDataProcedure {
  val NAME: String = "clean_data"
  /**
   * Each get builds a fresh procedure instance.
   */
  def builder: Supplier[ProcedureBuilder] = new Supplier[ProcedureBuilder] {
    override def get(): CleanDataProcedure = new CleanDataProcedure
  }
}
