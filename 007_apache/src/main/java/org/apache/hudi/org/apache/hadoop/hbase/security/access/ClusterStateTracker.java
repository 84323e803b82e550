package org.apache.hudi.org.apache.hadoop.hbase.security.access;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.hudi.org.apache.hadoop.hbase.Abortable;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKNodeTracker;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.yetus.audience.InterfaceAudience;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the cluster state (ACTIVE or STANDBY) stored in the cluster mode znode in ZooKeeper.
 * While the cluster is in standby, the children of that znode are tracked as a list of config
 * patterns; the list is cleared when the cluster becomes active.
 */
@InterfaceAudience.Private
public class ClusterStateTracker extends ZKNodeTracker {
  private static final Logger LOG = LoggerFactory.getLogger(ClusterStateTracker.class);
  public static final String STANDBY = "Standby";
  public static final String ACTIVE = "Active";
  static final String CLUSTER_MODE_ZNODE = "cluster-mode";
  public static final byte[] STANDBY_BYTES = Bytes.toBytes(STANDBY);
  public static final byte[] ACTIVE_BYTES = Bytes.toBytes(ACTIVE);
  /**
   * Defaults to active, so a missing znode or unreadable data leaves the cluster treated as
   * active.
   */
  private boolean isClusterStateActive = true;
  private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

  private final Lock r = rwl.readLock();
  private final Lock w = rwl.writeLock();
  private final List<Pattern> configsPatternList = new ArrayList<>();
  private String clusterStateZNode;

  public ClusterStateTracker(ZKWatcher watcher, Abortable abortable) {
    super(watcher, clusterModeZNode(watcher), abortable);
    this.clusterStateZNode = clusterModeZNode(watcher);
  }

  /**
   * The znode that holds the cluster mode, {@code <base znode>/cluster-mode}; its children are the
   * patterns of the configurations allowed while the cluster is in standby.
   */
  static String clusterModeZNode(ZKWatcher watcher) {
    return ZNodePaths.joinZNode(watcher.getZNodePaths().baseZNode, CLUSTER_MODE_ZNODE);
  }

  @Override
  public synchronized void start() {
    super.start();
    // Passing true refreshes from ZooKeeper rather than returning the cached copy; a null result
    // keeps the active default.
    byte[] dataCurr = super.getData(true);
    if (dataCurr != null) {
      // Only an exact match of the standby bytes means standby; any other content, including empty
      // data, counts as active.
      isClusterStateActive = Bytes.compareTo(STANDBY_BYTES, dataCurr) != 0;
    }
    LOG.info("ClusterStateTracker started with active state={}", isClusterStateActive);
    // Runs after the state is set because the pattern list is only loaded while in standby.
    refreshConfigsPatternList(this.clusterStateZNode);
  }

  /**
   * Returns the shared constant arrays, so callers must not modify the result.
   */
  public static byte[] toByteArray(boolean isActive) {
    if (isActive) {
      return ACTIVE_BYTES;
    }
    return STANDBY_BYTES;
  }

  @Override
  public synchronized void nodeDataChanged(String path) {
    handleNodeUpdates(path);
  }

  @Override
  public synchronized void nodeCreated(String path) {
    handleNodeUpdates(path);
  }

  @Override
  public synchronized void nodeDeleted(String path) {
    handleNodeUpdates(path);
  }

  /**
   * Not synchronized, unlike the other callbacks; it relies on the write lock inside
   * refreshConfigsPatternList.
   */
  @Override
  public void nodeChildrenChanged(String path) {
    // Only child changes directly under the cluster mode znode affect the pattern list.
    if (path.equals(this.clusterStateZNode)) {
      refreshConfigsPatternList(path);
    }
  }

  private void handleNodeUpdates(String path) {
    // A prefix check, so events for descendants of the znode also trigger a re-read of its data.
    if (!path.startsWith(this.clusterStateZNode)) {
      return;
    }
    // Read before taking the write lock so the ZooKeeper round trip does not block readers.
    byte[] currData = super.getData(true);
    w.lock();
    try {
      // A deleted or empty znode means active; returning here skips re-arming the child watch.
      if (null == currData) {
        isClusterStateActive = true;
        configsPatternList.clear();
        return;
      } else {
        if (0 == Bytes.compareTo(currData, STANDBY_BYTES)) {
          isClusterStateActive = false;
        } else {
          isClusterStateActive = true;
          // if active, flush the configs pattern
          configsPatternList.clear();
        }
      }
      // Re-registers the child watch, since ZooKeeper watches fire once and must be set again.
      if (isClusterStateActive) {
        ZKUtil.listChildrenAndWatchForNewChildren(super.watcher, path);
      } else {
        refreshConfigsPatternList(this.clusterStateZNode);
      }
    } catch (KeeperException e) {
      LOG.error("Exception while listing the ZNode", e);
    } finally {
      w.unlock();
    }
  }

  private void refreshConfigsPatternList(String path) {
    // do nothing if cluster active
    if (!isClusterStateActive) {
      w.lock();
      try {
        // Also re-arms the child watch; a null result means the znode is gone and the current list
        // is kept.
        List<String> configs = ZKUtil.listChildrenAndWatchForNewChildren(super.watcher, path);
        if (configs != null) {
          List<Pattern> newConfigsPatternList = new ArrayList<>();
          for (String config : configs) {
            // compile the pattern and add it to the list
            try {
              newConfigsPatternList.add(Pattern.compile(config));
            } catch (PatternSyntaxException e) {
              LOG.warn("Skipping invalid config pattern {}", config, e);
            }
          }
          // The new list is fully built before the swap, so a failure part way never leaves a
          // half-filled list.
          configsPatternList.clear();
          configsPatternList.addAll(newConfigsPatternList);
        }
      } catch (KeeperException e) {
        LOG.error("Exception while refreshing table states", e);
      } finally {
        w.unlock();
      }
    }
  }

  public boolean isClusterStateActive() {
    r.lock();
    try {
      return isClusterStateActive;
    } finally {
      r.unlock();
    }
  }

  public List<Pattern> getConfigsPatternList() {
    r.lock();
    try {
      // Returns a copy taken under the read lock, so callers never see the list while it is refilled.
      return new ArrayList<>(configsPatternList);
    } finally {
      r.unlock();
    }
  }
}
