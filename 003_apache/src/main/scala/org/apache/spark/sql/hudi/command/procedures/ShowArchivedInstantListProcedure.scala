/*
 * Names the procedure; its builder yields a fresh ShowTimelineDetailsProcedure(false, false) on
 * each get.
 */
package org.apache.spark.sql.hudi.command.procedures

import java.util.function.Supplier

object ShowArchivedInstantListProcedure {
  val NAME = "show_archived_instant_list"

  def builder: Supplier[ProcedureBuilder] = () => new ShowTimelineDetailsProcedure(false, false)
}
