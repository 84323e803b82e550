package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.util;

import java.util.Optional;

import org.apache.hudi.org.apache.hadoop.hbase.Cell;
import org.apache.hudi.org.apache.hadoop.hbase.CellUtil;
import org.apache.hudi.org.apache.hadoop.hbase.client.Put;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.ColumnQualifier;
import org.apache.hudi.org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hudi.org.apache.hadoop.hbase.util.Pair;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Reads the latest value of a column from a data table put: among the put's cells of that column,
 * the one with the highest timestamp.
 */
@InterfaceAudience.Private
public class SimpleValueGetter {
  private final Put put;

  public SimpleValueGetter(Put put) {
    this.put = put;
  }

  /**
   * The value, pointing into the cell's array, with the cell itself; empty when the put does not
   * hold the column.
   */
  public Optional<Pair<ImmutableBytesWritable, Cell>> getLatestValue(ColumnQualifier column) {
    Cell cell = getLatestCell(put, column.getColumnFamily(), column.getQualifier());
    if (cell == null) {
      return Optional.empty();
    }
    return Optional.of(new Pair<>(
        new ImmutableBytesWritable(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength()),
        cell));
  }

  /**
   * A copy of the latest value of the column, or null when the put does not hold it.
   */
  public static byte[] getLatestValue(Put put, byte[] family, byte[] qualifier) {
    Cell cell = getLatestCell(put, family, qualifier);
    return cell == null ? null : CellUtil.cloneValue(cell);
  }

  private static Cell getLatestCell(Put put, byte[] family, byte[] qualifier) {
    Cell latest = null;
    for (Cell cell : put.get(family, qualifier)) {
      if (latest == null || cell.getTimestamp() > latest.getTimestamp()) {
        latest = cell;
      }
    }
    return latest;
  }
}
