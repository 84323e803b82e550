/*
 * Stand-in for an HBase cluster (not a copy of any HBase class): a Connection whose tables live in
 * this process's memory, for running the global index's master, region server and client code
 * where no HBase process loads the relocated names. Only what that code calls works: creating a
 * table, put, delete, exists, get and scan (start and stop rows, families, filters, the latest
 * version of each column) and reading table descriptors. Everything else throws
 * UnsupportedOperationException.
 */
package org.apache.hudi.org.apache.hadoop.hbase.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.Cell;
import org.apache.hudi.org.apache.hadoop.hbase.CellComparator;
import org.apache.hudi.org.apache.hadoop.hbase.CellUtil;
import org.apache.hudi.org.apache.hadoop.hbase.TableDescriptors;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hudi.org.apache.hadoop.hbase.client.Admin;
import org.apache.hudi.org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hudi.org.apache.hadoop.hbase.client.BufferedMutatorParams;
import org.apache.hudi.org.apache.hadoop.hbase.client.Connection;
import org.apache.hudi.org.apache.hadoop.hbase.client.Delete;
import org.apache.hudi.org.apache.hadoop.hbase.client.Get;
import org.apache.hudi.org.apache.hadoop.hbase.client.Put;
import org.apache.hudi.org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hudi.org.apache.hadoop.hbase.client.Result;
import org.apache.hudi.org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hudi.org.apache.hadoop.hbase.client.Scan;
import org.apache.hudi.org.apache.hadoop.hbase.client.Table;
import org.apache.hudi.org.apache.hadoop.hbase.client.TableBuilder;
import org.apache.hudi.org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hudi.org.apache.hadoop.hbase.client.metrics.ScanMetrics;
import org.apache.hudi.org.apache.hadoop.hbase.filter.Filter;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;

public class InMemoryConnection implements Connection {
  private final Configuration conf;
  private final Map<TableName, MemTable> tables = new ConcurrentHashMap<>();
  private volatile boolean closed;

  public InMemoryConnection(Configuration conf) {
    this.conf = conf;
  }

  /** What the master does on create table; an existing table is kept. */
  public void createTable(TableDescriptor descriptor) {
    // Unlike the HBase master, which fails with TableExistsException when the table already
    // exists, a second create here throws nothing and keeps the first descriptor and its rows.
    tables.putIfAbsent(descriptor.getTableName(), new MemTable(descriptor));
  }

  /** The descriptors of the created tables, as a region server holds them. */
  public TableDescriptors getTableDescriptors() {
    return new TableDescriptors() {
      @Override
      public TableDescriptor get(TableName tableName) {
        MemTable table = tables.get(tableName);
        return table == null ? null : table.descriptor;
      }

      @Override
      public Map<String, TableDescriptor> getByNamespace(String name) {
        throw new UnsupportedOperationException();
      }

      @Override
      public Map<String, TableDescriptor> getAll() {
        throw new UnsupportedOperationException();
      }

      @Override
      public void update(TableDescriptor descriptor, boolean cacheOnly) {
        throw new UnsupportedOperationException();
      }

      @Override
      public TableDescriptor remove(TableName tableName) {
        throw new UnsupportedOperationException();
      }
    };
  }

  @Override
  public Configuration getConfiguration() {
    return conf;
  }

  @Override
  public TableBuilder getTableBuilder(TableName tableName, ExecutorService pool) {
    return new TableBuilder() {
      @Override
      public TableBuilder setOperationTimeout(int timeout) {
        return this;
      }

      @Override
      public TableBuilder setRpcTimeout(int timeout) {
        return this;
      }

      @Override
      public TableBuilder setReadRpcTimeout(int timeout) {
        return this;
      }

      @Override
      public TableBuilder setWriteRpcTimeout(int timeout) {
        return this;
      }

      @Override
      public TableBuilder setRequestAttribute(String key, byte[] value) {
        return this;
      }

      @Override
      public Table build() {
        return new TableView(tableName);
      }
    };
  }

  @Override
  public boolean isClosed() {
    return closed;
  }

  @Override
  public void close() {
    closed = true;
  }

