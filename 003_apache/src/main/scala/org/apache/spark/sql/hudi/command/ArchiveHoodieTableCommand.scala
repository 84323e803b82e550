/*
 * Archives a catalog Hudi table by checking its owner, resolving its location, then delegating to
 * the path-based archive command, whose empty row result it returns.
 */
package org.apache.spark.sql.hudi.command

import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.hudi.HoodieSqlUtils
import org.apache.spark.sql.hudi.HoodieSqlUtils.getTableLocation

case class ArchiveHoodieTableCommand(table: CatalogTable)
  extends HoodieLeafRunnableCommand {

  override def run(sparkSession: org.apache.spark.sql.SparkSession): Seq[Row] = {
    HoodieSqlUtils.validateTableOwner(table)
    val basePath = getTableLocation(table, sparkSession)
    ArchiveHoodiePathCommand(basePath).run(sparkSession)
  }
}
