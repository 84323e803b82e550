/*
 * Walks a scan filter tree and decides whether it can be answered by range lookups on index
 * columns. Each parse returns a flag that is true only when the whole subtree maps to index-column
 * ranges, plus an IndexParseResult. That result holds those ranges and the filters still to run:
 * covered filters on columns the index stores, and query filters that need the data table.
 * parseSingle classifies each leaf. AND lists pool every child's ranges and keep the filters of
 * unusable children, while OR lists qualify only when every branch constrains one and the same
 * index column.
 */
package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.scan;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hudi.org.apache.hadoop.hbase.CompareOperator;
import org.apache.hudi.org.apache.hadoop.hbase.filter.Filter;
import org.apache.hudi.org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hudi.org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hudi.org.apache.hadoop.hbase.filter.SingleColumnValuePartitionFilter;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.ColumnQualifier;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.filter.SingleColumnRangeFilter;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.hudi.org.apache.hadoop.hbase.util.Pair;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.common.collect.Lists;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Parse the filter to a index parseResult.
 */
@InterfaceAudience.Private
public class IndexParser {

  /**
   * Recurses through nested lists; every filter that is not a FilterList, whatever its type, is
   * handled by parseSingle.
   */
  public static Pair<Boolean, IndexParseResult> parse(Filter filter, HIndexSpecification indexSpecification) {
    if (!(filter instanceof FilterList)) {
      return parseSingle(filter, indexSpecification);
    }
    FilterList filterList = (FilterList) filter;
    FilterList.Operator operator = filterList.getOperator();
    if (operator == FilterList.Operator.MUST_PASS_ALL) {
      return parseAnd(filterList, indexSpecification);
    }
    return parseOr(filterList, indexSpecification);
  }

  //                       (f1 AND f2) AND (f3 OR f4)
  //                      /                           \
  //               f1 AND f2                    f3 Or f4
  //               /        \                 /      \
  //             f1         f2              f3       f4
  // f1, f2, f3, f4 should not be a filterList
  private static Pair<Boolean, IndexParseResult> parseAnd(FilterList filterList, HIndexSpecification indexSpecification) {
    // Starts true, so an empty AND counts as usable. One unusable child makes the whole AND
    // unusable, but ranges from the other children are still added.
    boolean flag = true;
    IndexParseResult indexParseResult = new IndexParseResult(FilterList.Operator.MUST_PASS_ALL);
    for (Filter filter : filterList.getFilters()) {
      // it maybe is a orFilter.
      Pair<Boolean, IndexParseResult> parse = parse(filter, indexSpecification);
      boolean isAvailableInIndex = parse.getFirst();
      IndexParseResult subParseResult = parse.getSecond();

      // if not available, add filter
      if (!isAvailableInIndex) {
        indexParseResult.addFilter(subParseResult);
      }

      // when all true, return true
      flag &= isAvailableInIndex;
      // Under MUST_PASS_ALL, a column already seen has its ranges combined pairwise through
      // ColumnValueRange.intersect and then merged. a>1 and a<5 on index column a are handled this
      // way.
      indexParseResult.addRange(subParseResult.getUsedColumnInIndexColumns());
    }

    return new Pair<>(flag, indexParseResult);
  }

  //                       (f1 AND f2) or f3 or f4
  //                      /                   \
  //               (f1 AND f2) or f3             f4
  //                      /          \           /
  //               (f1 AND f2)       f3         f4
  //               /        \
  //             f1         f2
  // f1, f2, f3, f4 should not be a filterList
  private static Pair<Boolean, IndexParseResult> parseOr(FilterList filterList, HIndexSpecification indexSpecification) {
    // Set by the first usable branch; every later usable branch must constrain this same column.
    ColumnQualifier columnQualifier = null;
    IndexParseResult indexParseResult = new IndexParseResult(FilterList.Operator.MUST_PASS_ONE);
    boolean isAvailable = true;
    boolean isAllCovered = true;
    for (Filter filter : filterList.getFilters()) {
      Pair<Boolean, IndexParseResult> parse = parse(filter, indexSpecification);
      IndexParseResult subParseResult = parse.getSecond();
      // A branch counts only if it is fully index-usable and touches exactly one index column.
      if (!(parse.getFirst() && subParseResult.isAvailableInOrCondition())) {
        isAvailable = false;
        // if it is not an indexTable filter and not a normal filter, set false
        if (subParseResult.getSecondQueryFilter() != null) {
          // A branch that needs data-table columns forces the whole OR to become a query filter,
          // so the remaining branches need not be examined.
          isAllCovered = false;
          break;
        }
      } else {
        Map<ColumnQualifier, List<ColumnValueRange>> usedColumnInIndexColumns = subParseResult.getUsedColumnInIndexColumns();
        columnQualifier = columnQualifier == null ?
            usedColumnInIndexColumns.keySet().iterator().next() : columnQualifier;
        // Example: for OR(a=1, b=2) with a and b both index columns, b differs from the fixed
        // column a. The OR is then kept as a covered filter below.
        if (!usedColumnInIndexColumns.containsKey(columnQualifier)) {
          isAvailable = false;
        } else {
          indexParseResult.addRange(subParseResult.getUsedColumnInIndexColumns());
        }
      }
    }

    // Discards the partial ranges and keeps the original list as a single filter: a covered filter
    // when no branch needed data-table columns, a query filter otherwise.
    if (!isAvailable) {
      indexParseResult.clearRange();
      // if all covered column, add covered and return
      if (!isAllCovered) {
        indexParseResult.addQueriedFilter(filterList);
      } else {
        indexParseResult.addCoveredFilter(filterList);
      }
      return new Pair<>(false, indexParseResult);
    }

    // merge the usedColumnInIndexColumns of same column.
    Map<ColumnQualifier, List<ColumnValueRange>> usedColumnInIndexColumns = indexParseResult.getUsedColumnInIndexColumns();
    // The map now holds only the fixed column, whose collected ranges are merged once more before
    // returning.
    List<ColumnValueRange> rangeList = usedColumnInIndexColumns.get(columnQualifier);
    List<ColumnValueRange> merge = ColumnValueRange.merge(rangeList);
    usedColumnInIndexColumns.put(columnQualifier, merge);
    return new Pair<>(true, indexParseResult);
  }

