/*
 * Tests how IndexMaintainer turns a data-table Put into the Put for its index row, and how
 * IndexUtil reads that row back. The read-back covers the data row key, the indexed values decoded
 * from the row key, the per-cell timestamps and the verified marker. Every test uses one index on
 * an integer age and a string city that covers name. The last test builds the Delete that clears
 * covered columns a Put leaves out.
 */
package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hudi.org.apache.hadoop.hbase.Cell;
import org.apache.hudi.org.apache.hadoop.hbase.CellUtil;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.client.Delete;
import org.apache.hudi.org.apache.hadoop.hbase.client.Put;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.ColumnQualifier;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.Constants;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.ImmutableBytesPtr;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.IndexState;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.ValueType;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.util.IndexUtil;
import org.apache.hudi.org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.hudi.org.apache.hadoop.hbase.util.Pair;
import org.junit.jupiter.api.Test;

class IndexMaintainerTest {
  private static final byte[] CF = Bytes.toBytes("cf");
  private static final byte[] AGE = Bytes.toBytes("age");
  private static final byte[] CITY = Bytes.toBytes("city");
  private static final byte[] NAME = Bytes.toBytes("name");

  /**
   * Age is added before city, so age is position 0 and city position 1 of the index row key.
   */
  private static IndexMaintainer index() {
    HIndexSpecification spec = new HIndexSpecification("idx");
    spec.addIndexColumn(CF, AGE, ValueType.INTEGER);
    spec.addIndexColumn(CF, CITY, ValueType.STRING);
    spec.addCoveredColumn(CF, NAME);
    return new IndexMaintainer(spec, new ImmutableBytesWritable(Bytes.toBytes("idx")),
        TableName.valueOf("t.idx"), IndexState.ACTIVE);
  }

  /**
   * Each column gets its own timestamp (name 5, city 6, age 7), so the tests can tell which one a
   * derived cell takes; a null age or city is left out of the Put.
   */
  private static Put indexRow(IndexMaintainer index, String row, Integer age, String city) throws Exception {
    Put put = new Put(Bytes.toBytes(row)).addColumn(CF, NAME, 5L, Bytes.toBytes("n-" + row));
    if (age != null) {
      put.addColumn(CF, AGE, 7L, Bytes.toBytes(age));
    }
    if (city != null) {
      put.addColumn(CF, CITY, 6L, Bytes.toBytes(city));
    }
    return index.buildUpdateMutation(put, new ImmutableBytesWritable(put.getRow()), 1L, true);
  }

  /**
   * Flattens the Put's cells of all families into one list, the form getDataTableRowKey takes as
   * its second argument.
   */
  private static List<Cell> cells(Put put) {
    List<Cell> cells = new ArrayList<>();
    put.getFamilyCellMap().values().forEach(cells::addAll);
    return cells;
  }

  @Test
  void indexRowOfAPutGivesBackTheDataRowAndTheIndexValues() throws Exception {
    IndexMaintainer index = index();
    Put indexPut = indexRow(index, "row-1", -5, "Lyon");
    byte[] indexRow = indexPut.getRow();

    assertArrayEquals(Bytes.toBytes("row-1"), IndexUtil.getDataTableRowKey(indexRow));
    // The data row key comes back both from the index row key alone and from the row key together
    // with the index Put's cells.
    assertArrayEquals(Bytes.toBytes("row-1"), IndexUtil.getDataTableRowKey(indexRow, cells(indexPut)));
    Map<ColumnQualifier, byte[]> values = IndexUtil.getColumnsFromIndexRowKey(indexRow, index.getSpec());
    assertArrayEquals(Bytes.toBytes(-5), values.get(new ColumnQualifier(CF, AGE)));
    assertArrayEquals(Bytes.toBytes("Lyon"), values.get(new ColumnQualifier(CF, CITY)));
    // The offset-info cell holds a string, and with it getColValFromRowKeyBasedOnOffset reads
    // position 1, city, straight out of the row key.
    String posInfo = Bytes.toString(CellUtil.cloneValue(indexPut.get(index.getEmptyKeyValueFamily(),
        index.getIndexRowKeyOffsetInfoQualifier()).get(0)));
    assertArrayEquals(Bytes.toBytes("Lyon"),
        IndexUtil.getColValFromRowKeyBasedOnOffset(indexRow, posInfo, 1, index.getSpec()));

    // covered column with its own timestamp; both markers take the newest index column timestamp
    Cell name = indexPut.get(CF, NAME).get(0);
    assertEquals(5L, name.getTimestamp());
    // Age at 7 and city at 6 give the marker timestamp 7, while the covered name cell keeps its
    // own 5.
    Cell verified = indexPut.get(index.getEmptyKeyValueFamily(), index.getEmptyKeyValueQualifier()).get(0);
    assertEquals(7L, verified.getTimestamp());
    assertArrayEquals(Constants.VERIFIED_BYTES, CellUtil.cloneValue(verified));
  }

