package org.apache.spark.sql.catalyst.plans.logical

/**
 * Archive timelines for a hudi table
 *
 * @param table hudi table wait for archive
 */
case class ArchiveLogTable(table: LogicalPlan) extends Command {
  override def children: Seq[LogicalPlan] = Seq(table)

  def withNewChildrenInternal(newChildren: IndexedSeq[LogicalPlan]): ArchiveLogTable =
    // children holds exactly one plan, so only the head is used; an empty sequence throws.
    copy(table = newChildren.head)
}

/**
 * Archive timelines for a hudi path
 *
 * @param path hudi table path wait for archive
 */
case class ArchiveLogPath(path: String) extends Command {
  override def children: Seq[LogicalPlan] = Seq.empty

  def withNewChildrenInternal(newChildren: IndexedSeq[LogicalPlan]): ArchiveLogPath =
    // Leaf node with no children, so there is nothing to replace.
    this
}
