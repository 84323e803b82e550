/*
 * Manages the index meta table rows that describe global indexes. It builds Put and Delete
 * mutations keyed by table and index name, writes them through short-lived Table handles, and
 * reads rows back into IndexMaintainer objects. Reads go through fullScan, which hands each
 * scanned Result to a Visitor: CollectingTableIndexVisitor gathers the indexes of one table, and
 * CollectAllVisitor keeps every row for later grouping by table. State filters decide which
 * indexes are kept, either every state or only ACTIVE. One shared instance holds the metadata
 * cache and a stop flag.
 */
package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.hudi.com.google.protobuf.InvalidProtocolBufferException;
import org.apache.hudi.org.apache.hadoop.hbase.Stoppable;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hudi.org.apache.hadoop.hbase.client.Connection;
import org.apache.hudi.org.apache.hadoop.hbase.client.Delete;
import org.apache.hudi.org.apache.hadoop.hbase.client.Get;
import org.apache.hudi.org.apache.hadoop.hbase.client.Mutation;
import org.apache.hudi.org.apache.hadoop.hbase.client.Put;
import org.apache.hudi.org.apache.hadoop.hbase.client.Result;
import org.apache.hudi.org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hudi.org.apache.hadoop.hbase.client.Scan;
import org.apache.hudi.org.apache.hadoop.hbase.client.Table;
import org.apache.hudi.org.apache.hadoop.hbase.filter.Filter;
import org.apache.hudi.org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.GlobalIndexClientUtils;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.IndexState;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos;
import org.apache.hudi.org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hudi.org.apache.hadoop.hbase.master.HIndexMetaDataManager;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.hudi.org.apache.hadoop.hbase.util.Pair;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes global index metadata rows in the index meta table.
 * Row keys have the form {@code <table name>,<index name>}.
 */
@InterfaceAudience.Private
public class IndexBuildManager implements Stoppable {
    /**
     * Separator byte between the table name and the index name in every meta row key. As an int it
     * compares directly against row key bytes, and it is also the source of DELIMITER_STRING,
     * which the row parser passes to String.split.
     */
    public static final int DELIMITER = ',';
    public static final String DELIMITER_STRING = Character.toString((char) DELIMITER);
    /**
     * Configuration key for scanner caching. It is read only by scans that have no start row, and
     * fullScan falls back to 50 rows when it is unset.
     */
    public static final String INDEX_META_SCANNER_CACHING = "index.meta.scanner.caching";
    /**
     * The one column family that every meta scan reads. Each index row stores its spec, state,
     * index columns and covered columns under it.
     */
    public static final String INDEX_META_FAMILY_STR = "gsi";
    public static final byte[] INDEX_META_FAMILY = Bytes.toBytes(INDEX_META_FAMILY_STR);
    public static final byte[] INDEX_STATE_COLUMN = Bytes.toBytes("state");
    public static final byte[] INDEX_SPEC_COLUMN = Bytes.toBytes("spec");
    public static final byte[] INDEX_COLUMNS = Bytes.toBytes("index_columns");
    public static final byte[] COVERED_COLUMNS = Bytes.toBytes("covered_columns");
    private static final Logger LOGGER = LoggerFactory.getLogger(IndexBuildManager.class);
    /**
     * Name filter that accepts every index. It is the only IndexDataFilter that the per-table
     * lookup gives its visitor.
     */
    private static final IndexDataFilter NO_FILTER = new IndexDataFilter() {
        @Override
        public boolean collect(ImmutableBytesWritable indexName) {
            return true;
        }
    };
    /**
     * The first filter keeps indexes in any state; the next keeps only indexes whose state is
     * ACTIVE.
     */
    private static final IndexStateFilter ALL_STATES_FILTER = state -> true;
    private static final IndexStateFilter ACTIVE_STATE_FILTER = state -> state == IndexState.ACTIVE;
    /**
     * Eagerly created instance returned by getInstance. Its constructor builds the one metadata
     * cache.
     */
    private static final IndexBuildManager MANAGER = new IndexBuildManager();
    /**
     * Returned when the index meta table does not exist, and the same map instance goes to every
     * caller that meets that case.
     */
    public static final ConcurrentHashMap<ImmutableBytesWritable, IndexMaintainer> EMPTY_INDEX_META_MAP =
            new ConcurrentHashMap<>();

