/*
 * Rewrites a Hudi table into a new directory with extra hoodie write configs, then swaps that
 * directory in at the table's location. The call method splits the arguments, works out the
 * new-table and backup paths, and records the last completed instant. It then runs
 * rewriteHudiTable and checks that no commit landed during the rewrite. switchTablePath renames
 * the directories, syncHiveMeta updates the metastore, and the old data is finally deleted or
 * moved to trash. The handle* helpers undo partial work when a step fails, and how much they undo
 * depends on the delete.fail.data flag.
 */
package org.apache.spark.sql.hudi.command.procedures

import org.apache.hadoop.fs.Path
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hudi.DataSourceWriteOptions.KEYGENERATOR_CLASS_NAME
import org.apache.hudi.common.config.TypedProperties
import org.apache.hudi.common.fs.FSUtils
import org.apache.hudi.common.model.HoodieTableType
import org.apache.hudi.common.table.timeline.HoodieActiveTimeline
import org.apache.hudi.common.table.{HoodieTableConfig, HoodieTableMetaClient}
import org.apache.hudi.common.util.StringUtils
import org.apache.hudi.config.HoodieWriteConfig
import org.apache.hudi.exception.HoodieException
import org.apache.hudi.hive.HiveSyncConfig.{HIVE_SUPPORT_TIMESTAMP_TYPE, HIVE_SYNC_MODE, HIVE_USE_JDBC}
import org.apache.hudi.hive.ddl.HiveSyncMode
import org.apache.hudi.hive.{HiveSyncConfig, HiveSyncTool, MultiPartKeysValueExtractor, NonPartitionedExtractor}
import org.apache.hudi.index.HoodieIndexManager
import org.apache.hudi.keygen.constant.KeyGeneratorOptions.{HIVE_STYLE_PARTITIONING_ENABLE, PARTITIONPATH_FIELD_NAME}
import org.apache.hudi.storage.StoragePath
import org.apache.hudi.sync.common.HoodieSyncConfig.{META_SYNC_BASE_PATH, META_SYNC_DATABASE_NAME, META_SYNC_PARTITION_EXTRACTOR_CLASS, META_SYNC_PARTITION_FIELDS, META_SYNC_TABLE_NAME}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.{Row, SaveMode}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.hudi.HoodieSqlCommonUtils.removePlaceHolder
import org.apache.spark.sql.hudi.{HoodieOptionConfig, HoodieSqlCommonUtils, HoodieSqlUtils}
import org.apache.spark.sql.types.{DataTypes, Metadata, StructField, StructType}

import java.util.Date
import java.util.function.Supplier
import scala.collection.JavaConverters._

/**
 * Procedure that rewrites a hudi table with the given hoodie configs
 * and switches the table path to the rewritten data.
 */

class ChangeTableProcedure extends BaseProcedure with ProcedureBuilder with Logging {

  private val NEW_TABLE_SUFFIX = "_new_table"

  /**
   * Maps table-config keys, as stored in hoodie.properties, to the write-option keys the rewrite
   * passes back in. Only mapped keys that start with "hoodie." are kept, so table-config entries
   * outside that set never reach the writer through hoodieProp.
   */
  private lazy val confiMapping = HoodieOptionConfig.getTableConfig2HoodieConfigMapping ++
    Map(HoodieTableConfig.PARTITION_FIELDS.key -> PARTITIONPATH_FIELD_NAME.key(),
      HoodieTableConfig.NAME.key -> HoodieTableConfig.NAME.key(),
      HoodieTableConfig.DATABASE_NAME.key -> HoodieTableConfig.DATABASE_NAME.key(),
      HoodieTableConfig.TABLE_METADATA_PARTITIONS.key -> HoodieTableConfig.TABLE_METADATA_PARTITIONS.key(),
      HoodieTableConfig.DROP_PARTITION_COLUMNS.key -> HoodieTableConfig.DROP_PARTITION_COLUMNS.key(),
      HoodieTableConfig.KEY_GENERATOR_CLASS_NAME.key -> KEYGENERATOR_CLASS_NAME.key(),
      HoodieTableConfig.URL_ENCODE_PARTITIONING.key -> HoodieTableConfig.URL_ENCODE_PARTITIONING.key())
    .filterKeys(_.startsWith("hoodie."))