  private static Pair<Boolean, IndexParseResult> parseSingle(Filter filter,
      HIndexSpecification indexSpecification) {
    byte[] cq = null;
    byte[] cf = null;
    ColumnValueRange valueRange = null;
    IndexParseResult indexParseResult = new IndexParseResult(null);

    // The partition subclass falls through to the query-filter branch. NOT_EQUAL and NO_OP are not
    // turned into ranges either, so they are left to the data table.
    if (filter instanceof SingleColumnValueFilter && !(filter instanceof SingleColumnValuePartitionFilter)) {
      SingleColumnValueFilter scvf = (SingleColumnValueFilter) filter;
      cf = scvf.getFamily();
      cq = scvf.getQualifier();
      if (scvf.getCompareOperator() == CompareOperator.NOT_EQUAL
           || scvf.getCompareOperator() == CompareOperator.NO_OP) {
        indexParseResult.addQueriedFilter(filter);
        return new Pair<>(false, indexParseResult);
      }

      valueRange = ColumnValueRange.createValueRange(scvf);
    } else if (filter instanceof SingleColumnRangeFilter) {
      // construct ScopeRange
      SingleColumnRangeFilter scrf = (SingleColumnRangeFilter) filter;
      cf = scrf.getFamily();
      cq = scrf.getQualifier();
      valueRange = ColumnValueRange.createValueRange(scrf);
    } else {
      // add the secondQueryFilter
      indexParseResult.addQueriedFilter(filter);
      // set false
      return new Pair<>(false, indexParseResult);
    }


    // A filter on a non-index column yields false: it becomes a covered filter if the index stores
    // that column, and a query filter otherwise. On an index column it becomes a one-element range
    // list and yields true.
    ColumnQualifier columnQualifier = containedIndexCol(indexSpecification, cf, cq);
    // not index columns
    if (columnQualifier == null) {
      // but in coveredColumns set columnFilter
      if (containedCoveredCol(indexSpecification, cf, cq)) {
        indexParseResult.addCoveredFilter(filter);
      } else {
        // set secondFilter
        indexParseResult.addQueriedFilter(filter);
      }
      return new Pair<>(false, indexParseResult);
    } else {
      // if is IndexCol set indexParseResult
      Map<ColumnQualifier, List<ColumnValueRange>> columnValueRangeMap = new HashMap<>();
      columnValueRangeMap.put(columnQualifier, Lists.newArrayList(valueRange));
      indexParseResult.addRange(columnValueRangeMap);

      return new Pair<>(true, indexParseResult);
    }
  }

  /**
   * Compares family and qualifier bytes by content and returns the spec's own ColumnQualifier
   * instance, or null when none matches.
   */
  private static ColumnQualifier containedIndexCol(HIndexSpecification indexSpecification, byte[] cf,
      byte[] cq) {
    Set<ColumnQualifier> indexColumns = indexSpecification.getIndexColumns();

    for (ColumnQualifier columnQualifier : indexColumns) {
      if (Arrays.equals(columnQualifier.getColumnFamily(), cf) &&
              Arrays.equals(columnQualifier.getQualifier(), cq)) {
        return columnQualifier;
      }
    }

    return null;
  }

  /**
   * True if the spec covers all columns or the whole family (matched by its string name), or lists
   * this exact family and qualifier.
   */
  private static boolean containedCoveredCol(HIndexSpecification indexSpecification, byte[] cf,
      byte[] cq) {
    if (indexSpecification.isCoveredAllColumns()) {
      return true;
    }

    if (indexSpecification.getCoveredFamilies().contains(Bytes.toString(cf))) {
      return true;
    }

    Set<ColumnQualifier> coveredColumns = indexSpecification.getCoveredColumns();

    for (ColumnQualifier columnQualifier : coveredColumns) {
      if (Arrays.equals(columnQualifier.getColumnFamily(), cf) &&
          Arrays.equals(columnQualifier.getQualifier(), cq)) {
        return true;
      }
    }
    return false;
  }
}
