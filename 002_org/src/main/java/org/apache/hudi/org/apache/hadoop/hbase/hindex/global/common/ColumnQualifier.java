/*
 * Describes one column of a global index and converts it to and from the HIndexProtos message. The
 * public constructors set the maximum value length to Integer.MAX_VALUE, or to the type's width
 * for fixed-width types. Only the protobuf readers pass a stored length in, through the private
 * constructor, which still forces the width for fixed-width types. Identity rests on the family
 * and qualifier bytes alone, and equals and hashCode agree on that, so value type and length never
 * decide equality.
 */
package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common;

import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.UnsafeByteOperations;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * A column of an index: family, qualifier and value type. Two columns are equal when family and
 * qualifier are, whatever their value types, so a column looked up by name finds its index column.
 */
@InterfaceAudience.Private
public class ColumnQualifier {
  /**
   * The arrays are kept as given, not copied, and toShadedPB wraps them without copying, so
   * changing an array afterwards changes this column and any shaded message built from it.
   */
  private final byte[] columnFamily;
  private final byte[] qualifier;
  private final ValueType valueType;
  private final int maxValueLength;

  /**
   * Defaults to STRING, whose width is -1, so the maximum length stays Integer.MAX_VALUE.
   */
  public ColumnQualifier(byte[] columnFamily, byte[] qualifier) {
    this(columnFamily, qualifier, ValueType.STRING);
  }

  public ColumnQualifier(byte[] columnFamily, byte[] qualifier, ValueType valueType) {
    this(columnFamily, qualifier, valueType, Integer.MAX_VALUE);
  }

  /**
   * Only fromPB and fromShadedPB reach this constructor with a real stored length; e.g. LONG with
   * a stored 20 gives 8, while STRING with 20 gives 20.
   */
  private ColumnQualifier(byte[] columnFamily, byte[] qualifier, ValueType valueType,
      int maxValueLength) {
    this.columnFamily = columnFamily;
    this.qualifier = qualifier;
    // A null type falls back to STRING, so valueType is never null and isFixedWidth, toString and
    // the PB writers can use it directly.
    this.valueType = valueType == null ? ValueType.STRING : valueType;
    // A fixed width type always takes its width; the stored length applies to the others.
    this.maxValueLength = this.valueType.isFixedWidth() ? this.valueType.getWidth() : maxValueLength;
  }

  public byte[] getColumnFamily() {
    return columnFamily;
  }

  public String getColumnFamilyString() {
    return Bytes.toString(columnFamily);
  }

  public byte[] getQualifier() {
    return qualifier;
  }

  public ValueType getValueType() {
    return valueType;
  }

  public int getMaxValueLength() {
    return maxValueLength;
  }

  public boolean isFixedWidth() {
    return valueType.isFixedWidth();
  }

  /**
   * fromPB and fromShadedPB differ only in which HIndexSpecification helper maps the value type;
   * both copy the byte strings into new arrays.
   */
  public static ColumnQualifier fromPB(HIndexProtos.ColumnQualifier columnQualifier) {
    return new ColumnQualifier(columnQualifier.getColFamily().toByteArray(),
        columnQualifier.getColQualifier().toByteArray(),
        HIndexSpecification.fromValueTypePB(columnQualifier.getValueType()),
        columnQualifier.getMaxValueLength());
  }

  public static ColumnQualifier fromShadedPB(HIndexProtos.ColumnQualifier columnQualifier) {
    return new ColumnQualifier(columnQualifier.getColFamily().toByteArray(),
        columnQualifier.getColQualifier().toByteArray(),
        HIndexSpecification.fromShadedValueTypePB(columnQualifier.getValueType()),
        columnQualifier.getMaxValueLength());
  }

  /**
   * copyFrom copies the arrays, so this message does not change if the column's arrays change
   * later; toShadedPB wraps them instead.
   */
  public static HIndexProtos.ColumnQualifier toPB(ColumnQualifier columnQualifier) {
    return HIndexProtos.ColumnQualifier.newBuilder()
        .setColFamily(ByteString.copyFrom(columnQualifier.columnFamily))
        .setColQualifier(ByteString.copyFrom(columnQualifier.qualifier))
        .setValueType(HIndexSpecification.toValueTypePB(columnQualifier.valueType))
        .setMaxValueLength(columnQualifier.maxValueLength)
        .build();
  }

  public static HIndexProtos.ColumnQualifier toShadedPB(ColumnQualifier columnQualifier) {
    return HIndexProtos.ColumnQualifier.newBuilder()
        .setColFamily(UnsafeByteOperations.unsafeWrap(columnQualifier.columnFamily))
        .setColQualifier(UnsafeByteOperations.unsafeWrap(columnQualifier.qualifier))
        .setValueType(HIndexSpecification.toShadedValueTypePB(columnQualifier.valueType))
        .setMaxValueLength(columnQualifier.maxValueLength)
        .build();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ColumnQualifier)) {
      return false;
    }
    ColumnQualifier other = (ColumnQualifier) obj;
    // Value type and length are ignored, e.g. f:age as INTEGER equals f:age as STRING.
    return Bytes.equals(columnFamily, other.columnFamily) && Bytes.equals(qualifier, other.qualifier);
  }

  @Override
  public int hashCode() {
    // Multiplying the family hash by 31 makes the order count, so f:q and q:f hash apart in
    // general.
    return 31 * Bytes.hashCode(columnFamily) + Bytes.hashCode(qualifier);
  }

  @Override
  public String toString() {
    // Shows the bytes as text with the type, e.g. f:age(INTEGER); the maximum length is left out.
    return Bytes.toString(columnFamily) + ":" + Bytes.toString(qualifier) + "(" + valueType + ")";
  }
}
