/*
 * Keeps the cluster status listener's multicast key in step with a znode. start registers this
 * listener and arms an existence watch. If the znode already exists, start pushes its data at
 * once. Later create or data-change events push it again through setMulticastKey, which re-arms a
 * data watch as it reads. ZooKeeper failures are logged and rethrown as ZookeeperTrackerException,
 * an unchecked wrapper, to whoever invoked the method.
 */
package org.apache.hudi.org.apache.hadoop.hbase.client;

import org.apache.hudi.org.apache.hadoop.hbase.ZookeeperTrackerException;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKListener;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.yetus.audience.InterfaceAudience;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class MulticastKeyTracker extends ZKListener {
  private static final Logger LOG = LoggerFactory.getLogger(MulticastKeyTracker.class);
  protected final String node;
  protected final ClusterStatusListener clusterStatusListener;

  public MulticastKeyTracker(ZKWatcher watcher, ClusterStatusListener clusterStatusListener) {
    super(watcher);
    // The path comes from the watcher's configured znode paths rather than being built here.
    this.node = watcher.getZNodePaths().multicastKeyZNode;
    this.clusterStatusListener = clusterStatusListener;
  }

  @Override
  public void nodeCreated(String nodePath) {
    if (nodePath.equals(node)) {
      LOG.info("Multicast Key ZNode is created");
      setMulticastKey();
    }
  }

  @Override
  public void nodeDataChanged(String nodePath) {
    if (nodePath.equals(node)) {
      LOG.info("Multicast Key ZNode is changed");
      setMulticastKey();
    }
  }

  @Override
  public void nodeDeleted(String nodePath) {
    try {
      // This runs for every deleted path, not only this node. It re-arms the one-shot existence
      // watch so that a later recreation reaches nodeCreated.
      ZKUtil.watchAndCheckExists(watcher, node);
    } catch (KeeperException e) {
      LOG.error("Exception occurred while setting MulticastKeyTracker", e);
      throw new ZookeeperTrackerException(e);
    }
  }

  public void start() {
    // The listener is registered first so that the watch set just after delivers its events here.
    watcher.registerListener(this);
    try {
      boolean multicastKeyNodeExists = ZKUtil.watchAndCheckExists(watcher, node);
      // An absent node is not an error; the existence watch set above will report its creation
      // later.
      if (multicastKeyNodeExists) {
        setMulticastKey();
      }
      LOG.info("MulticastKeyTracker started successfully");
    } catch (KeeperException e) {
      LOG.error("Exception occurred while starting the MulticastKeyTracker", e);
      throw new ZookeeperTrackerException(e);
    }
  }

  public void stop() {
    watcher.unregisterListener(this);
  }

  private void setMulticastKey() {
    try {
      byte[] multicastKeyData = ZKUtil.getDataAndWatch(watcher, node);
      // With null data, the listener keeps whatever key it held before, and only a warning is
      // logged.
      if (multicastKeyData != null) {
        clusterStatusListener.setMulticastKey(multicastKeyData);
      } else {
        LOG.warn("MulticastKey ZNode is not available to read");
      }
    } catch (KeeperException e) {
      LOG.error("Exception occurred while fetching the MulticastKeyTracker ZNode data", e);
      throw new ZookeeperTrackerException(e);
    }
  }
}
