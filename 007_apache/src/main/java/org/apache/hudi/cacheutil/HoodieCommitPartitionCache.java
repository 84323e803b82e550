/*
 * Tracks, per table base path, which partitions each commit wrote, so a merge-on-read compaction
 * can plan over just those partitions instead of all of them. Each TableCommitCacheEntity maps an
 * instant time to a comma-joined partition list. updateCacheAfterCommite adds an entry after each
 * write and seeds the table with all partitions under INIT_START_TIMESTAMP on first use.
 * getIncludePartitionsFromCache catches up from the timeline, returns the partitions of entries up
 * to the compaction time and marks those entries pending. updateCacheAfterSchedule then prunes
 * them against the generated plan. All of this is static state shared by every caller in the JVM.
 */
package org.apache.hudi.cacheutil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.hudi.avro.model.HoodieCompactionPlan;
import org.apache.hudi.client.BaseHoodieWriteClient;
import org.apache.hudi.client.WriteStatus;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import org.apache.hudi.common.config.ConfigProperty;
import org.apache.hudi.common.data.HoodieData;
import org.apache.hudi.common.engine.HoodieEngineContext;
import org.apache.hudi.common.fs.FSUtils;
import org.apache.hudi.common.model.HoodieCommitMetadata;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.table.timeline.HoodieActiveTimeline;
import org.apache.hudi.common.table.timeline.HoodieInstant;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieCommitException;
import org.apache.hudi.storage.HoodieStorageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HoodieCommitPartitionCache {

  private static final Logger LOG = LoggerFactory.getLogger(HoodieCommitPartitionCache.class);

  /**
   * Key and lastUpdateTime for the seed entry. As a string it sorts before any instant time that
   * starts with a nonzero digit, so the seed counts toward the first compaction.
   */
  public static final String INIT_START_TIMESTAMP = "000";

  public static final String CACHE_INVALID = "partition.cache.invalid";

  /** A write setting: compactions look at every partition instead of the ones cached from recent commits. */
  public static final ConfigProperty<Boolean> COMPACTION_FORCE_LOAD_ALL_PARTITION = ConfigProperty
      .key("hoodie.compaction.force.load.all.partition").defaultValue(false);

  /**
   * Built lazily by getCommitPartitionCache, with no size limit and one entry per base path.
   */
  private static Cache<String, TableCommitCacheEntity> partitionCache;

  private static final int MAX_CACHE_SIZE = 1000;

  /**
   * Bounded at 1000 entries; Guava evicts entries as that limit is approached.
   */
  public static final Cache<String, Set<String>> SYNC_PARTITION_CACHE = CacheBuilder.newBuilder()
      .maximumSize(MAX_CACHE_SIZE)
      .build();

  /**
   * Synchronized so that concurrent first calls build a single cache. The loader fills misses only
   * for lookups that don't pass their own Callable; asMap().get never loads and returns null for
   * an unknown path.
   */
  public synchronized static Cache<String, TableCommitCacheEntity> getCommitPartitionCache() {
    if (partitionCache == null) {
      partitionCache = CacheBuilder.newBuilder().build(new CacheLoader<String, TableCommitCacheEntity>() {
        @Override
        public TableCommitCacheEntity load(String key) throws Exception {
          return new TableCommitCacheEntity();
        }
      });
    }
    return partitionCache;
  }

  /**
   * Runs only when usePartitionCacheForCompaction allows it. collectAsList brings every
   * WriteStatus to the caller. A partition written by several statuses appears once per status,
   * e.g. two statuses in p1 give "p1,p1".
   */
  public static void updateCacheAfterCommite(HoodieData<WriteStatus> writeStatuses, BaseHoodieWriteClient writeClient, String basePath, String instantTime) {
    HoodieWriteConfig config = writeClient.getConfig();
    if (usePartitionCacheForCompaction(config)) {
      String writePartitions = writeStatuses.collectAsList().stream().map(
              writeStatus -> writeStatus.getPartitionPath()).collect(Collectors.joining(","));
      TableCommitCacheEntity tableCommitCache;
      try {
        // On the first commit seen for this base path, the Callable lists all partitions and
        // stores them under 000, so nothing written before caching began is missed. A failure
        // inside it surfaces as ExecutionException.
        tableCommitCache = getCommitPartitionCache().get(basePath, new Callable<TableCommitCacheEntity>() {
          @Override
          public TableCommitCacheEntity call() {
            Map<String, String> initPartitionMap = new HashMap<String, String>();
            String allPartitions = FSUtils.getAllPartitionPaths(writeClient.getEngineContext(), HoodieStorageUtils.getStorage(basePath, writeClient.getEngineContext().getStorageConf()), config.getMetadataConfig(), basePath).stream().collect(Collectors.joining(","));
            initPartitionMap.put(INIT_START_TIMESTAMP, allPartitions);
            LOG.info(String.format("init partition cache for path: %s, save timestamp %s, partition list %s", basePath, INIT_START_TIMESTAMP, allPartitions));
            TableCommitCacheEntity cache = new TableCommitCacheEntity();
            cache.setCommitInstantMap(initPartitionMap);
            cache.setLastUpdateTime(INIT_START_TIMESTAMP);
            return cache;
          }
        });
      } catch (ExecutionException e) {
        throw new HoodieCommitException(String.format("Failed to get commit cache by path %s.", config.getBasePath()), e);
      }
      // Stored against the commit's instant time; a later commit with the same time overwrites the
      // earlier entry.
      tableCommitCache.getCommitInstantMap().put(instantTime, writePartitions);
      LOG.info(String.format("save partition cache for path: %s, save timestamp %s, partition list %s", basePath,
          instantTime, writePartitions));
    }
  }

  /**
   * Needs getIncludePartitionsFromCache to have run first for the same table, since that call
   * fills the pending-delete list with the entries this plan was built from. Does nothing if the
   * path was never cached.
   */
  public static void updateCacheAfterSchedule(HoodieWriteConfig config, HoodieCompactionPlan plan, String instantTime) {
    if (usePartitionCacheForCompaction(config)) {
      TableCommitCacheEntity commitCache = getCommitPartitionCache().asMap().get(config.getBasePath());
      if (commitCache == null) {
        return;
      }
      LOG.info(String.format("compaction plan %s has generated, commitCache will be refresh %s", instantTime, commitCache.toString()));
      Set<String> planIncludePartitions = plan.getOperations().stream().map(op -> op.getPartitionPath()).collect(Collectors.toSet());
      Set<String> existPendingPlanPartitions = commitCache.getExistPendingPlanPartitions();
      // Worked case: entry c1 = "p1,p2", the plan covers only p1, and no pending plan holds p1. p2
      // is kept and c1 becomes "p2". Had the plan covered both, c1 would be removed. A null or
      // empty partition list is removed as well.
      for (String instant: commitCache.getPendingDeleteCommits()) {
        String commitPartitions = commitCache.getCommitInstantMap().get(instant);
        Set<String> skippedPartitions = new HashSet<>();
        if (!StringUtils.isNullOrEmpty(commitPartitions)) {
          String[] split = commitPartitions.split(",");
          for (String partition: split) {
            if (existPendingPlanPartitions.contains(partition) || !planIncludePartitions.contains(partition)) {
              skippedPartitions.add(partition);
            }
          }
        }
        if (skippedPartitions.isEmpty()) {
          // None of the instant's partitions is held by an existing pending plan or left out of this plan, so the instant can be removed from cache
          commitCache.getCommitInstantMap().remove(instant);
        } else {
          String refreshedCache = skippedPartitions.stream().collect(Collectors.joining(","));
          LOG.info(String.format("refresh partition cache for instant %s, old partitions cache is %s; new partitioins is %s", instant, commitPartitions, refreshedCache));
          commitCache.getCommitInstantMap().put(instant, refreshedCache);
        }
      }
      // Clearing these lists and moving lastUpdateTime to the plan's instant means the next lookup
      // scans the timeline only after this compaction.
      commitCache.setPendingDeleteCommits(new ArrayList<>());
      commitCache.setExistPendingPlanPartitions(new HashSet<>());
      commitCache.setLastUpdateTime(instantTime);
      LOG.info(String.format("compaction plan %s has generated, commitCache refreshed to %s", instantTime, commitCache.toString()));
    }
  }

  /**
   * Falls back to listing all partitions when the cache is null, its map is empty or it has no
   * lastUpdateTime. Otherwise it updates commitCache in place. It resolves commits seen earlier as
   * incomplete and adds completed write commits between lastUpdateTime and the compaction time. It
   * then returns the deduplicated partitions of every entry whose time is at most
   * compactionCommitTime, in no set order.
   */
  public static List<String> getIncludePartitionsFromCache(HoodieEngineContext engineContext, HoodieWriteConfig writeConfig,
      HoodieTableMetaClient metaClient, String compactionCommitTime, TableCommitCacheEntity commitCache) {
    List<String> partitionPaths = new ArrayList<>(), commitInstant = new ArrayList<>();
    if (commitCache == null) {
      LOG.info(String.format("commitCache is null! Get partitions for compaction from all existing partitions."));
      partitionPaths = FSUtils.getAllPartitionPaths(engineContext, metaClient.getStorage(),
          writeConfig.getMetadataConfig(), metaClient.getBasePath());
    } else {
      Map<String, String> commitPartitonMap = commitCache.getCommitInstantMap();
      String lastUpdateTime = commitCache.getLastUpdateTime();
      if (!commitPartitonMap.isEmpty() && !StringUtils.isNullOrEmpty(lastUpdateTime)) {
        // 1. reload active time line to find any unfinished or newly create commit.
        HoodieActiveTimeline hoodieActiveTimeline = metaClient.reloadActiveTimeline();
        Set<String> unCompletedCommitList = commitCache.getUnCompletedCommit();
        // Iterates over a copy because the loop removes from unCompletedCommitList. A commit
        // missing from the active timeline is dropped, and one whose metadata can't be read stays
        // for the next call.
        new HashSet<>(unCompletedCommitList).forEach(timestamp ->{
          Option<HoodieInstant> option = hoodieActiveTimeline.filter(item -> item.getTimestamp().equals(timestamp)).firstInstant();
          if (!option.isPresent()) {
            LOG.warn(String.format("Could not find commit %s in active timeline, it might beening archived\uff01", timestamp));
            unCompletedCommitList.remove(timestamp);
          } else if (option.get().isCompleted()) {
            // if the instant is found and has been completed, add related partitions to cache.
            try {
              HoodieCommitMetadata hoodieCommitMetadata = HoodieCommitMetadata.fromBytes(hoodieActiveTimeline.getInstantDetails(option.get()).get(), HoodieCommitMetadata.class);
              String commitPartitions = hoodieCommitMetadata.getWritePartitionPaths().stream().collect(Collectors.joining(","));
              commitPartitonMap.put(timestamp, commitPartitions);
              unCompletedCommitList.remove(timestamp);
              LOG.info(String.format("find commit %s is completed, added the related partitions %s to cache, remove it from unCompletedCommitList.", timestamp, commitPartitions));
            } catch (IOException e) {
              LOG.error(String.format("Failed to read commit detail of %s, got exception %s", timestamp, e.getStackTrace()));
            }
          }
        });
        // A live view of the map's keys, so commits added in the loop below are seen at once.
        Set<String> cachedCommits = commitPartitonMap.keySet();
        // find any new commit finished before current compaction instant
        hoodieActiveTimeline.findInstantsAfter(lastUpdateTime).findInstantsBefore(compactionCommitTime).getWriteTimeline().getInstants().forEach(instant -> {
          if (!instant.isCompleted()) {
            // the instant is in non completed state, add it to unCompletedCommitList.
            unCompletedCommitList.add(instant.getTimestamp());
            LOG.info(String.format("find unCompleted commit %s, added to unCompletedCommitList.", instant.getTimestamp()));
          } else if (!cachedCommits.contains(instant.getTimestamp())) {
            // if the commit is completed and not included in cache, add the related partitions to cache.
            try {
              HoodieCommitMetadata hoodieCommitMetadata = HoodieCommitMetadata.fromBytes(hoodieActiveTimeline.getInstantDetails(instant).get(), HoodieCommitMetadata.class);
              String commitPartitions = hoodieCommitMetadata.getWritePartitionPaths().stream().collect(Collectors.joining(","));
              commitPartitonMap.put(instant.getTimestamp(), commitPartitions);
              LOG.info(String.format("find commit %s is not included in cache, added the related partitions %s to cache.", instant.getTimestamp(), commitPartitions));
            } catch (IOException e) {
              LOG.error(String.format("Failed to read commit detail of %s, got exception %s", instant.getTimestamp(), e.getStackTrace()));
              unCompletedCommitList.add(instant.getTimestamp());
            }
          }
        });
        // Get included commits from cache.
        commitInstant = commitPartitonMap.keySet().stream().filter(i -> compactionCommitTime.compareTo(i) >= 0).collect(Collectors.toList());
        partitionPaths = commitInstant.stream().flatMap(
            i -> Arrays.stream(commitPartitonMap.get(i).split(",")))
            .collect(Collectors.toSet()).stream().collect(Collectors.toList());
        // Marks these entries for pruning by updateCacheAfterSchedule once the plan is known.
        commitCache.setPendingDeleteCommits(commitInstant);
      } else {
        LOG.info(String.format("could not get partition from cache, get partitions for compaction from all existing partitions."));
        partitionPaths = FSUtils.getAllPartitionPaths(engineContext, metaClient.getStorage(),
            writeConfig.getMetadataConfig(), metaClient.getBasePath());
      }
    }
    LOG.info(String.format("the related partitions for compaction %s are %s", compactionCommitTime, partitionPaths));
    return partitionPaths;
  }

  /**
   * True only for merge-on-read tables whose force-load setting is false; a null config gives
   * false.
   */
  public static boolean usePartitionCacheForCompaction(HoodieWriteConfig writeConfig) {
    if (writeConfig != null) {
      return HoodieTableType.MERGE_ON_READ.equals(writeConfig.getTableType())
          && !writeConfig.getBooleanOrDefault(COMPACTION_FORCE_LOAD_ALL_PARTITION);
    }
    return false;
  }
}
