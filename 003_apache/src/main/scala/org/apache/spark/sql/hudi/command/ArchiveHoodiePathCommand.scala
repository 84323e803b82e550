/*
 * Archives the Hudi timeline of the table at a given base path from Spark SQL. The meta client and
 * Spark engine context are built from the session's Hadoop configuration. Archival, clean and
 * storage properties come from session SQL confs, falling back to library defaults, and are
 * validated before becoming a write config. A Spark table built from that config drives the
 * archiver. The archiver archives if required and then cleans archived files, and the elapsed time
 * is logged. No rows are returned.
 */
package org.apache.spark.sql.hudi.command

import org.apache.hudi.client.HoodieTimelineArchiver
import org.apache.hudi.client.common.HoodieSparkEngineContext
import org.apache.hudi.common.config.HoodieStorageConfig
import org.apache.hudi.common.model.HoodieTableType
import org.apache.hudi.common.table.HoodieTableMetaClient
import org.apache.hudi.common.util.HoodieTimer
import org.apache.hudi.config.{HoodieArchivalConfig, HoodieCleanConfig, HoodieWriteConfig}
import org.apache.hudi.hadoop.fs.HadoopFSUtils
import org.apache.hudi.table.HoodieSparkTable
import org.apache.hudi.DataSourceWriteOptions
import org.apache.spark.api.java.JavaSparkContext
import org.apache.spark.sql.Row
import org.apache.spark.sql.hudi.HoodieSqlUtils

import java.io.IOException

import scala.collection.JavaConverters.mapAsJavaMapConverter

