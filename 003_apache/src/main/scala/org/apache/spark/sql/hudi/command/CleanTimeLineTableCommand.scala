/*
 * Checks table ownership, resolves the table's location, then delegates to the path-based clean
 * command, passing the table along and returning its rows.
 */
package org.apache.spark.sql.hudi.command

import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.hudi.HoodieSqlUtils
import org.apache.spark.sql.{Row, SparkSession}

/**
 * Command for cleaning the timeline of a catalog table.
 */
case class CleanTimeLineTableCommand(table: CatalogTable) extends HoodieLeafRunnableCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    HoodieSqlUtils.validateTableOwner(table)
    val basePath = HoodieSqlUtils.getTableLocation(table, sparkSession)

    // The path command's rows are returned unchanged.
    CleanTimeLinePathCommand(basePath, Some(table)).run(sparkSession)
  }
}
