/*
 * Generic row whose string getter builds a UTF8String from any stored value's toString, and whose
 * copy stays a DeleteInternalRow to keep that behaviour.
 */
package org.apache.spark.sort

import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.types.StringType
import org.apache.spark.unsafe.types.UTF8String

class DeleteInternalRow(values: Array[Any]) extends GenericInternalRow(values) {

  override def getUTF8String(ordinal: Int): UTF8String = {
    UTF8String.fromString(get(ordinal, StringType).toString)
  }

  override def copy(): GenericInternalRow = new DeleteInternalRow(values)
}
