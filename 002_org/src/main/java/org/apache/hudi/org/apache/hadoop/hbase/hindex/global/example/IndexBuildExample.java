/*
 * Builds an index spec named idx and a data Put from the command line, with each argument adding
 * both an index column and that column's value. An IndexMaintainer then turns the Put into the
 * index Put, and IndexUtil decodes that index row: the data row key from the row and its cells,
 * and the column values from the row key alone.
 */
package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.example;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hudi.org.apache.hadoop.hbase.Cell;
import org.apache.hudi.org.apache.hadoop.hbase.client.Put;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.cache.IndexMaintainer;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.ColumnQualifier;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.GlobalIndexClientUtils;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.IndexState;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.ValueType;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.util.IndexUtil;
import org.apache.hudi.org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;

/**
 * The region server's part when a put reaches a table with a global index: the index row the put
 * gives, and the data row key and index values read back from that index row.
 * Usage: IndexBuildExample row cf:qualifier:TYPE=value [cf:qualifier:TYPE=value ...]
 */
public final class IndexBuildExample {
  private IndexBuildExample() {
  }

  public static void main(String[] args) throws IOException {
    HIndexSpecification spec = new HIndexSpecification("idx");
    Put put = new Put(Bytes.toBytes(args[0]));
    for (int i = 1; i < args.length; i++) {
      // Splits only at the first '=', so the value itself may contain '='; e.g. f:age:INTEGER=42
      // gives family f, qualifier age, type INTEGER and value 42.
      String[] column = args[i].substring(0, args[i].indexOf('=')).split(":");
      String value = args[i].substring(args[i].indexOf('=') + 1);
      // valueOf throws IllegalArgumentException for an unknown type name.
      ValueType type = ValueType.valueOf(column[2]);
      spec.addIndexColumn(Bytes.toBytes(column[0]), Bytes.toBytes(column[1]), type);
      // The same type both declares the column and encodes its value, so a fixed-width column gets
      // exactly its width in bytes, e.g. 4 for INTEGER.
      put.addColumn(Bytes.toBytes(column[0]), Bytes.toBytes(column[1]), toBytes(type, value));
    }
    // The index table name is built from t and idx, in t's namespace.
    IndexMaintainer index = new IndexMaintainer(spec, new ImmutableBytesWritable(Bytes.toBytes("idx")),
        GlobalIndexClientUtils.getIndexTableName(Bytes.toBytes("t"), Bytes.toBytes("idx")),
        IndexState.ACTIVE);
    Put indexPut = index.buildUpdateMutation(put, new ImmutableBytesWritable(put.getRow()),
        System.currentTimeMillis(), true);
    List<Cell> cells = new ArrayList<>();
    // getDataTableRowKey takes a flat list of cells, so the per-family map is flattened first.
    indexPut.getFamilyCellMap().values().forEach(cells::addAll);
    System.out.println("index row: " + Bytes.toStringBinary(indexPut.getRow()));
    System.out.println("data row: " + Bytes.toString(IndexUtil.getDataTableRowKey(indexPut.getRow(), cells)));
    for (Map.Entry<ColumnQualifier, byte[]> value
        : IndexUtil.getColumnsFromIndexRowKey(indexPut.getRow(), spec).entrySet()) {
      System.out.println(value.getKey() + " = " + Bytes.toStringBinary(value.getValue()));
    }
  }

  /**
   * Matches the widths in ValueType: INTEGER gives 4 bytes, LONG 8, SHORT 2, CHAR 2 by storing the
   * first char as a short, and BYTE 1. A bad number throws NumberFormatException, and an empty
   * CHAR value throws on charAt(0).
   */
  static byte[] toBytes(ValueType type, String value) {
    switch (type) {
      case INTEGER:
        return Bytes.toBytes(Integer.parseInt(value));
      case LONG:
        return Bytes.toBytes(Long.parseLong(value));
      case SHORT:
        return Bytes.toBytes(Short.parseShort(value));
      case FLOAT:
        return Bytes.toBytes(Float.parseFloat(value));
      case DOUBLE:
        return Bytes.toBytes(Double.parseDouble(value));
      case BYTE:
        return new byte[] {Byte.parseByte(value)};
      case CHAR:
        return Bytes.toBytes((short) value.charAt(0));
      // Only STRING reaches this branch, and it is stored as the UTF-8 bytes of the text.
      default:
        return Bytes.toBytes(value);
    }
  }
}
