/*
 * Checks the caller owns the catalog table, resolves its storage location, and runs the path-based
 * archive cleanup there.
 */
package org.apache.spark.sql.hudi.command

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.hudi.HoodieSqlUtils._

case class CleanArchivedFileTableCommand(table: CatalogTable)
  extends HoodieLeafRunnableCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    validateTableOwner(table)
    val basePath = getTableLocation(table, sparkSession)

    // Its empty row result is returned as this command's result.
    CleanArchivedFilePathCommand(basePath).run(sparkSession)
  }
}
