/*
 * Three enumeration values, Left, Right and Both, naming a direction.
 */
package org.apache.spark.sort

object AdvanceDirection extends Enumeration {
  val Left, Right, Both = Value
}
