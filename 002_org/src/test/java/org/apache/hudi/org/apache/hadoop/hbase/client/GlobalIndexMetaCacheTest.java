/*
 * Starts a ZooKeeper server on a free loopback port once for the class and points an HBase
 * configuration at it. Each test builds an InMemoryConnection cluster, optionally creates the
 * index meta table and writes index rows into it. It then creates a GlobalIndexMetaCache with a
 * ZKWatcher and checks which indexes the cache holds and when it reloads them. The cache's state
 * is read through await, which polls a condition, and cached, which counts the table's loaded
 * indexes.
 */
package org.apache.hudi.org.apache.hadoop.hbase.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hudi.org.apache.hadoop.hbase.HConstants;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.cache.IndexBuildManager;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.cache.IndexMaintainer;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.IndexState;
import org.apache.hudi.org.apache.hadoop.hbase.master.HIndexMetaDataManager;
import org.apache.hudi.org.apache.hadoop.hbase.standin.InMemoryConnection;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client's index metadata cache with its ZooKeeper tracker, against a ZooKeeper server on
 * loopback and the stand-in cluster.
 */
class GlobalIndexMetaCacheTest {
  private static final TableName TABLE = TableName.valueOf("orders");
  private static ZooKeeperServer zkServer;
  private static ServerCnxnFactory zkFactory;
  private static Configuration conf;

  @BeforeAll
  static void startZooKeeper() throws Exception {
    File dir = Files.createTempDirectory("zk").toFile();
    // Snapshot and log directories share one temp directory, with a tick time of 2000 ms.
    zkServer = new ZooKeeperServer(dir, dir, 2000);
    // Port 0 lets the OS pick a free port, read back below; at most 10 client connections are
    // allowed.
    zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
    zkFactory.startup(zkServer);
    conf = HBaseConfiguration.create();
    conf.set(HConstants.ZOOKEEPER_QUORUM, InetAddress.getLoopbackAddress().getHostAddress());
    // Uses the port actually bound, not the 0 that was asked for.
    conf.setInt(HConstants.ZOOKEEPER_CLIENT_PORT, zkFactory.getLocalPort());
  }

  /**
   * The connection factory is stopped before the server.
   */
  @AfterAll
  static void stopZooKeeper() {
    zkFactory.shutdown();
    zkServer.shutdown();
  }

  /**
   * Writes one index row for TABLE into the index meta table, covering column cf:q, in the given
   * state.
   */
  private static void addIndex(InMemoryConnection cluster, String name, IndexState state) throws Exception {
    HIndexSpecification spec = new HIndexSpecification(name);
    spec.addIndexColumn(Bytes.toBytes("cf"), Bytes.toBytes("q"), null);
    IndexBuildManager.putsToIndexMetaTable(cluster,
        Collections.singletonList(IndexBuildManager.makePutForAddIndex(TABLE, spec, state)));
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 100 times at 50 ms, about five seconds, then asserts once more, so a condition
    // that never holds fails the test.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  private static int cached(GlobalIndexMetaCache cache) {
    List<IndexMaintainer> indexes = cache.getIndexMetaData(TABLE.getNameAsString());
    // No cached entry for the table counts as zero indexes.
    return indexes == null ? 0 : indexes.size();
  }

  @Test
  void cacheLoadsActiveIndexesAndReloadsWhenTheMasterSetsTheReloadZnode() throws Exception {
    InMemoryConnection cluster = new InMemoryConnection(conf);
    cluster.createTable(HIndexMetaDataManager.createHIndexMetaTableDescriptor());
    addIndex(cluster, "i1", IndexState.ACTIVE);
    addIndex(cluster, "building", IndexState.BUILDING);
    try (ZKWatcher zkw = new ZKWatcher(conf, "test", null)) {
      GlobalIndexMetaCache cache = new GlobalIndexMetaCache(cluster, zkw, 3600);
      await(cache::isCacheInitialized);
      // Only the ACTIVE index is loaded; the BUILDING one is left out.
      assertEquals(1, cached(cache));
      assertTrue(cache.isGlobalIndexEnabled());

      String reload = ZNodePaths.joinZNode(zkw.getZNodePaths().baseZNode, GlobalIndexTracker.RELOAD_GSI_CACHE_ZNODE);
      addIndex(cluster, "i2", IndexState.ACTIVE);
      // Data other than RELOAD_CACHE_BYTES on the reload znode does not reload: after 300 ms the
      // cache still holds one index.
      ZKUtil.createSetData(zkw, reload, Bytes.toBytes("something else"));
      Thread.sleep(300);
      assertEquals(1, cached(cache));
      // The reload bytes make the cache pick up i2.
      ZKUtil.setData(zkw, reload, GlobalIndexTracker.RELOAD_CACHE_BYTES);
      await(() -> cached(cache) == 2);

      // the master deletes the reload znode and later creates it again
      ZKUtil.deleteNode(zkw, reload);
      addIndex(cluster, "i3", IndexState.ACTIVE);
      // Recreating the deleted znode with the reload bytes still triggers a reload, so the tracker
      // keeps watching across the deletion.
      ZKUtil.createSetData(zkw, reload, GlobalIndexTracker.RELOAD_CACHE_BYTES);
      await(() -> cached(cache) == 3);
      // Closed inside the try, so the cache stops before its watcher is closed.
      cache.close();
    }
  }

  @Test
  void withoutTheMetaTableTheGlobalIndexIsOff() throws Exception {
    try (ZKWatcher zkw = new ZKWatcher(conf, "test-no-meta", null)) {
      // A cluster with no index meta table.
      GlobalIndexMetaCache cache = new GlobalIndexMetaCache(new InMemoryConnection(conf), zkw, 3600);
      // The global index ends up off, the cache never initializes, and lookups return null rather
      // than an empty list.
      await(() -> !cache.isGlobalIndexEnabled());
      assertFalse(cache.isCacheInitialized());
      assertNull(cache.getIndexMetaData(TABLE.getNameAsString()));
      cache.close();
    }
  }
}
