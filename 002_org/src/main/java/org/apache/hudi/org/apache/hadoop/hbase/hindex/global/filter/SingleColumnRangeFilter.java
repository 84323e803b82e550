/*
 * Per-row state links the calls: filterCell checks only the first cell of the column in a row and
 * records the result, filterRow drops the row unless that check matched, and reset clears both
 * flags before the next row. Because hasFilterRow returns true, filterRow runs for every row.
 * filterCell includes every cell, so dropping happens only at row level. The getters expose the
 * bounds so that ColumnValueRange can build its range from this filter.
 */
package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.filter;

import org.apache.hudi.org.apache.hadoop.hbase.Cell;
import org.apache.hudi.org.apache.hadoop.hbase.CellUtil;
import org.apache.hudi.org.apache.hadoop.hbase.filter.FilterBase;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.scan.ColumnValueRange;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Keeps the rows whose latest value of one column lies in a range; a null bound is unbounded.
 * Rows without the column are dropped.
 */
@InterfaceAudience.Private
public class SingleColumnRangeFilter extends FilterBase {
  private final byte[] family;
  private final byte[] qualifier;
  private final byte[] startValue;
  private final boolean startInclusive;
  private final byte[] stopValue;
  private final boolean stopInclusive;
  /**
   * Both flags hold only for the current row; without reset, a later row would inherit an earlier
   * row's match or skip its own check.
   */
  private boolean foundColumn = false;
  private boolean matchedColumn = false;

  public SingleColumnRangeFilter(byte[] family, byte[] qualifier, byte[] startValue,
      boolean startInclusive, byte[] stopValue, boolean stopInclusive) {
    this.family = family;
    this.qualifier = qualifier;
    this.startValue = startValue;
    this.startInclusive = startInclusive;
    this.stopValue = stopValue;
    this.stopInclusive = stopInclusive;
  }

  public byte[] getFamily() {
    return family;
  }

  public byte[] getQualifier() {
    return qualifier;
  }

  public byte[] getStartValue() {
    return startValue;
  }

  public boolean isStartInclusive() {
    return startInclusive;
  }

  public byte[] getStopValue() {
    return stopValue;
  }

  public boolean isStopInclusive() {
    return stopInclusive;
  }

  @Override
  public ReturnCode filterCell(Cell c) {
    // Cells of a column come newest first, so only the first one met is checked.
    if (foundColumn || !CellUtil.matchingColumn(c, family, qualifier)) {
      return ReturnCode.INCLUDE;
    }
    foundColumn = true;
    // The range is rebuilt from the getters on each check. With start "b" inclusive and stop "d"
    // exclusive, the value "c" matches and "d" does not.
    matchedColumn = ColumnValueRange.createValueRange(this).contains(CellUtil.cloneValue(c));
    return ReturnCode.INCLUDE;
  }

  @Override
  public boolean hasFilterRow() {
    return true;
  }

  @Override
  public boolean filterRow() {
    // A row with no cell of the column leaves matchedColumn false, so it is dropped.
    return !matchedColumn;
  }

  @Override
  public void reset() {
    foundColumn = false;
    matchedColumn = false;
  }
}