  /**
   * Only "table" is declared and checked; the other keys in the call's argument map are read
   * generically in call and routed by their prefix.
   */
  private val PARAMETERS = Array[ProcedureParameter](
    ProcedureParameter.required(0, "table", DataTypes.StringType)
  )

  /**
   * A single nullable boolean column; call returns true only after every step, including the
   * backup cleanup, has succeeded.
   */
  private val OUTPUT_TYPE = new StructType(Array[StructField](
    StructField("reinit_result", DataTypes.BooleanType, nullable = true, Metadata.empty))
  )

  var sortByFieldParameter: ProcedureParameter = _

  override def parameters: Array[ProcedureParameter] = PARAMETERS

  /**
   * Any failure after the rewrite starts is logged and rethrown, so the caller sees either
   * Row(true) or an exception.
   */
  override def call(args: ProcedureArgs): Seq[Row] = {
    super.checkArgs(PARAMETERS, args)

    val table = getArgValueOrDefault(args, PARAMETERS(0)).get.asInstanceOf[String]

    val keyArray = args.map.keySet.toArray(new Array[String](0))
    val row = args.internalRow

    var hoodieArgs = new java.util.HashMap[String, String]
    var jobArgs = new java.util.HashMap[String, String]


    // Each key is paired with the row value at the same index, so this relies on the key set's
    // order matching the internal row's field order.
    for (i <- 0 to (keyArray.length - 1)) {
      // "hoodie." args go to the table write, the rest control the job
      if (keyArray(i).startsWith("hoodie.")) {
        hoodieArgs.put(keyArray(i), row.getString(i))
      } else {
        jobArgs.put(keyArray(i), row.getString(i))
      }
    }
    val argsProp = hoodieArgs.asScala
    // The default of true means that on failure the new-table directory is removed, and the backup
    // is renamed back into place.
    val deleteData = jobArgs.getOrDefault("delete.fail.data", "true").toBoolean
    val deleteBackUpDerectly = jobArgs.getOrDefault("delete.backup.data", "false").toBoolean

    val backupPath = jobArgs.get("data.backup.path")

    val tableIdentifier = getTableIdentifier(table)
    val hoodieCatalogTable = sparkSession.sessionState.catalog.getTableMetadata(tableIdentifier)
    HoodieSqlUtils.validateTableOwner(hoodieCatalogTable)
    // resolve table location
    val uri = hoodieCatalogTable.storage.locationUri.orElse(Some(sparkSession.sessionState.catalog.defaultTablePath(tableIdentifier)))
    // A location without a scheme is qualified against the Hadoop configuration, and the
    // placeholder is stripped so the result can serve as a file-system path.
    val basePath = uri
      .map(HoodieSqlCommonUtils.makePathQualified(_, sparkSession.sessionState.newHadoopConf()))
      .map(removePlaceHolder)
      .getOrElse(throw new IllegalArgumentException(s"Missing location for $tableIdentifier"))

    val fs = new Path(basePath).getFileSystem(sparkSession.sessionState.newHadoopConf())

    val changeTableTime = HoodieActiveTimeline.getDateFormat.format(new Date())
    // With basePath /data/t1 and no backup path, this gives /data/t1<time>_new_table. With
    // data.backup.path=/bk and table t1, it gives /bk/t1<time>_new_table. The backup path has the
    // same form without the suffix.
    val newTablePath = if (StringUtils.isNullOrEmpty(backupPath)) basePath + changeTableTime + NEW_TABLE_SUFFIX
    else backupPath + "/" + table + changeTableTime + NEW_TABLE_SUFFIX

    val oldTableBackupPath = if (StringUtils.isNullOrEmpty(backupPath)) basePath + changeTableTime
    else backupPath + "/" + table + changeTableTime

    // Both target paths must be absent before anything is written, so leftovers from an earlier
    // run stop the job instead of being overwritten.
    if (fs.exists(new Path(newTablePath))) {
      logError(s"failed to create new table Path for ${newTablePath}")
      throw new HoodieException(s"failed to create new table Path for ${newTablePath}")
    }

    if (fs.exists(new Path(oldTableBackupPath))) {
      logError(s"failed to create new table Path for ${oldTableBackupPath}")
      throw new HoodieException(s"failed to create new table Path for ${oldTableBackupPath}")
    }

    val metaClient = createMetaClient(basePath)

    // This requires at least one completed commit or compaction, because get() on an empty instant
    // throws.
    val lastInstantTime = metaClient.getCommitsAndCompactionTimeline.filterCompletedInstants().lastInstant().get().getTimestamp

    try {
      rewriteHudiTable(hoodieCatalogTable, basePath, metaClient, argsProp, newTablePath)
    } catch {
      // The new directory is cleaned up (when deleteData is set) before rethrowing; the original
      // table has not been touched at this point.
      case e: Throwable => {
        logError(s"failed to create new hudi table, save path is $newTablePath")
        handleNewData(fs, deleteData, newTablePath)
        throw e
      }
    }

    // A fresh meta client is needed because the earlier one holds a timeline loaded before the
    // rewrite. A different last instant means a writer committed data that the copy may lack, so
    // the job aborts before any rename.
    val currentInstantTime = createMetaClient(basePath).getCommitsAndCompactionTimeline.filterCompletedInstants().lastInstant().get().getTimestamp

    if (!currentInstantTime.equals(lastInstantTime)) {
      logError(s"Find modification during change table ${table}, please stop modify action and rerun change table")
      throw new HoodieException(s"Find modification during change table ${table}, please stop modify action and rerun change table")
    }

    switchTablePath(fs, basePath, oldTableBackupPath, newTablePath, table, deleteData)

    syncHiveMeta(metaClient, basePath, hoodieCatalogTable, argsProp, tableIdentifier, fs)

    sparkSession.sql(s"refresh table ${table}")

    // This runs only after the switch and the metastore sync have succeeded, so the backup is no
    // longer needed for rollback.
    try {
      if (deleteBackUpDerectly) {
        fs.delete(new Path(oldTableBackupPath), true)
      } else {
        FSUtils.moveToTrash(metaClient.getStorage, new StoragePath(oldTableBackupPath), !deleteData)
      }
    } catch {
      case e: Throwable => logError(s"Failed to delete backup table from ${oldTableBackupPath}, please try to delete it manually")
        throw e
    }

    Seq(Row(true))
  }

