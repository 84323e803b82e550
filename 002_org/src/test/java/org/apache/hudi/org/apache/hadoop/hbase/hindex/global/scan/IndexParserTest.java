/*
 * Tests how IndexUtil.findBestIndex turns a scan's filter into an IndexParseResult for an index on
 * city then age that covers name. The result says which index columns become leading ranges, which
 * condition goes to the covered filter and which is left for the data table. It is null when no
 * index serves the filter. The last test checks ColumnValueRange merging and intersection on their
 * own.
 */
package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hudi.org.apache.hadoop.hbase.CompareOperator;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.client.Scan;
import org.apache.hudi.org.apache.hadoop.hbase.filter.Filter;
import org.apache.hudi.org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hudi.org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hudi.org.apache.hadoop.hbase.filter.SingleColumnValuePartitionFilter;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.cache.IndexMaintainer;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.ColumnQualifier;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.IndexState;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.ValueType;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.filter.IndexQueryRowKeyColumnFilter;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.filter.SingleColumnRangeFilter;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.util.IndexUtil;
import org.apache.hudi.org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.hudi.org.apache.hadoop.hbase.util.Pair;
import org.junit.jupiter.api.Test;

class IndexParserTest {
  private static final byte[] CF = Bytes.toBytes("cf");
  private static final ColumnQualifier CITY = new ColumnQualifier(CF, Bytes.toBytes("city"));
  private static final ColumnQualifier AGE = new ColumnQualifier(CF, Bytes.toBytes("age"));

  /**
   * Both index columns are strings, so conditions compare raw bytes, and city comes before age in
   * the key.
   */
  private static IndexMaintainer cityAge() {
    HIndexSpecification spec = new HIndexSpecification("city_age");
    spec.addIndexColumn(CF, Bytes.toBytes("city"), ValueType.STRING);
    spec.addIndexColumn(CF, Bytes.toBytes("age"), ValueType.STRING);
    spec.addCoveredColumn(CF, Bytes.toBytes("name"));
    return new IndexMaintainer(spec, new ImmutableBytesWritable(Bytes.toBytes("city_age")),
        TableName.valueOf("t.city_age"), IndexState.ACTIVE);
  }

  private static Filter cond(String column, CompareOperator op, String value) {
    return new SingleColumnValueFilter(CF, Bytes.toBytes(column), op, Bytes.toBytes(value));
  }

  /**
   * The requested columns go on the scan. The pair's Boolean is true in the first test, where they
   * and all conditions lie in the index, and false in the second, where other does not.
   */
  private static Pair<Boolean, IndexParseResult> best(Filter filter, String... columns) {
    Scan scan = new Scan().setFilter(filter);
    for (String column : columns) {
      scan.addColumn(CF, Bytes.toBytes(column));
    }
    return IndexUtil.findBestIndex(scan, Collections.singletonList(cityAge()));
  }

  /**
   * A null bound stands for an open end and prints as -inf or +inf.
   */
  private static ColumnValueRange range(String start, boolean startIn, String stop, boolean stopIn) {
    return ColumnValueRange.of(start == null ? null : Bytes.toBytes(start), startIn,
        stop == null ? null : Bytes.toBytes(stop), stopIn);
  }

  @Test
  void andOfIndexAndCoveredColumnsGivesLeadingRangesAndACoveredFilter() {
    Filter name = cond("name", CompareOperator.EQUAL, "Ada");
    // FilterList defaults to MUST_PASS_ALL, so this is an AND of the three conditions.
    Pair<Boolean, IndexParseResult> best = best(new FilterList(cond("city", CompareOperator.EQUAL, "Lyon"),
        cond("age", CompareOperator.GREATER_OR_EQUAL, "30"), name), "name", "city");

    assertTrue(best.getFirst());
    IndexParseResult result = best.getSecond();
    // The used columns keep index order, city then age; equality on city makes the point range
    // [Lyon, Lyon] and age >= 30 the half-open [30, +inf).
    assertEquals(Arrays.asList(CITY, AGE), Arrays.asList(result.getUsedColumnInIndexColumns().keySet().toArray()));
    assertEquals("[[Lyon, Lyon]]", result.getUsedColumnInIndexColumns().get(CITY).toString());
    assertEquals("[[30, +inf)]", result.getUsedColumnInIndexColumns().get(AGE).toString());
    // The name condition is passed on as the same instance, to run against the covered column on
    // the index rows.
    assertSame(name, result.getCoveredColumnFilter());
    assertNull(result.getSecondQueryFilter());
  }

  @Test
  void onlyTheLastLeadingColumnKeepsARangeAndUnknownColumnsAreLeftForTheDataTable() {
    Filter other = cond("other", CompareOperator.EQUAL, "x");
    // city > L is a range, so age stops being a leading column even with an equality; its
    // condition goes into a row key column filter, and the condition on other, which is in no
    // index column, is left for the data table.
    Pair<Boolean, IndexParseResult> best = best(new FilterList(cond("city", CompareOperator.GREATER, "L"),
        cond("age", CompareOperator.EQUAL, "30"), other), "other");

    assertFalse(best.getFirst());
    IndexParseResult result = best.getSecond();
    assertEquals(Collections.singleton(CITY), result.getUsedColumnInIndexColumns().keySet());
    assertTrue(result.getCoveredColumnFilter() instanceof IndexQueryRowKeyColumnFilter);
    assertSame(other, result.getSecondQueryFilter());
  }

