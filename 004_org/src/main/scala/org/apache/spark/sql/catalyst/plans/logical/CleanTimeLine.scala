package org.apache.spark.sql.catalyst.plans.logical

/**
 * Clean hudi table timeline
 *
 * @param table hudi table wait for clean
 */
case class CleanTimeLineOnTable(table: LogicalPlan) extends Command {
  override def children: Seq[LogicalPlan] = Seq(table)

  def withNewChildrenInternal(newChildren: IndexedSeq[LogicalPlan]): CleanTimeLineOnTable =
    // The single child from children is the table plan; an empty sequence throws.
    copy(table = newChildren.head)
}

/**
 * Clean hudi path timeline
 *
 * @param path hudi table path wait for clean
 */
case class CleanTimeLineOnPath(path: String) extends Command {
  override def children: Seq[LogicalPlan] = Seq.empty

  def withNewChildrenInternal(newChildren: IndexedSeq[LogicalPlan]): CleanTimeLineOnPath =
    // No children exist, so the node is returned unchanged.
    this
}