  @Test
  void aRowKeyPointerIntoALargerArrayGivesBackOnlyItsRow() throws Exception {
    IndexMaintainer index = index();
    Put put = new Put(Bytes.toBytes("row-1")).addColumn(CF, AGE, 7L, Bytes.toBytes(3));
    // The writable spans offset 1 and length 5 of the bracketed array, so only row-1 may reach the
    // index row, without the brackets.
    Put indexPut = index.buildUpdateMutation(put, new ImmutableBytesWritable(Bytes.toBytes("[row-1]"), 1, 5), 1L, true);
    assertArrayEquals(Bytes.toBytes("row-1"), IndexUtil.getDataTableRowKey(indexPut.getRow(), cells(indexPut)));
  }

  @Test
  void indexRowsSortByTypedValueAndAMissingValueReadsAsNull() throws Exception {
    IndexMaintainer index = index();
    // Both rows share data row a and city x and differ only in age, so the unsigned byte order of
    // the keys must follow signed order: -5 before 3. Plain big-endian bytes of -5 begin with 0xFF
    // and would sort after 3.
    byte[] minusFive = indexRow(index, "a", -5, "x").getRow();
    byte[] three = indexRow(index, "a", 3, "x").getRow();
    assertTrue(Bytes.compareTo(minusFive, three) < 0);

    // With no city in the Put the decoded map has no city value, yet the data row key is still
    // found.
    byte[] noCity = indexRow(index, "row-2", 3, null).getRow();
    assertNull(IndexUtil.getColumnsFromIndexRowKey(noCity, index.getSpec()).get(new ColumnQualifier(CF, CITY)));
    assertArrayEquals(Bytes.toBytes("row-2"), IndexUtil.getDataTableRowKey(noCity));
  }

  @Test
  void deleteOfAnIndexRowNamesOnlyCoveredColumnsThePutLacks() throws Exception {
    IndexMaintainer index = index();
    Put put = new Put(Bytes.toBytes("r")).addColumn(CF, AGE, Bytes.toBytes(1));
    // Of these three columns, name is covered and missing from the Put, age is indexed rather than
    // covered, and other is not in the index at all; only name lands in the Delete.
    List<Pair<byte[], byte[]>> columns = Arrays.asList(new Pair<>(CF, NAME), new Pair<>(CF, AGE),
        new Pair<>(CF, Bytes.toBytes("other")));
    Delete delete = index.buildDeleteMutation(put, new ImmutableBytesPtr(put.getRow()), columns);
    assertEquals(Collections.singletonList("name"), delete.getFamilyCellMap().get(CF).stream()
        .map(c -> Bytes.toString(CellUtil.cloneQualifier(c))).collect(java.util.stream.Collectors.toList()));
    // addColumn changes put in place, so once name is present nothing is left to delete and the
    // result is null.
    assertNull(index.buildDeleteMutation(put.addColumn(CF, NAME, Bytes.toBytes("n")),
        new ImmutableBytesPtr(put.getRow()), columns));
  }
}