    /**
     * Set by stop and never cleared.
     */
    private boolean isStopped;
    private GlobalIndexMetaDataCache metaDataCache;

    private IndexBuildManager() {
        metaDataCache = GlobalIndexMetaDataCache.newInstance();
    }

    public static IndexBuildManager getInstance() {
        return MANAGER;
    }

    public GlobalIndexMetaDataCache getIndexCache() {
        return metaDataCache;
    }


    /**
     * Loads the indexes of one table in every state and copies them into a list. The list follows
     * the map's iteration order, not row key order.
     */
    public static GlobalIndexMetaData getIndexMetaData(Connection connection, TableName dataTableName)
            throws IOException {
        ConcurrentMap<ImmutableBytesWritable, IndexMaintainer> indexMap
                = getIndexMaintainer(connection, dataTableName);
        return new GlobalIndexMetaData(dataTableName.toBytes(), new ArrayList<>(indexMap.values()));
    }

    /**
     * Builds the full row for a new index: the spec serialized as protobuf, the state as one byte,
     * and the index and covered columns as the bytes of their toString form in the platform
     * default charset. The row key comes from makeIndexRowKey, so an empty index name throws
     * IllegalArgumentException.
     */
    public static Put makePutForAddIndex(TableName tableName, HIndexSpecification specification, IndexState state) {
        Put p = new Put(makeIndexRowKey(tableName, specification.getName().get()));
        p.addColumn(INDEX_META_FAMILY, INDEX_SPEC_COLUMN, HIndexSpecification.toPB(specification).toByteArray());
        p.addColumn(INDEX_META_FAMILY, INDEX_STATE_COLUMN, new byte[]{state.getState()});
        p.addColumn(INDEX_META_FAMILY, INDEX_COLUMNS, specification.getIndexColumns().toString().getBytes());
        p.addColumn(INDEX_META_FAMILY, COVERED_COLUMNS, specification.getCoveredColumns().toString().getBytes());
        return p;
    }

    /**
     * Writes only the spec cell. Applying this Put to an existing row leaves its state and
     * column-list cells as they were.
     */
    public static Put makePutForIndexSpec(TableName tableName, HIndexSpecification specification) {
        Put p = new Put(makeIndexRowKey(tableName, specification.getName().get()));
        p.addColumn(INDEX_META_FAMILY, INDEX_SPEC_COLUMN, HIndexSpecification.toPB(specification).toByteArray());
        return p;
    }

    public static ConcurrentMap<ImmutableBytesWritable, IndexMaintainer> getActiveIndexMaintainer(
            Connection connection, TableName dataTableName)
            throws IOException {
        return getIndexMaintainer(connection, dataTableName, ACTIVE_STATE_FILTER);
    }

    public static ConcurrentMap<ImmutableBytesWritable, IndexMaintainer> getIndexMaintainer(
            Connection connection, TableName dataTableName)
            throws IOException {
        return getIndexMaintainer(connection, dataTableName, ALL_STATES_FILTER);
    }

