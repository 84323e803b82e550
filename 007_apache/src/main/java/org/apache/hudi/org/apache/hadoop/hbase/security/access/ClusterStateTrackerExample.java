package org.apache.hudi.org.apache.hadoop.hbase.security.access;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.Abortable;
import org.apache.hudi.org.apache.hadoop.hbase.HConstants;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.zookeeper.KeeperException;

/**
 * Start of {@link ClusterStateTracker}: does the cluster's part. With a mode given it records the
 * cluster mode in ZooKeeper as the master does when an administrator switches the cluster, with
 * the patterns of the configurations still allowed in standby as children; then it starts the
 * tracker as a region server does and prints the state the tracker sees.
 *
 * <p>Usage: {@code ClusterStateTrackerExample <zkQuorum> [Standby|Active] [configPattern...]}
 */
public final class ClusterStateTrackerExample {
  private ClusterStateTrackerExample() {
  }

  public static void main(String[] args) throws Exception {
    Configuration conf = new Configuration();
    conf.set(HConstants.ZOOKEEPER_QUORUM, args[0]);
    try (ZKWatcher watcher = new ZKWatcher(conf, "ClusterStateTrackerExample", new ExampleAbortable())) {
      if (args.length > 1) {
        String[] patterns = new String[args.length - 2];
        System.arraycopy(args, 2, patterns, 0, patterns.length);
        setClusterState(watcher, ClusterStateTracker.ACTIVE.equalsIgnoreCase(args[1]), patterns);
      }
      ClusterStateTracker tracker = new ClusterStateTracker(watcher, watcher);
      tracker.start();
      System.out.println("active=" + tracker.isClusterStateActive() + " allowed configs="
          + tracker.getConfigsPatternList());
      tracker.stop();
    }
  }

  /** Records the cluster mode and, for standby, the allowed configuration patterns. */
  static void setClusterState(ZKWatcher watcher, boolean active, String... patterns) throws KeeperException {
    String node = ClusterStateTracker.clusterModeZNode(watcher);
    ZKUtil.createWithParents(watcher, node);
    if (!active) {
      for (String pattern : patterns) {
        ZKUtil.createAndFailSilent(watcher, ZNodePaths.joinZNode(node, pattern));
      }
    }
    ZKUtil.setData(watcher, node, ClusterStateTracker.toByteArray(active));
  }

  private static final class ExampleAbortable implements Abortable {
    private volatile boolean aborted;

    @Override
    public void abort(String why, Throwable e) {
      aborted = true;
      throw new IllegalStateException(why, e);
    }

    @Override
    public boolean isAborted() {
      return aborted;
    }
  }
}
