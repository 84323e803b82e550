/*
 * Runs a Hudi clean on the table at the given path and, when the clean reports partitions it
 * deleted, drops those partitions from the session catalog. run builds a property map from the
 * session's "hoodie." settings plus archival and clean keys filled with defaults, validates it,
 * builds a write config and a Spark write client, and calls clean. The client is closed whether or
 * not clean fails, and IO errors are logged and rethrown. dropPartitionFromHms only logs its
 * failures, so a catalog error does not fail the command, which returns no rows.
 */
package org.apache.spark.sql.hudi.command

import org.apache.hudi.client.SparkRDDWriteClient
import org.apache.hudi.client.common.HoodieSparkEngineContext
import org.apache.hudi.common.config.DFSPropertiesConfiguration
import org.apache.hudi.common.util.{Option => HoodieOption}
import org.apache.hudi.config.{HoodieArchivalConfig, HoodieCleanConfig, HoodieWriteConfig}
import org.apache.spark.api.java.JavaSparkContext
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.hudi.HoodieSqlUtils
import org.apache.spark.sql.{Row, SparkSession}

import java.io.IOException

import scala.collection.JavaConversions._

/**
 * Clean interface.
 */
case class CleanTimeLinePathCommand(path : String, tableOpt: Option[CatalogTable] = None) extends HoodieLeafRunnableCommand {
  override def run(sparkSession: SparkSession):Seq[Row] = {

    val conf = sparkSession.sessionState.conf.getAllConfs
    val globalProps = DFSPropertiesConfiguration.getGlobalProps
    val hadoopConf = sparkSession.sparkContext.hadoopConfiguration

    // In the ++ the right-hand map wins, but each of its values is read from the session conf
    // first, so a user-set value survives and only absent keys get a default; the Hive write style
    // key also checks the global DFS properties before its default.
    val cleanProp = conf.filter(_._1.startsWith("hoodie."))  ++ Map(
      HoodieWriteConfig.USE_HIVE_WRITE_STYLE.key() -> conf.getOrElse(HoodieWriteConfig.USE_HIVE_WRITE_STYLE.key(),
        globalProps.getOrDefault(HoodieWriteConfig.USE_HIVE_WRITE_STYLE.key(),
          HoodieWriteConfig.USE_HIVE_WRITE_STYLE.defaultValue()).toString),
      HoodieArchivalConfig.MAX_COMMITS_TO_KEEP.key() -> conf.getOrElse(HoodieArchivalConfig.MAX_COMMITS_TO_KEEP.key(),
        HoodieArchivalConfig.MAX_COMMITS_TO_KEEP.defaultValue()),
      HoodieArchivalConfig.MIN_COMMITS_TO_KEEP.key() -> conf.getOrElse(HoodieArchivalConfig.MIN_COMMITS_TO_KEEP.key(),
        HoodieArchivalConfig.MIN_COMMITS_TO_KEEP.defaultValue()),
      HoodieCleanConfig.CLEANER_COMMITS_RETAINED.key() -> conf.getOrElse(HoodieCleanConfig.CLEANER_COMMITS_RETAINED.key(),
        HoodieCleanConfig.CLEANER_COMMITS_RETAINED.defaultValue()),
      HoodieArchivalConfig.ARCHIVE_POLICY.key() -> conf.getOrElse(HoodieArchivalConfig.ARCHIVE_POLICY.key(),
        HoodieArchivalConfig.ARCHIVE_POLICY.defaultValue()),
      HoodieArchivalConfig.ARCHIVE_BASE_EARLIEST_COMMIT.key() -> conf.getOrElse(HoodieArchivalConfig.ARCHIVE_BASE_EARLIEST_COMMIT.key(),
        HoodieArchivalConfig.ARCHIVE_BASE_EARLIEST_COMMIT.defaultValue()).toString,
      HoodieArchivalConfig.ARCHIVE_HOURS_RETAINED.key() -> conf.getOrElse(HoodieArchivalConfig.ARCHIVE_HOURS_RETAINED.key(),
        HoodieArchivalConfig.ARCHIVE_HOURS_RETAINED.defaultValue()),
      HoodieCleanConfig.CLEANER_POLICY.key() -> conf.getOrElse(HoodieCleanConfig.CLEANER_POLICY.key(),
        HoodieCleanConfig.CLEANER_POLICY.defaultValue()),
      HoodieCleanConfig.CLEAN_TRIGGER_STRATEGY.key() -> conf.getOrElse(HoodieCleanConfig.CLEAN_TRIGGER_STRATEGY.key(),
        HoodieCleanConfig.CLEAN_TRIGGER_STRATEGY.defaultValue),
      HoodieCleanConfig.CLEANER_HOURS_RETAINED.key() -> conf.getOrElse(HoodieCleanConfig.CLEANER_HOURS_RETAINED.key(),
        HoodieCleanConfig.CLEANER_HOURS_RETAINED.defaultValue())
    )

    // The merged map is checked before it becomes the write config, so the validated values are
    // the ones the client uses.
    HoodieSqlUtils.validateTableServiceConfig(cleanProp)
    val hoodieCfg = HoodieWriteConfig
      .newBuilder
      .withPath(path)
      .withProps(cleanProp)
      .build()

    try {
      val client = new SparkRDDWriteClient(
        new HoodieSparkEngineContext(JavaSparkContext.fromSparkContext(sparkSession.sparkContext),
          HoodieOption.of(hadoopConf)), hoodieCfg)
      try {
      val res = client.clean()
      if (res != null) {
        // Keeps only partitions whose metadata marks them deleted, mapped to their path strings
        // such as "p=1/q=2".
        val deletePartitions = res.getPartitionMetadata.filter(_._2.getIsPartitionDeleted).map(_._2.getPartitionPath).toSeq
        // Catalog cleanup needs a table; with tableOpt empty, files are cleaned but catalog
        // partitions stay.
        if (deletePartitions.nonEmpty && tableOpt.isDefined) {
          dropPartitionFromHms(sparkSession, deletePartitions, tableOpt.get)
        }
      }
      } finally {
        // Closing in finally releases the client even if clean or the partition drop throws.
        client.close()
      }
    } catch {
      // Only IOException gets this log line; other exceptions propagate without it.
      case ex: IOException =>
        logError(s"failed to run clean on $path")
        throw ex;
    }

     Seq.empty[Row]
  }

  def dropPartitionFromHms(sparkSession: SparkSession, deletePartitions: Seq[String], table: CatalogTable): Unit = {
    try {
      logInfo(s"try remove partitions: ${deletePartitions.mkString(",")} from hms")
      val catalog = sparkSession.sessionState.catalog
      // Each path is split into its levels on "/" and each level on "=" and turned into a pair, so
      // "p=1" becomes ("p","1"). Each path yields its own spec map.
      val spec = deletePartitions.map(_.split("/").map(_.split("=")).map(elem => (elem.head, elem.last)).toMap)
      // ignoreIfNotExists skips partitions already absent from the catalog, and retainData = true
      // keeps the drop from deleting any data files.
      catalog.dropPartitions(table.identifier, spec, ignoreIfNotExists = true, purge = false, retainData = true)
    } catch {
      // Any failure is only logged, so a successful clean still returns normally.
      case ex: Exception =>
        logError(s"failed to drop partition ：${deletePartitions.mkString(",")} from hms")
    }
  }

}