    /**
     * Builds the row range for one table and scans it with a visitor that keeps the indexes
     * passing the state filter. For table t1 the start row is "t1,". setRowPrefixFilter derives
     * the stop row "t1-" by incrementing the last byte, so the scan covers exactly the keys that
     * begin with t1 followed by the delimiter.
     */
    public static ConcurrentMap<ImmutableBytesWritable, IndexMaintainer> getIndexMaintainer(
            Connection connection, TableName dataTableName, IndexStateFilter stateFilter)
            throws IOException {
        IndexDataFilter filter = NO_FILTER;
        CollectingTableIndexVisitor visitor = new CollectingTableIndexVisitor(filter, dataTableName, stateFilter);
        try {
            byte[] startRow = new byte[dataTableName.getName().length + 1];
            System.arraycopy(dataTableName.getName(), 0, startRow, 0, dataTableName.getName().length);
            startRow[dataTableName.getName().length] = DELIMITER;
            Scan scan = new Scan();
            scan.setRowPrefixFilter(startRow);
            // Because the start row is non-null, fullScan leaves scanner caching at the client
            // default.
            fullScan(connection, visitor, startRow, scan.getStopRow());
        } catch (TableNotFoundException tnfe) {
            // A missing index meta table means there is no index metadata.
            LOGGER.debug("hbase:hindex table doesn't exist, " +
                    "returning empty index metadata");
            return EMPTY_INDEX_META_MAP;
        } catch (IOException e) {
            LOGGER.error("Error reloading all IndexMetaData", e);
            throw e;
        }
        return visitor.getTableIndexesMetaData();

    }

    /**
     * Scans the whole meta table and returns every non-empty row, holding all of them in memory at
     * once.
     */
    public static List<Result> fullScan(Connection connection) throws IOException {
        CollectAllVisitor v = new CollectAllVisitor();
        fullScan(connection, v, null, null);
        return v.getResults();
    }

    /**
     * Runs one scan over the meta family between the optional start and stop rows and passes each
     * row to the visitor until the visitor returns false. The Table and scanner are closed on
     * every exit, including an early return or an exception.
     */
    public static void fullScan(final Connection connection, final Visitor visitor, final byte[] startrow, final
    byte[] stopRow) throws IOException {
        Scan scan = new Scan();
        if (startrow != null) {
            scan.withStartRow(startrow);
        } else {
            // Caching is only set for scans without a start row.
            int caching = connection.getConfiguration().getInt(INDEX_META_SCANNER_CACHING, 50);
            scan.setCaching(caching);
        }
        if (stopRow != null) {
            scan.withStopRow(stopRow);
        }
        scan.addFamily(IndexBuildManager.INDEX_META_FAMILY);
        try (Table indexMetaTable = getIndexMetaHTable(connection);
             ResultScanner scanner = indexMetaTable.getScanner(scan)) {
            Result data;
            while ((data = scanner.next()) != null) {
                // An empty result or a visitor returning false ends the scan.
                if (data.isEmpty() || !visitor.visit(data)) {
                    return;
                }
            }
        }
    }

    /**
     * Throws NullPointerException for a null connection and IOException for a closed one. Each
     * call opens a new Table handle that the caller must close, and every caller here does so with
     * try-with-resources.
     */
    public static Table getIndexMetaHTable(Connection connection) throws IOException {
        if (connection == null) {
            throw new NullPointerException("No connection");
        } else if (connection.isClosed()) {
            throw new IOException("connection is closed");
        }
        return connection.getTable(HIndexMetaDataManager.INDEX_META_TABLE);
    }

    /**
     * Turns one meta row into an IndexMaintainer. The row key is split on the delimiter into user
     * table and index names. The state cell must be exactly one byte and is mapped through
     * IndexState.get, and the spec cell is parsed as an HIndexSpecification protobuf. The index
     * table name is derived from the user table and index names. A bad state or a missing spec
     * throws IllegalStateException naming the row.
     */
    public static IndexMaintainer parseResultAndGetIndexMetaData(Result result) throws InvalidProtocolBufferException,
            IOException {
        byte[] stateData = result.getValue(INDEX_META_FAMILY, INDEX_STATE_COLUMN);
        // Expect state data to present.
        String rowKey = Bytes.toString(result.getRow());
        // For the row t1,idx this gives t1 as the table and idx as the index.
        String[] tableAndIndex = rowKey.split(DELIMITER_STRING);

        byte[] userTableName = Bytes.toBytes(tableAndIndex[0]);
        byte[] indexName = Bytes.toBytes(tableAndIndex[1]);
        if (stateData == null || stateData.length != 1) {
            throw new IllegalStateException("For row " + rowKey + ", index state data " +
                    Bytes.toString(stateData) + " is invalid. Check " + HIndexMetaDataManager
                    .INDEX_META_TABLE + " table for data consistency.");
        }
        byte[] indexspecBytes = result.getValue(INDEX_META_FAMILY, INDEX_SPEC_COLUMN);
        if (indexspecBytes == null) {
            throw new IllegalStateException("For row " + rowKey + ", index specification data is null or " +
                    "empty. Check " + HIndexMetaDataManager.INDEX_META_TABLE + " table for data consistency.");
        }
        HIndexSpecification idxSpec = HIndexSpecification.fromPB(
                HIndexProtos.HIndexSpecification.parseFrom(indexspecBytes));
        IndexState state = IndexState.get(stateData[0]);
        TableName indexTableName = GlobalIndexClientUtils.getIndexTableName(userTableName, indexName);
        return new IndexMaintainer(idxSpec, new ImmutableBytesWritable(indexName), indexTableName, state);
    }

