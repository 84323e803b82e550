package org.apache.hudi.org.apache.hadoop.hbase.regionserver;

import org.apache.hudi.org.apache.hadoop.hbase.Abortable;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKListener;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.yetus.audience.InterfaceAudience;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class for tracking forbidden replication cluster ids changes in zookeeper.
 */
@InterfaceAudience.Private
public class ForbiddenReplicationClusterIdsTracker extends ZKListener {
  private static final Logger LOG = LoggerFactory.getLogger(ForbiddenReplicationClusterIdsTracker.class);
  protected final String node;
  private final RegionServerServices server;

  /**
   * Constructs a new ForbiddenReplicationClusterIdsTracker.
   * @param watcher the ZooKeeper watcher to listen on
   * @param abortable the region server services, passed as an {@link Abortable}
   */
  public ForbiddenReplicationClusterIdsTracker(ZKWatcher watcher, Abortable abortable) {
    super(watcher);
    // The Abortable passed in must really be RegionServerServices, or the cast throws
    // ClassCastException.
    this.server = (RegionServerServices) abortable;
    this.node = watcher.getZNodePaths().getZNodeForbiddenReplicationClustersIds();
  }

  /**
   * The listener is registered before the existence check, so a create event cannot be missed in
   * the gap. If the znode is absent, the watch set here still fires on a later create.
   */
  public void start() {
    watcher.registerListener(this);
    try {
      if (ZKUtil.watchAndCheckExists(watcher, this.node)) {
        getClusterIdsFromZooKeeper();
      } else {
        LOG.info("Znode {} doesn't exist.", this.node);
      }
    } catch (KeeperException e) {
      LOG.error("Exception occurred while initializing ForbiddenReplicationClusterIdsTracker", e);
    }
  }

  @Override
  public void nodeCreated(String path) {
    if (path.equals(node)) {
      getClusterIdsFromZooKeeper();
    }
  }

  @Override
  public void nodeDataChanged(String path) {
    if (path.equals(node)) {
      getClusterIdsFromZooKeeper();
    }
  }

  /**
   * Reset if ZK is deleted.
   */
  @Override
  public void nodeDeleted(String path) {
    try {
      if (path.equals(node)) {
        // The watch is set again so that a later re-creation of the node is seen. Passing null
        // then tells the server that no ids are forbidden.
        ZKUtil.watchAndCheckExists(watcher, path);
        refreshClusterIdList(null);
      }
    } catch (KeeperException e) {
      LOG.error("Exception occurred while setting watcher", e);
    }
  }

  /**
   * Get data from ZooKeeper.
   */
  private void getClusterIdsFromZooKeeper() {
    try {
      // Reading also re-arms the data watch, which ZooKeeper fires only once.
      byte[] data = ZKUtil.getDataAndWatch(watcher, node);
      refreshClusterIdList(data);
    } catch (KeeperException ke) {
      LOG.error("Exception occurred while reading znode {}", node, ke);
    }
  }

  /**
   * Parse the data from ZK bytes and refresh forbidden replication cluster ids.
   */
  private void refreshClusterIdList(byte[] data) {
    this.server.reloadForbiddenReplicationClusterIds(data);
  }
}
