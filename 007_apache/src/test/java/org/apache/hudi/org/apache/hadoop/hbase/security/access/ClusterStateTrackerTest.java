/*
 * Runs a ZooKeeper server inside the test on a free local port, connects a ZKWatcher to it, and
 * uses ClusterStateTrackerExample to write the cluster state that a ClusterStateTracker reads. The
 * test goes from standby with one config pattern, to active with no patterns, and back to standby,
 * where the pattern is loaded again. Changes after start are picked up asynchronously, so the test
 * polls for them.
 */
package org.apache.hudi.org.apache.hadoop.hbase.security.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.HConstants;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClusterStateTrackerTest {
  @Test
  void regionServerSeesStandbyWithItsAllowedConfigsThenActive(@TempDir Path dir) throws Exception {
    File data = dir.toFile();
    // One temp directory serves as both snapshot and log directory; the tick time is 2000 ms.
    ZooKeeperServer server = new ZooKeeperServer(data, data, 2000);
    // Port 0 lets the OS pick a free port; at most 10 client connections are allowed.
    ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
    factory.startup(server);
    Configuration conf = new Configuration();
    conf.set(HConstants.ZOOKEEPER_QUORUM, "127.0.0.1");
    conf.setInt(HConstants.ZOOKEEPER_CLIENT_PORT, factory.getLocalPort());
    try (ZKWatcher watcher = new ZKWatcher(conf, "test", null)) {
      // The state is written before the tracker starts, so start() finds standby already there.
      ClusterStateTrackerExample.setClusterState(watcher, false, "hbase.regionserver.*");
      ClusterStateTracker tracker = new ClusterStateTracker(watcher, watcher);
      tracker.start();
      // This is checked with no wait, so the standby state and its pattern must be loaded by the
      // time start() returns.
      assertFalse(tracker.isClusterStateActive());
      assertEquals("[hbase.regionserver.*]", tracker.getConfigsPatternList().stream()
          .map(Object::toString).collect(Collectors.toList()).toString());
      ClusterStateTrackerExample.setClusterState(watcher, true);
      // Polls for up to 100 × 50 ms = 5 s, because the change reaches the tracker through a watch
      // and not at once.
      for (int i = 0; i < 100 && !tracker.isClusterStateActive(); i++) {
        Thread.sleep(50);
      }
      assertTrue(tracker.isClusterStateActive());
      assertTrue(tracker.getConfigsPatternList().isEmpty());

      // back to standby: the pattern children still there are loaded again
      ClusterStateTrackerExample.setClusterState(watcher, false);
      for (int i = 0; i < 100 && tracker.isClusterStateActive(); i++) {
        Thread.sleep(50);
      }
      assertFalse(tracker.isClusterStateActive());
      assertEquals(1, tracker.getConfigsPatternList().size());
    } finally {
      // The finally block shuts down both the factory and the server even when an assertion fails.
      factory.shutdown();
      server.shutdown();
    }
  }
}
