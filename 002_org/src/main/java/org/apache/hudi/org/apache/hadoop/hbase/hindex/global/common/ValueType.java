package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common;

import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Value type of an index column, as in ColumnQualifier.ValueType of HIndexProtos. Numeric and
 * char types have a fixed width in bytes; STRING has none.
 */
@InterfaceAudience.Private
public enum ValueType {
  STRING(-1),
  INTEGER(Bytes.SIZEOF_INT),
  FLOAT(Bytes.SIZEOF_FLOAT),
  LONG(Bytes.SIZEOF_LONG),
  DOUBLE(Bytes.SIZEOF_DOUBLE),
  SHORT(Bytes.SIZEOF_SHORT),
  BYTE(Bytes.SIZEOF_BYTE),
  CHAR(Bytes.SIZEOF_CHAR);

  private final int width;

  ValueType(int width) {
    this.width = width;
  }

  boolean isFixedWidth() {
    return width > 0;
  }

  int getWidth() {
    return width;
  }
}
