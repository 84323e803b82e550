package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.filter;

import java.io.IOException;
import java.util.List;

import org.apache.hudi.org.apache.hadoop.hbase.Cell;
import org.apache.hudi.org.apache.hadoop.hbase.CellUtil;
import org.apache.hudi.org.apache.hadoop.hbase.filter.FilterBase;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.scan.ColumnValueRange;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.util.IndexUtil;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Runs on index rows: keeps a row when the value of the index column at the given position,
 * read from the index row key, lies in one of the ranges.
 */
@InterfaceAudience.Private
public class IndexQueryRowKeyColumnFilter extends FilterBase {
  private final int position;
  private final HIndexSpecification spec;
  private final List<ColumnValueRange> ranges;

  public IndexQueryRowKeyColumnFilter(int position, HIndexSpecification spec,
      List<ColumnValueRange> ranges) {
    this.position = position;
    this.spec = spec;
    this.ranges = ranges;
  }

  @Override
  public boolean filterRowKey(Cell firstRowCell) throws IOException {
    byte[] value = IndexUtil.getColumnFromIndexRowKey(CellUtil.cloneRow(firstRowCell), position, spec);
    for (ColumnValueRange range : ranges) {
      if (range.contains(value)) {
        return false;
      }
    }
    return true;
  }
}
