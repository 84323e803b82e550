package org.apache.hudi.org.apache.hadoop.hbase.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hudi.org.apache.hadoop.hbase.Cell;
import org.apache.hudi.org.apache.hadoop.hbase.KeyValue;
import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.ProtobufUtil;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;

/**
 * Start of {@link TimestampRangeFilter}: does the client's and the region server's part. The
 * filter is serialized as a scan carries it, rebuilt on the server side from its class name, and
 * run over one row of cells with the given timestamps; the timestamps kept are printed.
 *
 * <p>Usage: {@code TimestampRangeFilterExample <FilterType> <minTs> <maxTs> <cellTs>...}
 */
public final class TimestampRangeFilterExample {
  private TimestampRangeFilterExample() {
  }

  public static void main(String[] args) throws IOException {
    Filter sent = new TimestampRangeFilter(Long.parseLong(args[1]), Long.parseLong(args[2]),
        TimestampRangeFilter.FilterType.valueOf(args[0]));
    List<Cell> row = new ArrayList<>();
    for (int i = 3; i < args.length; i++) {
      row.add(new KeyValue(Bytes.toBytes("row"), Bytes.toBytes("f"), Bytes.toBytes("q"),
          Long.parseLong(args[i]), Bytes.toBytes("v" + i)));
    }
    StringBuilder kept = new StringBuilder();
    for (Cell cell : filterRow(sent, row)) {
      kept.append(cell.getTimestamp()).append(' ');
    }
    System.out.println("kept: " + kept.toString().trim());
  }

  /** Ships the filter the way a scan does and applies it to one row on the server side. */
  static List<Cell> filterRow(Filter filter, List<Cell> row) throws IOException {
    Filter onServer = ProtobufUtil.toFilter(ProtobufUtil.toFilter(filter));
    List<Cell> cells = new ArrayList<>(row);
    if (onServer.hasFilterRow()) {
      onServer.filterRowCells(cells);
    }
    return cells;
  }
}
