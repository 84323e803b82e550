/*
 * Runs TimestampRangeFilter over rows of cells through the example's filterRow helper and checks
 * which timestamps survive for each filter type. It covers cells built one by one and cells that
 * share one serialized buffer. It also builds the filter from text arguments and checks that bad
 * arguments and bad bytes are rejected.
 */
package org.apache.hudi.org.apache.hadoop.hbase.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hudi.org.apache.hadoop.hbase.Cell;
import org.apache.hudi.org.apache.hadoop.hbase.CellUtil;
import org.apache.hudi.org.apache.hadoop.hbase.KeyValue;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.junit.jupiter.api.Test;

class TimestampRangeFilterTest {
  /**
   * Every cell has the same row, family and qualifier, so only the timestamp differs; the result
   * lists the kept timestamps in the order filterRow returns them.
   */
  private static List<Long> kept(Filter filter, long... timestamps) throws Exception {
    List<Cell> row = new ArrayList<>();
    for (long ts : timestamps) {
      row.add(new KeyValue(Bytes.toBytes("r"), Bytes.toBytes("f"), Bytes.toBytes("q"), ts, Bytes.toBytes("v")));
    }
    return TimestampRangeFilterExample.filterRow(filter, row).stream().map(Cell::getTimestamp)
        .collect(Collectors.toList());
  }

  @Test
  void shippedFilterKeepsInclusiveRangeOrItsComplement() throws Exception {
    // Both bounds are inclusive, so 20 and 10 stay, while OUT_OF_RANGE keeps exactly the other
    // two, 25 and 5.
    assertEquals(Arrays.asList(20L, 15L, 10L),
        kept(new TimestampRangeFilter(10L, 20L, TimestampRangeFilter.FilterType.IN_RANGE), 25, 20, 15, 10, 5));
    assertEquals(Arrays.asList(25L, 5L),
        kept(new TimestampRangeFilter(10L, 20L, TimestampRangeFilter.FilterType.OUT_OF_RANGE), 25, 20, 15, 10, 5));
    // A null maximum leaves the range open above, so 25 and 20 pass and 15 does not.
    assertEquals(Arrays.asList(25L, 20L),
        kept(new TimestampRangeFilter(20L, null, TimestampRangeFilter.FilterType.IN_RANGE), 25, 20, 15));
  }

  /** Cells of one row read back from one buffer, as a scan hands them over from a block. */
  private static List<String> keptOfRowBuffer(TimestampRangeFilter.FilterType type, String... cells) throws Exception {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    for (String cell : cells) {
      buffer.write(new KeyValue(Bytes.toBytes("r"), Bytes.toBytes("f"), Bytes.toBytes(cell.substring(0, 1)),
          Long.parseLong(cell.substring(1)), Bytes.toBytes("v")).getBuffer());
    }
    byte[] bytes = buffer.toByteArray();
    List<Cell> row = new ArrayList<>();
    // Each cell has a one-letter qualifier and an eight-byte timestamp, so all serialized cells
    // are equally long and the buffer splits evenly; each KeyValue then points into the shared
    // array at its own offset.
    for (int offset = 0; offset < bytes.length; offset += bytes.length / cells.length) {
      row.add(new KeyValue(bytes, offset, bytes.length / cells.length));
    }
    return TimestampRangeFilterExample.filterRow(new TimestampRangeFilter(10L, 20L, type), row).stream()
        .map(c -> Bytes.toString(CellUtil.cloneQualifier(c)) + c.getTimestamp()).collect(Collectors.toList());
  }

  @Test
  void versionTypesFilterTheVersionsOfEachColumn() throws Exception {
    // Cells are written as qualifier then timestamp, newest first per column. Under
    // VERSIONS_IN_RANGE column a keeps nothing although a15 lies in [10, 20], because its newest
    // version 30 does not; b keeps 20 and 15 but not 5. Under VERSIONS_OUT_OF_RANGE a keeps 30 and
    // 25 and c keeps only 30. In this data each column keeps its run of newest versions up to the
    // first one that fails the test.
    String[] cells = {"a30", "a25", "a15", "b20", "b15", "b5", "c30", "c15", "c5"};
    assertEquals(Arrays.asList("b20", "b15"), keptOfRowBuffer(TimestampRangeFilter.FilterType.VERSIONS_IN_RANGE, cells));
    assertEquals(Arrays.asList("a30", "a25", "c30"), keptOfRowBuffer(TimestampRangeFilter.FilterType.VERSIONS_OUT_OF_RANGE, cells));
  }

  @Test
  void argumentsAndBytesAreChecked() throws Exception {
    // The arguments are the minimum, the maximum and the type's name, each as UTF-8 text.
    TimestampRangeFilter parsed = (TimestampRangeFilter) TimestampRangeFilter.createFilterFromArguments(
        new ArrayList<>(Arrays.asList("10".getBytes(StandardCharsets.UTF_8), "20".getBytes(StandardCharsets.UTF_8),
            "OUT_OF_RANGE".getBytes(StandardCharsets.UTF_8))));
    assertEquals(TimestampRangeFilter.FilterType.OUT_OF_RANGE, parsed.getType());
    assertEquals(20L, parsed.getMaxTs());
    // Two arguments are rejected, as is a serialized form that does not parse.
    assertThrows(IllegalArgumentException.class,
        () -> TimestampRangeFilter.createFilterFromArguments(new ArrayList<>(Arrays.asList(new byte[1], new byte[1]))));
    assertThrows(IllegalArgumentException.class, () -> TimestampRangeFilter.parseFrom(new byte[] {1, 1, 9}));
  }
}
