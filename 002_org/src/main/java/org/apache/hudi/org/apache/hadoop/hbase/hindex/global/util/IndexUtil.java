package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;

import org.apache.hudi.org.apache.hadoop.hbase.Cell;
import org.apache.hudi.org.apache.hadoop.hbase.client.Scan;
import org.apache.hudi.org.apache.hadoop.hbase.filter.Filter;
import org.apache.hudi.org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hudi.org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.cache.IndexMaintainer;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.ColumnQualifier;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.Constants;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.filter.IndexQueryRowKeyColumnFilter;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.filter.SingleColumnRangeFilter;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.scan.ColumnValueRange;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.scan.IndexParseResult;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.scan.IndexParser;
import org.apache.hudi.org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.hudi.org.apache.hadoop.hbase.util.Pair;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class IndexUtil {
  public static String INDEX_ROWKEY_VALUE_DELIMITER = ";";
  public static String INDEX_VALUE_OFFSET_LENGTH_DELIMITER = ":";

  /**
   * Returns null when no index uses a leading index column of the filter. The Boolean is true when
   * the chosen index needs no second query filter and holds every scanned column.
   */
  public static Pair<Boolean, IndexParseResult> findBestIndex(Scan scan, List<IndexMaintainer> indexMaintainerList) {
    List<IndexParseResult> availableIndex = new ArrayList<>();
    List<IndexParseResult> availableCoveredIndex = new ArrayList<>();
    // in the `for` loop will find available index
    for (IndexMaintainer indexMaintainer : indexMaintainerList) {
      HIndexSpecification spec = indexMaintainer.getSpec();
      Pair<Boolean, IndexParseResult> parse = IndexParser.parse(scan.getFilter(), spec);
      IndexParseResult parseResult = parse.getSecond();
      parseResult.setIndexMaintainer(indexMaintainer);
      Map<ColumnQualifier, List<ColumnValueRange>> usedColumnInIndexColumns
              = parseResult.getUsedColumnInIndexColumns();
      // Runs before the emptiness check because it can clear the used columns (whole-range case)
      // or move trailing ones into covered filters.
      extractDiscontinuousColToFilter(spec, parseResult);
      if (usedColumnInIndexColumns.isEmpty()) continue;
      availableIndex.add(parseResult);
    }
    if (availableIndex.isEmpty()) return null;

    // in the `for` loop will find available and covered index
    for (IndexParseResult parseResult : availableIndex) {
      if (parseResult.getSecondQueryFilter() == null
              && isColumnCovered(scan, parseResult.getIndexMaintainer())) {
        availableCoveredIndex.add(parseResult);
      }
    }

    if (!availableCoveredIndex.isEmpty()) {
      return new Pair<>(true, findBestParseResult(availableCoveredIndex));
    } else {
      return new Pair<>(false, findBestParseResult(availableIndex));
    }
  }

  public static boolean isColumnCovered(Scan scan, IndexMaintainer indexMaintainer) {
    HIndexSpecification spec = indexMaintainer.getSpec();
    // An index covering all columns qualifies even for a scan with no family map.
    if (spec.isCoveredAllColumns()) return true;
    // An empty family map requests every column, which only an index covering all columns can
    // serve.
    if(scan.getFamilyMap().isEmpty()) return false;
    Set<ColumnQualifier> allColumnsInIndex =
            new HashSet<>();
    Set<ColumnQualifier> coveredColumns =
            indexMaintainer.getSpec().getCoveredColumns();
    Set<ColumnQualifier> indexColumns =
            indexMaintainer.getSpec().getIndexColumns();
    allColumnsInIndex.addAll(coveredColumns);
    allColumnsInIndex.addAll(indexColumns);
    Set<String> coveredFamilies = spec.getCoveredFamilies();
    for(Map.Entry<byte[], NavigableSet<byte[]>> entry: scan.getFamilyMap().entrySet()) {
      byte[] family = entry.getKey();
      if (coveredFamilies.contains(Bytes.toString(
          family))) { // if the data used the column is included in coveredFamilies
        continue;
      }
      // A null or empty qualifier set requests the whole family, which listed columns cannot
      // cover.
      if(entry.getValue() == null || entry.getValue().isEmpty()){
        // the whole family is requested but the family is not covered, return false.
        return false;
      }
      for(byte[] qf: entry.getValue()){
        if(!allColumnsInIndex.contains(new ColumnQualifier(family, qf))){
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Sorts the list in place and picks the first element. More used leading columns wins. Ties go
   * to the lower covered-filter score, then to the index with fewer columns. Example: 2 used
   * columns beats 1 whatever the scores.
   */
  private static IndexParseResult findBestParseResult(List<IndexParseResult> availableCoveredIndex) {
    // Descending order by the column count of using
    // Ascending order by the score of the coveredFilter
    // Ascending order by the total columns in index
    availableCoveredIndex.sort(
            Comparator.comparingInt((IndexParseResult o) ->
                    -o.getUsedColumnInIndexColumns().size())
                    .thenComparingDouble(o -> computeCoverFilterScore(o.getCoveredColumnFilter(), new HashSet<>()))
                    .thenComparingInt(o ->
                            o.getIndexMaintainer().getSpec().getIndexColumns().size()));
    return availableCoveredIndex.get(0);
  }

  /**
   * Under AND, each distinct column adds 1.0 and repeats add 0. An OR scores 1.0 divided by its OR
   * score, so a wider OR scores lower. Other filter types score 0. Example: AND(a, b, a) gives 2.0
   * and OR(a, b) gives 0.5.
   */
  private static double computeCoverFilterScore(Filter coveredFilter, Set<ColumnQualifier> filterColumns) {
    double score = 0.0;

    if (coveredFilter instanceof FilterList) {
      FilterList filterList = (FilterList) coveredFilter;
      if (filterList.getOperator() == FilterList.Operator.MUST_PASS_ONE) {
        // OR operator
        return 1.0 / computeCoverFilterScoreInOrCondition(filterList, new HashSet<>());
      } else {
        // AND operator
        for (Filter filter : filterList.getFilters()) {
          score += computeCoverFilterScore(filter, filterColumns);
        }
      }
    } else if (coveredFilter instanceof SingleColumnValueFilter) {
      SingleColumnValueFilter scvf =
              (SingleColumnValueFilter) coveredFilter;
      ColumnQualifier cq = new ColumnQualifier(scvf.getFamily(), scvf.getQualifier());
      if (filterColumns.contains(cq)) return 0.0;
      filterColumns.add(cq);
      return 1.0;
    } else if (coveredFilter instanceof SingleColumnRangeFilter) {
      SingleColumnRangeFilter scrf =
              (SingleColumnRangeFilter) coveredFilter;
      ColumnQualifier cq = new ColumnQualifier(scrf.getFamily(), scrf.getQualifier());
      if (filterColumns.contains(cq)) return 0.0;
      filterColumns.add(cq);
      return 1.0;
    }

    return score;
  }

  /**
   * Each distinct column adds 1.0 and a nested AND adds 1/size. A nested OR recurses and shares
   * the same seen-column set. Example: OR(a, AND(b, c), a) gives 1.0 + 0.5 = 1.5.
   */
  private static double computeCoverFilterScoreInOrCondition(FilterList filterList,
                                                             Set<ColumnQualifier> filterColumns) {
    double score = 0.0;

    for (Filter filter : filterList.getFilters()) {
      if (filter instanceof FilterList) {
        FilterList subFilterList = (FilterList) filter;
        FilterList.Operator operator = subFilterList.getOperator();
        if (operator == FilterList.Operator.MUST_PASS_ONE){
          // OR operator
          score += computeCoverFilterScoreInOrCondition(subFilterList, filterColumns);
        } else {
          // AND operator
          score += 1.0 / subFilterList.size();
        }
      } else if (filter instanceof SingleColumnValueFilter) {
        SingleColumnValueFilter scvf =
                (SingleColumnValueFilter) filter;
        ColumnQualifier cq = new ColumnQualifier(scvf.getFamily(), scvf.getQualifier());
        if (filterColumns.contains(cq)) continue;
        filterColumns.add(cq);
        score += 1.0;
      } else if (filter instanceof SingleColumnRangeFilter) {
        SingleColumnRangeFilter scrf =
                (SingleColumnRangeFilter) filter;
        ColumnQualifier cq = new ColumnQualifier(scrf.getFamily(), scrf.getQualifier());
        if (filterColumns.contains(cq)) continue;
        filterColumns.add(cq);
        score += 1.0;
      }
    }
    return score;
  }

  /**
   * 1. Collect the leading index columns used in the query, in index order.
   * 2. Adjust them so that only the last of them may be a range.
   * 3. Construct IndexQueryRowKeyColumnFilter for the used columns that are not kept for the range.
   * 4. Add those IndexQueryRowKeyColumnFilter to coveredFilter.
   * 5. Keep only the collected leading columns in usedColumnInIndexColumns.
   */
  private static void extractDiscontinuousColToFilter(HIndexSpecification indexSpecification,
                                                      IndexParseResult parseResult) {
    // Walks the index columns in the spec's iteration order and stops at the first one the query
    // does not use. Example: index (a, b, c) with a query on a and c leaves a as leading, and c
    // gets a row key filter at position 2.
    Set<ColumnQualifier> indexColumns = indexSpecification.getIndexColumns();
    Iterator<ColumnQualifier> iterator = indexColumns.iterator();
    Map<ColumnQualifier, List<ColumnValueRange>> usedColumnInIndexColumns
            = parseResult.getUsedColumnInIndexColumns();
    // continuousColsMap takes the leading used index columns out of usedColumnInIndexColumns.
    Map<ColumnQualifier, List<ColumnValueRange>> continuousColsMap = new LinkedHashMap<>();
    while (iterator.hasNext()) {
      ColumnQualifier next = iterator.next();
      if (!usedColumnInIndexColumns.containsKey(next)) {
        break;
      }
      // Removing the entry leaves only the non-leading columns in the used map.
      List<ColumnValueRange> rangeList = usedColumnInIndexColumns.remove(next);
      continuousColsMap.put(next, rangeList);
    }

    // Adjust continuousColsMap according to the constraint.
    // The preferred column can apply the range must be a single value.
    adjustAccordingRuleOnlyColumnSupportRange(usedColumnInIndexColumns, continuousColsMap);

    // the only leading column covers the whole range
    if (continuousColsMap.size() == 1) {
      List<ColumnValueRange> next = continuousColsMap.values().iterator().next();
      // Identity check against the shared WHOLE_RANGE instance. Clearing the used map makes
      // findBestIndex skip this index.
      if (next.size() == 1 && next.get(0) == ColumnValueRange.WHOLE_RANGE) {
        usedColumnInIndexColumns.clear();
        return;
      }
    }

    // the columns used for range will not be added to coveredFilter
    List<ColumnQualifier> indexColumnsList = new ArrayList<>(indexColumns);
    for (Map.Entry<ColumnQualifier, List<ColumnValueRange>> entry : usedColumnInIndexColumns.entrySet()) {
      ColumnQualifier key = entry.getKey();
      List<ColumnValueRange> value = entry.getValue();
      IndexQueryRowKeyColumnFilter indexQueryRowKeyColumnFilter =
              new IndexQueryRowKeyColumnFilter(indexColumnsList.indexOf(key), indexSpecification, value);
      parseResult.addCoveredFilter(indexQueryRowKeyColumnFilter);
    }

    usedColumnInIndexColumns.clear();
    // From here on, the used map holds only the leading columns.
    usedColumnInIndexColumns.putAll(continuousColsMap);
  }

  private static void adjustAccordingRuleOnlyColumnSupportRange(
          Map<ColumnQualifier, List<ColumnValueRange>> usedColumnInIndexColumns,
          Map<ColumnQualifier, List<ColumnValueRange>> continuousColsMap) {
    int size = continuousColsMap.size();
    Iterator<Map.Entry<ColumnQualifier, List<ColumnValueRange>>> continuousMapIterator =
            continuousColsMap.entrySet().iterator();
    boolean needAdjusted = false;
    // The outer loop stops after the first range column among the first size-1 entries, so every
    // leading column after it is moved back. Example: a=1, b in [1,5], c=3
    // moves only c.
    for (int i = 0; i < size - 1 && !needAdjusted; i++) {
      Map.Entry<ColumnQualifier, List<ColumnValueRange>> next = continuousMapIterator.next();
      List<ColumnValueRange> columnValueRanges = next.getValue();
      for (ColumnValueRange valueRange : columnValueRanges) {
        if (!valueRange.isSingleValue()) {
          needAdjusted = true;
          break;
        }
      }
    }
    while (needAdjusted && continuousMapIterator.hasNext()) {
      Map.Entry<ColumnQualifier, List<ColumnValueRange>> next = continuousMapIterator.next();
      usedColumnInIndexColumns.put(next.getKey(), next.getValue());
      continuousMapIterator.remove();
    }
  }

  public static boolean isEmptyCFPosCq(Cell cell){
    // True only when both the family and the qualifier match the marker constants exactly.
    return Bytes.compareTo(cell.getFamilyArray(), cell.getFamilyOffset(), cell.getFamilyLength(),
            IndexMaintainer.EMPTY_COLUMN_BYTES, 0, IndexMaintainer.EMPTY_COLUMN_BYTES.length) == 0
            && Bytes.compareTo(cell.getQualifierArray(), cell.getQualifierOffset(), cell.getQualifierLength(),
            IndexMaintainer.EMPTY_ROWKEY_POSITION_VALUE_BYTES, 0, IndexMaintainer.EMPTY_ROWKEY_POSITION_VALUE_BYTES.length) == 0;
  }

  /**
   * Get the col value of index rowkey
   * Return null for null, Constants.EMPTY_VALUE for empty bytes in the index value
   */
  public static byte[] getColumnFromIndexRowKey(byte[] row, int position,
                                                        HIndexSpecification spec) throws IOException {
    ImmutableBytesWritable ptr = new ImmutableBytesWritable();
    ptr.set(row, 0, 0);
    int maxOffset = row.length;
    // Each call to next() steps past one column, so reaching column p takes p+1 calls from offset
    // 0.
    for (int i = 0; i <= position; i++) {
      next(ptr, i, maxOffset, spec);
    }

    byte[] value = getColumnValueFromPtr(ptr);
    // Null and empty values are returned without type conversion.
    if(value == null || value.length == 0) return value;
    ColumnQualifier columnInIndexByPosition = spec.getColumnInIndexByPosition(position);
    return IndexMaintainer.changeValueAccToDataType(value, columnInIndexByPosition.getValueType());
  }

  /**
   * Get the col value of index rowkey using the offset info
   * @param row index rowkey
   * @param posInfo offset info in the index rowkey
   * @param position position of the column in the index
   */
  public static byte[] getColValFromRowKeyBasedOnOffset(byte[] row, String posInfo, int position,
                                                   HIndexSpecification spec) throws IOException {
    // Entry 0 of posInfo is the data row key as offset:length, and entry i+1 holds column i.
    // Example: "10:4;1:3" puts the row key at bytes 10..13 and column 0 at bytes 1..3.
    String[] rowKeySplit = posInfo.split(INDEX_ROWKEY_VALUE_DELIMITER);
    String[] valuesSplit = rowKeySplit[position+1].split(INDEX_VALUE_OFFSET_LENGTH_DELIMITER);

    byte[] columnValueFromPtr = null;
    ColumnQualifier cq = spec.getColumnInIndexByPosition(position);
    // An entry of just ":" splits to an empty array and yields null.
    if (valuesSplit.length > 0) {
      columnValueFromPtr = Bytes.copy(row, Integer.parseInt(valuesSplit[0]), Integer.parseInt(valuesSplit[1]));
      columnValueFromPtr = IndexMaintainer.changeValueAccToDataType(columnValueFromPtr, cq.getValueType());
    }

    return columnValueFromPtr;
  }

  public static Map<ColumnQualifier, byte[]> getColumnsFromIndexRowKey(byte[] row, HIndexSpecification spec)
          throws IOException {
    ImmutableBytesWritable ptr = new ImmutableBytesWritable();
    ptr.set(row, 0, 0);
    int maxOffset = row.length;
    Map<ColumnQualifier, byte[]> columnValueMap = new HashMap<>();
    // Columns are read in index order because each segment starts where the previous one ends.
    for (int i = 0; i < spec.getIndexColumns().size(); i++) {
      next(ptr, i, maxOffset, spec);

      byte[] columnValueFromPtr = getColumnValueFromPtr(ptr);
      ColumnQualifier cq = spec.getColumnInIndexByPosition(i);
      if(columnValueFromPtr != null && columnValueFromPtr.length != 0) {
        columnValueFromPtr = IndexMaintainer.changeValueAccToDataType(columnValueFromPtr, cq.getValueType());
      }
      columnValueMap.put(cq, columnValueFromPtr);
    }
    return columnValueMap;
  }

  public static Map<ColumnQualifier, byte[]> getColumnsValsFromRowKeyBasedOnOffset(byte[] row, String posInfo,
                                                HIndexSpecification spec) throws IOException {
    Map<ColumnQualifier, byte[]> columnValueMap = new HashMap<>();
    String[] rowKeySplit = posInfo.split(INDEX_ROWKEY_VALUE_DELIMITER);
    // Starts at 1 because entry 0 is the data row key.
    for (int i = 1; i <= spec.getIndexColumns().size(); i++) {
      String[] valuesSplit = rowKeySplit[i].split(INDEX_VALUE_OFFSET_LENGTH_DELIMITER);

      byte[] columnValueFromPtr = null;
      ColumnQualifier cq = spec.getColumnInIndexByPosition(i - 1);
      if (valuesSplit.length > 0) {
        columnValueFromPtr = Bytes.copy(row, Integer.parseInt(valuesSplit[0]), Integer.parseInt(valuesSplit[1]));
        columnValueFromPtr = IndexMaintainer.changeValueAccToDataType(columnValueFromPtr, cq.getValueType());
      }
      columnValueMap.put(cq, columnValueFromPtr);
    }
    return columnValueMap;
  }

  /**
   * If one of the cells is the empty family position cell, the data rowkey offset info is read from its value.
   * Otherwise the data rowkey is parsed from the index rowkey.
   */
  public static byte[] getDataTableRowKey(byte[] indexRowKey, List<Cell> cellList) {
    Cell emptyRowKeyOffsetCq = null;
    for(Cell c : cellList) {
      if(isEmptyCFPosCq(c)) {
        emptyRowKeyOffsetCq = c;
        break;
      }
    }

    if(emptyRowKeyOffsetCq == null) {
      return getDataTableRowKey(indexRowKey);
    }
    // The marker cell's value uses the posInfo text format, and only its row key entry is read.
    String offset = Bytes.toString(emptyRowKeyOffsetCq.getValueArray(),emptyRowKeyOffsetCq.getValueOffset(), emptyRowKeyOffsetCq.getValueLength());
    String[] rowKeySplit = offset.split(INDEX_ROWKEY_VALUE_DELIMITER);
    String[] offsetSplit = rowKeySplit[0].split(INDEX_VALUE_OFFSET_LENGTH_DELIMITER);
    return Bytes.copy(indexRowKey,Integer.parseInt(offsetSplit[0]),Integer.parseInt(offsetSplit[1]));
  }

  /**
   * The data rowkey follows the last "\x00\x01" in the index rowkey, without the trailing byte.
   */
  public static byte[] getDataTableRowKey(byte[] indexRowKey) {
    int index = indexRowKey.length;
    // traversal indexRowKey
    for(int i = indexRowKey.length-2; i-1 >= 0; i--) {
      // find "\x00\x01" 
      if(indexRowKey[i] == 1 && indexRowKey[i-1] == 0) {
        index = i + 1;
        break;
      }
    }
    int length = indexRowKey.length - index - 1;
    return Bytes.copy(indexRowKey, index, length);
  }

  public static byte[] getDataTableRowKey(byte[] indexRowKey, String posInfo) {
    String[] rowKeySplit = posInfo.split(INDEX_ROWKEY_VALUE_DELIMITER);
    String[] offsetSplit = rowKeySplit[0].split(INDEX_VALUE_OFFSET_LENGTH_DELIMITER);
    return Bytes.copy(indexRowKey,Integer.parseInt(offsetSplit[0]),Integer.parseInt(offsetSplit[1]));
  }


  // Return null for null, Constants.EMPTY_VALUE for empty bytes, actual bytes otherwise
  private static byte[] getColumnValueFromPtr(ImmutableBytesWritable ptr) {
    byte[] bytes = ptr.get();
    int offset = ptr.getOffset();
    int length = ptr.getLength();
    // A first byte of 0 marks null. Length 2 is the marker plus the end byte with nothing between
    // them. Example: [1, 'x', 'y', 0] gives "xy".
    if (bytes[offset] == 0)
      return null;
    if (length == 2)
      return Constants.EMPTY_VALUE;
    return Bytes.copy(bytes, offset + 1, length - 2);
  }

  /**
   * Set the ptr to the next column value in the index rowkey
   * First byte denotes the null or not null.
   * 0 -> cell value is null.
   * 1 -> cell value is not null. For fixed width column type, bytes after that equal to the max length of that column value.
   * Variable length column values end where a \x00 is followed by \x00 or \x01.
   */
  private static void next(ImmutableBytesWritable ptr, int indexColumnPosition, int maxOffset, HIndexSpecification spec) {
    // Past the end or past the last index column, ptr becomes an empty segment at maxOffset.
    if (ptr.getOffset() + ptr.getLength() >= maxOffset || indexColumnPosition >= spec.getIndexColumns().size()) {
      ptr.set(ptr.get(), maxOffset, 0);
      return;
    }
    // The new segment starts right after the previous one; the first call starts at offset 0
    // because ptr is set to (0, 0).
    ptr.set(ptr.get(), ptr.getOffset() + ptr.getLength(), 0);
    byte[] buf = ptr.get();
    int offset = ptr.getOffset();
    if (buf[offset] == 0) {
      // A null value takes two bytes: the marker and one more.
      ptr.set(buf, offset, 2);
      return;
    }
    ColumnQualifier column = spec.getColumnInIndexByPosition(indexColumnPosition);
    // Non-null fixed width value. Move forward by maxlength+2
    if (buf[offset] == 1 && column.isFixedWidth()) {
      // Marker, maxlength value bytes, then one trailing byte.
      ptr.set(buf, offset, column.getMaxValueLength() + 2);
      return;
    }
    int i = offset + 1;
    // Stopping at maxOffset-1 keeps buf[i + 1] in bounds. The segment includes the terminating 0,
    // and with no terminator it runs to the end. Example: [1, 'a', 'b', 0, 1] gives length 4.
    while (i < maxOffset - 1) {
      if (buf[i] == 0) {
        if (buf[i + 1] == 1 || buf[i + 1] == 0) {
          break;
        }
      }
      i++;
    }
    ptr.set(buf, offset, i - offset + 1);
  }

  private IndexUtil() {
  }
}
