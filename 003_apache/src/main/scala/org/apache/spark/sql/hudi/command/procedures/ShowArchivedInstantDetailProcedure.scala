/*
 * Names the procedure; each builder get returns a new ShowTimelineDetailsProcedure with flags
 * false, true.
 */
package org.apache.spark.sql.hudi.command.procedures

import java.util.function.Supplier

object ShowArchivedInstantDetailProcedure {
  val NAME = "show_archived_instant_detail"

  def builder: Supplier[ProcedureBuilder] = () => new ShowTimelineDetailsProcedure(false, true)
}
