package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.scan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hudi.org.apache.hadoop.hbase.filter.Filter;
import org.apache.hudi.org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.cache.IndexMaintainer;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.ColumnQualifier;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class IndexParseResult {

  // this is used in or condition to judge whether we could use the index table.
  private final Map<ColumnQualifier, List<ColumnValueRange>> usedColumnInIndexColumns = new LinkedHashMap<>();
  // the scan's filter, is used to filter the data-table result.
  private Filter coveredColumnFilter;
  // is used to filter the filter that is not a index column and query column
  private Filter secondQueryFilter;

  private IndexMaintainer indexMaintainer;

  private final FilterList.Operator operator;
  /**
   * True while the filter is still a single filter, so that a FilterList is created when a second
   * one arrives.
   */
  private boolean needToCreateFilterListInCoveredFilter;
  private boolean needToCreateFilterListInQueryFilter;

  public FilterList.Operator getOperator() {
    return operator;
  }

  public IndexParseResult(FilterList.Operator operator) {
    this.operator = operator;
  }

  /**
   * Merges ranges with this result's operator: AND intersects per column, OR unions per column,
   * and a null operator (a single filter) just stores them.
   */
  public void addRange(Map<ColumnQualifier, List<ColumnValueRange>> range) {
    // when operator is null, it is a single filter
    if (operator == null) {
      // no need to merge the columnQualifier when simple filter
      usedColumnInIndexColumns.putAll(range);
      return;
    }

    if (operator == FilterList.Operator.MUST_PASS_ALL) {
      addRangeInAndCondition(range);
    } else {
      addRangeInOrCondition(range);
    }
  }

  public void clearRange() {
    usedColumnInIndexColumns.clear();
  }

  private void addRangeInAndCondition(Map<ColumnQualifier, List<ColumnValueRange>> range) {
    for (Map.Entry<ColumnQualifier, List<ColumnValueRange>> entry : range.entrySet()) {
      ColumnQualifier key = entry.getKey();
      List<ColumnValueRange> value = entry.getValue();
      List<ColumnValueRange> rangeList = usedColumnInIndexColumns.get(key);
      List<ColumnValueRange> mergedList = new ArrayList<>();
      // if empty, just add all
      if (rangeList == null) {
        // A copy is stored, so later merges do not change the caller's list.
        mergedList.addAll(value);
        usedColumnInIndexColumns.put(key, mergedList);
        continue;
      }

      // two list
      // A1 or A2 or A3 ,  B1 or B2 or B3 and
      // merge(A1 and B1) or merge(A1 and B2) or merge(A1 and B3)...
      for (ColumnValueRange beforeRange : rangeList) {
        for (ColumnValueRange toBeMergedRange : value) {
          // The AND of two unions is the union of all pairwise intersections: two ranges on each
          // side give four candidates before merging.
          mergedList.add(beforeRange.intersect(toBeMergedRange));
        }
      }

      // Merging folds the candidates back into fewer ranges.
      mergedList = ColumnValueRange.merge(mergedList);
      usedColumnInIndexColumns.put(key, mergedList);
    }
  }

  private void addRangeInOrCondition(Map<ColumnQualifier, List<ColumnValueRange>> range) {
    for (Map.Entry<ColumnQualifier, List<ColumnValueRange>> entry : range.entrySet()) {
      ColumnQualifier key = entry.getKey();
      List<ColumnValueRange> value = entry.getValue();
      List<ColumnValueRange> rangeList = usedColumnInIndexColumns.get(key);
      // if empty, just add all
      if (rangeList == null) {
        rangeList = new ArrayList<>();
      }
      // An existing list is changed in place before merge gives a new list back.
      rangeList.addAll(value);
      rangeList = ColumnValueRange.merge(rangeList);
      usedColumnInIndexColumns.put(key, rangeList);
    }
  }

  public void addFilter(IndexParseResult parseResult) {
    addCoveredFilter(parseResult.getCoveredColumnFilter());
    addQueriedFilter(parseResult.getSecondQueryFilter());
  }

  public void addCoveredFilter(Filter filter) {
    if (filter == null) {
      return;
    }

    // covered Column don't need to merge the columnValueRange,
    // so just using FilterList
    if (coveredColumnFilter == null) {
      coveredColumnFilter = filter;
      // single filter, a FilterList with this result's operator is created
      // once a second filter is added.
      needToCreateFilterListInCoveredFilter = true;
      return;
    }

    // create filterList
    if (needToCreateFilterListInCoveredFilter) {
      FilterList filterList = new FilterList(operator);
      filterList.addFilter(coveredColumnFilter);
      coveredColumnFilter = filterList;
      needToCreateFilterListInCoveredFilter = false;
    }
    ((FilterList)coveredColumnFilter).addFilter(filter);
  }

  public void addQueriedFilter(Filter filter) {
    if (filter == null) {
      return;
    }

    if (secondQueryFilter == null) {
       needToCreateFilterListInQueryFilter = true;
       secondQueryFilter = filter;
       return;
    }

    // create filterList
    if (needToCreateFilterListInQueryFilter) {
      FilterList filterList = new FilterList(operator);
      filterList.addFilter(secondQueryFilter);
      secondQueryFilter = filterList;
      needToCreateFilterListInQueryFilter = false;
    }
    ((FilterList)secondQueryFilter).addFilter(filter);
  }

  /**
   * used to judge whether we could use the index table or not.
   * @return true only if the in or condition is the same one.
   */
  public boolean isAvailableInOrCondition() {
    // An OR can use one index scan only when its branches name a single index column; zero columns
    // also gives false.
    return usedColumnInIndexColumns.size() == 1;
  }

  public Map<ColumnQualifier, List<ColumnValueRange>> getUsedColumnInIndexColumns() {
    return usedColumnInIndexColumns;
  }

  public Filter getCoveredColumnFilter() {
    return coveredColumnFilter;
  }

  public Filter getSecondQueryFilter() {
    return secondQueryFilter;
  }

  public void setIndexMaintainer(IndexMaintainer indexMaintainer) {
    this.indexMaintainer = indexMaintainer;
  }

  public IndexMaintainer getIndexMaintainer() {
    return indexMaintainer;
  }
}