case class ArchiveHoodiePathCommand(path: String)
  extends HoodieLeafRunnableCommand {

  override def run(sparkSession: org.apache.spark.sql.SparkSession): Seq[Row] = {
    // One snapshot of the session's SQL confs. Each property below takes the session value when
    // its key is set there, otherwise the config's default.
    val conf = sparkSession.sessionState.conf.getAllConfs
    // Metaclient
    val hadoopConf = sparkSession.sparkContext.hadoopConfiguration
    val metaClient: HoodieTableMetaClient = HoodieTableMetaClient.builder
      .setBasePath(path).setConf(HadoopFSUtils.getStorageConfWithCopy(hadoopConf)).build
    // The engine context wraps the session's own SparkContext and reuses the same Hadoop
    // configuration as the meta client.
    val context = new HoodieSparkEngineContext(new JavaSparkContext(sparkSession.sparkContext),
      org.apache.hudi.common.util.Option.of(hadoopConf));
    // The precombine field is read from the stored table config and set under both ordering keys
    // below, so the write config follows the table's own field.
    val preCombineKey = metaClient.getTableConfig.getPreCombineField
    // Every entry is a string-keyed override merged into the write config via withProps. Table
    // type is always set to MERGE_ON_READ rather than read from conf or the meta client.
    val archiveProp = Map(
      HoodieArchivalConfig.MAX_COMMITS_TO_KEEP.key -> conf.getOrElse(HoodieArchivalConfig.MAX_COMMITS_TO_KEEP.key, HoodieArchivalConfig.MAX_COMMITS_TO_KEEP.defaultValue()),
      HoodieArchivalConfig.MIN_COMMITS_TO_KEEP.key -> conf.getOrElse(HoodieArchivalConfig.MIN_COMMITS_TO_KEEP.key, HoodieArchivalConfig.MIN_COMMITS_TO_KEEP.defaultValue()),
      HoodieCleanConfig.CLEANER_COMMITS_RETAINED.key -> conf.getOrElse(HoodieCleanConfig.CLEANER_COMMITS_RETAINED.key, HoodieCleanConfig.CLEANER_COMMITS_RETAINED.defaultValue()),
      HoodieArchivalConfig.ARCHIVE_POLICY.key -> conf.getOrElse(HoodieArchivalConfig.ARCHIVE_POLICY.key, HoodieArchivalConfig.ARCHIVE_POLICY.defaultValue()),
      HoodieArchivalConfig.ARCHIVE_BASE_EARLIEST_COMMIT.key -> conf.getOrElse(HoodieArchivalConfig.ARCHIVE_BASE_EARLIEST_COMMIT.key, HoodieArchivalConfig.ARCHIVE_BASE_EARLIEST_COMMIT.defaultValue.toString),
      HoodieArchivalConfig.ARCHIVE_HOURS_RETAINED.key -> conf.getOrElse(HoodieArchivalConfig.ARCHIVE_HOURS_RETAINED.key, HoodieArchivalConfig.ARCHIVE_HOURS_RETAINED.defaultValue()),
      HoodieCleanConfig.CLEANER_POLICY.key -> conf.getOrElse(HoodieCleanConfig.CLEANER_POLICY.key, HoodieCleanConfig.CLEANER_POLICY.defaultValue()),
      HoodieCleanConfig.CLEAN_TRIGGER_STRATEGY.key -> conf.getOrElse(HoodieCleanConfig.CLEAN_TRIGGER_STRATEGY.key,HoodieCleanConfig.CLEAN_TRIGGER_STRATEGY.defaultValue()),
      HoodieCleanConfig.CLEANER_HOURS_RETAINED.key -> conf.getOrElse(HoodieCleanConfig.CLEANER_HOURS_RETAINED.key, HoodieCleanConfig.CLEANER_HOURS_RETAINED.defaultValue()),
      DataSourceWriteOptions.TABLE_TYPE.key -> HoodieTableType.MERGE_ON_READ.name(),
      "hoodie.payload.ordering.field" -> preCombineKey,
      HoodieWriteConfig.PRECOMBINE_FIELD_NAME.key() -> preCombineKey,
      HoodieArchivalConfig.ARCHIVE_FILE_CLEANER_POLICY.key -> conf.getOrElse(HoodieArchivalConfig.ARCHIVE_FILE_CLEANER_POLICY.key, HoodieArchivalConfig.ARCHIVE_FILE_CLEANER_POLICY.defaultValue()),
      HoodieArchivalConfig.ARCHIVE_FILE_CLEANER_DAYS_RETAINED.key -> conf.getOrElse(HoodieArchivalConfig.ARCHIVE_FILE_CLEANER_DAYS_RETAINED.key, HoodieArchivalConfig.ARCHIVE_FILE_CLEANER_DAYS_RETAINED.defaultValue()),
      HoodieArchivalConfig.ARCHIVE_FILE_CLEANER_SIZE_RETAINED.key -> conf.getOrElse(HoodieArchivalConfig.ARCHIVE_FILE_CLEANER_SIZE_RETAINED.key, HoodieArchivalConfig.ARCHIVE_FILE_CLEANER_SIZE_RETAINED.defaultValue()),
      HoodieStorageConfig.LOGFILE_MAX_SIZE.key() -> conf.getOrElse(HoodieStorageConfig.LOGFILE_MAX_SIZE.key(), HoodieStorageConfig.LOGFILE_MAX_SIZE.defaultValue())
    )

    // Runs on the finished map before the write config and table exist, so it checks exactly the
    // properties the archiver will receive.
    HoodieSqlUtils.validateTableServiceConfig(archiveProp)

    val hoodieCfg = HoodieWriteConfig.newBuilder().withPath(path)
      .withProps(archiveProp.asJava).build();
    try {
      val timer = new HoodieTimer
      timer.startTimer
      val table = HoodieSparkTable.create(hoodieCfg, context, metaClient)
      val archiveLog = new HoodieTimelineArchiver(hoodieCfg, table)
      // A false result is only logged as an error, not thrown. cleanArchivedFiles runs after the
      // archive call whatever its result.
      val result = archiveLog.archiveIfRequired(context)
      archiveLog.cleanArchivedFiles()
      if (result) {
        logInfo(s"finished run archive cost ${timer.endTimer()}ms")
      } else {
        logError(s"failed to run archive cost ${timer.endTimer()}ms")
      }
    } catch {
      // Only IOException is logged here and rethrown unchanged. Other exceptions propagate without
      // this log line.
      case ioe: IOException =>
        logError(s"failed to run archive log on time: ${System.currentTimeMillis()}")
        throw ioe
    }
    Seq.empty
  }
}
