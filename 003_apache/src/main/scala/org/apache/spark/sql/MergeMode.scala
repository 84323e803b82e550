/*
 * Lists the two merge strategies, Hash and Sort, which a MergeWork carries.
 */
package org.apache.spark.sql

object MergeMode extends Enumeration {
  type MergeMode = Value

  val Hash, Sort = Value
}
