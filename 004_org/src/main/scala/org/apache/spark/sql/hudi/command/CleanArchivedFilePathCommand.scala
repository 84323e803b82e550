/*
 * Deletes archived timeline files of the Hudi table at a base path, as a Spark SQL command. It
 * builds a meta client and a Spark engine context from the session's Hadoop configuration. It then
 * builds a write config from the session's hoodie.* settings plus the three archive cleaner
 * options, creates the table, and runs an archiver's cleanup on it. It returns no rows, and an
 * IOException is logged and rethrown.
 */
package org.apache.spark.sql.hudi.command

import org.apache.hudi.client.common.HoodieSparkEngineContext
import org.apache.hudi.client.timeline.HoodieTimelineArchiver
import org.apache.hudi.common.table.HoodieTableMetaClient
import org.apache.hudi.common.util.HoodieTimer
import org.apache.hudi.config.{HoodieCompactionConfig, HoodieWriteConfig}
import org.apache.hudi.table.HoodieSparkTable
import org.apache.hudi.common.util.{Option => HOption}

import org.apache.spark.api.java.JavaSparkContext
import org.apache.spark.sql.{Row, SparkSession}

import java.io.IOException

import scala.collection.JavaConversions.mapAsJavaMap

case class CleanArchivedFilePathCommand(path: String)
  extends HoodieLeafRunnableCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val conf = sparkSession.sessionState.conf.getAllConfs
    val hadoopConf = sparkSession.sessionState.newHadoopConf()
    val metaClient = HoodieTableMetaClient.builder.setBasePath(path).setConf(hadoopConf).build
    // The JavaSparkContext wraps the session's existing SparkContext, so no second context is
    // started.
    val context = new HoodieSparkEngineContext(new JavaSparkContext(sparkSession.sparkContext), HOption.of(hadoopConf))

    // session hoodie.* settings, with the archive file cleaner options falling back to their defaults
    val cleanArchiveFileProp = conf.filter(_._1.startsWith("hoodie.")) ++ Map(
      HoodieCompactionConfig.ARCHIVE_FILE_CLEANER_POLICY.key() -> conf.getOrElse(HoodieCompactionConfig.ARCHIVE_FILE_CLEANER_POLICY.key(), HoodieCompactionConfig.ARCHIVE_FILE_CLEANER_POLICY.defaultValue()),
      HoodieCompactionConfig.ARCHIVE_FILE_CLEANER_DAYS_RETAINED.key() -> conf.getOrElse(HoodieCompactionConfig.ARCHIVE_FILE_CLEANER_DAYS_RETAINED.key(), HoodieCompactionConfig.ARCHIVE_FILE_CLEANER_DAYS_RETAINED.defaultValue()),
      HoodieCompactionConfig.ARCHIVE_FILE_CLEANER_SIZE_RETAINED.key() -> conf.getOrElse(HoodieCompactionConfig.ARCHIVE_FILE_CLEANER_SIZE_RETAINED.key(), HoodieCompactionConfig.ARCHIVE_FILE_CLEANER_SIZE_RETAINED.defaultValue())
    )
    // Because ++ lets the right map win, each cleaner key takes the session value when one is set
    // and otherwise the library default, so the builder always receives all three keys.
    val hoodieCfg = HoodieWriteConfig.newBuilder()
      .withPath(path)
      .withProps(mapAsJavaMap(cleanArchiveFileProp))
      .build()
    try {
      val timer = new HoodieTimer
      timer.startTimer
      // Table creation sits inside the try so that IO failures while loading it are logged too.
      val table = HoodieSparkTable.create(hoodieCfg, context, metaClient)
      val archiveLog = new HoodieTimelineArchiver(hoodieCfg, table)
      archiveLog.cleanArchivedFiles()
      logInfo(s"finished run clean archive cost ${timer.endTimer()}ms")
    } catch {
      // Only IOException is caught, so any other exception propagates without this log line.
      case e: IOException =>
        logError("failed to run clean archive file on time: " + System.currentTimeMillis)
        throw e
    }
    Seq.empty[Row]
  }
}
