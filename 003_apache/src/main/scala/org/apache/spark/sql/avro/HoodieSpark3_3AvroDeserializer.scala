/*
 * Delegates to Spark's AvroDeserializer. The Avro read rebase mode is taken from the SQLConf
 * active when the instance is built, so later config changes do not affect it.
 */
package org.apache.spark.sql.avro

import org.apache.avro.Schema
import org.apache.spark.sql.types.DataType

class HoodieSpark3_3AvroDeserializer(rootAvroType: Schema, rootCatalystType: DataType)
  extends HoodieAvroDeserializer {
  private val avroDeserializer = new AvroDeserializer(rootAvroType, rootCatalystType,
    org.apache.spark.sql.internal.SQLConf.get.getConf(org.apache.spark.sql.internal.SQLConf.AVRO_REBASE_MODE_IN_READ), false)

  def deserialize(data: Any): Option[Any] = avroDeserializer.deserialize(data)
}