  /**
   * Always throws: it rethrows e when present, and otherwise throws a HoodieException with the
   * rename details.
   */
  private def handleFailedCase(table: String, basePath: String, oldTableBackupPath: String, e: Throwable): Unit = {
    logError(s"Error when rename table $table from $basePath to $oldTableBackupPath")
    if (e != null)
      throw e
    else throw new HoodieException(s"Error when rename table $table from $basePath to $oldTableBackupPath")
  }

  /**
   * Deletes the rewritten copy only when deleteData is true; otherwise the copy is kept for
   * inspection.
   */
  private def handleNewData(fs: org.apache.hadoop.fs.FileSystem, deleteData: Boolean, newTablePath: String): Unit = {
    if (deleteData)
      fs.delete(new Path(newTablePath), true)
  }

  /**
   * This undoes the first rename by moving the backup back to basePath, but only when deleteData
   * is set. A failed rollback is logged, not thrown, so the original error stays the one reported.
   */
  def handleOldData(fs: org.apache.hadoop.fs.FileSystem, deleteData: Boolean, oldTableBackupPath: String, basePath: String): Unit = {
    if (deleteData) {
      try {
        if (!fs.rename(new Path(oldTableBackupPath), new Path(basePath)))
          logError(s"Error when rollback table from $oldTableBackupPath to $basePath, please rename it  manually!")
      } catch {
        case _: Throwable => logError(s"Error when rollback table from $oldTableBackupPath to $basePath, please rename it  manually!")
      }
    }
  }

