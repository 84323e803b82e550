/*
 * Names the procedure; its builder creates a new ShowTimelineDetailsProcedure(true, false) on
 * every get.
 */
package org.apache.spark.sql.hudi.command.procedures

import java.util.function.Supplier

object ShowActiveInstantListProcedure {
  val NAME = "show_active_instant_list"

  def builder: Supplier[ProcedureBuilder] = () => new ShowTimelineDetailsProcedure(true, false)
}
