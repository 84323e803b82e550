/*
 * Implements the Spark SQL procedure clean_invalid_commits: it moves the timeline files of a
 * table's pending commits, compaction excluded, into a destination directory. It reports how many
 * files were moved as a single row. call resolves the table and builds a meta client.
 * cleanInvalidCommits then walks the pending instants and hands every move to the
 * move-on-filesystem procedure through moveOnFs.
 */
package org.apache.spark.sql.hudi.command.procedures

import org.apache.hudi.common.table.HoodieTableMetaClient
import org.apache.hudi.common.table.timeline.{HoodieInstant, HoodieTimeline}
import org.apache.hudi.storage.StoragePath
import org.apache.spark.internal.Logging
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.hudi.HoodieSqlCommonUtils.getTableLocation
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

import java.util.function.Supplier

class CleanInvalidCommitsProcedure extends BaseProcedure with ProcedureBuilder with Logging {
  private val PARAMETERS = Array[ProcedureParameter](
    ProcedureParameter.required(0, "table", DataTypes.StringType),
    ProcedureParameter.required(1, "dst", DataTypes.StringType)
  )

  private val OUTPUT_TYPE = new StructType(Array[StructField](
    StructField("num_cleaned", DataTypes.IntegerType, nullable = true, Metadata.empty))
  )

  def parameters: Array[ProcedureParameter] = PARAMETERS

  def outputType: StructType = OUTPUT_TYPE

  override def call(args: ProcedureArgs): Seq[Row] = {
    super.checkArgs(PARAMETERS, args)

    val tableName = getArgValueOrDefault(args, PARAMETERS(0)).get.asInstanceOf[String]
    val dst = getArgValueOrDefault(args, PARAMETERS(1)).get.asInstanceOf[String]
    val tableIdentifier = ProcedureHelpers.getTableIdentifier(sparkSession, tableName)
    val table = sparkSession.sessionState.catalog.getTableMetadata(tableIdentifier)
    val basePath = getTableLocation(table, sparkSession)
    val metaClient = createMetaClient(jsc, basePath)
    val activeTimeline = metaClient.getActiveTimeline
    // Only requested and inflight commit-type instants are kept; pending compactions are filtered
    // out, so their files are never moved.
    val pendingTimeline = activeTimeline.getCommitsTimeline.filterPendingExcludingCompaction
    val rows = new java.util.ArrayList[Row]
    val numCleaned = CleanInvalidCommitsProcedure.cleanInvalidCommits(pendingTimeline, spark, metaClient, dst)
    rows.add(Row(numCleaned))
    // Converts the Java list into a Scala List holding exactly one row with the count.
    rows.stream().toArray().map(r => r.asInstanceOf[Row]).toList
  }

  override def build: Procedure = new CleanInvalidCommitsProcedure()
}

object CleanInvalidCommitsProcedure {
  val NAME = "clean_invalid_commits"

  def builder: Supplier[ProcedureBuilder] = new Supplier[ProcedureBuilder] {
    override def get() = new CleanInvalidCommitsProcedure()
  }

  /**
   * Returns the number of files moved, which can exceed the instant count because an inflight
   * instant can move two files; files absent from storage are skipped and not counted.
   */
  def cleanInvalidCommits(timeline: HoodieTimeline, spark: SparkSession, metaClient: HoodieTableMetaClient, dst: String): Int = {
    var numCleaned: Int = 0;
    timeline.getInstants.forEach(new java.util.function.Consumer[HoodieInstant] {
      override def accept(instant: HoodieInstant): Unit = {
        val srcPath = new StoragePath(metaClient.getMetaPath, instant.getFileName)
        if(metaClient.getStorage.exists(srcPath)) {
          // dst is passed unchanged for every file, so all moved files land in the same
          // destination.
          moveOnFs(srcPath.toString, dst)
          numCleaned += 1
        }
        // an inflight instant also leaves its requested file behind
        val srcRequestPath = new StoragePath(metaClient.getMetaPath, new HoodieInstant(HoodieInstant.State.REQUESTED, instant.getAction, instant.getTimestamp).getFileName)
        // Limiting this to INFLIGHT avoids a second move for a REQUESTED instant, whose own file
        // is already the requested one handled above.
        if(instant.getState.equals(HoodieInstant.State.INFLIGHT) && metaClient.getStorage.exists(srcRequestPath)) {
          moveOnFs(srcRequestPath.toString, dst)
          numCleaned += 1
        }
      }
    })
    numCleaned
  }

  // Hudi's CALL table does not hold move_on_hdfs, so the procedure is run through its builder.
  private def moveOnFs(src: String, dst: String): Seq[Row] = RunMoveOnFsProcedure.builder.get().build.call(
    HoodieProcedureUtils.buildProcedureArgs(Map("src" -> UTF8String.fromString(src), "dst" -> UTF8String.fromString(dst))))
}
