/*
 * Converts schema default values. One method recasts an old default to a new internal type, and
 * the other turns an Avro field's default into its runtime Avro form. The conversions cover
 * numeric widening, string and binary changes, and decimal encoding. Unsupported pairs either
 * throw AvroRuntimeException or return the value unchanged. Both methods share one decimal
 * conversion that encodes BigDecimal values as fixed bytes.
 */
package org.apache.hudi.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.hudi.avro.HoodieAvroUtils;
import org.apache.hudi.internal.schema.Type;
import org.apache.hudi.internal.schema.Types;
import org.apache.hudi.internal.schema.convert.AvroInternalSchemaConverter;
import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Conversions;
import org.apache.avro.JsonProperties;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;

public class DefaultObjectUtils {
  /**
   * Shared by both methods to encode decimals in the fixed-size form of a schema.
   */
  private static Conversions.DecimalConversion AVRO_DECIMAL_CONVERSION = new Conversions.DecimalConversion();

  public static Object rewriteDefaultObjectWithNewType(Object oldValue, Type oldType, Type newType) {
    // Defaults that are null or JSON null, and values whose type does not change, pass through
    // untouched, so no case below sees null.
    if (newType.equals(oldType) || oldValue == null || oldValue instanceof JsonProperties.Null) {
      return oldValue;
    }
    switch (newType.typeId()) {
      case BOOLEAN:
      case ARRAY:
      case MAP:
      case RECORD:
      case INT:
        // Any type change into these targets fails, even from a source type that looks compatible.
        throw new AvroRuntimeException("Not implemented.");
      case LONG:
        if (oldType.typeId() == Type.TypeID.INT) {
          return ((Integer) oldValue).longValue();
        }
        // Pairs not listed, such as DOUBLE to LONG, leave the switch and return the old value
        // unchanged.
        break;
      case FLOAT:
        if (oldType.typeId() == Type.TypeID.INT) {
          return ((Integer) oldValue).floatValue();
        } else if (oldType.typeId() == Type.TypeID.LONG) {
          return ((Long) oldValue).floatValue();
        }
        break;
      case DOUBLE:
        if (oldType.typeId() == Type.TypeID.FLOAT) {
          // java float cannot convert to double directly, deal with float precision change
          return Double.valueOf(oldValue.toString());
        } else if (oldType.typeId() == Type.TypeID.INT) {
          return ((Integer) oldValue).doubleValue();
        } else if (oldType.typeId() == Type.TypeID.LONG) {
          return ((Long) oldValue).doubleValue();
        }
        break;
      case DECIMAL:
        Types.DecimalType decimalType = (Types.DecimalType) newType;
        switch (oldType.typeId()) {
          case LONG:
          case INT:
          case FLOAT:
          case DOUBLE:
          case STRING:
            // setScale without a rounding mode throws ArithmeticException when digits would be
            // lost. For example, "1.2" at scale 2 becomes 1.20, while "1.25" at scale 1 fails. The
            // result is written as fixed bytes sized by the decimal schema of the new type.
            BigDecimal bigDecimal = new java.math.BigDecimal(oldValue.toString())
                .setScale(decimalType.scale());
            Schema schema = AvroInternalSchemaConverter.visitInternalPrimitiveToBuildAvroPrimitiveType(decimalType, "");
            return AVRO_DECIMAL_CONVERSION.toFixed(bigDecimal, schema, schema.getLogicalType()).bytes();
          default:
            return oldValue;
        }
      // Reached only for a STRING target, since every DECIMAL branch above returns.
      case STRING:
        switch (oldType.typeId()) {
          case BINARY:
            return new String((byte[]) oldValue, StandardCharsets.UTF_8);
          case DATE:
            // An old DATE default is an Integer day count, printed through a Java date.
            return HoodieAvroUtils.toJavaDate((Integer) oldValue).toString();
          case INT:
          case LONG:
          case FLOAT:
          case DOUBLE:
            return oldValue.toString();
          case DECIMAL:
            // Up-cast decimal to string
            byte[] bytes = (byte[]) oldValue;
            Types.DecimalType decimalType2 = (Types.DecimalType) oldType;
            // The bytes hold the unscaled two's-complement value. For example, bytes 0x04, 0xD2
            // with scale 2 give 1234 and print "12.34".
            java.math.BigDecimal bd = new BigDecimal(new java.math.BigInteger(bytes), decimalType2.scale());
            return bd.toString();
          default:
            return oldValue;
        }
      case BINARY:
        if (oldType.typeId() == Type.TypeID.STRING) {
          // Strings become their UTF-8 bytes, matching the UTF-8 decoding used for BINARY to
          // STRING.
          return oldValue.toString().getBytes(StandardCharsets.UTF_8);
        }
        break;
      default:
        break;
    }
    return oldValue;
  }

  /**
   * Returns null for a missing field or a null or JSON-null default; otherwise it returns the
   * default in the form Avro generic data uses.
   */
  public static Object convertDefaultValue2AvroData(Schema.Field field) {
    if (field == null || field.defaultVal() == null || field.defaultVal() instanceof JsonProperties.Null) {
      return null;
    }
    if (field.hasDefaultValue()) {
      Schema schema = field.schema();
      if (field.schema().getType() == Schema.Type.UNION) {
        // For a union, only the first branch decides the handling, in line with Avro's rule that a
        // union default matches its first type.
        schema = field.schema().getTypes().get(0);
      }
      if ((schema.getLogicalType() instanceof LogicalTypes.Decimal)) {
        // A decimal default is taken as unscaled bytes and comes back as a fixed value sized by
        // the schema.
        byte[] bytes = (byte[]) field.defaultVal();
        java.math.BigDecimal bd = new BigDecimal(new java.math.BigInteger(bytes), ((LogicalTypes.Decimal) schema.getLogicalType()).getScale());
        return AVRO_DECIMAL_CONVERSION.toFixed(bd, schema, schema.getLogicalType());
      } else if (schema.getType() == Schema.Type.BYTES) {
        byte[] bytes = (byte[]) field.defaultVal();
        // Bytes defaults are wrapped in the ByteBuffer type that Avro generic data uses for bytes.
        return ByteBuffer.wrap(bytes);
      }
      return field.defaultVal();
    }
    return null;
  }
}
