/*
 * Builds one IndexMaintainer and writes only the index rows of five fixed people into an in-memory
 * index table; the data table is never created or written. The command-line conditions become an
 * AND FilterList on a user Scan. IndexUtil.findBestIndex picks and parses the index for that scan.
 * The parse result's leading-column ranges become positional row key filters, its covered filter
 * is added, and the index table is scanned with all of them. IndexObtainer then builds each data
 * row from the index scanner, the maintainer, the parse result and the user scan.
 */
package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.example;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.CompareOperator;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hudi.org.apache.hadoop.hbase.client.Put;
import org.apache.hudi.org.apache.hadoop.hbase.client.Result;
import org.apache.hudi.org.apache.hadoop.hbase.client.Scan;
import org.apache.hudi.org.apache.hadoop.hbase.client.Table;
import org.apache.hudi.org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hudi.org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hudi.org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.cache.IndexMaintainer;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.ColumnQualifier;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.GlobalIndexClientUtils;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.IndexState;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.ValueType;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.filter.IndexQueryRowKeyColumnFilter;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.scan.ColumnValueRange;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.scan.IndexObtainer;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.scan.IndexParseResult;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.util.IndexUtil;
import org.apache.hudi.org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hudi.org.apache.hadoop.hbase.standin.InMemoryConnection;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.hudi.org.apache.hadoop.hbase.util.Pair;

/**
 * A client's part of a query through a global index, on the stand-in cluster. The table people
 * (info:name, info:city, info:age) has the index city_age on info:city and info:age covering
 * info:name. The scan's filters are the conditions given; the index is chosen and parsed, its
 * index table is scanned with the ranges of the leading columns and the covered filters, and each
 * index row is turned into the data row.
 * Usage: IndexScanExample info:column(=|<|<=|>|>=)value [...], e.g. info:city=Lyon info:age>=30
 */
public final class IndexScanExample {
  private static final byte[] INFO = Bytes.toBytes("info");
  /**
   * Each row is id, name, city, age. Ages are stored as STRING, so comparisons are byte by byte:
   * with two digits each this matches numeric order, but 100 would sort below 30.
   */
  private static final String[][] PEOPLE = {
      {"p1", "Ada", "Lyon", "36"}, {"p2", "Bo", "Oslo", "29"}, {"p3", "Cy", "Lyon", "25"},
      {"p4", "Di", "Lyon", "41"}, {"p5", "Ed", "Rome", "33"}};
  /**
   * The groups are family, qualifier, operator and value. <= and >= come first in the alternation,
   * so age>=30 reads as >= and 30, not > and =30. The value may be empty.
   */
  private static final Pattern CONDITION = Pattern.compile("(\\w+):(\\w+)(<=|>=|=|<|>)(.*)");

  private IndexScanExample() {
  }

