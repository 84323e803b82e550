/*
 * Splits block caching between two caches: blocks whose type category is INDEX go to a separate
 * index cache, and all other blocks go to the inherited LruBlockCache. The configuration decides
 * whether the index cache is an on-heap LruBlockCache or an OffheapLruCache. Lookups check the
 * index cache first, then the data cache, and this class records hit and miss counts itself on the
 * cache that answered. Size and count getters add the two caches together, and getStats returns a
 * combined CacheStats that sums both caches' counters. shutdown stops the index cache, the
 * optional statistics executor and then the data cache.
 */
package org.apache.hudi.org.apache.hadoop.hbase.io.hfile;

import com.huawei.boostkit.hbase.index.IllegalMemoryRequestException;
import com.huawei.boostkit.hbase.index.InsufficientMemoryException;
import com.huawei.boostkit.hbase.index.OffheapLruCache;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.StringUtils;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class LoudsTriesLruBlockCache extends LruBlockCache {
    private static final Logger LOG = LoggerFactory.getLogger(LoudsTriesLruBlockCache.class);

    /**
     * Byte size of the index cache. Only the four-argument constructor reads it; if it is unset
     * the size is one gigabyte.
     */
    private static final String SURF_MEMORY_SIZE_KEY = "hbase.tries.offheap.cache.size";

    /**
     * Fraction handed to OffheapLruCache as its reserve ratio. The on-heap index cache ignores it.
     */
    private static final String SURF_RESERVE_RATIO_KEY = "hbase.tries.cache.reserve.ratio";

    /**
     * When true, the index cache is an OffheapLruCache, and OffheapLruCache's exception-based
     * insert path is used for index blocks.
     */
    static final String USE_OFF_HEAP_CACHE_KEY = "hbase.tries.cache.offheap";

    private static final boolean DEFAULT_USE_OFF_HEAP_CACHE = false;

    // One gigabyte
    private static final long DEFAULT_SURF_MEMORY_SIZE_KEY = (long) 1 * 1024 * 1024 * 1024;

    /**
     * Five percent of the off-heap index cache size.
     */
    private static final float DEFAULT_SURF_RESERVE_RATIO = 0.05f;

    // Period we use to stat cache inside log file
    private static final int STAT_THREAD_PERIOD = 5 * 60;

    /**
     * Used as the statistics name of the on-heap index LruBlockCache and as the name of
     * StatisticsThread.
     */
    private static final String statisticsThreadName = "LoudsTriesLruIndexCacheStats";

    // Index BlockCache
    private final BlockCache indexCache;

    /**
     * Set once in the constructor; cacheBlock uses it to choose between a plain delegate call and
     * the off-heap path that catches insert failures.
     */
    private final boolean isOnHeap;

    /**
     * Built from the two caches' own stats objects, so it reads live counters rather than copies
     * taken at construction.
     */
    protected final LoudsTriesLruBlockCache.LoudsTriesLruCacheStats loudsTriesLruCacheStats;

    /** Statistics thread schedule pool */
    protected ScheduledExecutorService scheduleThreadPool;

    /**
     * Default constructor. The index cache size and reserve ratio are read from the configuration.
     */
    public LoudsTriesLruBlockCache(long dataBlockCacheMaxSize, long blockSize,
        boolean evictionThread, Configuration conf) {
        // Both the index cache size and the reserve ratio come from the configuration, falling
        // back to one gigabyte and 0.05.
        this(dataBlockCacheMaxSize, blockSize, evictionThread, conf,
            conf.getLong(SURF_MEMORY_SIZE_KEY, DEFAULT_SURF_MEMORY_SIZE_KEY), conf
                .getFloat(SURF_RESERVE_RATIO_KEY, DEFAULT_SURF_RESERVE_RATIO));
    }

    /**
     * The caller supplies the index cache size; only the reserve ratio is read from the
     * configuration.
     */
    public LoudsTriesLruBlockCache(long dataBlockCacheMaxSize, long blockSize,
        boolean evictionThread, Configuration conf, long indexBlockCacheMaxSize) {
        this(dataBlockCacheMaxSize, blockSize, evictionThread, conf, indexBlockCacheMaxSize, conf
            .getFloat(SURF_RESERVE_RATIO_KEY, DEFAULT_SURF_RESERVE_RATIO));
    }

    /**
     * super builds the data cache first, so super.getStats() already exists when the combined
     * stats object is built at the end.
     */
    public LoudsTriesLruBlockCache(long dataBlockCacheMaxSize, long blockSize,
                                   boolean evictionThread, Configuration conf, long indexBlockCacheMaxSize,
                                   float reserveRatio) {
        super(dataBlockCacheMaxSize, blockSize, evictionThread, conf);
        boolean isOffHeapCache = conf.getBoolean(USE_OFF_HEAP_CACHE_KEY, DEFAULT_USE_OFF_HEAP_CACHE);
        if (!isOffHeapCache) {
            // The on-heap index cache gets the same block size, eviction-thread flag and
            // configuration as the data cache, but its own maximum size.
            this.indexCache = new LruBlockCache(indexBlockCacheMaxSize, blockSize,
                    evictionThread, conf, statisticsThreadName);
            this.isOnHeap = true;
            LOG.debug("Cache init onHeap indexBlockCache size: {} dataBlockCache size: {}",
                    indexBlockCacheMaxSize, dataBlockCacheMaxSize);
        } else {
            // init() returns the cache object that is stored, so initialization finishes before
            // any block can be inserted.
            this.indexCache = new OffheapLruCache<>(indexBlockCacheMaxSize, reserveRatio, blockSize).init();
            this.isOnHeap = false;
            LOG.debug("Cache init offHeap indexBlockCache size: {} dataBlockCache size: {}",
                    indexBlockCacheMaxSize, dataBlockCacheMaxSize);
            // Periodic logging of index cache stats exists only on the off-heap path, and only
            // when this flag is true; otherwise scheduleThreadPool stays null.
            if (conf.getBoolean("hbase.trie.offheap.cache.stats", false)) {
                this.scheduleThreadPool = Executors.newScheduledThreadPool(1,
                        new ThreadFactoryBuilder().setNameFormat("LoudsTriesLruCacheStatsExecutor")
                                .setDaemon(true).build());
                // The first run comes 300 seconds after construction and later runs follow every
                // 300 seconds, on a single daemon pool thread.
                this.scheduleThreadPool.scheduleAtFixedRate(new StatisticsThread(this),
                        STAT_THREAD_PERIOD, STAT_THREAD_PERIOD, TimeUnit.SECONDS);
            }
        }
        this.loudsTriesLruCacheStats = new LoudsTriesLruCacheStats(
            indexCache.getStats(), super.getStats());
    }

    @Override
    public void cacheBlock(BlockCacheKey cacheKey, Cacheable buf, boolean inMemory) {
        // A block counts as index only if it is an HFileBlock whose block type category is INDEX;
        // every other Cacheable, whatever its type, goes to the data cache.
        if (buf instanceof HFileBlock
                && buf.getBlockType().getCategory() == BlockType.BlockCategory.INDEX) {
            if (isOnHeap) {
                this.indexCache.cacheBlock(cacheKey, buf, inMemory);
                return;
            }
            // Runs only on the off-heap path; when the helper says the existing entry should not
            // be replaced, the block is dropped without any insert.
            if (!BlockCacheUtil.shouldReplaceExistingCacheBlock(this, cacheKey, buf)) {
                return;
            }
            // The off-heap insert reports failure through exceptions rather than a return value,
            // and the block is not retried after either failure.
            try {
                this.indexCache.cacheBlock(cacheKey, buf);
            } catch (InsufficientMemoryException e) {
                // Counts the failed insert and then runs an eviction, so a later insert has a
                // better chance of finding space.
                this.indexCache.getStats().failInsert();
                this.indexCache.runEviction();
            } catch (IllegalMemoryRequestException e) {
                // Logs on the 50th, 100th and later multiples of the count that failInsert
                // returns, so repeated oversized blocks don't flood the log.
                if (this.indexCache.getStats().failInsert() % 50 == 0) {
                    LOG.warn("Trying to cache too large a block {} @ {} is {} which is larger than {}.",
                            cacheKey.getHfileName(), cacheKey.getOffset(),
                            buf.heapSize(), this.indexCache.getMaxSize());
                }
            }
        } else {
            // Put dataBlock to LruBlockCache
            super.cacheBlock(cacheKey, buf, inMemory);
        }
    }

    @Override
    public boolean containsBlock(BlockCacheKey cacheKey) {
        // The index cache is checked first; true if either cache holds the key.
        return this.indexCache.containsBlock(cacheKey) || super.containsBlock(cacheKey);
    }

    @Override
    public Cacheable getBlock(BlockCacheKey cacheKey,
                              boolean caching, boolean repeat, boolean updateCacheMetrics) {
        // Checks membership first so the lookup goes to exactly one cache, and so the metrics
        // below know which cache answered.
        boolean existsInIndexCache = this.indexCache.containsBlock(cacheKey);

        Cacheable block;
        if (existsInIndexCache) {
            // Both inner lookups pass false for metrics, so each request is counted only once, by
            // updateBlockMetrics below.
            block = this.indexCache.getBlock(cacheKey, caching, repeat, false);
        } else {
            block = super.getBlock(cacheKey, caching, repeat, false);
        }

        // The key's block type decides the first branch and membership in the index cache decides
        // the second. For example, an index-typed key that is absent from the index cache but
        // found in the data cache logs a warning and counts as a data cache hit. The same key
        // missing from both caches counts as an index cache miss.
        if (updateCacheMetrics) {
            boolean indexBlock = isIndexBlock(cacheKey.getBlockType());
            if (indexBlock) {
                if (!existsInIndexCache && block != null) {
                    LOG.warn("Cache key {} had block type {}, but was found in data cache.",
                            cacheKey, cacheKey.getBlockType());
                    updateBlockMetrics(block, cacheKey, false, caching);
                } else {
                    updateBlockMetrics(block, cacheKey, true, caching);
                }
            } else if (existsInIndexCache) {
                updateBlockMetrics(block, cacheKey, true, caching);
            } else { // The block may exist in dataCache
                updateBlockMetrics(block, cacheKey, false, caching);
            }
        }

        return block;
    }

    /**
     * Records a hit when block is non-null and a miss when it is null, on whichever cache
     * isIndexCache names. It passes the caching flag, the key's primary flag and its block type
     * through.
     */
    private void updateBlockMetrics(Cacheable block, BlockCacheKey key,
        boolean isIndexCache, boolean caching) {
        if (isIndexCache) {
            if (block == null) {
                this.indexCache.getStats().miss(caching, key.isPrimary(), key.getBlockType());
            } else {
                this.indexCache.getStats().hit(caching, key.isPrimary(), key.getBlockType());
            }
        } else {
            if (block == null) {
                super.getStats().miss(caching, key.isPrimary(), key.getBlockType());
            } else {
                super.getStats().hit(caching, key.isPrimary(), key.getBlockType());
            }
        }
    }

    @Override
    public void shutdown() {
        // The index cache is shut down first, then the statistics executor if one was created, and
        // the data cache last.
        this.indexCache.shutdown();
        if (this.scheduleThreadPool != null) {
            shutdownThreadPool(this.scheduleThreadPool);
        }
        super.shutdown();
    }

    public long getIndexCacheMaxSize() {
        return this.indexCache.getMaxSize();
    }

    public long getIndexCacheBlockCount() {
        return indexCache.getBlockCount();
    }

    public long getIndexCacheDataBlockCount() {
        return indexCache.getDataBlockCount();
    }

    public long getIndexCacheCurrentSize() {
        return this.indexCache.getCurrentSize();
    }

    public long getIndexCacheCurrentDataSize() {
        return indexCache.getCurrentDataSize();
    }

    public long getIndexCacheFreeSize() {
        return this.indexCache.getFreeSize();
    }

    public long getDataCacheMaxSize() {
        return super.getMaxSize();
    }

    public long getDataCacheCurrentSize() {
        return super.getCurrentSize();
    }

    public long getDataCacheCurrentDataSize() {
        return super.getCurrentDataSize();
    }

    public long getDataCacheFreeSize() {
        return super.getFreeSize();
    }

    public long getDataCacheBlockCount() {
        return super.getBlockCount();
    }

    public long getDataCacheDataBlockCount() {
        return super.getDataBlockCount();
    }

    @Override
    public long getMaxSize() {
        // Reports the sum of both caches' limits; for example a 1 GiB index cache plus a 4 GiB
        // data cache gives 5 GiB.
        return this.getIndexCacheMaxSize() + this.getDataCacheMaxSize();
    }

    @Override
    public long getCurrentSize() {
        return this.getIndexCacheCurrentSize() + this.getDataCacheCurrentSize();
    }

    @Override
    public long getCurrentDataSize() {
        return this.getIndexCacheCurrentDataSize() + this.getDataCacheCurrentDataSize();
    }

    @Override
    public long getFreeSize() {
        return this.getIndexCacheFreeSize() + this.getDataCacheFreeSize();
    }

    @Override
    public long size() {
        // Returns the same sum of maximum sizes as getMaxSize, not the current size.
        return this.getIndexCacheMaxSize() + this.getDataCacheMaxSize();
    }

    @Override
    public long getBlockCount() {
        return this.getIndexCacheBlockCount() + this.getDataCacheBlockCount();
    }

    @Override
    public long getDataBlockCount() {
        return this.getIndexCacheDataBlockCount() + this.getDataCacheDataBlockCount();
    }

    @Override
    public CacheStats getStats() {
        // Returns the combined stats object, not the data cache's own stats, which remain
        // reachable through getDataCacheStats.
        return this.loudsTriesLruCacheStats;
    }

    /**
     * Periodically logs the index cache statistics.
     */
    static class StatisticsThread extends Thread {
        /**
         * Scheduled as a task on scheduleThreadPool. Each run logs the index cache's stats through
         * the owning cache.
         */
        private final LoudsTriesLruBlockCache cache;

        public StatisticsThread(LoudsTriesLruBlockCache cache) {
            super.setName(statisticsThreadName);
            this.setDaemon(true);
            this.cache = cache;
        }

        @Override
        public void run() {
            cache.logStats(this.cache.indexCache.getStats());
        }
    }

    public void logStats(CacheStats stats) {
        /* Log size */
        long usedSize = getIndexCacheCurrentSize();
        long maxSize = getIndexCacheMaxSize();
        // Derived from the limit and the current size rather than from getIndexCacheFreeSize; for
        // example a 1 GiB limit with 256 MiB used gives 768 MiB free.
        long freeSize = maxSize - usedSize;

        // When the hit count is zero the ratio prints as 0 and is not formatted as a percentage.
        // The sizes and block count always come from the index cache, while the counters come from
        // the stats argument.
        LOG.info("totalSize=" + StringUtils.byteDesc(maxSize) + ", " + "usedSize="
                + StringUtils.byteDesc(usedSize) + ", " + "freeSize=" + StringUtils.byteDesc(freeSize)
                + ", " + "max=" + StringUtils.byteDesc(maxSize) + ", " + "blockCount="
                + getIndexCacheBlockCount() + ", " + "accesses=" + stats.getRequestCount() + ", "
                + "hits=" + stats.getHitCount() + ", " + "hitRatio="
                + (stats.getHitCount() == 0 ?
                "0" :
                (StringUtils.formatPercent(stats.getHitRatio(), 2) + ", ")) + ", "
                + "cachingAccesses=" + stats.getRequestCachingCount() + ", " + "cachingHits="
                + stats.getHitCachingCount() + ", " + "cachingHitsRatio="
                + (stats.getHitCachingCount() == 0 ?
                "0," :
                (StringUtils.formatPercent(stats.getHitCachingRatio(), 2) + ", ")) + "evictions="
                + stats.getEvictionCount() + ", " + "evicted=" + stats.getEvictedCount() + ", "
                + "evictedPerRun=" + stats.evictedPerEviction());
    }

    /**
     * Presents two caches as one CacheStats. Each overridden getter adds the index cache's counter
     * to the data cache's, for example 30 index hits plus 70 data hits give 100. Counters
     * inherited from CacheStats that are not overridden are read from this object's own fields,
     * which nothing shown here updates.
     */
    public static class LoudsTriesLruCacheStats extends CacheStats {

        private final CacheStats indexCacheStats;
        private final CacheStats dataCacheStats;

        LoudsTriesLruCacheStats(CacheStats indexCacheStats, CacheStats dataCacheStats) {
            // The name passed to CacheStats identifies the combined statistics; the two wrapped
            // objects keep their own names.
            super("LoudsTriesLruBlockCache");
            this.indexCacheStats = indexCacheStats;
            this.dataCacheStats = dataCacheStats;
        }

        public CacheStats getIndexCacheStats() {
            return this.indexCacheStats;
        }

        public CacheStats getDataCacheStats() {
            return this.dataCacheStats;
        }

        @Override
        public long getDataMissCount() {
            return this.indexCacheStats.getDataMissCount()
                + this.dataCacheStats.getDataMissCount();
        }

        @Override
        public long getLeafIndexMissCount() {
            return this.indexCacheStats.getLeafIndexMissCount()
                + this.dataCacheStats.getLeafIndexMissCount();
        }

        @Override
        public long getBloomChunkMissCount() {
            return this.indexCacheStats.getBloomChunkMissCount()
                + this.dataCacheStats.getBloomChunkMissCount();
        }

        @Override
        public long getMetaMissCount() {
            return this.indexCacheStats.getMetaMissCount()
                + this.dataCacheStats.getMetaMissCount();
        }

        @Override
        public long getRootIndexMissCount() {
            return this.indexCacheStats.getRootIndexMissCount()
                + this.dataCacheStats.getRootIndexMissCount();
        }

        @Override
        public long getIntermediateIndexMissCount() {
            return this.indexCacheStats.getIntermediateIndexMissCount()
                + this.dataCacheStats.getIntermediateIndexMissCount();
        }

        @Override
        public long getFileInfoMissCount() {
            return this.indexCacheStats.getFileInfoMissCount()
                + this.dataCacheStats.getFileInfoMissCount();
        }

        @Override
        public long getGeneralBloomMetaMissCount() {
            return this.indexCacheStats.getGeneralBloomMetaMissCount()
                + this.dataCacheStats.getGeneralBloomMetaMissCount();
        }

        @Override
        public long getDeleteFamilyBloomMissCount() {
            return this.indexCacheStats.getDeleteFamilyBloomMissCount()
                + this.dataCacheStats.getDeleteFamilyBloomMissCount();
        }

        @Override
        public long getTrailerMissCount() {
            return this.indexCacheStats.getTrailerMissCount()
                + this.dataCacheStats.getTrailerMissCount();
        }

        @Override
        public long getDataHitCount() {
            return this.indexCacheStats.getDataHitCount()
                + this.dataCacheStats.getDataHitCount();
        }

        @Override
        public long getLeafIndexHitCount() {
            return this.indexCacheStats.getLeafIndexHitCount()
                + this.dataCacheStats.getLeafIndexHitCount();
        }

        @Override
        public long getBloomChunkHitCount() {
            return this.indexCacheStats.getBloomChunkHitCount()
                + this.dataCacheStats.getBloomChunkHitCount();
        }

        @Override
        public long getMetaHitCount() {
            return this.indexCacheStats.getMetaHitCount() + this.dataCacheStats.getMetaHitCount();
        }

        @Override
        public long getRootIndexHitCount() {
            return this.indexCacheStats.getRootIndexHitCount()
                + this.dataCacheStats.getRootIndexHitCount();
        }

        @Override
        public long getIntermediateIndexHitCount() {
            return this.indexCacheStats.getIntermediateIndexHitCount()
                + this.dataCacheStats.getIntermediateIndexHitCount();
        }

        @Override
        public long getFileInfoHitCount() {
            return this.indexCacheStats.getFileInfoHitCount()
                + this.dataCacheStats.getFileInfoHitCount();
        }

        @Override
        public long getGeneralBloomMetaHitCount() {
            return this.indexCacheStats.getGeneralBloomMetaHitCount()
                + this.dataCacheStats.getGeneralBloomMetaHitCount();
        }

        @Override
        public long getDeleteFamilyBloomHitCount() {
            return this.indexCacheStats.getDeleteFamilyBloomHitCount()
                + this.dataCacheStats.getDeleteFamilyBloomHitCount();
        }

        @Override
        public long getTrailerHitCount() {
            return this.indexCacheStats.getTrailerHitCount()
                + this.dataCacheStats.getTrailerHitCount();
        }

        @Override
        public long getRequestCount() {
            return this.indexCacheStats.getRequestCount() + this.dataCacheStats.getRequestCount();
        }

        @Override
        public long getRequestCachingCount() {
            return this.indexCacheStats.getRequestCachingCount()
                + this.dataCacheStats.getRequestCachingCount();
        }

        @Override
        public long getMissCount() {
            return this.indexCacheStats.getMissCount() + this.dataCacheStats.getMissCount();
        }

        @Override
        public long getPrimaryMissCount() {
            return this.indexCacheStats.getPrimaryMissCount()
                + this.dataCacheStats.getPrimaryMissCount();
        }

        @Override
        public long getMissCachingCount() {
            return this.indexCacheStats.getMissCachingCount()
                + this.dataCacheStats.getMissCachingCount();
        }

        @Override
        public long getHitCount() {
            return this.indexCacheStats.getHitCount() + this.dataCacheStats.getHitCount();
        }

        @Override
        public long getPrimaryHitCount() {
            return this.indexCacheStats.getPrimaryHitCount()
                + this.dataCacheStats.getPrimaryHitCount();
        }

        @Override
        public long getHitCachingCount() {
            return this.indexCacheStats.getHitCachingCount()
                + this.dataCacheStats.getHitCachingCount();
        }

        @Override
        public long getEvictionCount() {
            return this.indexCacheStats.getEvictionCount()
                + this.dataCacheStats.getEvictionCount();
        }

        @Override
        public long getEvictedCount() {
            return this.indexCacheStats.getEvictedCount()
                + this.dataCacheStats.getEvictedCount();
        }

        @Override
        public long getPrimaryEvictedCount() {
            return this.indexCacheStats.getPrimaryEvictedCount()
                + this.dataCacheStats.getPrimaryEvictedCount();
        }

        @Override
        public void rollMetricsPeriod() {
            // Rolls the period in both wrapped stats objects, so the sums over past periods below
            // stay in step for the two caches.
            this.indexCacheStats.rollMetricsPeriod();
            this.dataCacheStats.rollMetricsPeriod();
        }

        @Override
        public long getFailedInserts() {
            // Index cache failures include both out-of-memory and oversized-block rejections
            // counted in cacheBlock.
            return this.indexCacheStats.getFailedInserts()
                + this.dataCacheStats.getFailedInserts();
        }

        @Override
        public long getSumHitCountsPastNPeriods() {
            return this.indexCacheStats.getSumHitCountsPastNPeriods()
                + this.dataCacheStats.getSumHitCountsPastNPeriods();
        }

        @Override
        public long getSumRequestCountsPastNPeriods() {
            return this.indexCacheStats.getSumRequestCountsPastNPeriods()
                + this.dataCacheStats.getSumRequestCountsPastNPeriods();
        }

        @Override
        public long getSumHitCachingCountsPastNPeriods() {
            return this.indexCacheStats.getSumHitCachingCountsPastNPeriods()
                + this.dataCacheStats.getSumHitCachingCountsPastNPeriods();
        }

        @Override
        public long getSumRequestCachingCountsPastNPeriods() {
            return this.indexCacheStats.getSumRequestCachingCountsPastNPeriods()
                + this.dataCacheStats.getSumRequestCachingCountsPastNPeriods();
        }
    }
}
