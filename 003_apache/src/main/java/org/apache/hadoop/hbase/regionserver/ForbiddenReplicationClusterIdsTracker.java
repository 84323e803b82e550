/*
 * Mirrors a ZooKeeper znode listing forbidden replication source cluster ids into the region
 * server. start registers this listener and arms a watch on the znode. Creation and data-change
 * events re-read it with a fresh watch, and deletion re-arms an existence watch and reloads with
 * null. Each read hands raw bytes to the server's reloadForbiddenReplicationClusterIds, and
 * ZooKeeper errors are only logged.
 */
package org.apache.hadoop.hbase.regionserver;

import org.apache.hadoop.hbase.Abortable;
import org.apache.hadoop.hbase.zookeeper.ZKListener;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.yetus.audience.InterfaceAudience;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Track Forbidden ClusterIds of source cluster ids from zk
 *
 */
@InterfaceAudience.Private
public class ForbiddenReplicationClusterIdsTracker extends ZKListener {
  private static final Logger LOG =
    LoggerFactory.getLogger(ForbiddenReplicationClusterIdsTracker.class);
  protected final String node;
  private final RegionServerServices server;

  /**
   * The abortable must really be a RegionServerServices: it is cast and kept as the target of
   * every reload, and any other Abortable throws ClassCastException here.
   */
  public ForbiddenReplicationClusterIdsTracker(ZKWatcher watcher, Abortable abortable) {
    super(watcher);
    this.server = (RegionServerServices) abortable;
    this.node = watcher.getZNodePaths().getZNodeForbiddenReplicationClustersIds();
  }

  public void start() {
    watcher.registerListener(this);
    try {
      // The existence check leaves a watch either way, so a znode absent now still reaches
      // nodeCreated once it is created.
      if (ZKUtil.watchAndCheckExists(watcher, node)) {
        getClusterIdsFromZooKeeper();
      } else {
        LOG.info("Znode {} doesn't exist.", node);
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

  @Override
  public void nodeDeleted(String path) {
    try {
      if (path.equals(node)) {
        ZKUtil.watchAndCheckExists(watcher, path); // to reinstall another watch immediately.
        // Null is passed because a deleted znode has no data left to read.
        refreshClusterIdList(null);
      }
    } catch (KeeperException e) {
      LOG.error("Exception occurred while setting watcher", e);
    }
  }

  private void getClusterIdsFromZooKeeper() {
    try {
      // ZooKeeper watches fire only once, so reading with a watch re-arms it; without this, later
      // data changes would go unseen.
      byte[] data = ZKUtil.getDataAndWatch(watcher, node);
      refreshClusterIdList(data);
    } catch (KeeperException ke) {
      // The reload is skipped, so the server keeps the last list it was given.
      LOG.error("Exception occurred while reading znode {}", node, ke);
    }
  }

  private void refreshClusterIdList(byte[] data) {
    server.reloadForbiddenReplicationClusterIds(data);
  }

}
