/*
 * Delegates Catalyst-to-Avro conversion to Spark's AvroSerializer, built once per instance for the
 * given types and nullability.
 */
package org.apache.spark.sql.avro

import org.apache.avro.Schema
import org.apache.spark.sql.types.DataType

class HoodieSpark3_3AvroSerializer(rootCatalystType: DataType, rootAvroType: Schema, nullable: Boolean)
  extends HoodieAvroSerializer {

  val avroSerializer = new AvroSerializer(rootCatalystType, rootAvroType, nullable)

  override def serialize(catalystData: Any): Any = avroSerializer.serialize(catalystData)
}
