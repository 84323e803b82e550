package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.scan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.hudi.org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.filter.SingleColumnRangeFilter;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * A range of values of one column. Values compare as unsigned bytes, as the filters' binary
 * comparators do; a null bound is unbounded. The range with no bound on either side is always the
 * single instance WHOLE_RANGE.
 */
@InterfaceAudience.Private
public final class ColumnValueRange {
  public static final ColumnValueRange WHOLE_RANGE = new ColumnValueRange(null, false, null, false);

  private static final Comparator<ColumnValueRange> BY_START = (a, b) -> {
    int cmp = compareStart(a, b);
    return cmp != 0 ? cmp : compareStop(a, b);
  };

  private final byte[] start;
  private final boolean startInclusive;
  private final byte[] stop;
  private final boolean stopInclusive;

  private ColumnValueRange(byte[] start, boolean startInclusive, byte[] stop, boolean stopInclusive) {
    this.start = start;
    this.startInclusive = startInclusive;
    this.stop = stop;
    this.stopInclusive = stopInclusive;
  }

  static ColumnValueRange of(byte[] start, boolean startInclusive, byte[] stop,
      boolean stopInclusive) {
    if (start == null && stop == null) {
      return WHOLE_RANGE;
    }
    return new ColumnValueRange(start, start != null && startInclusive, stop,
        stop != null && stopInclusive);
  }

  /**
   * EQUAL gives one value, LESS and LESS_OR_EQUAL an upper bound, GREATER and GREATER_OR_EQUAL a
   * lower bound; any other operator bounds nothing.
   */
  public static ColumnValueRange createValueRange(SingleColumnValueFilter filter) {
    byte[] value = filter.getComparator().getValue();
    switch (filter.getCompareOperator()) {
      case EQUAL:
        return of(value, true, value, true);
      case LESS:
        return of(null, false, value, false);
      case LESS_OR_EQUAL:
        return of(null, false, value, true);
      case GREATER:
        return of(value, false, null, false);
      case GREATER_OR_EQUAL:
        return of(value, true, null, false);
      default:
        return WHOLE_RANGE;
    }
  }

  public static ColumnValueRange createValueRange(SingleColumnRangeFilter filter) {
    return of(filter.getStartValue(), filter.isStartInclusive(), filter.getStopValue(),
        filter.isStopInclusive());
  }

  public boolean isSingleValue() {
    return start != null && stop != null && startInclusive && stopInclusive
        && Bytes.equals(start, stop);
  }

  /**
   * True when no value lies in the range, e.g. [5, 3] or (3, 3].
   */
  public boolean isEmpty() {
    if (start == null || stop == null) {
      return false;
    }
    int cmp = Bytes.compareTo(start, stop);
    return cmp > 0 || (cmp == 0 && !(startInclusive && stopInclusive));
  }

  public boolean contains(byte[] value) {
    if (value == null) {
      return false;
    }
    if (start != null) {
      int cmp = Bytes.compareTo(value, start);
      if (cmp < 0 || (cmp == 0 && !startInclusive)) {
        return false;
      }
    }
    if (stop != null) {
      int cmp = Bytes.compareTo(value, stop);
      return cmp < 0 || (cmp == 0 && stopInclusive);
    }
    return true;
  }

  /**
   * The values in both ranges: the higher start and the lower stop. The result may be empty.
   */
  public ColumnValueRange intersect(ColumnValueRange other) {
    ColumnValueRange startFrom = compareStart(this, other) >= 0 ? this : other;
    ColumnValueRange stopFrom = compareStop(this, other) <= 0 ? this : other;
    return of(startFrom.start, startFrom.startInclusive, stopFrom.stop, stopFrom.stopInclusive);
  }

  /**
   * Unites overlapping and touching ranges and drops empty ones; the result is sorted by start.
   * Example: [1, 3), [3, 5] and (7, +inf) give [1, 5] and (7, +inf).
   */
  public static List<ColumnValueRange> merge(List<ColumnValueRange> ranges) {
    List<ColumnValueRange> sorted = new ArrayList<>();
    for (ColumnValueRange range : ranges) {
      if (!range.isEmpty()) {
        sorted.add(range);
      }
    }
    sorted.sort(BY_START);
    List<ColumnValueRange> merged = new ArrayList<>();
    ColumnValueRange current = null;
    for (ColumnValueRange next : sorted) {
      if (current == null) {
        current = next;
      } else if (current.reaches(next)) {
        ColumnValueRange stopFrom = compareStop(current, next) >= 0 ? current : next;
        current = of(current.start, current.startInclusive, stopFrom.stop, stopFrom.stopInclusive);
      } else {
        merged.add(current);
        current = next;
      }
    }
    if (current != null) {
      merged.add(current);
    }
    return merged;
  }

  /**
   * Whether this range and the next one, which does not start before it, leave no gap.
   */
  private boolean reaches(ColumnValueRange next) {
    if (stop == null || next.start == null) {
      return true;
    }
    int cmp = Bytes.compareTo(stop, next.start);
    return cmp > 0 || (cmp == 0 && (stopInclusive || next.startInclusive));
  }

  /**
   * Orders by lower bound: unbounded first, then by value, an inclusive bound before an exclusive
   * one.
   */
  private static int compareStart(ColumnValueRange a, ColumnValueRange b) {
    if (a.start == null || b.start == null) {
      return a.start == null ? (b.start == null ? 0 : -1) : 1;
    }
    int cmp = Bytes.compareTo(a.start, b.start);
    if (cmp != 0 || a.startInclusive == b.startInclusive) {
      return cmp;
    }
    return a.startInclusive ? -1 : 1;
  }

  /**
   * Orders by upper bound: by value, an exclusive bound before an inclusive one, unbounded last.
   */
  private static int compareStop(ColumnValueRange a, ColumnValueRange b) {
    if (a.stop == null || b.stop == null) {
      return a.stop == null ? (b.stop == null ? 0 : 1) : -1;
    }
    int cmp = Bytes.compareTo(a.stop, b.stop);
    if (cmp != 0 || a.stopInclusive == b.stopInclusive) {
      return cmp;
    }
    return a.stopInclusive ? 1 : -1;
  }

  @Override
  public String toString() {
    return (startInclusive ? "[" : "(") + (start == null ? "-inf" : Bytes.toStringBinary(start))
        + ", " + (stop == null ? "+inf" : Bytes.toStringBinary(stop)) + (stopInclusive ? "]" : ")");
  }
}
