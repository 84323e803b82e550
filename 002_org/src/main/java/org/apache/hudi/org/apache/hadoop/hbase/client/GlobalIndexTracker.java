/*
 * Watches one znode under the base path and rebuilds the global index meta cache when that znode
 * holds the reload marker. start registers this listener and arms an existence watch. A create or
 * data-change event on the node then calls refreshCache, which reads the data and re-arms a data
 * watch in the same call. ZooKeeper errors are logged and never rethrown, so a failed watch leaves
 * the cache unrefreshed without telling the caller.
 */
package org.apache.hudi.org.apache.hadoop.hbase.client;

import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKListener;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.yetus.audience.InterfaceAudience;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class GlobalIndexTracker extends ZKListener {
  private static final Logger LOG = LoggerFactory.getLogger(GlobalIndexTracker.class);
  /**
   * The payload that triggers a rebuild; it is compared byte for byte, so any other content leaves
   * the cache untouched.
   */
  public static final byte[] RELOAD_CACHE_BYTES = Bytes.toBytes("reload_cache");
  public static final String RELOAD_GSI_CACHE_ZNODE = "reload-gsi-cache";
  protected final String node;
  private final GlobalIndexMetaCache globalIndexMetaCache;

  public GlobalIndexTracker(ZKWatcher watcher, GlobalIndexMetaCache globalIndexMetaTableCache) {
    super(watcher);
    // Example: with a base znode of /hbase, the watched path is /hbase/reload-gsi-cache.
    this.node = ZNodePaths.joinZNode(watcher.getZNodePaths().baseZNode, RELOAD_GSI_CACHE_ZNODE);
    this.globalIndexMetaCache = globalIndexMetaTableCache;
  }

  public void start() {
    // The listener is registered before the watch is armed so that the event from that watch is
    // delivered here.
    watcher.registerListener(this);
    try {
      ZKUtil.watchAndCheckExists(watcher, node);
      LOG.info("GlobalIndexCacheTracker started successfully");
    } catch (KeeperException e) {
      LOG.error("Exception occurred while starting the GlobalIndexTracker", e);
    }
  }

  public void stop() {
    watcher.unregisterListener(this);
  }

  @Override
  public void nodeCreated(String nodePath) {
    if (nodePath.equals(node)) {
      refreshCache();
    }
  }

  @Override
  public void nodeDataChanged(String nodePath) {
    if (nodePath.equals(node)) {
      refreshCache();
    }
  }

  @Override
  public void nodeDeleted(String nodePath) {
    if (nodePath.equals(node)) {
      try {
        // ZooKeeper watches fire once, so the existence watch is re-armed here. If the node
        // already exists again, the rebuild runs now, because no create event will come for it.
        if (ZKUtil.watchAndCheckExists(watcher, node)) {
          refreshCache();
        }
      } catch (KeeperException e) {
        LOG.error("Exception occurred while watching the GlobalIndexTracker znode", e);
      }
    }
  }

  private void refreshCache() {
    try {
      // Reading and re-watching together keeps later data changes flowing to nodeDataChanged.
      byte[] payloadData = ZKUtil.getDataAndWatch(watcher, node);
      if (Bytes.equals(payloadData, RELOAD_CACHE_BYTES)) {
        globalIndexMetaCache.buildCache();
      }
    } catch (KeeperException e) {
      LOG.error("Exception occurred while fetching the GlobalIndexTracker znode data", e);
    }
  }

}