  /**
   * Swaps the tables with two renames: base to backup, then new to base. If the first fails, only
   * the new data is handled. If the second fails, the backup is restored first, so basePath is not
   * left empty.
   */
  private def switchTablePath(fs: org.apache.hadoop.fs.FileSystem, basePath: String, oldTableBackupPath: String,
                              newTablePath: String, table: String, deleteData: Boolean): Unit = {
    try {
      logInfo(s"start to switch hudi table, basePath is $basePath, old table backup path is $oldTableBackupPath, new table " +
        s"path is $newTablePath.")
      // When HDFS ACLs are on, the live table's ACL entries are copied to the new directory before
      // it takes the table's place. File systems that cannot handle ACLs throw
      // UnsupportedOperationException, and that is ignored.
      if (fs.getConf.getBoolean("dfs.namenode.acls.enabled", false)) {
        try {
          val entries = fs.getAclStatus(new Path(basePath)).getEntries
          fs.modifyAclEntries(new Path(newTablePath), entries)
        } catch {
          case _: UnsupportedOperationException =>
        }
      }
      if (!fs.rename(new Path(basePath), new Path(oldTableBackupPath))) {
        handleNewData(fs, deleteData, newTablePath)
        // handleFailedCase throws here, so the outer catch also runs and calls handleNewData and
        // handleFailedCase again with that exception.
        handleFailedCase(table, basePath, oldTableBackupPath, null)
      }
    } catch {
      case e: Throwable => {
        handleNewData(fs, deleteData, newTablePath)
        handleFailedCase(table, basePath, oldTableBackupPath, e)
      }
    }

    try {
      if (!fs.rename(new Path(newTablePath), new Path(basePath))) {
        handleOldData(fs, deleteData, oldTableBackupPath, basePath)
        handleNewData(fs, deleteData, newTablePath)
        handleFailedCase(table, newTablePath, basePath, null)
      }
    } catch {
      case e: Throwable => {
        handleOldData(fs, deleteData, oldTableBackupPath, basePath)
        handleNewData(fs, deleteData, newTablePath)
        handleFailedCase(table, newTablePath, basePath, e)
      }
    }
  }

  /**
   * metaClient was built before the switch and still reports the original table type, while
   * newMetaClient reads the rewritten table at the same path. Comparing the two decides which
   * metastore tables need adding or dropping.
   */
  private def syncHiveMeta(metaClient: HoodieTableMetaClient, basePath: String, hoodieCatalogTable: CatalogTable,
                           argsProp: scala.collection.mutable.Map[String, String], tableIdentifier: TableIdentifier,
                           fs: org.apache.hadoop.fs.FileSystem): Unit = {
    var hiveSyncTool: HiveSyncTool = null
    try {
      logInfo(s"start sync Hive metadata table ${tableIdentifier} from ${basePath}.")
      val newMetaClient = createMetaClient(basePath)
      val hiveConf: HiveConf = new HiveConf()
      hiveConf.addResource(fs.getConf)

      val hiveSyncConfig = buildHiveSyncConfig(metaClient, basePath, hoodieCatalogTable)
      hiveSyncTool = new HiveSyncTool(hiveSyncConfig.getProps, hiveConf)

      // Going from MERGE_ON_READ to COPY_ON_WRITE leaves the _rt and _ro tables with no table type
      // to back them, so they are dropped.
      if (metaClient.getTableType.equals(HoodieTableType.MERGE_ON_READ)
        && newMetaClient.getTableType.equals(HoodieTableType.COPY_ON_WRITE)) {
        sparkSession.sql(s"drop table if exists ${hoodieCatalogTable.database}.${metaClient.getTableConfig.getTableName}_rt")
        sparkSession.sql(s"drop table if exists ${hoodieCatalogTable.database}.${metaClient.getTableConfig.getTableName}_ro")

      } else if (metaClient.getTableType.equals(HoodieTableType.COPY_ON_WRITE)
        && newMetaClient.getTableType.equals(HoodieTableType.MERGE_ON_READ)) {
        // Going from COPY_ON_WRITE to MERGE_ON_READ, a full sync registers the new tables, and a
        // fresh tool is then built for the property update below.
        hiveSyncTool.syncHoodieTable()
        hiveSyncTool = new HiveSyncTool(hiveSyncConfig.getProps, hiveConf)
      }

      val tableType = newMetaClient.getTableType match {
        case HoodieTableType.COPY_ON_WRITE => HoodieOptionConfig.SQL_VALUE_TABLE_TYPE_COW
        case HoodieTableType.MERGE_ON_READ => HoodieOptionConfig.SQL_VALUE_TABLE_TYPE_MOR
      }

      val storage = hoodieCatalogTable.storage
      val tblProperties = hoodieCatalogTable.properties

      // Later maps override earlier ones on the same key. For example, a tblProperties type=cow is
      // replaced by the derived type=mor, and only hoodie arguments whose key contains "index" are
      // written to the metastore.
      val properties = storage.properties ++ tblProperties ++ Map("type" -> tableType) ++ argsProp.filter(_._1.contains("index"))

      hiveSyncTool.getSyncClient.updateTableProperties(tableIdentifier.table, properties.asJava)
    } catch {
      case e: Throwable => {
        logError(s"Faild to sync Hive matadata table ${tableIdentifier}, please try to sync hive matadata " +
          s"from ${basePath} manually")
        throw e
      }
    } finally {
      // The tool is closed on both the success and the failure paths.
      if (hiveSyncTool != null)
        hiveSyncTool.close()
    }

  }

