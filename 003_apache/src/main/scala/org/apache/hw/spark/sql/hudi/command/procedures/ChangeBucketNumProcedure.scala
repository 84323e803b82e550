/*
 * Changes the bucket count of a Hudi bucket-index table by rewriting its data with a bulk insert
 * in append mode under the new count. `call` checks the arguments and the table, restores a
 * missing index properties file from its newest backup, then rewrites the whole table, one exact
 * partition, or every partition matching a rule. `internalWrite` gets its options from
 * `generateParameter`, which records the new bucket rule while holding a bucket-split lock, then
 * writes and resets file ownership. When the whole table is covered, `updateIndexProperties` swaps
 * in a new index properties file and updates the catalog. The `txnManager` field is set in `call`
 * and read by `generateParameter`, so `call` must run first.
 */
package org.apache.hw.spark.sql.hudi.command.procedures

import org.apache.hudi.DataSourceWriteOptions.ENABLE_ROW_WRITER
import org.apache.hudi.HoodieWriterUtils.parametersWithWriteDefaults
import org.apache.hudi.client.common.HoodieSparkEngineContext
import org.apache.hudi.client.transaction.{LockType, TransactionManager}
import org.apache.hudi.common.fs.FSUtils
import org.apache.hudi.common.model.HoodieRecord.HOODIE_META_COLUMNS_WITH_OPERATION
import org.apache.hudi.common.table.HoodieTableMetaClient
import org.apache.hudi.common.util.{Option => HOption}
import org.apache.hudi.config.{HoodieArchivalConfig, HoodieCleanConfig, HoodieIndexConfig, HoodieWriteConfig}
import org.apache.hudi.exception.HoodieException
import org.apache.huawei.bucket.{HoodieBucketDecision, HoodieSimpleBucketMetadata}
import org.apache.hudi.HoodieSparkSqlWriter
import org.apache.hudi.storage.StoragePath
import org.apache.hudi.storage.hadoop.HadoopStorageConfiguration
import org.apache.hw.DataWriteOptions.DISABLE_BULK_INSERT_SHUFFLE
import org.apache.spark.internal.Logging
import org.apache.spark.sql.{DataFrame, Row, SaveMode}
import org.apache.spark.sql.catalyst.catalog.{CatalogTable, HoodieCatalogTable}
import org.apache.spark.sql.hudi.HoodieSqlUtils.createDataSetFromRelation
import org.apache.spark.sql.hudi.HoodieSqlCommonUtils.getTableLocation
import org.apache.spark.sql.hudi.HoodieSqlUtils.validateTableOwner
import org.apache.spark.sql.hudi.command.InsertIntoHoodieTableCommand.buildHoodieInsertConfig
import org.apache.spark.sql.hudi.command.procedures.{BaseProcedure, Procedure, ProcedureArgs, ProcedureBuilder, ProcedureParameter}
import org.apache.spark.sql.types.{DataTypes, Metadata, StructField, StructType}

import java.security.PrivilegedExceptionAction
import java.util.function.Supplier
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs._
import org.apache.hudi.common.config.TypedProperties
import org.apache.hudi.common.table.timeline.HoodieActiveTimeline
import org.apache.hudi.config.HoodieWriteConfig.{ALLOW_SORT_MERGE_COMPACTION, AUTO_SPLIT_BUCKET_NUM, BASE_PATH, COMBINE_BEFORE_INSERT, TABLE_SERVICES_ENABLED, WRITE_CONCURRENCY_MODE}
import org.apache.hudi.index.HoodieIndexManager

import scala.collection.JavaConverters
import scala.collection.JavaConverters.mapAsJavaMapConverter
import org.apache.spark.sql.hudi.HoodieSqlUtils
import org.apache.hadoop.security.UserGroupInformation

import java.io.OutputStream
import java.util.Properties

