/*
 * Reports whether an Avro record is a delete change-log entry by reading its _hoodie_operation
 * field, if the record's schema has one.
 */
package org.apache.spark.sort

import org.apache.avro.generic.IndexedRecord
import org.apache.hudi.common.model.HoodieOperation

/**
 * Utils for cdc log.
 */
object ChangeLogUtils {

  def hasDeleteChangeLog(avroRecord: IndexedRecord): Boolean = {
    val field = avroRecord.getSchema.getField("_hoodie_operation")
    if (field ne null) {
      val opIndex = avroRecord.getSchema.getField("_hoodie_operation").pos()
      val value = avroRecord.get(opIndex)
      // A null operation value counts as not a delete and is never parsed, just as a schema
      // without the field does.
      if (value ne null) {
        val operation = HoodieOperation.fromName(value.toString)
        HoodieOperation.isDelete(operation)
      } else false
    } else false
  }
}