  /**
   * Partition fields come from the original table config. With fields such as "dt,region", the
   * multi-key extractor is chosen; with none, the non-partitioned extractor is used. Sync goes
   * through HMS mode with JDBC off.
   */
  private def buildHiveSyncConfig(metaClient: HoodieTableMetaClient, basePath: String, hoodieCatalogTable: CatalogTable): HiveSyncConfig = {
    val properties = new TypedProperties()
    val partitionFields = metaClient.getTableConfig.getPartitionFieldProp
    val hiveSyncConfig: HiveSyncConfig = new HiveSyncConfig(properties)

    if (!StringUtils.isNullOrEmpty(partitionFields)) {
      hiveSyncConfig.setValue(META_SYNC_PARTITION_FIELDS.key(), partitionFields)
      hiveSyncConfig.setValue(META_SYNC_PARTITION_EXTRACTOR_CLASS.key(), classOf[MultiPartKeysValueExtractor].getCanonicalName)
    } else {
      hiveSyncConfig.setValue(META_SYNC_PARTITION_EXTRACTOR_CLASS.key(), classOf[NonPartitionedExtractor].getCanonicalName)
    }
    hiveSyncConfig.setValue(HIVE_USE_JDBC.key(), "false")
    hiveSyncConfig.setValue(HIVE_SUPPORT_TIMESTAMP_TYPE.key(), "true")
    hiveSyncConfig.setValue(META_SYNC_TABLE_NAME.key(), hoodieCatalogTable.identifier.table)
    hiveSyncConfig.setValue(META_SYNC_DATABASE_NAME.key(), hoodieCatalogTable.database)
    hiveSyncConfig.setValue(META_SYNC_BASE_PATH.key(), basePath)
    hiveSyncConfig.setValue(HIVE_SYNC_MODE.key(), HiveSyncMode.HMS.name())
    hiveSyncConfig
  }

  def rewriteHudiTable(hoodieCatalogTable: CatalogTable, basePath: String, metaClient: HoodieTableMetaClient,
                       argsProp: scala.collection.mutable.Map[String, String], newTablePath: String): Unit = {
    logInfo(s"start to create new hudi table, save path is $newTablePath.")

    // Four sources are merged, and a later one wins on a shared key: SQL-level options, then table
    // config, then index settings, then the caller's hoodie arguments. So a user-passed
    // hoodie.table.type overrides the existing type.
    val sqlProp = HoodieOptionConfig.mappingSqlOptionToHoodieParam(hoodieCatalogTable.storage.properties)
    // If the index manager returns no parameter map, an empty map is used instead.
    val indexMap = Option(HoodieIndexManager.checkIndexConfigAndGetTableParameter(sparkSession.sessionState.newHadoopConf(),
      basePath, metaClient.getTableConfig.getProps).asScala).getOrElse(Map[String, String]())
    val hoodieProp = metaClient.getTableConfig.propsMap.asScala
      .filter(f => confiMapping.contains(f._1))
      .map(f => (confiMapping.get(f._1).getOrElse(f._1), f._2))

    val df = sparkSession.read.format("org.apache.hudi").load(basePath)
    // The precombine field is set to the last column of the catalog schema. For a schema (id,
    // name, ts), that is ts. The merged options pass only keys that start with "hoodie.".
    df.write.format("org.apache.hudi")
      .option(HoodieWriteConfig.PRECOMBINE_FIELD_NAME.key, hoodieCatalogTable.schema.last.name)
      .option(HIVE_STYLE_PARTITIONING_ENABLE.key, "true")
      .options((sqlProp ++ hoodieProp ++ indexMap ++ argsProp).filter(_._1.startsWith("hoodie.")))
      .mode(SaveMode.Overwrite)
      .save(newTablePath)
  }


  override def outputType: StructType = OUTPUT_TYPE

  override def build: Procedure = new ChangeTableProcedure()
}

object ChangeTableProcedure {
  val NAME = "change_table"

  /**
   * Each get() returns a new procedure instance, so no mutable state such as sortByFieldParameter
   * is shared between calls.
   */
  def builder: Supplier[ProcedureBuilder] = new Supplier[ProcedureBuilder] {
    override def get() = new ChangeTableProcedure()
  }
}
