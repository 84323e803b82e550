/*
 * Names the procedure and supplies a builder creating a new ShowTimelineDetailsProcedure(true,
 * true) per call.
 */
package org.apache.spark.sql.hudi.command.procedures

import java.util.function.Supplier

object ShowActiveInstantDetailProcedure {
  val NAME = "show_active_instant_detail"

  def builder: Supplier[ProcedureBuilder] = () => new ShowTimelineDetailsProcedure(true, true)
}
