/*
 * Filters a row's cells by timestamp against an inclusive range whose ends may each be null, in
 * one of four modes set by FilterType. isTimestampSuitable holds the range test, and
 * isTimestampNotInRangeByType inverts it for the negative modes, so one test serves every mode.
 * Because hasFilterRow returns true, the work happens in filterRowCells on a row's full cell list.
 * The version modes also walk near-excluding timestamps that the constructor trims and orders, and
 * toByteArray and parseFrom carry them along with the range and mode.
 */
package org.apache.hudi.org.apache.hadoop.hbase.filter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hudi.org.apache.hadoop.hbase.Cell;
import org.apache.hudi.org.apache.hadoop.hbase.CellUtil;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.common.base.Preconditions;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * For each row's column,
 * <p>
 *     if type is {@link FilterType#IN_RANGE} or {@link FilterType#OUT_OF_RANGE}:
 * </p>
 *
 * this filter selects only those data whose timestamp meets the condition. For
 * {@link FilterType#IN_RANGE} the timestamp must be larger than or equal to {@code minTs} and
 * less than or equal to {@code maxTs}; {@link FilterType#OUT_OF_RANGE} selects the rest.
 * <p>
 *     if type is {@link FilterType#VERSIONS_IN_RANGE} or {@link FilterType#VERSIONS_OUT_OF_RANGE}:
 * </p>
 * this filter selects versions by {@code minTs} or {@code maxTs} and the near excluding timestamps.
 */
@InterfaceAudience.Public
public class TimestampRangeFilter extends FilterBase {

  /**
   * typeByte is the mode's code in the serialized form and must match createByTypeByte; isNegative
   * marks the modes that select timestamps outside the range.
   */
  public enum FilterType {
    IN_RANGE((byte) 0, false),
    OUT_OF_RANGE((byte) 1, true),
    VERSIONS_IN_RANGE((byte) 2, false),
    VERSIONS_OUT_OF_RANGE((byte) 3, true);

    final byte typeByte;
    final boolean isNegative;

    FilterType(byte typeByte, boolean isNegative) {
      this.typeByte = typeByte;
      this.isNegative = isNegative;
    }

    static FilterType createByTypeByte(byte typeByte) {
      switch (typeByte) {
        case (byte) 0:
          return FilterType.IN_RANGE;
        case (byte) 1:
          return FilterType.OUT_OF_RANGE;
        case (byte) 2:
          return FilterType.VERSIONS_IN_RANGE;
        case (byte) 3:
          return FilterType.VERSIONS_OUT_OF_RANGE;
        default:
          throw new IllegalArgumentException();
      }
    }
  }

  private final Long minTs;
  private final Long maxTs;
  private final List<Long> nearExcludingTimestamps;
  private final FilterType type;

  public TimestampRangeFilter(Long minTs, Long maxTs, FilterType type) {
    this(minTs, maxTs, type, new ArrayList<>());
  }

  /**
   * The fields are assigned before the stream runs because its filter step reads type, minTs and
   * maxTs. Duplicates are dropped, as are timestamps the mode would keep. What remains is
   * ascending for positive modes and descending for negative ones. Example: IN_RANGE 10..20 given
   * 25, 5, 15, 5 keeps [5, 25].
   */
  public TimestampRangeFilter(Long minTs, Long maxTs, FilterType type,
      Collection<Long> nearExcludingTimestamps) {
    this.minTs = minTs;
    this.maxTs = maxTs;
    this.type = type;
    // Keep only timestamps outside the range, ordered by the direction of the filter type.
    Comparator<Long> comparator = Long::compareTo;
    if (type.isNegative) {
      comparator = comparator.reversed();
    }
    this.nearExcludingTimestamps = nearExcludingTimestamps.stream()
        .distinct()
        .filter(this::isTimestampNotInRangeByType)
        .sorted(comparator)
        .collect(Collectors.toList());
  }

  public Long getMinTs() {
    return minTs;
  }

  public Long getMaxTs() {
    return maxTs;
  }

  public FilterType getType() {
    return type;
  }

  /**
   * The arguments are, in order: minTs, maxTs, the exact FilterType constant name in UTF-8, then
   * zero or more near-excluding timestamps from index 3 on. Fewer than three arguments fail the
   * precondition, and an unknown name makes valueOf throw IllegalArgumentException.
   */
  public static Filter createFilterFromArguments(ArrayList<byte[]> filterArguments) {
    Preconditions.checkArgument(filterArguments.size() > 2, "Expected more than 2 but got: %s",
        filterArguments.size());
    ArrayList<Long> timestamps = new ArrayList<>();
    if (filterArguments.size() > 3) {
      for (int i = 0; i < filterArguments.size() - 3; i++) {
        long timestamp = ParseFilter.convertByteArrayToLong(filterArguments.get(i + 3));
        timestamps.add(timestamp);
      }
    }
    return new TimestampRangeFilter(ParseFilter.convertByteArrayToLong(filterArguments.get(0)),
        ParseFilter.convertByteArrayToLong(filterArguments.get(1)),
        FilterType.valueOf(FilterType.class, new String(filterArguments.get(2),
            StandardCharsets.UTF_8)),
        timestamps);
  }

  @Override
  public byte[] toByteArray() {
    // Layout: each bound gets a marker byte, which is 0 followed by the 8-byte value or 1 alone
    // for null. Then comes the type byte, then 8 bytes per stored timestamp. With both bounds and
    // two timestamps that is 1+8+1+8+1+16 = 35 bytes.
    ByteBuffer byteBuffer = ByteBuffer.allocate(
        1 + (Long.BYTES * (minTs != null ? 1 : 0))
        + 1 + (Long.BYTES * (maxTs != null ? 1 : 0))
        + 1
        + (Long.BYTES * nearExcludingTimestamps.size()));
    if (minTs != null) {
      byteBuffer.put((byte) 0);
      byteBuffer.putLong(minTs);
    } else {
      byteBuffer.put((byte) 1);
    }
    if (maxTs != null) {
      byteBuffer.put((byte) 0);
      byteBuffer.putLong(maxTs);
    } else {
      byteBuffer.put((byte) 1);
    }
    byteBuffer.put(type.typeByte);
    for (Long ts : nearExcludingTimestamps) {
      byteBuffer.putLong(ts);
    }
    return byteBuffer.array();
  }

  /**
   * Reads the toByteArray layout back, where any marker other than 0 means null. Every byte after
   * the type byte is read as longs until the buffer is empty, so a tail that isn't a multiple of 8
   * throws BufferUnderflowException.
   */
  public static Filter parseFrom(byte[] pbBytes) {
    ByteBuffer byteBuffer = ByteBuffer.wrap(pbBytes);
    byte isNull = byteBuffer.get();
    Long minTs = null;
    if (isNull == (byte) 0) {
      minTs = byteBuffer.getLong();
    }
    isNull = byteBuffer.get();
    Long maxTs = null;
    if (isNull == (byte) 0) {
      maxTs = byteBuffer.getLong();
    }
    byte typeByte = byteBuffer.get();
    ArrayList<Long> ts = new ArrayList<>();
    while (byteBuffer.hasRemaining()) {
      ts.add(byteBuffer.getLong());
    }
    return new TimestampRangeFilter(minTs, maxTs, FilterType.createByTypeByte(typeByte), ts);
  }

  @Override
  public boolean hasFilterRow() {
    return true;
  }

  @Override
  public void filterRowCells(List<Cell> cells) {
    switch (type) {
      case IN_RANGE:
      case OUT_OF_RANGE:
        // The plain modes judge each cell on its own: IN_RANGE 10..20 keeps 10, 15 and 20 and
        // drops 9 and 21, and OUT_OF_RANGE does the reverse.
        cells.removeIf(c -> isTimestampNotInRangeByType(c.getTimestamp()));
        break;
      case VERSIONS_IN_RANGE:
      case VERSIONS_OUT_OF_RANGE:
        // Holds each column, keyed by row, family and qualifier, that has already lost a cell in
        // this call; every later cell of such a column is removed too.
        Set<ComplexByteKey> forRemove = new HashSet<>();
        Iterator<Long> excludeTsIterator = nearExcludingTimestamps.iterator();
        Long nearExcludingTs = null;
        ComplexByteKey checkRepeat = null;
        Iterator<Cell> it = cells.iterator();
        while (it.hasNext()) {
          Cell cell = it.next();
          ComplexByteKey complexByteKey = new ComplexByteKey(CellUtil.cloneRow(cell),
              CellUtil.cloneFamily(cell),
              CellUtil.cloneQualifier(cell));
          // Only the previous cell's column is compared, so the walk restarts from the first
          // listed timestamp whenever the column changes from one cell to the next.
          if (!complexByteKey.equals(checkRepeat)) {
            checkRepeat = complexByteKey;
            if (nearExcludingTimestamps.isEmpty()) {
              nearExcludingTs = null;
            } else {
              excludeTsIterator = nearExcludingTimestamps.iterator();
              nearExcludingTs = excludeTsIterator.next();
            }
          }
          // With an empty list every cell is a candidate. Otherwise a cell is a candidate only
          // when its timestamp is below the current near-excluding value, and the walk then moves
          // on. Example: VERSIONS_IN_RANGE 10..20 with list [5] and cells 18, 4, 12 keeps 18. It
          // removes 4, an out-of-range candidate, and then removes 12 because its column is
          // already in forRemove.
          boolean exclude = nearExcludingTs != null && cell.getTimestamp() < nearExcludingTs
              || nearExcludingTimestamps.isEmpty();

          if (exclude) {
            nearExcludingTs = getNextExcludingTs(excludeTsIterator, cell.getTimestamp());
          }
          if ((exclude && isTimestampNotInRangeByType(cell.getTimestamp()))
              || forRemove.contains(complexByteKey)) {
            it.remove();
            forRemove.add(complexByteKey);
          }
        }
        break;
      default:
        throw new IllegalStateException();
    }
  }

  /**
   * Advances the caller's iterator to the next listed value at or below the cell's timestamp, or
   * returns null; skipped values stay consumed for the rest of this column.
   */
  private Long getNextExcludingTs(Iterator<Long> excludingTsIterator, Long cellTimestamp) {
    while (excludingTsIterator.hasNext()) {
      Long excludingTs = excludingTsIterator.next();
      if (excludingTs <= cellTimestamp) {
        return excludingTs;
      }
    }
    return null;
  }

  private boolean isTimestampNotInRangeByType(Long timestamp) {
    if (type.isNegative) {
      return isTimestampSuitable(timestamp);
    } else {
      return !isTimestampSuitable(timestamp);
    }
  }

  /**
   * Bounds are inclusive and a null bound is open; at least one bound must be set, since with both
   * null the unboxing of maxTs throws NullPointerException.
   */
  private boolean isTimestampSuitable(Long timestamp) {
    if (minTs == null) {
      return timestamp <= maxTs;
    } else if (maxTs == null) {
      return timestamp >= minTs;
    } else {
      return timestamp >= minTs && timestamp <= maxTs;
    }
  }

  /**
   * Holds copies of row, family and qualifier and compares them by content, so columns can serve
   * as HashSet keys; hashCode combines the same three arrays that equals checks.
   */
  private static class ComplexByteKey {
    private final byte[] key;
    private final byte[] family;
    private final byte[] qualifier;

    private ComplexByteKey(byte[] key, byte[] family, byte[] qualifier) {
      this.key = key;
      this.family = family;
      this.qualifier = qualifier;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      ComplexByteKey that = (ComplexByteKey) o;
      return Bytes.equals(key, that.key)
          && Bytes.equals(family, that.family)
          && Bytes.equals(qualifier, that.qualifier);
    }

    @Override
    public int hashCode() {
      int result = Bytes.hashCode(key);
      result = 31 * result + Bytes.hashCode(family);
      result = 31 * result + Bytes.hashCode(qualifier);
      return result;
    }
  }
}
