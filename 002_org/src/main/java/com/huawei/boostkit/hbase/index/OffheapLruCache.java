/*
 * Keeps blocks in a concurrent map, each tagged with a logical access stamp, and frees them
 * least-recently-used first when free space drops below a reserved fraction of capacity. putCache
 * reserves rounded-up space from a NativeMaxLimitAllocator, passes it to the cacheable's replace
 * and stores the result, releasing any entry it displaces. getCache retains an entry before
 * returning it, so callers hand it back through returnCache. An eviction thread, started by init,
 * checks free space every ten seconds or when activateEvictThread interrupts it.
 */
package com.huawei.boostkit.hbase.index;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hudi.org.apache.hadoop.hbase.ThreadCacheCounter;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.BlockCache;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.BlockCacheKey;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.BlockType;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.CacheStats;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.Cacheable;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.CachedBlock;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class OffheapLruCache<T> implements BlockCache {
  private static final Logger LOG = LoggerFactory.getLogger(OffheapLruCache.class);
  /**
   * Shared by all cache instances; each put and hit takes a larger stamp, which eviction sorts on.
   */
  private static final AtomicLong ACCESS_COUNTER = new AtomicLong();

  private final NativeMaxLimitAllocator allocator;
  private final float reserveRatio;

  private final ConcurrentHashMap<T, LruCacheable> map;
  private EvictionThread evictionThread;
  /**
   * Volatile so the false written by shutdown is seen by the eviction loop.
   */
  private volatile boolean isEvictionThreadRun = true;
  /**
   * Guards replacing a dead eviction thread.
   */
  private final Object lock = new Object();
  protected final ThreadCacheCounter totalElements;
  private final ThreadCacheCounter dataBlockElements;
  private final CacheStats stats;


  /**
   * A zero block-size estimate leaves the map at its default initial size; the quotient is cast to
   * int.
   */
  public OffheapLruCache(long maxMemorySize, float reserveRatio, long evaluatedBlockSize) {
    this.allocator = new NativeMaxLimitAllocator(maxMemorySize).init();
    if (evaluatedBlockSize != 0) {
      // Presizes for the expected block count, e.g. 1 GiB with 64 KiB blocks gives 16384 entries.
      this.map = new ConcurrentHashMap<>((int) (maxMemorySize / evaluatedBlockSize),
          0.75f, 16);
    } else {
      this.map = new ConcurrentHashMap<>();
    }
    this.reserveRatio = reserveRatio;
    evictionThread = new EvictionThread();
    this.totalElements = new ThreadCacheCounter();
    this.dataBlockElements = new ThreadCacheCounter();
    this.stats = new CacheStats(this.getClass().getSimpleName());
  }

  public OffheapLruCache<T> init() {
    evictionThread.start();
    return this;
  }

  public void activateEvictThread() {
    // Interrupting cuts the ten-second sleep short so the thread re-checks free space at once.
    if (evictionThread.isAlive()) {
      evictionThread.interrupt();
    } else {
      LOG.warn("evict thread dead unexpectly, check log file for details.");
      synchronized (lock) {
        // Checked again under the lock so two callers that both saw a dead thread start only one
        // replacement.
        if (!evictionThread.isAlive()) {
          evictionThread = new EvictionThread();
          evictionThread.start();
        }
      }
    }
  }

  public boolean containsBlock(BlockCacheKey cacheKey) {
    return containsKey((T) cacheKey);
  }

  @SuppressWarnings("unchecked")
  void putCache(T cacheKey, OffheapReplaceableCache cacheable)
      throws InsufficientMemoryException, IllegalMemoryRequestException {
    int len = cacheable.dataSize();
    // round the allocation up to a multiple of 8 bytes
    int bias = 7 - (len - 1 & 7);
    boolean isData = cacheable.getBlockType() != null && cacheable.getBlockType().isData();
    // addExact throws on int overflow; this and the allocator's exceptions leave the map
    // unchanged.
    AllocatedMemory memory = allocator.allocate(Math.addExact(len, bias), isData);
    OffheapReplaceableCache newCache = cacheable.replace(memory);

    LruCacheable oldVal = this.map.put(cacheKey, new LruCacheable(cacheKey, newCache, ACCESS_COUNTER.getAndIncrement()));
    if (oldVal != null) {
      // The displaced entry is released, and the data-block count moves from its type to the new
      // one while totalElements stays the same.
      oldVal.cacheable.release();
      BlockType oldBlockType = oldVal.cacheable.getBlockType();
      if (oldBlockType != null && oldBlockType.isData()) {
        this.dataBlockElements.decrement();
      }
      BlockType blockType = cacheable.getBlockType();
      if (blockType != null && blockType.isData()) {
        this.dataBlockElements.increment();
      }
    } else {
      this.totalElements.increment();
      BlockType blockType = cacheable.getBlockType();
      if (blockType != null && blockType.isData()) {
        this.dataBlockElements.increment();
      }
    }
  }

  OffheapReplaceableCache getCache(T cacheKey) {
    // retain runs inside computeIfPresent, atomically with other updates of the same key such as
    // eviction's conditional remove.
    LruCacheable ret = this.map.computeIfPresent(cacheKey, (key, val) -> {
      val.cacheable.retain();
      return val;
    });
    if (ret == null) {
      return null;
    }

    // A fresh stamp places the entry last in the next eviction order.
    ret.lastAccess = ACCESS_COUNTER.getAndIncrement();
    return ret.cacheable;
  }

  public boolean containsKey(T cacheKey) {
    return map.containsKey(cacheKey);
  }

  /**
   * Pairs with the retain done in getCache.
   */
  public void returnCache(OffheapReplaceableCache value) {
    value.release();
  }

  public long getMaxMemory() {
    return allocator.getMaxMemory();
  }

  @Override
  public long getMaxSize() {
    return allocator.getMaxMemory();
  }

  @Override
  public long getCurrentSize() {
    return allocator.getMemoryUsed();
  }

  @Override
  public long getCurrentDataSize() {
    return allocator.getDataBlockSize();
  }

  @Override
  public long getFreeSize() {
    return getMaxSize() - getCurrentSize();
  }

  @Override
  public long getBlockCount() {
    return totalElements.sum();
  }

  @Override
  public long getDataBlockCount() {
    return dataBlockElements.sum();
  }

  @Override
  public Iterator<CachedBlock> iterator() {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public BlockCache[] getBlockCaches() {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public void cacheBlock(BlockCacheKey cacheKey, Cacheable buf, boolean inMemory) {
    this.putCache((T) cacheKey, (OffheapReplaceableCache) buf);
  }

  @Override
  public void cacheBlock(BlockCacheKey cacheKey, Cacheable buf) {
    this.putCache((T) cacheKey, (OffheapReplaceableCache) buf);
  }

  @Override
  public Cacheable getBlock(BlockCacheKey cacheKey, boolean caching, boolean repeat, boolean updateCacheMetrics) {
    // The caching, repeat and metrics flags are ignored; a miss returns null.
    return (Cacheable) this.getCache((T) cacheKey);
  }

  @Override
  public boolean evictBlock(BlockCacheKey cacheKey) {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public int evictBlocksByHfileName(String hfileName) {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public CacheStats getStats() {
    return this.stats;
  }

  @Override
  public void shutdown() {
    // The flag is cleared before the interrupt so the woken thread leaves its loop.
    isEvictionThreadRun = false;
    evictionThread.interrupt();
  }

  @Override
  public long size() {
    // Reports capacity, not the bytes in use.
    return getMaxSize();
  }

  public void runEviction() {
    activateEvictThread();
  }

  /**
   * lastAccess is a logical access counter used for LRU order; cachedTime is the wall-clock
   * insertion time passed to eviction stats.
   */
  private final class LruCacheable {
    final OffheapReplaceableCache cacheable;
    final T key;
    long lastAccess;
    long cachedTime;

    LruCacheable(T key, OffheapReplaceableCache cacheable, long lastAccess) {
      this.cacheable = cacheable;
      this.lastAccess = lastAccess;
      this.key = key;
      this.cachedTime = System.nanoTime();
    }
  }

  private class EvictionThread extends Thread {
    public EvictionThread() {
      super.setName("EvictionThread");
      setDaemon(true);
    }

    @Override
    public void run() {
      while (isEvictionThreadRun) {
        // With max 1000 and reserveRatio 0.2, eviction starts once free space falls below 200.
        if (allocator.getMaxMemory() - allocator.getMemoryUsed() < allocator.getMaxMemory() * reserveRatio) {
          doEvict();
        }

        try {
          sleep(10000L);
        } catch (InterruptedException e) {
          // After an interrupt the loop re-checks free space immediately.
          LOG.warn("insufficient memory, currMemory:{}", allocator.getMemoryUsed());
        }
      }
    }

    private void doEvict() {
      LOG.debug("memory used:{}", allocator.getMemoryUsed());

      // Snapshot of the entries sorted oldest stamp first; entries added later are not considered
      // in this run.
      TreeSet<LruCacheable> cachesToEvict = new TreeSet<>(Comparator.comparingLong(cache -> cache.lastAccess));
      for (LruCacheable cache : map.values()) {
        cachesToEvict.add(cache);
      }
      for (LruCacheable cache : cachesToEvict) {
        // The two-argument remove succeeds only if the key still maps to this exact entry, so a
        // block replaced by putCache in the meantime is not released twice.
        if (map.remove(cache.key, cache)) {
          cache.cacheable.release();
          totalElements.decrement();
          BlockType blockType = cache.cacheable.getBlockType();
          if (blockType != null && blockType.isData()) {
            dataBlockElements.decrement();
          }
          if (cache.key instanceof BlockCacheKey) {
            BlockCacheKey blockCacheKey = (BlockCacheKey) cache.key;
            stats.evicted(cache.cachedTime, blockCacheKey.isPrimary());
          }
        }
        // Stops as soon as free space is back at or above the reserve, so recent entries stay
        // cached.
        if (allocator.getMaxMemory() - allocator.getMemoryUsed() >= allocator.getMaxMemory() * reserveRatio) {
          break;
        }
      }

      stats.evict();
    }
  }

}
