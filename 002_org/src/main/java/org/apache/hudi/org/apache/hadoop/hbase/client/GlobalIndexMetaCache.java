/*
 * Keeps a client-side map from table name to that table's active index maintainers. A daemon
 * thread rebuilds it from IndexBuildManager at a fixed period, and a GlobalIndexTracker, started
 * on the ZooKeeper watcher, is given this cache. Each rebuild removes tables that are no longer
 * listed and replaces the lists of the others. Two volatile flags tell callers whether a load has
 * ever succeeded and whether the index table exists. close stops the tracker and then the refresh
 * thread.
 */
package org.apache.hudi.org.apache.hadoop.hbase.client;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.hudi.org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.cache.IndexBuildManager;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.cache.IndexMaintainer;
import org.apache.hudi.org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private public class GlobalIndexMetaCache {

  private static final Logger LOG = LoggerFactory.getLogger(GlobalIndexMetaCache.class);
  /**
   * Built without size or time limits, so keeping entries current depends on the periodic rebuild.
   */
  final Cache<String, List<IndexMaintainer>> globalIndexCache;
  private final Connection connection;
  private ZKWatcher zkWatcher;
  ScheduledExecutorService scheduledExecutor;
  private GlobalIndexTracker globalIndexTracker;
  /**
   * False until the first successful load; nothing in this class sets it back to false.
   */
  private volatile boolean cacheInitialized = false;
  /**
   * Starts true, is cleared only when the index table is missing, and is set true again by the
   * next successful load.
   */
  private volatile boolean globalIndexEnabled = true;

  public GlobalIndexMetaCache(Connection connection, ZKWatcher zkWatcher, long expiryTime) {
    this.connection = connection;
    this.zkWatcher = zkWatcher;
    globalIndexCache = Caffeine.newBuilder().build();
    ThreadFactory threadFactory =
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat("GlobalIndexMetaCache").build();
    scheduledExecutor = Executors.newSingleThreadScheduledExecutor(threadFactory);
    // The first rebuild runs at once, then every expiryTime seconds; for example, a value of 300
    // reloads every five minutes.
    scheduledExecutor.scheduleAtFixedRate(this::buildCache, 0, expiryTime, TimeUnit.SECONDS);
    globalIndexTracker = new GlobalIndexTracker(this.zkWatcher, this);
    globalIndexTracker.start();
  }

  /**
   * Synchronized so that overlapping calls cannot interleave their invalidations and puts.
   */
  public synchronized void buildCache() {
    try {
      Map<String, ConcurrentMap<ImmutableBytesWritable, IndexMaintainer>> allIndexMetaData =
          IndexBuildManager.getAllActiveIndexMetaData(connection);
      // Copies each table's maintainers into a new list, so cached values do not hold the loaded
      // concurrent maps themselves.
      Map<String, List<IndexMaintainer>> indexMap =
          allIndexMetaData.entrySet().stream().collect(Collectors
              .toMap(Map.Entry::getKey, e -> new ArrayList<>(e.getValue().values())));
      //invalidate the deleted table entry in cache
      globalIndexCache.asMap().entrySet().stream()
          .filter(entry -> !indexMap.containsKey(entry.getKey()))
          .forEach(entry -> globalIndexCache.invalidate(entry.getKey()));
      // Tables present in both the old and new data get their list replaced as a whole.
      globalIndexCache.putAll(indexMap);
      LOG.debug("Loaded global index metadata to cache, table count:{}, index count:{} ",
          globalIndexCache.estimatedSize(),
          indexMap.values().stream().mapToInt(list -> list.size()).sum());
      // These flags are volatile fields written on the refresh thread, so readers on other threads
      // see updates promptly.
      cacheInitialized = true;
      globalIndexEnabled = true;
    } catch (TableNotFoundException te) {
      LOG.debug("hbase:hindex table doesn't exist, client index metadata cache is not initialized");
      // cacheInitialized is left as it was, so an earlier successful load still counts as
      // initialized.
      globalIndexEnabled = false;
    } catch (IOException e) {
      // Any other I/O failure keeps the previous contents and both flags; because the exception is
      // caught, the next scheduled run tries again.
      LOG.error("Could not load global index metadata to cache", e);
    }
  }

  public List<IndexMaintainer> getIndexMetaData(String tableName) {
    // Returns null for a table that has no cached entry, including every table before the first
    // load.
    return globalIndexCache.getIfPresent(tableName);
  }

  public boolean isCacheInitialized() {
    return cacheInitialized;
  }

  public boolean isGlobalIndexEnabled() {
    return globalIndexEnabled;
  }

  public void close() {
    globalIndexTracker.stop();
    shutdownExecutor();
  }

  private void shutdownExecutor() {
    scheduledExecutor.shutdown();
    try {
      // Waits up to ten seconds for a running rebuild to finish before interrupting it.
      if (!scheduledExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
        scheduledExecutor.shutdownNow(); // Cancel currently executing tasks
      }
    } catch (InterruptedException e) {
      scheduledExecutor.shutdownNow(); // (Re-)Cancel if current thread also interrupted
    }
  }

}