    /**
     * Splits a row key at its first delimiter byte; for example, t1,idx gives the string t1 and
     * the bytes of idx. A key with no delimiter throws IOException, and a key that ends in the
     * delimiter yields an empty index name.
     */
    private static Pair<String, byte[]> parseIndexRowKey(byte[] rowKey) throws IOException {
        // Should contain DELIMITER as the separator between table name and index name.
        int offset = -1;
        for (int i = 0; i < rowKey.length; i++) {
            if (rowKey[i] == DELIMITER) {
                offset = i;
                break;
            }
        }
        if (offset == -1) {
            throw new IOException("Invalid IndexMeta Row Key : " + Bytes.toStringBinary(rowKey));
        }
        byte[] tableName = new byte[offset];
        System.arraycopy(rowKey, 0, tableName, 0, offset);
        byte[] indexName = new byte[rowKey.length - offset - 1];
        System.arraycopy(rowKey, offset + 1, indexName, 0, indexName.length);
        return new Pair<>(Bytes.toString(tableName), indexName);
    }

    /**
     * Joins the table name bytes, the delimiter and the index name, so table t1 with index idx
     * gives the six-byte key t1,idx. A null table, or a null or empty index name, throws
     * IllegalArgumentException, so every key built here has a non-empty index part.
     */
    public static byte[] makeIndexRowKey(TableName tableName, byte[] indexName) {
        if (tableName == null || indexName == null || indexName.length == 0) {
            throw new IllegalArgumentException("Invalid arguments: TableName=" + tableName +
                    ", indexName=" + Bytes.toString(indexName));
        }
        byte[] tNameBytes = tableName.getName();
        byte[] putRowArray = new byte[tNameBytes.length + indexName.length + 1];
        System.arraycopy(tNameBytes, 0, putRowArray, 0, tNameBytes.length);
        putRowArray[tNameBytes.length] = DELIMITER;
        System.arraycopy(indexName, 0, putRowArray, tNameBytes.length + 1, indexName.length);
        return putRowArray;
    }

    /**
     * Deletes the whole row, which removes every metadata cell of the index.
     */
    public static Delete makeIndexMetaDeleteForIndex(TableName tableName, byte[] indexName) {
        return new Delete(makeIndexRowKey(tableName, indexName));
    }

    /**
     * Works like deleteFromIndexMetaTable, but first logs each Delete at debug level.
     */
    public static void deleteToMetaTable(Connection connection, List<Delete> deleteList) throws IOException {
        try (Table table = getIndexMetaHTable(connection)) {
            debugLogMutation(deleteList);
            table.delete(deleteList);
        }
    }

    /**
     * The early return skips converting each mutation to JSON when debug logging is off.
     */
    private static void debugLogMutation(List<? extends Mutation> mutations) throws IOException {
        if (!LOGGER.isDebugEnabled()) {
            return;
        }
        for (Mutation mutation : mutations) {
            LOGGER.debug("{} {}", mutation.getClass().getSimpleName(), mutation.toJSON());
        }
    }

