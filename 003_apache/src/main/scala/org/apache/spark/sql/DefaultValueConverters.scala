/*
 * Turns a column default, given either as a SQL expression string or as an already evaluated Spark
 * value, into the Java object Avro expects for a schema, or into a Jackson node. Both public
 * methods go through createDefaultObject. It dispatches on the Avro type, keeps values that
 * already have the right boxed type, and otherwise parses their string form.
 */
package org.apache.spark.sql

import com.fasterxml.jackson.databind.JsonNode
import org.apache.avro.{AvroRuntimeException, Conversions, LogicalTypes, Schema}
import org.apache.avro.Schema.Type
import org.apache.avro.util.internal.JacksonUtils
import org.apache.spark.sql.avro.SchemaConverters
import org.apache.spark.sql.catalyst.util.ResolveDefaultColumns
import org.apache.spark.sql.types.{DataType, Decimal, MetadataUtils, StructField, StructType}

import java.math.BigDecimal

/**
 * Object for grouping default value converters.
 */
object DefaultValueConverters {
  // Converts decimal values to Avro fixed values
  private val AVRO_DECIMAL_CONVERSION = new Conversions.DecimalConversion()

  /**
   * Builds a one-field struct whose metadata carries the default text, so Spark's
   * ResolveDefaultColumns can evaluate it. The single resulting value is then converted against
   * the Avro type derived from dataType and nullable. With None the converted value is null.
   */
  def createExistsDefaultValue(name: String, dataType: DataType, nullable: Boolean, existsDefaultVal: Option[String]): AnyRef = {
    val defaultVal: AnyRef = existsDefaultVal.map(value => {
      val metadata = MetadataUtils.creationMetadata(value)
      val field = StructField(name, dataType, nullable, metadata)
      ResolveDefaultColumns.getExistenceDefaultValues(StructType(Seq(field))).head.asInstanceOf[AnyRef]
    }).orNull

    createDefaultObject(defaultVal, SchemaConverters.toAvroType(dataType, nullable))
  }

  /**
   * Converts to an Avro-compatible Java object first, then to a Jackson tree, which is the form
   * needed where an Avro field default is written as JSON.
   */
  def createDefaultNode(defaultVal: AnyRef, schema: Schema): JsonNode = {
    val value = createDefaultObject(defaultVal, schema)
    JacksonUtils.toJsonNode(value)
  }

  /**
   * A null default returns null before any type check, so it never reaches the NULL-type error
   * below. A value of another class goes through toString. For example, a Long 5 for an INT schema
   * becomes Integer 5 via "5". Numeric text that cannot be parsed throws NumberFormatException.
   */
  private def createDefaultObject(defaultVal: AnyRef, schema: Schema): AnyRef = {
    if (defaultVal == null) {
      null
    } else {
      schema.getType match {
        case Type.BOOLEAN => defaultVal match {
          case b: java.lang.Boolean => b
          case _ => java.lang.Boolean.valueOf(defaultVal.toString)
        }

        case Type.INT => defaultVal match {
          case i: Integer => i
          case _ => Integer.valueOf(defaultVal.toString)
        }

        case Type.LONG => defaultVal match {
          case l: java.lang.Long => l
          case _ => java.lang.Long.valueOf(defaultVal.toString)
        }

        case Type.FLOAT => defaultVal match {
          case f: java.lang.Float => f
          case _ => java.lang.Float.valueOf(defaultVal.toString)
        }

        case Type.DOUBLE =>
          defaultVal.toString
          defaultVal match {
            case d: java.lang.Double => d
            case _ => java.lang.Double.valueOf(defaultVal.toString)
          }

        case Type.STRING => defaultVal.toString

        case Type.FIXED =>
          // Only decimal-annotated fixed types are handled, and Avro's DecimalConversion turns the
          // value into the fixed-size bytes. The raw byte array is returned, not a GenericFixed.
          // Any other fixed type throws.
          if (schema.getLogicalType.isInstanceOf[LogicalTypes.Decimal]) {
            val decimal: BigDecimal = defaultVal match {
              case decimalVal: Decimal => decimalVal.toJavaBigDecimal
              case _ => new BigDecimal(defaultVal.toString)
            }
            AVRO_DECIMAL_CONVERSION.toFixed(decimal, schema, schema.getLogicalType).bytes()
          } else {
            throw new AvroRuntimeException("Not implemented.")
          }

        case Type.UNION =>
          // There are only 2 types possible in the UNION,
          //  1. regular type and null if the field is nullable
          //  2. Only null type if the field is not nullable and default value is null
          if (schema.getTypes.size == 2) {
            if (schema.getTypes.get(0).getType == Type.NULL) {
              createDefaultObject(defaultVal, schema.getTypes.get(1))
            } else {
              createDefaultObject(defaultVal, schema.getTypes.get(0))
            }
          } else {
            throw new AvroRuntimeException("not supported.")
          }

        // A bytes default must already be a byte array; no string form is parsed.
        case Type.BYTES => defaultVal match {
          case b: Array[Byte] => b
          case _ => throw new AvroRuntimeException("not supported.")
        }

        case Type.NULL => throw new AvroRuntimeException("Unexpected type " + Type.NULL + ".")

        case _ => throw new AvroRuntimeException("Unexpected type " + schema.getType + ".")

      }

    }
  }

}