private[hudi] class ChangeBucketNumProcedure extends BaseProcedure
  with ProcedureBuilder
  with Logging {

  /**
   * File-name suffix for index-property backups: `updateIndexProperties` names backups as a
   * millisecond timestamp plus this suffix, and `validIndexFile` restores the newest file ending
   * with it.
   */
  val backUpSuffix = "hoodie.index.properties.bak"
  val indexName = "hoodie.index.properties"

  override def build: Procedure = new ChangeBucketNumProcedure()

  /**
   * The bucketNum default "-1" is rejected by `call`, so leaving it out fails; an empty partition
   * rule means the whole table.
   */
  private val PARAMETERS = Array[ProcedureParameter](ProcedureParameter.required(0, "table", DataTypes.StringType), ProcedureParameter.optional(1, "partition", DataTypes.StringType, ""), ProcedureParameter.optional(2, "bucketNum", DataTypes.StringType, "-1"))

  private val OUTPUT_TYPE = new StructType(Array[StructField](StructField("result", DataTypes.StringType, nullable = true, Metadata.empty)))

  /**
   * Returns the input parameters of this procedure.
   */
  override def parameters: Array[ProcedureParameter] = PARAMETERS

  /**
   * Returns the type of rows produced by this procedure.
   */
  override def outputType: StructType = OUTPUT_TYPE

  /**
   * Assigned anew on each `call` and used by `generateParameter` for the bucket-split lock; it is
   * null until `call` has run.
   */
  private var txnManager: TransactionManager = _

  override def call(args: ProcedureArgs): Seq[Row] = {
    super.checkArgs(PARAMETERS, args)

    val tableName = getArgValueOrDefault(args, PARAMETERS(0)).get.asInstanceOf[String]
    val partitionRule = getArgValueOrDefault(args, PARAMETERS(1)).getOrElse("").asInstanceOf[String]
    val bucketNum = getArgValueOrDefault(args, PARAMETERS(2)).getOrElse("-1").asInstanceOf[String]
    // A non-numeric bucketNum makes `toInt` throw NumberFormatException; zero passes this check.
    if (bucketNum.toInt < 0) {
      throw new HoodieException(s"bucketNum should not be negative")
    }

    val tableIdentifier = getTableIdentifier(tableName)
    val table = sparkSession.sessionState.catalog.getTableMetadata(tableIdentifier)
    validateTableOwner(table)

    val tableBasePath = getTableLocation(table, sparkSession)
    var metaClient = HoodieTableMetaClient.builder.setConf(new HadoopStorageConfiguration(spark.sessionState.newHadoopConf())).setBasePath(tableBasePath).build

    // Stops the rewrite when the catalog location holds .hoodie properties whose table name
    // differs from the identifier's table part.
    if (metaClient.getTableConfig.getTableName != tableIdentifier.table) {
      throw new HoodieException(s"cannot change bucketNum for table $tableName since the tableName: " +
        s"${metaClient.getTableConfig.getTableName} in .hoodie/properties is different")
    }

    // recover the index properties file from a backup if it is missing
    validIndexFile(metaClient, table)
    var properties = HoodieIndexManager.getIndexPropertiesFromFile(metaClient.getStorage,
      metaClient.getBasePath).getProps
    // Captured before the table config is merged in, so the new index file holds only the current
    // index properties plus the new bucket count.
    val indexPropertiesNew = JavaConverters.propertiesAsScalaMap(properties) ++ Map(
      HoodieIndexConfig.BUCKET_INDEX_NUM_BUCKETS.key() -> bucketNum)
    properties.put(BASE_PATH.key(), metaClient.getBasePath)

    TypedProperties.putAll(properties, metaClient.getTableConfig.propsMap())
    // Read after the table config is merged in; it falls back to -1 when neither source sets the
    // bucket count.
    val oldBucketNum = properties.getProperty(HoodieIndexConfig.BUCKET_INDEX_NUM_BUCKETS.key(), "-1").trim.toInt
    val useSortMerge = spark.sessionState.conf.getAllConfs.getOrElse(ALLOW_SORT_MERGE_COMPACTION.key(), "true")
    // True when the session leaves the concurrency mode unset or sets it to optimistic; only then
    // is that mode written into the write config.
    val useLock = spark.sessionState.conf.getAllConfs.getOrElse(WRITE_CONCURRENCY_MODE.key(), "optimistic_concurrency_control") == "optimistic_concurrency_control"
    if (useLock) {
      properties.put(WRITE_CONCURRENCY_MODE.key(), "optimistic_concurrency_control")
    }
    // Pins the sort-merge setting in the session, defaulting it to "true" when unset.
    spark.sql(s"set ${ALLOW_SORT_MERGE_COMPACTION.key()} = $useSortMerge")
    log.info("read with smj ? " + useSortMerge)
    val hasPartition = metaClient.getTableConfig.getPartitionFields.isPresent && metaClient.getTableConfig.getPartitionFields.get.size > 0
    var writeConfig = HoodieWriteConfig.newBuilder().withProps(properties).build
    txnManager = new TransactionManager(writeConfig, metaClient.getStorage)

    (hasPartition, partitionRule.isEmpty) match {
      // not partition table
      case (false, false) =>
        // The match covers three cases: a rule on a non-partitioned table is an error, an empty
        // rule rewrites the whole table, and a rule on a partitioned table goes to the
        // per-partition branch.
        throw new HoodieException(s"non-partition table should not specify partition to change bucketNum")
      // no partition specified, rewrite the whole table
      case (_, true) =>
        // With equal counts, e.g. old 4 and new 4, no data is rewritten but the index properties
        // are still written.
        if (oldBucketNum != bucketNum.toInt) {
          // Seq("") is the single partition key used to look up the old bucket count for the whole
          // table.
          internalWrite(spark.sql(s"select * from $tableName"), metaClient, table, Seq(""), partitionRule, oldBucketNum, bucketNum.toInt)
        }
        updateIndexProperties(metaClient, indexPropertiesNew.toMap, table)
      case (true, false) =>
        val fullPartitionPath = new StoragePath(tableBasePath, partitionRule)
        val partitionMetaDataPath = new StoragePath(fullPartitionPath, ".hoodie_partition_metadata")

        // A partition metadata file under the rule's path means the rule is a literal partition
        // path, which is loaded and rewritten alone.
        if (metaClient.getStorage.exists(partitionMetaDataPath)) { // the rule is an existing partition path
          internalWrite(spark.read.format("hudi").load(fullPartitionPath.toString), metaClient, table, Seq(partitionRule), partitionRule, oldBucketNum, bucketNum.toInt)
        } else {
          // rewrite all partitions matching the rule
          val overWritePartitions = JavaConverters.asScalaBufferConverter(FSUtils.getAllPartitionPaths(new
              HoodieSparkEngineContext(jsc), tableBasePath, false, false)).asScala.par.filter(HoodieBucketDecision.rulesMatch(_, partitionRule)).map(new Path(tableBasePath, _).toString).toList
          // Each matched partition is loaded separately and the results are unioned; the nonEmpty
          // check is needed because reduce fails on an empty list.
          val dataset = if (overWritePartitions.nonEmpty) {
            overWritePartitions.map(spark.read.format("hudi").load(_)).reduce(_ union _)
          } else {
            // find nothing to change
            val pureSchema = new StructType(table.schema.fields.filter(f => !HOODIE_META_COLUMNS_WITH_OPERATION.contains(f.name)))
            // With no matching partition, an empty dataset with the table's schema minus Hudi meta
            // columns is written, so the rule is still saved.
            createDataSetFromRelation(spark, pureSchema)
          }

          // Only the last path segment of each partition is passed, e.g. "a=1/b=2" becomes "b=2".
          internalWrite(dataset, metaClient, table, overWritePartitions.map(new Path(_).getName), partitionRule, oldBucketNum, bucketNum.toInt)
          // if all match, need update properties
          val allMatch = partitionRule.split("/").map(_.split("=").last).filter(rule => !rule.equals(".") && !rule.equals(".*")).isEmpty
          if (allMatch) {
            updateIndexProperties(metaClient, indexPropertiesNew.toMap, table)
          }
        }
    }
    Seq.empty
  }

  /**
   * Acts only when the index file is missing: the newest backup in the meta folder, by
   * modification time, is renamed into place; with no backup nothing happens.
   */
  def validIndexFile(mc: HoodieTableMetaClient, table: CatalogTable): Unit = {
    val backUpPath = mc.getMetaPath
    val indexPath = new StoragePath(mc.getMetaPath, indexName)
    if (!mc.getStorage.exists(indexPath)) {
      log.warn(s"$indexPath not exists, try create it")
      val path = JavaConverters.asScalaBufferConverter(mc.getStorage.listFiles(backUpPath))
        .asScala.filter(x => x.isFile && x.getPath.getName.endsWith(backUpSuffix))
        .sortWith(_.getModificationTime > _.getModificationTime)
        .headOption
      path.map(
        bk => {
          mc.getStorage.rename(bk.getPath, indexPath)
          log.info("recover index file from backUp dir")
        }
      )
    }
  }

  /**
   * Builds the write options for rewriting the given partitions with the new bucket number
   * and saves the new bucket rule.
   */
  private def generateParameter(mc: HoodieTableMetaClient, table: CatalogTable, partitionPaths: Seq[String], partitionRule: String, defaultBucketNum: Int, changeBucketNum: Int): Map[String, String] = {
    // One instant time serves as the commit time, the bucket-meta hint value and the suffix stored
    // with the bucket rule, tying the three together.
    val instantTime = HoodieActiveTimeline.createNewInstantTime
    // The row writer reuses existing meta columns without combining records, and auto clean, auto
    // archive and auto bucket splitting are turned off for this rewrite.
    val extraOptions = Map(ENABLE_ROW_WRITER.key() -> "true", "hoodie.bulk.insert.reuse.meta.columns" -> "true", COMBINE_BEFORE_INSERT.key -> "false",
      "hoodie_hint_bucket_meta_path" -> instantTime, HoodieCleanConfig.FAILED_WRITES_CLEANER_POLICY.key -> "LAZY",
      HoodieCleanConfig.AUTO_CLEAN.key -> "false", HoodieArchivalConfig.AUTO_ARCHIVE.key -> "false", // cannot auto split
      AUTO_SPLIT_BUCKET_NUM.key -> "false",
      "hoodie.instant.time" -> instantTime)
    val hoodieCatalogTable = new HoodieCatalogTable(sparkSession, table);
    val extraMap = Map("hoodie.sql.bulk.insert.enable" -> "true", "hoodie.bucket.support.bulk.insert" -> "true")
    // Bulk-insert flags go in through extraMap so the insert config is built for a bucket-aware
    // bulk insert.
    val config = buildHoodieInsertConfig(hoodieCatalogTable, sparkSession, true, false, Map.empty, extraMap)
    val parameters = parametersWithWriteDefaults(config) ++ extraOptions

    try {
      // The timeline is reloaded only after the lock is taken, so the bucket metadata read next
      // includes rules committed by other writers.
      txnManager.beginTransaction(HOption.empty(), HOption.empty(), LockType.BUCKET_SPLIT)
      mc.reloadActiveTimeline()
      val bucketMetadata = HoodieBucketDecision.getHoodieSimpleBucketMetaData(mc)
      val hoodieBucketDecision = new HoodieBucketDecision(mc.getBasePath, mc.getStorage, bucketMetadata)
      // Each partition's current count comes from saved bucket rules, falling back to
      // defaultBucketNum.
      val oldBucketNums = partitionPaths.map(hoodieBucketDecision.getBucketNum(_, defaultBucketNum))
      // The new rule is saved before the data is written.
      saveBucketRules(mc, partitionRule, Integer.toString(changeBucketNum), instantTime)

      // disable bulk insert shuffle, cause data not change only expend
      if (changeBucketNum > 0 && !oldBucketNums.isEmpty && changeBucketNum % oldBucketNums.head == 0 && oldBucketNums.distinct.size == 1) {
        // Shuffle is skipped only when the new count is a positive multiple of a single shared old
        // count, e.g. old 4 to new 8; old 4 to new 6, or mixed old counts 4 and 8, keep the
        // shuffle.
        parameters ++ Map(DISABLE_BULK_INSERT_SHUFFLE.key -> "true")
      } else {
        parameters
      }
    } finally {
      // The lock is released on every path, including when reading or saving the bucket metadata
      // throws.
      txnManager.endTransaction(HOption.empty(), LockType.BUCKET_SPLIT)
    }
  }

  /**
   * Table services are added as disabled unless the session sets them explicitly to true.
   */
  def internalWrite(df: DataFrame, mc: HoodieTableMetaClient, table: CatalogTable, partitionPath: Seq[String], partitionRule: String, defaultBucketNum: Int, changeBucketNum: Int): Unit = {
    val parameters = generateParameter(mc, table, partitionPath, partitionRule, defaultBucketNum, changeBucketNum) ++ {
      if (!spark.sessionState.conf.getAllConfs.getOrElse(TABLE_SERVICES_ENABLED.key(), "false").toBoolean) {
        log.info(s"auto disable tableService for bucketNum change. set ${TABLE_SERVICES_ENABLED.key()} = true can enable tableService")
        Map(TABLE_SERVICES_ENABLED.key() -> "false")
      } else {
        Map.empty
      }
    }
    try {
      // Append mode with the bulk-insert options writes the rewritten rows as a new commit.
      HoodieSparkSqlWriter.write(sparkSession.sqlContext, // use append mode
        SaveMode.Append, parameters, df)
    } catch {
      // Ownership is reset for the full table tree before rethrowing; the finally block then runs
      // again with hasError false.
      case e: Throwable => {
        // if occur error, need recover the owner at first
        changeOwner(parameters.get("path"), sparkSession.sessionState.newHadoopConf(), true)
        throw e
      }
    } finally {
      // reset owner
      changeOwner(parameters.get("path"), sparkSession.sessionState.newHadoopConf(), false)
    }
  }

  /**
   * Works only when a path option exists and the login user is "spark2x"; it then runs as that
   * login user, and any failure is logged and not rethrown.
   */
  private def changeOwner(path: Option[String], conf: Configuration, hasError: Boolean): Unit = {
    // set permission : change owner from spark2x back to the current user
    if (path.isDefined && UserGroupInformation.getLoginUser.getShortUserName.equals("spark2x")) {
      try {
        val curUser = UserGroupInformation.getCurrentUser.getShortUserName
        UserGroupInformation.getLoginUser.doAs(new PrivilegedExceptionAction[Boolean]() {
          override def run(): Boolean = {

            val basePath: Path = new Path(path.get)
            val fs = basePath.getFileSystem(conf)

            val status = fs.getFileStatus(basePath)
            // The whole tree is walked when the write failed or the base path is owned by
            // "spark2x"; otherwise only the .hoodie subtree is.
            if (hasError || status.getOwner.equals("spark2x")) { // has error , need change all file
              changeOwner(status, fs, curUser)
            } else if (!hasError) { // otherwise only change .hoodie
              val path = new Path(basePath, ".hoodie")
              val status = fs.getFileStatus(path)
              changeOwner(status, fs, curUser)
            }
            true
          }
        })
      } catch {
        case e: Throwable => logWarning(s"Modify acl of $path failed.")
      }
    }
  }

  /**
   * Each file or directory owned by "spark2x" is given to the current user with group "hive", and
   * such directories also get an ACL entry; recursion enters every directory whatever its owner.
   */
  private def changeOwner(status: FileStatus, fs: FileSystem, curUser: String): Unit = {
    val path = status.getPath
    if (status.getOwner.equals("spark2x")) {
      fs.setOwner(path, curUser, "hive")
      if (status.isDirectory) {
        FSUtils.addAclPermission(fs, path)
      }
    }
    if (status.isDirectory) {
      fs.listStatus(path).foreach(changeOwner(_, fs, curUser))
    }
  }

  /**
   * The partition rule is stored as count and instant joined by "_", e.g. "8_" followed by the
   * instant, and merged over the existing rules before saving.
   */
  def saveBucketRules(mc: HoodieTableMetaClient, partition: String, num: String, instantTime: String): String = {
    val mergedMeta: HoodieSimpleBucketMetadata = HoodieBucketDecision.getHoodieSimpleBucketMetaData(mc)
      .mergeMeta(Map(partition -> (num + "_" + instantTime)).asJava)

    HoodieBucketDecision.saveHoodieSimpleBucketMetaData(mc, mergedMeta, instantTime)
    instantTime
  }

  /**
   * The new properties are written to a temp file under .bucket, the current index file is renamed
   * to a timestamped backup, the temp file is moved into place and the backup is deleted; a backup
   * left behind by an interrupted run is what `validIndexFile` restores.
   */
  def updateIndexProperties(metaClient: HoodieTableMetaClient, props: Map[String, String], table: CatalogTable): Unit = {
    try {
      var writer: OutputStream = null
      val indexPath = new StoragePath(metaClient.getMetaPath, "hoodie.index.properties")
      val tmpFileName = System.currentTimeMillis() + ".tmp"
      val indexPathBackUp = new StoragePath(metaClient.getMetaPath, System.currentTimeMillis() + backUpSuffix)
      val propsPath = new StoragePath(new StoragePath(metaClient.getMetaPath, ".bucket"), tmpFileName)
      log.info(s"try to write new bucket info into $propsPath")

      HoodieSqlUtils.tryWithSafeFinally {
        writer = metaClient.getStorage.create(propsPath)
        val properties = new Properties()
        props.foreach(x => properties.setProperty(x._1, x._2))
        // The stream is closed after storing; the finally block closes it again when it is
        // non-null.
        properties.store(writer, null)
        writer.close()
      } {
        if (null != writer) {
          writer.close()
        }
      }
      metaClient.getStorage.rename(indexPath, indexPathBackUp)
      metaClient.getStorage.rename(propsPath, indexPath)
      metaClient.getStorage.deleteFile(indexPathBackUp)
      // The catalog table's properties are merged with the new ones and the table is refreshed, so
      // the catalog shows the new bucket count.
      var newTable = table.copy(properties = table.properties ++ props)
      spark.sessionState.catalog.alterTable(newTable)
      spark.sessionState.catalog.refreshTable(table.identifier)

    } catch {
      // Failures here are logged and rethrown, so call does not return normally.
      case e: Throwable =>
        log.error("modify bucket Num failed, pls try again!!!", e)
        throw e

    }
  }
}

object ChangeBucketNumProcedure {
  /**
   * Name under which the procedure is registered and called from SQL.
   */
  val NAME = "change_bucket_num"
  def builder: Supplier[ProcedureBuilder] = new Supplier[ProcedureBuilder] {
    override def get() = new ChangeBucketNumProcedure
  }
}