    /**
     * Updates only the state cell, stored as one byte so that parseResultAndGetIndexMetaData
     * accepts it.
     */
    public static Put makeIndexMetaPutForState(TableName tableName, byte[] indexName, IndexState state) {
        Put put = new Put(makeIndexRowKey(tableName, indexName));
        put.addColumn(INDEX_META_FAMILY, INDEX_STATE_COLUMN, new byte[]{state.getState()});
        return put;
    }

    /**
     * Applies all the Puts through one table handle that is opened and closed for this call.
     */
    public static void putsToIndexMetaTable(Connection connection, List<Put> putList) throws IOException {
        try (Table table = getIndexMetaHTable(connection)) {
            table.put(putList);
        }
    }

    public static void deleteFromIndexMetaTable(Connection connection, List<Delete> deleteList) throws IOException {
        try (Table table = getIndexMetaHTable(connection)) {
            table.delete(deleteList);
        }
    }


    /**
     * Checks whether the index row exists with a Get on its key, without fetching the row's cells.
     */
    public static boolean checkIndexExists(Connection connection, TableName tableName, ImmutableBytesWritable index)
            throws IOException {
        try (Table table = getIndexMetaHTable(connection)) {
            Get indexGet = new Get(makeIndexRowKey(tableName, index.get()));
            return table.exists(indexGet);
        }
    }

    /**
     * Only records the request. Later calls have no further effect, and the reason given is not
     * kept.
     */
    @Override
    public void stop(String why) {
        if (isStopped) {
            return;
        }
        this.isStopped = true;
    }

    @Override
    public boolean isStopped() {
        return this.isStopped;
    }

    public static Map<String, ConcurrentMap<ImmutableBytesWritable, IndexMaintainer>>
    getAllIndexMetaData(Connection conn) throws IOException {
        return getAllIndexMetaData(conn, ALL_STATES_FILTER);
    }

    public static Map<String, ConcurrentMap<ImmutableBytesWritable, IndexMaintainer>>
    getAllActiveIndexMetaData(Connection conn) throws IOException {
        return getAllIndexMetaData(conn, ACTIVE_STATE_FILTER);
    }

    /**
     * Reads every meta row, groups the parsed indexes by table name and keeps those that pass the
     * state filter. A table's map is created on its first row even when that row's index is
     * filtered out, so a table whose indexes all fail the filter maps to an empty map. Each row is
     * parsed before it is filtered, so one malformed row fails the whole call.
     */
    public static Map<String, ConcurrentMap<ImmutableBytesWritable, IndexMaintainer>>
    getAllIndexMetaData(Connection conn, IndexStateFilter stateFilter) throws IOException {
        Map<String, ConcurrentMap<ImmutableBytesWritable, IndexMaintainer>> tableIndexMap =
                new ConcurrentHashMap<>();
        try {
            List<Result> allResults = fullScan(conn);
            for (Result result : allResults) {
                byte[] rowKey = result.getRow();
                Pair<String, byte[]> tableNameAndIndexNamePair = parseIndexRowKey(rowKey);
                String tableName = tableNameAndIndexNamePair.getFirst();
                ConcurrentMap<ImmutableBytesWritable, IndexMaintainer> indexDataMap = tableIndexMap.get
                        (tableName);
                IndexMaintainer indexMaintainer = parseResultAndGetIndexMetaData(result);
                if (indexDataMap == null) {
                    indexDataMap = new ConcurrentHashMap<>();
                    if (stateFilter.collect(indexMaintainer.getState())) {
                        indexDataMap.put(new ImmutableBytesWritable(tableNameAndIndexNamePair.getSecond()),
                                indexMaintainer);
                    }
                    tableIndexMap.put(tableName, indexDataMap);
                } else {
                    if (stateFilter.collect(indexMaintainer.getState())) {
                        indexDataMap.put(new ImmutableBytesWritable(tableNameAndIndexNamePair.getSecond()),
                                indexMaintainer);
                    }
                }
            }
            return tableIndexMap;
        } catch (TableNotFoundException tnfe) {
            // Rethrown without logging.
            throw tnfe;
        }
        catch (IOException e) {
            LOGGER.error("Error reloading all IndexMetaData", e);
            throw e;
        }
    }

