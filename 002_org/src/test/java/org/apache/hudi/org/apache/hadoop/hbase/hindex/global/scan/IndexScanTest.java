/*
 * Fills an index table of an in-memory cluster with the index rows for five people. It then runs
 * filter lists through findBestIndex, an index-table scan and IndexObtainer, and checks which data
 * rows come back with which values.
 */
package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.CompareOperator;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.client.Put;
import org.apache.hudi.org.apache.hadoop.hbase.client.Result;
import org.apache.hudi.org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hudi.org.apache.hadoop.hbase.client.Scan;
import org.apache.hudi.org.apache.hadoop.hbase.client.Table;
import org.apache.hudi.org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hudi.org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hudi.org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.cache.IndexMaintainer;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.ColumnQualifier;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.IndexState;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.ValueType;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.filter.IndexQueryRowKeyColumnFilter;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.filter.SingleColumnRangeFilter;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.util.IndexUtil;
import org.apache.hudi.org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hudi.org.apache.hadoop.hbase.standin.InMemoryConnection;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.hudi.org.apache.hadoop.hbase.util.Pair;
import org.junit.jupiter.api.Test;

/**
 * A query through the index as the client scanner runs it: parse, scan the index table with the
 * leading ranges and the covered filter, turn index rows into data rows.
 */
class IndexScanTest {
  private static final byte[] CF = Bytes.toBytes("cf");
  /**
   * Each entry is row key, name, city and age; ages are strings and compare bytewise.
   */
  private static final String[][] PEOPLE = {
      {"p1", "Ada", "Lyon", "36"}, {"p2", "Bo", "Oslo", "29"}, {"p3", "Cy", "Lyon", "25"},
      {"p4", "Di", "Lyon", "41"}, {"p5", "Ed", "Rome", "25"}};

  private static List<String> query(FilterList conditions) throws Exception {
    HIndexSpecification spec = new HIndexSpecification("city_age");
    spec.addIndexColumn(CF, Bytes.toBytes("city"), ValueType.STRING);
    spec.addIndexColumn(CF, Bytes.toBytes("age"), ValueType.STRING);
    spec.addCoveredColumn(CF, Bytes.toBytes("name"));
    IndexMaintainer index = new IndexMaintainer(spec, new ImmutableBytesWritable(Bytes.toBytes("city_age")),
        TableName.valueOf("t.city_age"), IndexState.ACTIVE);
    InMemoryConnection cluster = new InMemoryConnection(new Configuration());
    // Only the index table is created and filled; the data rows exist only as the Puts the index
    // rows are built from.
    cluster.createTable(TableDescriptorBuilder.newBuilder(index.getIndexTableName()).build());
    Table indexTable = cluster.getTable(index.getIndexTableName());
    for (String[] person : PEOPLE) {
      Put put = new Put(Bytes.toBytes(person[0])).addColumn(CF, Bytes.toBytes("name"), Bytes.toBytes(person[1]))
          .addColumn(CF, Bytes.toBytes("city"), Bytes.toBytes(person[2]))
          .addColumn(CF, Bytes.toBytes("age"), Bytes.toBytes(person[3]));
      indexTable.put(index.buildUpdateMutation(put, new ImmutableBytesWritable(put.getRow()), 1L, true));
    }

    // The scan asks for name, a covered column, and age, an index column, so both can come from
    // the index row; city is not requested.
    Scan scan = new Scan().addColumn(CF, Bytes.toBytes("name")).addColumn(CF, Bytes.toBytes("age"))
        .setFilter(conditions);
    Pair<Boolean, IndexParseResult> best = IndexUtil.findBestIndex(scan, Collections.singletonList(index));
    IndexParseResult parsed = best.getSecond();
    FilterList indexFilter = new FilterList();
    int position = 0;
    // Positions count from 0 in the map's order, which follows the index's column order, so the
    // first leading column filters position 0 of the row key.
    for (Map.Entry<ColumnQualifier, List<ColumnValueRange>> leading : parsed.getUsedColumnInIndexColumns().entrySet()) {
      indexFilter.addFilter(new IndexQueryRowKeyColumnFilter(position++, spec, leading.getValue()));
    }
    // The covered filter is either a condition on a covered column or a row key filter for the
    // columns that follow a range.
    if (parsed.getCoveredColumnFilter() != null) {
      indexFilter.addFilter(parsed.getCoveredColumnFilter());
    }
    ResultScanner indexRows = indexTable.getScanner(new Scan().setFilter(indexFilter));
    IndexObtainer obtainer = new IndexObtainer(indexRows, index, parsed, scan);
    List<String> rows = new ArrayList<>();
    // transformIndexResultToDataResult returns null once the index rows run out; each result is
    // recorded as row:name:age:cell count.
    for (Result row; (row = obtainer.transformIndexResultToDataResult()) != null; ) {
      rows.add(Bytes.toString(row.getRow()) + ":" + Bytes.toString(row.getValue(CF, Bytes.toBytes("name")))
          + ":" + Bytes.toString(row.getValue(CF, Bytes.toBytes("age"))) + ":" + row.size());
    }
    obtainer.close();
    return rows;
  }

  @Test
  void indexRowsMatchingTheConditionsComeBackAsDataRows() throws Exception {
    // First case: the Lyon rows are p1 36, p3 25 and p4 41, and byte comparison with 30 keeps 36
    // and 41. Second: Lyon, Oslo and Rome are all at least L, age 25 leaves p3 and p5, and Lyon
    // sorts first in the index. Third: of Ada, Cy and Di only Cy is above B and not above Cz. The
    // count 2 shows that only the requested name and age come back.
    assertEquals(List.of("p1:Ada:36:2", "p4:Di:41:2"), query(new FilterList(
        new SingleColumnValueFilter(CF, Bytes.toBytes("city"), CompareOperator.EQUAL, Bytes.toBytes("Lyon")),
        new SingleColumnValueFilter(CF, Bytes.toBytes("age"), CompareOperator.GREATER, Bytes.toBytes("30")))));
    // a range on the first column moves the second column into a row key filter at position 1
    assertEquals(List.of("p3:Cy:25:2", "p5:Ed:25:2"), query(new FilterList(
        new SingleColumnRangeFilter(CF, Bytes.toBytes("city"), Bytes.toBytes("L"), true, null, false),
        new SingleColumnValueFilter(CF, Bytes.toBytes("age"), CompareOperator.EQUAL, Bytes.toBytes("25")))));
    // a covered column condition filters the index rows themselves
    assertEquals(List.of("p3:Cy:25:2"), query(new FilterList(
        new SingleColumnValueFilter(CF, Bytes.toBytes("city"), CompareOperator.EQUAL, Bytes.toBytes("Lyon")),
        new SingleColumnRangeFilter(CF, Bytes.toBytes("name"), Bytes.toBytes("B"), false, Bytes.toBytes("Cz"), true))));
  }
}
