/*
 * Writes index metadata rows into the index meta table of an in-memory cluster and reads them back
 * through IndexBuildManager: by table, by index name and by state. It then loads them into the
 * shared GlobalIndexMetaDataCache and checks its views. A second test covers a cluster without the
 * meta table and a metadata row whose state cell is malformed.
 */
package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.client.Put;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.IndexState;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.ValueType;
import org.apache.hudi.org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hudi.org.apache.hadoop.hbase.master.HIndexMetaDataManager;
import org.apache.hudi.org.apache.hadoop.hbase.standin.InMemoryConnection;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.junit.jupiter.api.Test;

class IndexMetaDataTest {
  private static final byte[] CF = Bytes.toBytes("cf");

  /**
   * Besides two index columns and a covered column, the spec has a covered family and split keys
   * given in descending order, so the equality check after the round trip through the meta table
   * takes in all of these.
   */
  private static HIndexSpecification spec(String name) {
    HIndexSpecification spec = new HIndexSpecification(name);
    spec.addIndexColumn(CF, Bytes.toBytes("age"), ValueType.INTEGER);
    spec.addIndexColumn(CF, Bytes.toBytes("city"), ValueType.STRING);
    spec.addCoveredColumn(CF, Bytes.toBytes("name"));
    spec.addCoveredFamilies("extra");
    spec.setSplitKeys(new byte[][] {Bytes.toBytes("m"), Bytes.toBytes("c")});
    return spec;
  }

  @Test
  void indexesRecordedByTheMasterAreReadBackPerTable() throws Exception {
    InMemoryConnection cluster = new InMemoryConnection(new Configuration());
    cluster.createTable(HIndexMetaDataManager.createHIndexMetaTableDescriptor());
    TableName t1 = TableName.valueOf("ns:t1");
    // The name ns:t10 begins with the text of ns:t1, so the count of 2 below shows that reading t1
    // does not pick up t10's row.
    TableName t10 = TableName.valueOf("ns:t10");
    IndexBuildManager.putsToIndexMetaTable(cluster, Arrays.asList(
        IndexBuildManager.makePutForAddIndex(t1, spec("by_age"), IndexState.ACTIVE),
        IndexBuildManager.makePutForAddIndex(t1, spec("by_city"), IndexState.BUILDING),
        IndexBuildManager.makePutForAddIndex(t10, spec("other"), IndexState.ACTIVE)));

    List<IndexMaintainer> indexes = IndexBuildManager.getIndexMetaData(cluster, t1).getIndexMaintainers();
    assertEquals(2, indexes.size());
    IndexMaintainer byAge = IndexBuildManager.getIndexMaintainer(cluster, t1)
        .get(new ImmutableBytesWritable(Bytes.toBytes("by_age")));
    // The spec read back equals a freshly built one, value types included, and the index table
    // name is the data table name, a dot, and the index name.
    assertEquals(spec("by_age"), byAge.getSpec());
    assertEquals(ValueType.INTEGER, byAge.getSpec().getColumnInIndexByPosition(0).getValueType());
    assertEquals(TableName.valueOf("ns:t1.by_age"), byAge.getIndexTableName());
    // by_city was recorded as BUILDING, so only the ACTIVE by_age counts as active.
    assertEquals(Collections.singleton(new ImmutableBytesWritable(Bytes.toBytes("by_age"))),
        IndexBuildManager.getActiveIndexMaintainer(cluster, t1).keySet());

    Map<String, ConcurrentMap<ImmutableBytesWritable, IndexMaintainer>> all =
        IndexBuildManager.getAllActiveIndexMetaData(cluster);
    // The map over all tables is keyed by the table name as a string, with one active index each
    // here.
    assertEquals(1, all.get("ns:t1").size());
    assertEquals(1, all.get("ns:t10").size());

    // the region server's process-wide cache, loaded from the meta table
    GlobalIndexMetaDataCache cache = IndexBuildManager.getInstance().getIndexCache();
    // Loaded with both states, the cache reports one active index for ns:t1 and two in all.
    cache.updateIndexStatesAll(IndexBuildManager.getAllIndexMetaData(cluster));
    assertEquals(1, cache.getActiveIndices("ns:t1").size());
    assertEquals(2, cache.getIndicesForTable("ns:t1").size());
    // Replacing by_city with an UNUSABLE copy raises the writable count to 2, so UNUSABLE counts
    // as writable next to ACTIVE.
    cache.updateIndexCache(t1, new ImmutableBytesWritable(Bytes.toBytes("by_city")), new IndexMaintainer(
        spec("by_city"), new ImmutableBytesWritable(Bytes.toBytes("by_city")), t1, IndexState.UNUSABLE));
    assertEquals(2, cache.getIndexMetaDataInWritableStates("ns:t1").size());
    // Removing the only index of ns:t10 leaves an empty map for that table rather than none.
    cache.removeIndex("ns:t10", new ImmutableBytesWritable(Bytes.toBytes("other")));
    assertTrue(cache.getIndicesMapForTable("ns:t10").isEmpty());

    // After by_city's row is deleted, only by_age's ACTIVE state remains for t1.
    IndexBuildManager.deleteFromIndexMetaTable(cluster,
        Collections.singletonList(IndexBuildManager.makeIndexMetaDeleteForIndex(t1, Bytes.toBytes("by_city"))));
    assertEquals(Collections.singletonList(IndexState.ACTIVE), IndexBuildManager.getIndicesStateOfTable(cluster, t1));
  }

  @Test
  void missingMetaTableMeansNoIndexesAndBadRowsAreRejected() throws Exception {
    InMemoryConnection cluster = new InMemoryConnection(new Configuration());
    // With no meta table yet, asking for a table's indexes gives an empty map instead of failing.
    assertTrue(IndexBuildManager.getIndexMaintainer(cluster, TableName.valueOf("t1")).isEmpty());

    cluster.createTable(HIndexMetaDataManager.createHIndexMetaTableDescriptor());
    TableName t1 = TableName.valueOf("t1");
    // A row written by hand with a valid spec but a malformed state cell makes the read fail with
    // IllegalStateException; an unknown state byte on its own gives IllegalArgumentException.
    IndexBuildManager.putsToIndexMetaTable(cluster, Collections.singletonList(
        new Put(IndexBuildManager.makeIndexRowKey(t1, Bytes.toBytes("i")))
            .addColumn(IndexBuildManager.INDEX_META_FAMILY, IndexBuildManager.INDEX_SPEC_COLUMN,
                HIndexSpecification.toPB(spec("i")).toByteArray())
            .addColumn(IndexBuildManager.INDEX_META_FAMILY, IndexBuildManager.INDEX_STATE_COLUMN,
                new byte[] {0, 0})));
    assertThrows(IllegalStateException.class, () -> IndexBuildManager.getIndexMetaData(cluster, t1));
    assertThrows(IllegalArgumentException.class, () -> IndexState.get((byte) 9));
  }
}
