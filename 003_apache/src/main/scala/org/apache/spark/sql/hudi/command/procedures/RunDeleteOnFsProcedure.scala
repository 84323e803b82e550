/*
 * Implements a Spark SQL procedure that removes a path through the Hadoop filesystem API: by
 * default the path goes to trash, and with clear_directly true it is deleted outright. call checks
 * the arguments against PARAMETERS and resolves the filesystem from the path and the Spark
 * context's Hadoop configuration. It then passes the path and flag to ProcedureHelpers.moveToTrash
 * and returns no rows when that reports success. The companion object supplies the procedure name
 * and a Supplier that creates fresh instances.
 */
package org.apache.spark.sql.hudi.command.procedures

import org.apache.hadoop.fs.Path
import org.apache.hudi.hadoop.fs.HadoopFSUtils
import org.apache.hudi.exception.HoodieException
import org.apache.spark.internal.Logging
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.{DataTypes, Metadata, StructField, StructType}

import java.util.function.Supplier

/**
 * Deletes files at specific path, specific path can be directory.
 * With clear_directly set, the files are deleted permanently instead of being moved to trash,
 * so use this tool with caution.
 */
class RunDeleteOnFsProcedure extends BaseProcedure with ProcedureBuilder with Logging {
  private val PARAMETERS = Array[ProcedureParameter](
    ProcedureParameter.required(0, "path", DataTypes.StringType),
    ProcedureParameter.optional(1, "clear_directly", DataTypes.BooleanType, false)
  )

  private val OUTPUT_TYPE = new StructType(Array[StructField](
    StructField("result", DataTypes.StringType, nullable = true, Metadata.empty))
  )

  override def parameters: Array[ProcedureParameter] = PARAMETERS

  override def outputType: StructType = OUTPUT_TYPE

  override def call(args: ProcedureArgs): Seq[Row] = {
    super.checkArgs(PARAMETERS, args)

    // The positions 0 and 1 must match the order declared in PARAMETERS, and clear_directly falls
    // back to its declared default of false when omitted.
    val targetPath = getArgValueOrDefault(args, PARAMETERS(0)).get.asInstanceOf[String]
    val clearDirectly = getArgValueOrDefault(args, PARAMETERS(1)).get.asInstanceOf[Boolean]

    // One message is built once so that both log lines and the exception describe the same action.
    val execution = if(clearDirectly) s"force delete '${targetPath}'" else s"move to trash '${targetPath}'"
    val target = new Path(targetPath)
    val fs = HadoopFSUtils.getFs(target, jsc.hadoopConfiguration())

    logInfo(s"Start to ${execution}")
    // A false result becomes a HoodieException, so callers see a failure rather than an empty
    // success.
    if (ProcedureHelpers.moveToTrash(fs, target, jsc.hadoopConfiguration(), clearDirectly)) {
      logInfo(s"Successfully ${execution}")
      Seq.empty
    } else {
      throw new HoodieException(s"Failed: Could not ${execution}")
    }
  }

  override def build: Procedure = new RunDeleteOnFsProcedure()
}

object RunDeleteOnFsProcedure {
  val NAME = "delete_on_hdfs"

  def builder: Supplier[ProcedureBuilder] = new Supplier[ProcedureBuilder] {
    override def get() = new RunDeleteOnFsProcedure
  }
}
