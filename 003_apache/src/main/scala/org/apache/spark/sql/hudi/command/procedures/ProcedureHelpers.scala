package org.apache.spark.sql.hudi.command.procedures

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path, Trash}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.TableIdentifier

/**
 * Two helpers that the procedures call and that Hudi 0.15's BaseProcedure and FSUtils do not hold.
 */
object ProcedureHelpers {

  /** The identifier of a table name as SQL writes it, "table" or "db.table". */
  def getTableIdentifier(spark: SparkSession, table: String): TableIdentifier =
    spark.sessionState.sqlParser.parseTableIdentifier(table)

  /** Deletes the path directly when skipTrash is set, else moves it to the file system's trash. */
  def moveToTrash(fs: FileSystem, path: Path, conf: Configuration, skipTrash: Boolean): Boolean =
    if (skipTrash) fs.delete(path, true) else Trash.moveToAppropriateTrash(fs, path, conf)
}