  @Test
  void aRangeOnTheFirstOfThreeIndexColumnsLeavesOnlyItLeading() {
    HIndexSpecification spec = new HIndexSpecification("city_age_name");
    spec.addIndexColumn(CF, Bytes.toBytes("city"), ValueType.STRING);
    spec.addIndexColumn(CF, Bytes.toBytes("age"), ValueType.STRING);
    spec.addIndexColumn(CF, Bytes.toBytes("name"), ValueType.STRING);
    IndexMaintainer index = new IndexMaintainer(spec, new ImmutableBytesWritable(Bytes.toBytes("city_age_name")),
        TableName.valueOf("t.city_age_name"), IndexState.ACTIVE);
    Scan scan = new Scan().setFilter(new FilterList(cond("city", CompareOperator.GREATER, "L"),
        cond("age", CompareOperator.EQUAL, "30"), cond("name", CompareOperator.EQUAL, "Ada")));
    // Only city leads, though both later conditions are equalities.
    assertEquals(Collections.singleton(CITY),
        IndexUtil.findBestIndex(scan, Collections.singletonList(index)).getSecond().getUsedColumnInIndexColumns().keySet());
  }

  @Test
  void orOnOneIndexColumnUnitesItsRangesAndOtherwiseNoIndexServes() {
    Pair<Boolean, IndexParseResult> best = best(new FilterList(FilterList.Operator.MUST_PASS_ONE,
        cond("city", CompareOperator.EQUAL, "Oslo"), cond("city", CompareOperator.LESS, "B"),
        new SingleColumnRangeFilter(CF, Bytes.toBytes("city"), Bytes.toBytes("A"), true, Bytes.toBytes("C"), false)));
    // The ranges (-inf, B) and [A, C) overlap and join into (-inf, C), which sorts before the
    // point range on Oslo.
    assertEquals("[(-inf, C), [Oslo, Oslo]]", best.getSecond().getUsedColumnInIndexColumns().get(CITY).toString());

    // No index is chosen in any of these cases: an OR across two columns, an OR that covers all of
    // city, a condition on age alone (age is not the first column), a NOT_EQUAL, or a
    // SingleColumnValuePartitionFilter.
    assertNull(best(new FilterList(FilterList.Operator.MUST_PASS_ONE, cond("city", CompareOperator.EQUAL, "Oslo"),
        cond("age", CompareOperator.EQUAL, "3"))));
    assertNull(best(new FilterList(FilterList.Operator.MUST_PASS_ONE, cond("city", CompareOperator.LESS, "M"),
        cond("city", CompareOperator.GREATER_OR_EQUAL, "M"))));
    assertNull(best(cond("age", CompareOperator.EQUAL, "3")));
    assertNull(best(cond("city", CompareOperator.NOT_EQUAL, "Oslo")));
    assertNull(best(new SingleColumnValuePartitionFilter(CF, Bytes.toBytes("city"), CompareOperator.EQUAL,
        Bytes.toBytes("Oslo"))));
  }

  @Test
  void rangesMergeWhenTheyMeetAndIntersectToTheCommonPart() {
    // Sorted by start, [1, 3) meets [3, 5] at 3 and they join to [1, 5]. The empty (5, 5] adds
    // nothing, and (7, +inf) stays apart because 5 and 7 do not touch.
    List<ColumnValueRange> merged = ColumnValueRange.merge(Arrays.asList(range("3", true, "5", true),
        range("1", true, "3", false), range("7", false, null, false), range("5", false, "5", true)));
    assertEquals("[[1, 5], (7, +inf)]", merged.toString());
    assertEquals("[(1, 3)]", ColumnValueRange.merge(Arrays.asList(range("1", false, "3", false))).toString());
    // (1, 1] holds no value and merges to an empty list, while (-inf, 3] and (3, +inf) cover
    // everything and give the shared WHOLE_RANGE instance.
    assertEquals("[]", ColumnValueRange.merge(Arrays.asList(range("1", false, "1", true))).toString());
    assertSame(ColumnValueRange.WHOLE_RANGE, ColumnValueRange.merge(Arrays.asList(range(null, false, "3", true),
        range("3", false, null, false))).get(0));
    // [1, 4] cut with (2, 9] keeps the stricter bound on each side, giving (2, 4]. [5, +inf) and
    // (-inf, 5) meet only at 5, which neither includes, so their intersection is empty.
    assertEquals("(2, 4]", range("1", true, "4", true).intersect(range("2", false, "9", true)).toString());
    assertTrue(range("5", true, null, false).intersect(range(null, false, "5", false)).isEmpty());
  }
}