  public static void main(String[] args) throws IOException {
    TableName people = TableName.valueOf("people");
    HIndexSpecification spec = new HIndexSpecification("city_age");
    spec.addIndexColumn(INFO, Bytes.toBytes("city"), ValueType.STRING);
    spec.addIndexColumn(INFO, Bytes.toBytes("age"), ValueType.STRING);
    spec.addCoveredColumn(INFO, Bytes.toBytes("name"));
    IndexMaintainer index = new IndexMaintainer(spec, new ImmutableBytesWritable(Bytes.toBytes("city_age")),
        GlobalIndexClientUtils.getIndexTableName(people.getName(), Bytes.toBytes("city_age")),
        IndexState.ACTIVE);

    // the region servers: index rows of the data puts
    InMemoryConnection cluster = new InMemoryConnection(new Configuration());
    // The table gets the info family and the maintainer's empty-column family; the index puts
    // below are written into it.
    cluster.createTable(TableDescriptorBuilder.newBuilder(index.getIndexTableName())
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(INFO))
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(IndexMaintainer.EMPTY_COLUMN_BYTES)).build());
    try (Table indexTable = cluster.getTable(index.getIndexTableName())) {
      for (String[] person : PEOPLE) {
        Put put = new Put(Bytes.toBytes(person[0]))
            .addColumn(INFO, Bytes.toBytes("name"), Bytes.toBytes(person[1]))
            .addColumn(INFO, Bytes.toBytes("city"), Bytes.toBytes(person[2]))
            .addColumn(INFO, Bytes.toBytes("age"), Bytes.toBytes(person[3]));
        // Each data put is turned into its index row with a fixed timestamp of 1, and only that
        // index row is stored.
        indexTable.put(index.buildUpdateMutation(put, new ImmutableBytesWritable(put.getRow()), 1L, true));
      }
    }

    // the client: the user's scan
    Scan scan = new Scan().addColumn(INFO, Bytes.toBytes("name")).addColumn(INFO, Bytes.toBytes("city"))
        .addColumn(INFO, Bytes.toBytes("age"));
    // MUST_PASS_ALL joins the conditions with AND; with no arguments the list stays empty.
    FilterList conditions = new FilterList(FilterList.Operator.MUST_PASS_ALL);
    for (String arg : args) {
      Matcher m = CONDITION.matcher(arg);
      // Any argument not shaped as family:qualifier, operator, value stops the run before any
      // index is chosen.
      if (!m.matches()) {
        throw new IllegalArgumentException("Not a condition: " + arg);
      }
      conditions.addFilter(new SingleColumnValueFilter(Bytes.toBytes(m.group(1)), Bytes.toBytes(m.group(2)),
          operator(m.group(3)), Bytes.toBytes(m.group(4))));
    }
    scan.setFilter(conditions);

    // null means no index fits, and then nothing is scanned; the Boolean half of the pair is not
    // read.
    Pair<Boolean, IndexParseResult> best = IndexUtil.findBestIndex(scan, Collections.singletonList(index));
    if (best == null) {
      System.out.println("no index serves these conditions: the data table is scanned");
      return;
    }
    IndexParseResult parsed = best.getSecond();
    System.out.println("index " + Bytes.toString(parsed.getIndexMaintainer().getIndexName().get())
        + ", leading column ranges " + parsed.getUsedColumnInIndexColumns()
        + ", covered filter " + parsed.getCoveredColumnFilter()
        + ", filter left for the data table " + parsed.getSecondQueryFilter());

    // An index row must pass every leading-column filter and also the covered filter.
    FilterList indexFilter = new FilterList(FilterList.Operator.MUST_PASS_ALL);
    // position counts entries in the map's iteration order, so that order decides which row key
    // column each range is checked against.
    int position = 0;
    for (Map.Entry<ColumnQualifier, List<ColumnValueRange>> leading
        : parsed.getUsedColumnInIndexColumns().entrySet()) {
      indexFilter.addFilter(new IndexQueryRowKeyColumnFilter(position++, spec, leading.getValue()));
    }
    // The covered filter is added only when the parse produced one.
    if (parsed.getCoveredColumnFilter() != null) {
      indexFilter.addFilter(parsed.getCoveredColumnFilter());
    }
    try (Table indexTable = cluster.getTable(index.getIndexTableName())) {
      IndexObtainer obtainer = new IndexObtainer(indexTable.getScanner(new Scan().setFilter(indexFilter)),
          index, parsed, scan);
      // Reads rows until transformIndexResultToDataResult returns null. With info:city=Lyon
      // info:age>=30, only p1 (36) and p4 (41) of the five people meet both conditions.
      for (Result row; (row = obtainer.transformIndexResultToDataResult()) != null; ) {
        System.out.println(Bytes.toString(row.getRow()) + ": name=" + value(row, "name") + " city="
            + value(row, "city") + " age=" + value(row, "age"));
      }
      // The obtainer is closed while the index table is still open.
      obtainer.close();
    }
  }

  /**
   * Reads info:qualifier of a result row as a string.
   */
  private static String value(Result row, String qualifier) {
    return Bytes.toString(row.getValue(INFO, Bytes.toBytes(qualifier)));
  }

  private static CompareOperator operator(String symbol) {
    switch (symbol) {
      case "<":
        return CompareOperator.LESS;
      case "<=":
        return CompareOperator.LESS_OR_EQUAL;
      case ">":
        return CompareOperator.GREATER;
      case ">=":
        return CompareOperator.GREATER_OR_EQUAL;
      // The regex admits only five symbols, so only = reaches the default.
      default:
        return CompareOperator.EQUAL;
    }
  }
}
