/*
 * Copies a file or directory within one Hadoop FileSystem as a Spark SQL procedure, optionally
 * overwriting, deleting the source and copying owner and group. Both paths use the filesystem
 * resolved from src. Without copy_owner, FileUtil.copy does the copy and any source deletion in
 * one step. With it, the copy runs without deletion, owners are set on the destination root and
 * then recursively through copyOwnerDfs, and only afterwards is the source moved to trash. Success
 * logs and returns no rows; any failure throws HoodieException.
 */
package org.apache.spark.sql.hudi.command.procedures

import org.apache.hadoop.fs.{FileUtil, Path}
import org.apache.hudi.hadoop.fs.HadoopFSUtils
import org.apache.hudi.exception.HoodieException
import org.apache.spark.internal.Logging
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

import java.util.function.Supplier

class RunCopyOnFsProcedure extends BaseProcedure with ProcedureBuilder with Logging {

  /**
   * 参数定义
   */
  private val PARAMETERS = Array[ProcedureParameter](
    ProcedureParameter.required(0, "src", DataTypes.StringType),
    ProcedureParameter.required(1, "dst", DataTypes.StringType),
    ProcedureParameter.optional(2, "delete_source", DataTypes.BooleanType, false),
    ProcedureParameter.optional(3, "overwrite", DataTypes.BooleanType, false),
    ProcedureParameter.optional(4, "copy_owner", DataTypes.BooleanType, false)
  )

  /**
   * 输出Schema
   */
  private val OUTPUT_TYPE = new StructType(Array[StructField](
    StructField("result", DataTypes.StringType, nullable = true, Metadata.empty)))

  override def parameters: Array[ProcedureParameter] = PARAMETERS

  override def outputType: StructType = OUTPUT_TYPE

  override def call(args: ProcedureArgs): Seq[Row] = {

    super.checkArgs(PARAMETERS, args)

    // 解析参数
    val srcPath = getArgValueOrDefault(args, PARAMETERS(0)).get.asInstanceOf[String]
    val dstPath = getArgValueOrDefault(args, PARAMETERS(1)).get.asInstanceOf[String]
    val deleteSource: Boolean = getArgValueOrDefault(args, PARAMETERS(2)).get.asInstanceOf[Boolean]
    val overwrite: Boolean = getArgValueOrDefault(args, PARAMETERS(3)).get.asInstanceOf[Boolean]
    val copyOwner: Boolean = getArgValueOrDefault(args, PARAMETERS(4)).get.asInstanceOf[Boolean]

    // 构建源\目的地址
    val src = new Path(srcPath)
    val dst = new Path(dstPath)

    // 获取FileSystem
    val fs = HadoopFSUtils.getFs(src, jsc.hadoopConfiguration())

    val execution =
      s"""
         | copy '${src.toString}'
         | to '${dst.toString}'""".stripMargin

    // 执行copy
    var result = false
    if (copyOwner) {
      // Decided before copying: if dst is an existing directory, src lands inside it, e.g. src
      // /a/x with directory /b gives /b/x; checked after the copy, a new directory dst would
      // wrongly resolve to /b/x too.
      val copyDst = if (fs.exists(dst) && fs.getFileStatus(dst).isDirectory) new Path(dst, src.getName) else dst
      // Deletion is passed as false here so the source still exists when its owner and group are
      // read below.
      result = FileUtil.copy(fs, src, fs, dst, false, overwrite, jsc.hadoopConfiguration())
      if (!result) {
        throw new HoodieException(s"Failed: Could not $execution")
      }
      // Owner and group of the source root are applied to the copied root; children are handled by
      // copyOwnerDfs.
      val srcStatus = fs.getFileStatus(src)
      fs.setOwner(copyDst, srcStatus.getOwner, srcStatus.getGroup)
      if (srcStatus.isDirectory) {
        copyOwnerDfs(fs, src, copyDst)
      }
      if (deleteSource) {
        // The source is removed only after all owners are copied, by moving it to trash rather
        // than deleting it outright.
        if (!ProcedureHelpers.moveToTrash(fs, src, jsc.hadoopConfiguration(), false)) {
          throw new HoodieException(s"Failed to delete source: ${src.toString}")
        }
      }

    } else {
      result = FileUtil.copy(fs, src, fs, dst, deleteSource, overwrite, jsc.hadoopConfiguration())
    }

    // In the copy_owner branch a false result has already thrown, so only the plain branch can
    // reach the failure case.
    if (result) {
      logInfo(s"Successfully $execution")
      Seq.empty[Row]
    } else {
      throw new HoodieException(s"Failed: Could not $execution")
    }
  }

  /**
   * copy owner privilege
   */
  private def copyOwnerDfs(fs:org.apache.hadoop.fs.FileSystem, src: Path, dst: Path): Unit = {
    // Lists only direct children; deeper levels are reached by recursing into each subdirectory.
    val srcFsList = fs.listStatus(src)
    for (index <- 0 until srcFsList.length) {
      val srcFs = srcFsList(index)
      val srcPath = srcFs.getPath
      // The child's destination path is built from its name, e.g. with src /a and dst /b,
      // child /a/x maps to /b/x.
      val dstPath = new Path(dst, srcPath.getName)
      if (srcFs.isDirectory) {
        copyOwnerDfs(fs, srcPath, dstPath)
      }
      fs.setOwner(dstPath, srcFs.getOwner, srcFs.getGroup)
    }
  }

  override def build: Procedure = new RunCopyOnFsProcedure()
}

object RunCopyOnFsProcedure {
  val NAME = "copy_on_hdfs"
  def builder: Supplier[ProcedureBuilder] = new Supplier[ProcedureBuilder] {
    override def get() = new RunCopyOnFsProcedure
  }
}
