/*
 * Turns rows read from a global index table into data-table row keys or data-table rows. The
 * caller supplies a scanner over index rows, the index's maintainer and the parse result. The
 * constructor that also takes the scan works out which requested columns the index stores and
 * which must be rebuilt from the index row key. Read calls pull index rows from this shared
 * scanner one at a time, so each call advances it, and close releases it. Each index row's key is
 * turned into the data row key, using an offset-info cell when the row has one.
 */
package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.scan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.hudi.org.apache.hadoop.hbase.Cell;
import org.apache.hudi.org.apache.hadoop.hbase.CellComparator;
import org.apache.hudi.org.apache.hadoop.hbase.CellUtil;
import org.apache.hudi.org.apache.hadoop.hbase.KeyValue;
import org.apache.hudi.org.apache.hadoop.hbase.client.ClientScanner;
import org.apache.hudi.org.apache.hadoop.hbase.client.Result;
import org.apache.hudi.org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hudi.org.apache.hadoop.hbase.client.Scan;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.cache.IndexMaintainer;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.ColumnQualifier;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.util.IndexUtil;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.hudi.org.apache.hadoop.hbase.util.Pair;
import org.apache.hudi.org.apache.hbase.thirdparty.org.apache.commons.collections4.CollectionUtils;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use the index scan result to get the data table row key or the full row data.
 */
@InterfaceAudience.Private
public class IndexObtainer {

  private static final Logger LOG = LoggerFactory.getLogger(ClientScanner.class);
  // the ResultScanner return the index row key
  private final ResultScanner resultScanner;
  private final IndexMaintainer indexMaintainer;
  private final IndexParseResult indexParseResult;
  /**
   * Requested columns the index does not cover; their values can only be decoded from the index
   * row key. Filled only by storeScannedColumns.
   */
  private Set<ColumnQualifier> selectedIndexColumns = new HashSet<>();
  // if coveredMap is empty, return all covered columns.
  // if coveredMap is null, return no covered column
  // otherwise return specific covered column
  private Map<byte[], NavigableSet<byte[]>> coveredMap;

  /**
   * Leaves coveredMap null and selectedIndexColumns empty, so transformIndexResultToDataResult
   * returns a Result with no cells for each non-empty index row.
   */
  public IndexObtainer(ResultScanner resultScanner,
      IndexMaintainer indexMaintainer, IndexParseResult indexParseResult) {
    this.resultScanner = resultScanner;
    this.indexMaintainer = indexMaintainer;
    this.indexParseResult = indexParseResult;
  }

  public IndexObtainer(ResultScanner resultScanner,
      IndexMaintainer indexMaintainer, IndexParseResult indexParseResult, Scan scan) {
    this(resultScanner, indexMaintainer, indexParseResult);
    storeScannedColumns(scan, indexMaintainer);
  }

  /**
   * An all-columns spec copies the scan's family map unchanged. Otherwise each qualifier the scan
   * names is kept if covered and sent to selectedIndexColumns if not. For example, a scan of f:a
   * and f:b where only f:a is covered gives coveredMap {f:[a]} and selectedIndexColumns {f:b}.
   */
  private void storeScannedColumns(Scan scan, IndexMaintainer indexMaintainer) {
    coveredMap = new TreeMap<>(Bytes.BYTES_COMPARATOR);
    HIndexSpecification spec = indexMaintainer.getSpec();
    Map<byte[], NavigableSet<byte[]>> familyMap = scan.getFamilyMap();
    if (spec.isCoveredAllColumns()) {
      coveredMap.putAll(familyMap);
      return;
    }

    Set<String> coveredFamilies = spec.getCoveredFamilies();
    Set<ColumnQualifier> coveredColumns = spec.getCoveredColumns();
    for (Map.Entry<byte[], NavigableSet<byte[]>> entry : familyMap.entrySet()) {
      byte[] family = entry.getKey();
      NavigableSet<byte[]> value = entry.getValue();
      // A family requested with no qualifiers is stored with a null set, which later admits every
      // qualifier of that family. This happens before any coverage check.
      if (CollectionUtils.isEmpty(value)) {
        // covered full Family
        coveredMap.put(family, null);
        continue;
      }

      if (coveredFamilies.contains(Bytes.toString(family))) {
        NavigableSet<byte[]> newValue = new TreeSet<>(value);
        coveredMap.put(family, newValue);
      } else {
        // Uses the byte comparator so that contains() matches qualifier contents rather than array
        // identity.
        NavigableSet<byte[]> newValue = new TreeSet<>(Bytes.BYTES_COMPARATOR);
        coveredMap.put(family, newValue);
        for (byte[] qf : value) {
          ColumnQualifier columnQualifier = new ColumnQualifier(family, qf);
          if (coveredColumns.contains(columnQualifier)) {
            newValue.add(qf);
          } else {
            selectedIndexColumns.add(columnQualifier);
          }
        }
      }
    }

    // empty cf and cq, only return row key
    if (coveredMap.isEmpty()) {
      coveredMap = null;
    }
  }

  public IndexMaintainer getIndexMaintainer() {
    return indexMaintainer;
  }

  public IndexParseResult getIndexParseResult() {
    return indexParseResult;
  }


