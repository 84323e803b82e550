/*
 * Converts a column's default value when the column changes type, and turns an Avro field's
 * default into the in-memory object that Avro data expects. rewriteDefaultObjectWithNewType picks
 * a conversion first by the new type and then by the old type. It returns the input unchanged for
 * any pair it does not handle. convertDefaultValue2AvroData works from the field's own schema
 * alone. Both methods share one decimal conversion that turns a BigDecimal into fixed-size bytes.
 */
package org.apache.hudi.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Conversions;
import org.apache.avro.JsonProperties;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.hudi.avro.HoodieAvroUtils;
import org.apache.hudi.internal.schema.Type;
import org.apache.hudi.internal.schema.Types;
import org.apache.hudi.internal.schema.convert.AvroInternalSchemaConverter;

public class DefaultObjectUtils {
  /**
   * Used by both methods to encode a BigDecimal as an Avro fixed value whose size comes from the
   * schema passed in.
   */
  private static Conversions.DecimalConversion AVRO_DECIMAL_CONVERSION = new Conversions.DecimalConversion();

  public static Object rewriteDefaultObjectWithNewType(Object oldValue, Type oldType, Type newType) {
    // A null or JSON-null default, or an unchanged type, passes through with no conversion.
    if (newType.equals(oldType) || (oldValue == null || oldValue instanceof JsonProperties.Null)) {
      return oldValue;
    }

    switch (newType.typeId()) {
      case INT:
      case RECORD:
      case ARRAY:
      case MAP:
      case BOOLEAN:
        // These target types have no conversion here, so any type change into them fails, even one
        // that would only widen a value.
        throw new AvroRuntimeException("Not implemented.");
      case LONG:
        if (oldType.typeId() == Type.TypeID.INT) {
          return ((Integer) oldValue).longValue();
        }
        break;
      case FLOAT:
        if (oldType.typeId() == Type.TypeID.INT) {
          return ((Integer) oldValue).floatValue();
        }
        if (oldType.typeId() == Type.TypeID.LONG) {
          return ((Long) oldValue).floatValue();
        }
        break;
      case DOUBLE:
        if (oldType.typeId() == Type.TypeID.FLOAT) {
          // Going through the decimal text keeps the float's short form: 0.1f becomes 0.1, whereas
          // a widening cast would give 0.10000000149011612.
          return Double.valueOf(oldValue.toString());
        }
        if (oldType.typeId() == Type.TypeID.INT) {
          return ((Integer) oldValue).doubleValue();
        }
        if (oldType.typeId() == Type.TypeID.LONG) {
          return ((Long) oldValue).doubleValue();
        }
        break;
      case STRING:
        switch (oldType.typeId()) {
          case BINARY:
            return new String((byte[]) oldValue, StandardCharsets.UTF_8);
          case DATE:
            return HoodieAvroUtils.toJavaDate((int) oldValue).toString();
          case INT:
          case LONG:
          case FLOAT:
          case DOUBLE:
            return oldValue.toString();
          case DECIMAL:
            // The bytes are read as a big-endian two's-complement unscaled value, and the old
            // type's scale is applied to it; bytes {0x04, 0xD2} with scale 2 give 1234 and so
            // "12.34".
            byte[] bytes = (byte[]) oldValue;
            Types.DecimalType decimalType = (Types.DecimalType) oldType;
            BigDecimal bd = new BigDecimal(new BigInteger(bytes), decimalType.scale());
            return bd.toString();
        }
        break;
      case DECIMAL:
        Types.DecimalType decimalType = (Types.DecimalType) newType;
        switch (oldType.typeId()) {
          case INT:
          case LONG:
          case FLOAT:
          case DOUBLE:
          case STRING:
            // setScale has no rounding mode, so it throws ArithmeticException if digits would be
            // lost: "1.234" to scale 2 fails, while int 5 becomes 5.00. The Avro schema is built
            // from the decimal type only so that toFixed knows the size, and the raw bytes of the
            // fixed value are returned.
            BigDecimal bigDecimal = new BigDecimal(oldValue.toString()).setScale(decimalType.scale());
            Schema schema = AvroInternalSchemaConverter.visitInternalPrimitiveToBuildAvroPrimitiveType(decimalType, "");
            return AVRO_DECIMAL_CONVERSION.toFixed(bigDecimal, schema, schema.getLogicalType()).bytes();
        }
        break;
      case BINARY:
        if (oldType.typeId() == Type.TypeID.STRING) {
          return oldValue.toString().getBytes(StandardCharsets.UTF_8);
        }
    }
    // Every pair not converted above ends here, for example STRING to LONG, so the old value comes
    // back as it was.
    return oldValue;
  }

  public static Object convertDefaultValue2AvroData(Schema.Field field) {
    if (field == null || field.defaultVal() == null || (field.defaultVal() instanceof JsonProperties.Null)) {
      return null;
    }
    if (field.hasDefaultValue()) {
      Schema schema = field.schema();
      // For a union the first branch is used, because Avro requires a union field's default to
      // match its first branch.
      if (field.schema().getType() == Schema.Type.UNION) {
        schema = field.schema().getTypes().get(0);
      }
      if (schema.getLogicalType() instanceof LogicalTypes.Decimal) {
        // A decimal default is taken as raw unscaled bytes, given the logical type's scale, and
        // re-encoded as a fixed value of the chosen schema.
        byte[] bytes = (byte[]) field.defaultVal();
        BigDecimal bd = new BigDecimal(new BigInteger(bytes), ((LogicalTypes.Decimal) schema.getLogicalType()).getScale());
        return AVRO_DECIMAL_CONVERSION.toFixed(bd, schema, schema.getLogicalType());
      } else if (schema.getType() == Schema.Type.BYTES) {
        byte[] bytes = (byte[]) field.defaultVal();
        // A plain bytes default is wrapped in a ByteBuffer, the form Avro uses for bytes data; any
        // other default is returned as Avro gives it.
        return ByteBuffer.wrap(bytes);
      } else {
        return field.defaultVal();
      }
    } else {
      return null;
    }
  }
}