    /**
     * Returns the state of each index row of one table, in row key order. The scan has no start or
     * stop row, so the prefix filter is checked across the whole meta table. The state is read
     * from the first byte of the state cell.
     */
    public static List<IndexState> getIndicesStateOfTable(Connection connection, TableName tableName)
            throws IOException {
        Scan scan = new Scan();
        // Include the delimiter so tables sharing a name prefix are not matched.
        Filter filter = new PrefixFilter(Bytes.add(tableName.getName(), new byte[]{DELIMITER}));
        scan.setFilter(filter);
        List<IndexState> stateList = new ArrayList<>();
        try (Table table = IndexBuildManager.getIndexMetaHTable(connection);
             ResultScanner scanner = table.getScanner(scan)) {
            for (Result result : scanner) {
                byte[] indexState = result.getValue(INDEX_META_FAMILY, INDEX_STATE_COLUMN);
                IndexState state = IndexState.get(indexState[0]);
                stateList.add(state);
            }
        }
        return stateList;
    }

    /**
     * Keeps every non-empty row and never asks to stop, so the scan runs to its end.
     */
    static class CollectAllVisitor implements Visitor {
        final List<Result> results = new ArrayList<>();

        @Override
        public boolean visit(Result r) throws IOException {
            if (r == null || r.isEmpty()) {
                return true;
            }
            add(r);
            return true;
        }

        void add(Result r) {
            this.results.add(r);
        }

        List<Result> getResults() {
            return results;
        }
    }


    /**
     * Filters indexes by name before their rows are parsed.
     */
    interface IndexDataFilter {

        /**
         * Decide if the index should be added in the result-set.
         *
         * @param indexName Index to be validated
         * @return true to keep the index, false to skip it
         */
        boolean collect(ImmutableBytesWritable indexName);
    }

    /**
     * Filters indexes by state after their rows are parsed.
     */
    interface IndexStateFilter {
        /**
         * Decide if the index should be added in the result-set.
         *
         * @param state state to be validated
         * @return true to keep the index, false to skip it
         */
        boolean collect(IndexState state);
    }

    /**
     * Gathers the indexes of one table into a map keyed by index name. The name filter runs first,
     * so rows it rejects are never parsed; parsed indexes then pass through the state filter.
     */
    static class CollectingTableIndexVisitor implements Visitor {

        private ConcurrentMap<ImmutableBytesWritable, IndexMaintainer> tableIndexMap;
        private IndexDataFilter filter;

        private TableName tableName;
        private IndexStateFilter stateFilter;


        public CollectingTableIndexVisitor(IndexDataFilter filter, TableName tableName,
                                           IndexStateFilter stateFilter) {
            this.tableIndexMap = new ConcurrentHashMap<>();
            this.filter = filter;
            this.tableName = tableName;
            this.stateFilter = stateFilter;
        }

        @Override
        public boolean visit(Result result) throws IOException {
            if (result == null || result.isEmpty()) {
                return true;
            }
            byte[] rowKey = result.getRow();
            Pair<String, byte[]> tableNameAndIndexNamePair = parseIndexRowKey(rowKey);
            if (!tableNameAndIndexNamePair.getFirst().equals(tableName.getNameAsString())) {
                // Rows of another table have been reached, so stop the scan.
                return false;
            }
            ImmutableBytesWritable indexName = new ImmutableBytesWritable(tableNameAndIndexNamePair.getSecond());
            if (filter.collect(indexName)) {
                IndexMaintainer index = parseResultAndGetIndexMetaData(result);
                if (stateFilter.collect(index.getState())) {
                    tableIndexMap.put(indexName, index);
                }
            }
            return true;
        }

        ConcurrentMap<ImmutableBytesWritable, IndexMaintainer> getTableIndexesMetaData() {
            return this.tableIndexMap;
        }
    }

    /**
     * Receives each scanned row. Returning false ends the scan early.
     */
    public interface Visitor {
        boolean visit(Result r) throws IOException;
    }
}
