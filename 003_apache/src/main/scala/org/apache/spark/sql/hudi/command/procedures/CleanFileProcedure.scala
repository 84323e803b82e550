/*
 * Implements the Spark SQL procedure clean_file: it resolves a catalog table, checks its owner,
 * and runs a TableRepairer on the table's base path with a mode, an optional instant-time window,
 * a backup location and a parallelism. The backup location depends on the mode. UNDO accepts only
 * an existing path directly under the table's .hoodie/.cleanbackup directory, QUERY uses that
 * directory itself, and any other mode gets a fresh timestamped subdirectory. Each (path, result)
 * pair the repairer returns becomes one output row.
 */
package org.apache.spark.sql.hudi.command.procedures

import org.apache.hadoop.fs.Path
import org.apache.hudi.common.table.timeline.HoodieActiveTimeline
import org.apache.hudi.exception.HoodieException
import org.apache.hudi.table.repair.TableRepairer
import org.apache.spark.internal.Logging
import org.apache.spark.sql.Row
import org.apache.spark.sql.hudi.HoodieSqlCommonUtils.getTableLocation
import org.apache.spark.sql.hudi.HoodieSqlUtils.validateTableOwner
import org.apache.spark.sql.types.{DataTypes, Metadata, StructField, StructType}

import java.util.{Locale, Date}
import java.util.function.Supplier

class CleanFileProcedure extends BaseProcedure
  with ProcedureBuilder
  with Logging {

  /**
   * Positions 0 to 5 fix the argument order; omitted optional arguments fall back to None for the
   * paths and time bounds, dry_run for mode and 2 for parallelism.
   */
  private val PARAMETERS = Array[ProcedureParameter](
    ProcedureParameter.required(0, "table", DataTypes.StringType),
    ProcedureParameter.optional(1, "start_instant_time", DataTypes.StringType, None),
    ProcedureParameter.optional(2, "end_instant_time", DataTypes.StringType, None),
    ProcedureParameter.optional(3, "backup_path", DataTypes.StringType, None),
    ProcedureParameter.optional(4, "mode", DataTypes.StringType, "dry_run"),
    ProcedureParameter.optional(5, "parallelism", DataTypes.IntegerType, 2)
  )

  private val OUTPUT_TYPE = new StructType(Array[StructField](
    StructField("path", DataTypes.StringType, nullable = true, Metadata.empty),
    StructField("result", DataTypes.StringType, nullable = true, Metadata.empty))
  )

  override def parameters: Array[ProcedureParameter] = PARAMETERS

  override def outputType: StructType = OUTPUT_TYPE

  override def call(args: ProcedureArgs): Seq[Row] = {
    super.checkArgs(PARAMETERS, args)

    val tableName = getArgValueOrDefault(args, PARAMETERS(0)).get.asInstanceOf[String]
    val startTime = getArgValueOrDefault(args, PARAMETERS(1)).get
    val endTime = getArgValueOrDefault(args, PARAMETERS(2)).get
    val backupPath = getArgValueOrDefault(args, PARAMETERS(3)).get
    // Upper-casing with Locale.ROOT lets callers pass mode in any case, so the default dry_run
    // becomes DRY_RUN before the enum lookup.
    val runningMode = getArgValueOrDefault(args, PARAMETERS(4)).get.asInstanceOf[String].toUpperCase(Locale.ROOT)
    val parallelism = getArgValueOrDefault(args, PARAMETERS(5)).get.asInstanceOf[Int]

    // Enum valueOf throws IllegalArgumentException for a name the repairer's Mode does not define,
    // so an unknown mode fails before the table is looked up.
    val mode = TableRepairer.Mode.valueOf(runningMode)
    val tableIdentifier = ProcedureHelpers.getTableIdentifier(sparkSession, tableName)
    val table = sparkSession.sessionState.catalog.getTableMetadata(tableIdentifier)
    validateTableOwner(table)
    val tableBasePath = getTableLocation(table, sparkSession)
    val hadoopConf = sparkSession.sessionState.newHadoopConf()
    val dataBackupPath = mode match {
      case TableRepairer.Mode.UNDO =>
        // UNDO has no default backup location, so an omitted backup_path fails here.
        if (backupPath == None) {
          throw new HoodieException("The input backup path is null.")
        } else {
          val backupPathRepair = backupPath.asInstanceOf[String]
          val path = new Path(backupPathRepair)
          val parentPath = path.getParent
          val fs = path.getFileSystem(hadoopConf)
          // Both sides are fully qualified, so scheme and authority spelled differently still
          // compare equal. With base /w/t and input /w/t/.hoodie/.cleanbackup/run1, the parent
          // /w/t/.hoodie/.cleanbackup matches, since Path drops the trailing slash.
          val inputBackup = fs.makeQualified(parentPath)
          val tableBackup = fs.makeQualified(new Path(tableBasePath + CleanFileProcedure.BACKUP_SUB_DIR))
          if (tableBackup.equals(inputBackup) && fs.exists(path)) {
            backupPathRepair
          } else {
            throw new HoodieException("The input backup path is invalid.")
          }
        }
      case TableRepairer.Mode.QUERY => tableBasePath + CleanFileProcedure.BACKUP_SUB_DIR
      // Appends a name built from the current time, giving each run its own subdirectory under the
      // backup root.
      case _ => tableBasePath + CleanFileProcedure.BACKUP_SUB_DIR +
        "hoodie_repair_backup_" + HoodieActiveTimeline.formatDate(new Date)
    }

    // Absent bounds reach the Java repairer as null rather than as a Scala Option.
    var startTimeRepairer: String = null
    if(startTime != None) {
      startTimeRepairer = startTime.asInstanceOf[String]
    }
    var endTimeRepairer: String = null
    if(endTime != None) {
      endTimeRepairer = endTime.asInstanceOf[String]
    }
    val repairer = new TableRepairer(jsc, tableBasePath, mode, startTimeRepairer, endTimeRepairer, dataBackupPath, parallelism, false, org.apache.hudi.common.util.Option.of(hadoopConf))
    val rst = repairer.run()
    import scala.collection.JavaConverters._
    rst.asScala.map(r => Row(r._1, r._2))
  }

  override def build: Procedure = new CleanFileProcedure()
}

object CleanFileProcedure {
  val NAME = "clean_file"
  val BACKUP_SUB_DIR = "/.hoodie/.cleanbackup/"

  def builder: Supplier[ProcedureBuilder] = new Supplier[ProcedureBuilder] {
    override def get() = new CleanFileProcedure()
  }
}