  /**
   * transform the index scan result to the data table result
   * @return the data table row data
   * @throws IOException
   */
  public Result transformIndexResultToDataResult() throws IOException {
    // Advances the shared scanner by one row; a null or empty row means there is nothing to map.
    Result indexResult = getIndexResult();
    if (indexResult == null || indexResult.isEmpty()) {
      return null;
    }

    List<Cell> cellList = new ArrayList<>();
    byte[] row = indexResult.getRow();
    // get relative data table row key from the index row key.
    Pair<byte[], String> pair = getDataTableRowKey(indexResult);
    byte[] rawRowKey = pair.getFirst();
    String posInfo = pair.getSecond();
    HIndexSpecification spec = indexMaintainer.getSpec();
    List<Cell> indexCellList = indexResult.listCells();
    // empty cf and cq, return all covered columns
    if (coveredMap != null && coveredMap.isEmpty()) {
      for (Cell cell : indexCellList) {
        byte[] family = CellUtil.cloneFamily(cell);
        byte[] qualifier = CellUtil.cloneQualifier(cell);
        if (Bytes.compareTo(family, IndexMaintainer.EMPTY_COLUMN_BYTES) == 0
            && (Bytes.compareTo(qualifier, IndexMaintainer.EMPTY_COLUMN_VALUE_BYTES) == 0
                  || Bytes.compareTo(qualifier, IndexMaintainer.EMPTY_ROWKEY_POSITION_VALUE_BYTES) == 0)) {
          continue;
        }

        cellList.add(new KeyValue(rawRowKey, family, qualifier, cell.getTimestamp(),
          CellUtil.cloneValue(cell)));
      }
      return Result.create(cellList);
    } else if (coveredMap != null) {
      for (Cell cell : indexCellList) {
        byte[] family = CellUtil.cloneFamily(cell);
        byte[] qualifier = CellUtil.cloneQualifier(cell);
        NavigableSet<byte[]> cqList = coveredMap.get(family);
        // The containsKey check is needed because get returns null both for an absent family and
        // for a whole-family request; only the whole-family request passes.
        if (coveredMap.containsKey(family) && (cqList == null || cqList.contains(qualifier))) {
          // add visible column
          cellList.add(new KeyValue(rawRowKey, family, qualifier, cell.getTimestamp(),
            CellUtil.cloneValue(cell)));
        }
      }
    }

    if (selectedIndexColumns.isEmpty()) {
      return Result.create(cellList);
    }

    // Rebuilt columns have no cell of their own, so they take the timestamp of the index row's
    // empty-column marker cell.
    Cell emptyCell = indexResult.getColumnLatestCell(IndexMaintainer.EMPTY_COLUMN_BYTES,
      IndexMaintainer.EMPTY_COLUMN_VALUE_BYTES);
    long timestamp = emptyCell.getTimestamp();
    // add column value from row key
    Map<ColumnQualifier, byte[]> columnsValueMap = posInfo == null ?
        IndexUtil.getColumnsFromIndexRowKey(row, spec) :
        IndexUtil.getColumnsValsFromRowKeyBasedOnOffset(row, posInfo, spec);
    // The posInfo read along with the row key picks the decoder: the recorded offsets when it is
    // present, the spec alone otherwise. A selected column missing from the decoded map is
    // skipped.
    for (ColumnQualifier cq : selectedIndexColumns) {
      byte[] columnValue = columnsValueMap.get(cq);
      if (columnValue == null) {
        continue;
      }
      cellList.add(new KeyValue(rawRowKey, cq.getColumnFamily(), cq.getQualifier(), timestamp, columnValue));
    }

    // A Result must hold its cells in cell order; the rebuilt index columns were appended last.
    cellList.sort(CellComparator.getInstance());
    return Result.create(cellList);
  }

  /**
   * obtain the primary table's row key list.
   * @param rows the number of row keys to be retrieved
   * @return a list of row keys
   * @throws IOException
   */
  public List<byte[]> getDataTableRowKey(int rows) throws IOException {
    List<byte[]> dataTableRowKeyList = new ArrayList<>();
    LOG.debug("obtain all the caching scan result, start time : {}", System.currentTimeMillis());
    Result result;
    // Stops after rows results or as soon as the scanner returns null; rows of zero or less gives
    // an empty list. The rows consumed here can no longer be read by
    // transformIndexResultToDataResult.
    for (int i = 0; i < rows && (result = getIndexResult()) != null; i++) {
      byte[] dataTableRowKey = getDataTableRowKey(result).getFirst();
      dataTableRowKeyList.add(dataTableRowKey);
    }
    return dataTableRowKeyList;
  }

  /**
   * Also returns the offset-info string, which is null when the row lacks that cell, so the caller
   * can decode column values from the same row key in the same way.
   */
  private Pair<byte[], String> getDataTableRowKey(Result result) {
    byte[] row = result.getRow();
    Cell posInfoCell = result.getColumnLatestCell(indexMaintainer.getEmptyKeyValueFamily()
       , indexMaintainer.getIndexRowKeyOffsetInfoQualifier());
    String posInfo = null;
    byte[] dataTableRowKey;
    if (posInfoCell != null) {
      posInfo = Bytes.toString(posInfoCell.getValueArray(), posInfoCell.getValueOffset(),
        posInfoCell.getValueLength());
      dataTableRowKey = IndexUtil.getDataTableRowKey(row, posInfo);
    } else {
      dataTableRowKey = IndexUtil.getDataTableRowKey(row);
    }
    return Pair.newPair(dataTableRowKey, posInfo);
  }

  public List<byte[]> getDataTableRowKey() throws IOException {
    return getDataTableRowKey(1);
  }

  private Result getIndexResult() throws IOException {
    try {
      // next returns null once the scanner is exhausted; an IOException is logged and rethrown
      // unchanged.
      return resultScanner.next();
    } catch (IOException e) {
      LOG.error("failed to obtain the index table result.");
      throw e;
    }
  }

  public void close() {
    resultScanner.close();
  }
}