  @Override
  public BufferedMutator getBufferedMutator(TableName tableName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public BufferedMutator getBufferedMutator(BufferedMutatorParams params) {
    throw new UnsupportedOperationException();
  }

  @Override
  public RegionLocator getRegionLocator(TableName tableName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clearRegionLocationCache() {
  }

  @Override
  public Admin getAdmin() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void abort(String why, Throwable e) {
    closed = true;
  }

  @Override
  public boolean isAborted() {
    // This reports true after a plain close as well, unlike HBase's connection, where only abort
    // makes isAborted true.
    return closed;
  }

  /** Rows of one table; each row holds its cells in HBase's cell order, newest version first. */
  private static final class MemTable {
    final TableDescriptor descriptor;
    final ConcurrentSkipListMap<byte[], NavigableSet<Cell>> rows =
        new ConcurrentSkipListMap<>(Bytes.BYTES_COMPARATOR);

    MemTable(TableDescriptor descriptor) {
      this.descriptor = descriptor;
    }
  }

  /** A table handle; a table that was never created fails as in HBase. */
  private final class TableView implements Table {
    private final TableName name;

    TableView(TableName name) {
      this.name = name;
    }

    private MemTable table() throws TableNotFoundException {
      MemTable table = tables.get(name);
      if (table == null) {
        throw new TableNotFoundException(name);
      }
      return table;
    }

    @Override
    public TableName getName() {
      return name;
    }

    @Override
    public Configuration getConfiguration() {
      return conf;
    }

    @Override
    public TableDescriptor getDescriptor() throws IOException {
      return table().descriptor;
    }

    @Override
    public RegionLocator getRegionLocator() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
    }

    @Override
    public void put(Put put) throws IOException {
      // Every version that is put is kept, because the descriptor's max-versions and time-to-live
      // settings are never applied here, unlike in HBase.
      NavigableSet<Cell> row = table().rows.computeIfAbsent(put.getRow(),
          r -> new TreeSet<>(CellComparator.getInstance()));
      synchronized (row) {
        for (List<Cell> cells : put.getFamilyCellMap().values()) {
          row.addAll(cells);
        }
      }
    }

    @Override
    public void put(List<Put> puts) throws IOException {
      for (Put put : puts) {
        put(put);
      }
    }

    /** A delete without cells removes the row; otherwise the named families or columns go. */
    @Override
    public void delete(Delete delete) throws IOException {
      MemTable table = table();
      if (delete.isEmpty()) {
        table.rows.remove(delete.getRow());
        return;
      }
      NavigableSet<Cell> row = table.rows.get(delete.getRow());
      if (row == null) {
        return;
      }
      synchronized (row) {
        for (List<Cell> cells : delete.getFamilyCellMap().values()) {
          for (Cell marker : cells) {
            // Timestamps are ignored here. A column marker removes every version of the column,
            // and a family marker removes every cell of the family. HBase, by contrast, removes
            // only cells up to the marker's timestamp, and for a single-version column delete only
            // the newest one.
            boolean wholeFamily = marker.getType() == Cell.Type.DeleteFamily;
            row.removeIf(c -> CellUtil.matchingFamily(c, marker)
                && (wholeFamily || CellUtil.matchingQualifier(c, marker)));
          }
        }
      }
    }

    @Override
    public void delete(List<Delete> deletes) throws IOException {
      for (Delete delete : deletes) {
        delete(delete);
      }
    }

    @Override
    public Result get(Get get) throws IOException {
      Scan scan = new Scan(get);
      try (ResultScanner scanner = getScanner(scan)) {
        Result result = scanner.next();
        return result == null ? Result.EMPTY_RESULT : result;
      }
    }

    @Override
    public boolean exists(Get get) throws IOException {
      return !get(get).isEmpty();
    }

    @Override
    public ResultScanner getScanner(Scan scan) throws IOException {
      NavigableMap<byte[], NavigableSet<Cell>> range = table().rows;
      if (scan.getStartRow().length > 0) {
        range = range.tailMap(scan.getStartRow(), scan.includeStartRow());
      }
      if (scan.getStopRow().length > 0) {
        range = range.headMap(scan.getStopRow(), scan.includeStopRow());
      }
      Iterator<Map.Entry<byte[], NavigableSet<Cell>>> rowIterator = range.entrySet().iterator();
      Filter filter = scan.getFilter();
      return new ResultScanner() {
        @Override
        public Result next() throws IOException {
          while (rowIterator.hasNext()) {
            Map.Entry<byte[], NavigableSet<Cell>> entry = rowIterator.next();
            List<Cell> cells;
            synchronized (entry.getValue()) {
              // Only the newest version of each column comes back. The scan's version count, time
              // range, batch and limit settings are not applied, unlike in HBase.
              cells = latestVersions(entry.getValue(), scan);
            }
            if (cells.isEmpty()) {
              continue;
            }
            if (filter != null) {
              if (filter.filterAllRemaining()) {
                return null;
              }
              cells = applyFilter(filter, cells);
              if (cells == null) {
                continue;
              }
            }
            if (!cells.isEmpty()) {
              return Result.create(cells);
            }
          }
          return null;
        }

        @Override
        public void close() {
        }

        @Override
        public boolean renewLease() {
          return true;
        }

        @Override
        public ScanMetrics getScanMetrics() {
          return null;
        }
      };
    }
  }

  /** The newest cell of each column of the row that the scan's families ask for. */
  private static List<Cell> latestVersions(NavigableSet<Cell> row, Scan scan) {
    List<Cell> cells = new ArrayList<>();
    Cell previous = null;
    for (Cell cell : row) {
      if (previous != null && CellUtil.matchingColumn(previous, cell)) {
        continue;
      }
      previous = cell;
      if (scan.hasFamilies()) {
        byte[] family = CellUtil.cloneFamily(cell);
        if (!scan.getFamilyMap().containsKey(family)) {
          continue;
        }
        NavigableSet<byte[]> qualifiers = scan.getFamilyMap().get(family);
        if (qualifiers != null && !qualifiers.isEmpty()
            && !qualifiers.contains(CellUtil.cloneQualifier(cell))) {
          continue;
        }
      }
      cells.add(cell);
    }
    return cells;
  }

  /** Runs a row through the filter the way a region scanner does; null drops the row. */
  private static List<Cell> applyFilter(Filter filter, List<Cell> cells) throws IOException {
    filter.reset();
    if (filter.filterRowKey(cells.get(0))) {
      return null;
    }
    List<Cell> kept = new ArrayList<>();
    for (Cell cell : cells) {
      Filter.ReturnCode code = filter.filterCell(cell);
      if (code == Filter.ReturnCode.INCLUDE || code == Filter.ReturnCode.INCLUDE_AND_NEXT_COL
          || code == Filter.ReturnCode.INCLUDE_AND_SEEK_NEXT_ROW) {
        kept.add(filter.transformCell(cell));
      }
      if (code == Filter.ReturnCode.NEXT_ROW || code == Filter.ReturnCode.INCLUDE_AND_SEEK_NEXT_ROW) {
        break;
      }
    }
    filter.filterRowCells(kept);
    if (filter.hasFilterRow() && filter.filterRow()) {
      return null;
    }
    return kept;
  }
}
