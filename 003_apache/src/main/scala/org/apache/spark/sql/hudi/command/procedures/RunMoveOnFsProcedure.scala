/*
 * Implements a Spark SQL procedure that renames src to dst through the Hadoop filesystem API. call
 * checks both required arguments and builds Paths from them. It resolves the filesystem from src
 * and calls rename, returning no rows on success and throwing HoodieException when rename reports
 * false. The companion object supplies the procedure name and a Supplier for new instances.
 */
package org.apache.spark.sql.hudi.command.procedures

import org.apache.hadoop.fs.Path
import org.apache.hudi.hadoop.fs.HadoopFSUtils
import org.apache.hudi.exception.HoodieException
import org.apache.spark.internal.Logging
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

import java.util.function.Supplier

/**
 * Move files from one place to another place.
 */
class RunMoveOnFsProcedure extends BaseProcedure with ProcedureBuilder with Logging {
  private val PARAMETERS = Array[ProcedureParameter](
    ProcedureParameter.required(0, "src", DataTypes.StringType),
    ProcedureParameter.required(1, "dst", DataTypes.StringType)
  )

  private val OUTPUT_TYPE = new StructType(Array[StructField](
    StructField("result", DataTypes.StringType, nullable = true, Metadata.empty))
  )

  override def parameters: Array[ProcedureParameter] = PARAMETERS

  override def outputType: StructType = OUTPUT_TYPE

  override def call(args: ProcedureArgs): Seq[Row] = {
    super.checkArgs(PARAMETERS, args)

    val srcPath = getArgValueOrDefault(args, PARAMETERS(0)).get.asInstanceOf[String]
    val dstPath = getArgValueOrDefault(args, PARAMETERS(1)).get.asInstanceOf[String]
    val src = new Path(srcPath)
    val dst = new Path(dstPath)
    // The filesystem comes from src alone, so dst is handed to that same filesystem's rename.
    val fs = HadoopFSUtils.getFs(src, jsc.hadoopConfiguration())
    // stripMargin drops the leading pipes, leaving a multi-line message shared by the log line and
    // the exception.
    val execution = s"""
        | move '${src.toString}'
        | to '${dst.toString}'""".stripMargin
    // Hadoop's rename signals many failures by returning false instead of throwing, so that result
    // is checked here.
    if(fs.rename(src, dst)) {
      logInfo(s"Successfully ${execution}")
      Seq.empty
    } else {
      throw new HoodieException(s"Failed: Could not ${execution}")
    }
  }

  override def build: Procedure = new RunMoveOnFsProcedure()
}

object RunMoveOnFsProcedure {
  val NAME = "move_on_hdfs"

  def builder: Supplier[ProcedureBuilder] = new Supplier[ProcedureBuilder] {
    override def get() = new RunMoveOnFsProcedure
  }
}
