/*
 * Runs a real ZooKeeper server in this process on the loopback address beside an in-memory
 * cluster, then takes a client-side GlobalIndexMetaCache through two loads. The meta table is
 * created and the first index is written before the cache is built, so the first wait expects one
 * index. The remaining indexes are written after that, and the reload znode is set so the tracker
 * picks them up. awaitIndexes polls the cache at both steps. Shutdown runs from the inside out:
 * first the cache, then the ZooKeeper watcher, then the connection factory and the server.
 */
package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.example;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hudi.org.apache.hadoop.hbase.HConstants;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.client.GlobalIndexMetaCache;
import org.apache.hudi.org.apache.hadoop.hbase.client.GlobalIndexTracker;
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

/**
 * A client's index metadata cache, with a ZooKeeper server on this machine and the stand-in
 * cluster: the master records the first index of the table, the client's cache loads it; the
 * master records the other indexes and sets the reload znode, and the cache's tracker reloads.
 * Usage: GlobalIndexMetaCacheExample table cf:qualifier index [index ...]
 */
public final class GlobalIndexMetaCacheExample {
  private GlobalIndexMetaCacheExample() {
  }

  public static void main(String[] args) throws Exception {
    File zkDir = Files.createTempDirectory("zk").toFile();
    // One temporary directory serves as both the snapshot and the log directory; 2000 is the tick
    // time in milliseconds.
    ZooKeeperServer zkServer = new ZooKeeperServer(zkDir, zkDir, 2000);
    // Port 0 lets the operating system pick a free port, and at most 10 client connections are
    // allowed.
    ServerCnxnFactory zkFactory = ServerCnxnFactory.createFactory(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
    zkFactory.startup(zkServer);
    Configuration conf = HBaseConfiguration.create();
    conf.set(HConstants.ZOOKEEPER_QUORUM, InetAddress.getLoopbackAddress().getHostAddress());
    // getLocalPort returns the port actually bound, which the HBase client needs because port 0
    // was requested.
    conf.setInt(HConstants.ZOOKEEPER_CLIENT_PORT, zkFactory.getLocalPort());

    TableName table = TableName.valueOf(args[0]);
    // Splits args[1], given as cf:qualifier, so that column[0] is the family and column[1] the
    // qualifier.
    String[] column = args[1].split(":");
    InMemoryConnection cluster = new InMemoryConnection(conf);
    // The meta table must exist before addIndex runs, because its put goes into that table.
    cluster.createTable(HIndexMetaDataManager.createHIndexMetaTableDescriptor());
    addIndex(cluster, table, column, args[2]);
    try (ZKWatcher zkw = new ZKWatcher(conf, "GlobalIndexMetaCacheExample", null)) {
      GlobalIndexMetaCache cache = new GlobalIndexMetaCache(cluster, zkw, 3600);
      try {
        // Polls instead of reading once, so the step passes as soon as the cache holds the first
        // index within the wait.
        awaitIndexes(cache, table, 1);
        for (int i = 3; i < args.length; i++) {
          addIndex(cluster, table, column, args[i]);
        }
        // Creates the reload znode under the base znode, or sets its data if it already exists;
        // this is the signal the cache's tracker reloads on.
        ZKUtil.createSetData(zkw, ZNodePaths.joinZNode(zkw.getZNodePaths().baseZNode,
            GlobalIndexTracker.RELOAD_GSI_CACHE_ZNODE), GlobalIndexTracker.RELOAD_CACHE_BYTES);
        // Expects every index from args[2] onward; e.g. the arguments t cf:q i1 i2 i3 give 5 - 2 =
        // 3.
        awaitIndexes(cache, table, args.length - 2);
      } finally {
        // The cache is closed before the watcher's try-with-resources ends, so it stops while its
        // ZooKeeper connection is still open.
        cache.close();
      }
    } finally {
      zkFactory.shutdown();
      zkServer.shutdown();
    }
  }

  private static void addIndex(InMemoryConnection cluster, TableName table, String[] column, String name)
      throws IOException {
    HIndexSpecification spec = new HIndexSpecification(name);
    // Adds one index column from the parsed family and qualifier, passing null as the value type.
    spec.addIndexColumn(Bytes.toBytes(column[0]), Bytes.toBytes(column[1]), null);
    IndexBuildManager.putsToIndexMetaTable(cluster,
        Collections.singletonList(IndexBuildManager.makePutForAddIndex(table, spec, IndexState.ACTIVE)));
  }

  private static void awaitIndexes(GlobalIndexMetaCache cache, TableName table, int count)
      throws InterruptedException {
    // Makes up to 100 reads, 100 ms apart, about 10 seconds in all.
    for (int i = 0; i < 100; i++) {
      List<IndexMaintainer> indexes = cache.getIndexMetaData(table.getNameAsString());
      // null means nothing is cached for the table yet; the >= treats count as a minimum, so extra
      // indexes still pass.
      if (indexes != null && indexes.size() >= count) {
        StringBuilder names = new StringBuilder();
        indexes.forEach(index -> names.append(' ').append(Bytes.toString(index.getIndexName().get())));
        System.out.println("cached indexes of " + table + ":" + names);
        return;
      }
      Thread.sleep(100);
    }
    // Reached only if all 100 reads came up short.
    throw new IllegalStateException("the cache did not load " + count + " indexes");
  }
}
