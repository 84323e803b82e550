/*
 * Keeps, per table base path, which partitions each write instant touched, so compaction on
 * merge-on-read tables can list only the partitions written since the last schedule.
 * updateCacheAfterCommite records each commit's partitions. On first use for a path, it seeds an
 * entry under "000" with every existing partition. getIncludePartitionsFromCache adds timeline
 * instants newer than lastUpdateTime, returns the union of partitions for the instants at or
 * before the compaction time, and marks those instants in pendingDeleteCommits.
 * updateCacheAfterSchedule then trims or drops the marked instants and advances lastUpdateTime, so
 * it relies on the include call having run first.
 */
package org.apache.hudi.cacheutil;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HoodieCommitPartitionCache {
  private static final Logger LOG = LoggerFactory.getLogger(HoodieCommitPartitionCache.class);
  /**
   * Used both as the key of the seeded all-partitions entry and as the first lastUpdateTime. That
   * makes the first scan start from the beginning of the active timeline, and the seed entry
   * passes the "at or before compaction time" filter.
   */
  public static final String INIT_START_TIMESTAMP = "000";
  /**
   * Shared by the whole JVM and keyed by base path. No size or expiry limit is set, so entries
   * stay until removed.
   */
  private static Cache<String, TableCommitCacheEntity> partitionCache;

  public static synchronized Cache<String, TableCommitCacheEntity> getCommitPartitionCache() {
    if (partitionCache == null) {
      // The loader only runs for LoadingCache.get(key). The calls in this class use get with a
      // Callable or asMap().get instead.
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
   * PartitionCache need update after commit
   * @param writeStatuses write statuses
   * @param writeClient write client
   * @param basePath table location
   */
  public static void updateCacheAfterCommite(HoodieData<WriteStatus> writeStatuses, BaseHoodieWriteClient writeClient, String basePath, String instantTime) {
    HoodieWriteConfig config = writeClient.getConfig();
    if (usePartitionCacheForCompaction(config)) {
      // Joined per write status, so two statuses in partition p1 give "p1,p1". With no statuses
      // the entry is an empty string.
      String writePartitions = writeStatuses.collectAsList().stream()
          .map(object -> object.getPartitionPath()).collect(Collectors.joining(","));
      TableCommitCacheEntity tableCommitCache = null;
      try {
        tableCommitCache = getCommitPartitionCache().get(basePath,
            new Callable<TableCommitCacheEntity>() {
              @Override
              public TableCommitCacheEntity call() {
                Map<String, String> initPartitionMap = new HashMap<>();
                String allPartitions = FSUtils.getAllPartitionPaths(writeClient.getEngineContext(),
                    config.getMetadataConfig(), basePath).stream()
                    .collect(Collectors.joining(","));
                initPartitionMap.put(INIT_START_TIMESTAMP, allPartitions);
                LOG.info(String.format("init partition cache for path: %s, "
                    + "save timestamp %s, partition list %s", basePath, INIT_START_TIMESTAMP, allPartitions));
                TableCommitCacheEntity cache = new TableCommitCacheEntity();
                cache.setCommitInstantMap(initPartitionMap);
                cache.setLastUpdateTime(INIT_START_TIMESTAMP);
                return cache;
              }
          });
      } catch (ExecutionException e) {
        throw new HoodieCommitException(String.format("Failed to get commit cache by path %s.",
                config.getBasePath()), e);
      }
      // A repeated instantTime overwrites its earlier partition list.
      tableCommitCache.getCommitInstantMap().put(instantTime, writePartitions);
      LOG.info(String.format("save partition cache for path: %s, save timestamp %s, partition list %s",
          basePath, instantTime, writePartitions));
    }
  }

  /**
   * PartitionCache need reset after schedule
   * @param config write config
   * @param plan compactionPlan
   * @param instantTime compaction timestamp
   */
  public static void updateCacheAfterSchedule(HoodieWriteConfig config, HoodieCompactionPlan plan, String instantTime) {
    if (usePartitionCacheForCompaction(config)) {
      // asMap().get never creates an entry, so before any commit has been cached for this path the
      // schedule leaves the cache untouched.
      TableCommitCacheEntity commitCache = getCommitPartitionCache().asMap().get(config.getBasePath());
      if (commitCache == null) {
        return;
      }
      LOG.info(String.format("compaction plan %s has generated, commitCache will be refresh %s",
          instantTime, commitCache.toString()));
      // Example: pending commit c1 holds "p1,p2" and the plan covers only p1, so c1 is rewritten
      // to "p2". If the plan covers both partitions, c1 is removed.
      Set<String> planIncludePartitions = plan.getOperations().stream().map(
          operation -> operation.getPartitionPath()).collect(Collectors.toSet());
      Set<String> existPendingPlanPartitions = commitCache.getExistPendingPlanPartitions();
      // Commits listed in pendingDeleteCommits were gathered by getIncludePartitionsFromCache;
      // only their partitions still in existPendingPlanPartitions or left out of the plan are kept,
      // the rest are deleted.
      for (String instant : commitCache.getPendingDeleteCommits()) {
        String commitPartitions = commitCache.getCommitInstantMap().get(instant);
        Set<String> skippedPartitions = new HashSet<>();
        if (!StringUtils.isNullOrEmpty(commitPartitions)) {
          String[] split = commitPartitions.split(",");
          for (String partition : split) {
            if (existPendingPlanPartitions.contains(partition) || !planIncludePartitions.contains(partition)) {
              skippedPartitions.add(partition);
            }
          }
        }
        if (skippedPartitions.isEmpty()) {
          commitCache.getCommitInstantMap().remove(instant);
          continue;
        }
        String refreshedCache = skippedPartitions.stream().collect(Collectors.joining(","));
        LOG.info(String.format("refresh partition cache for instant %s, old partitions cache is %s; new partitioins is %s",
            instant, commitPartitions, refreshedCache));
        commitCache.getCommitInstantMap().put(instant, refreshedCache);
      }
      // Clearing the pending marks means the next include call starts fresh. Moving lastUpdateTime
      // to this compaction instant makes the next timeline scan start after it.
      commitCache.setPendingDeleteCommits(new ArrayList<>());
      commitCache.setExistPendingPlanPartitions(new HashSet<>());
      commitCache.setLastUpdateTime(instantTime);
      LOG.info(String.format("compaction plan %s has generated, commitCache refreshed to %s",
          instantTime, commitCache.toString()));
    }
  }

  /**
   * PartitionCache get partition from cache
   * @param engineContext engineContext
   * @param writeConfig write config
   * @param metaClient meta client
   * @param compactionCommitTime compaction timestamp
   * @param commitCache commitCache
   */
  public static List<String> getIncludePartitionsFromCache(HoodieEngineContext engineContext, HoodieWriteConfig writeConfig,
                                                           HoodieTableMetaClient metaClient, String compactionCommitTime, TableCommitCacheEntity commitCache) {
    List<String> partitionPaths = new ArrayList<>();
    final List<String> commitInstant = new ArrayList<>();
    // With no cache entity, every partition is listed and the pending marks are left as they were.
    if (commitCache == null) {
      LOG.info(String.format("commitCache is null! Get partitions for compaction from all existing partitions."));
      partitionPaths = FSUtils.getAllPartitionPaths(engineContext, metaClient.getStorage(),
          writeConfig.getMetadataConfig(), metaClient.getBasePath());
    } else {
      Map<String, String> commitPartitionMap = commitCache.getCommitInstantMap();
      String lastUpdateTime = commitCache.getLastUpdateTime();
      // An empty map or a missing lastUpdateTime also falls back to listing every partition.
      if (commitPartitionMap.isEmpty() || StringUtils.isNullOrEmpty(lastUpdateTime)) {
        LOG.info(String.format("could not get partition from cache, get partitions for compaction from all existing partitions."));
        partitionPaths = FSUtils.getAllPartitionPaths(engineContext, metaClient.getStorage(),
            writeConfig.getMetadataConfig(), metaClient.getBasePath());
      } else {
        // Get active timeline.
        HoodieActiveTimeline hoodieActiveTimeline = metaClient.reloadActiveTimeline();
        Set<String> unCompletedCommitList = commitCache.getUnCompletedCommit();

        // Iterates over a copy because the body removes from unCompletedCommitList. Removing while
        // iterating the set itself would throw ConcurrentModificationException. Instants still
        // inflight stay in the set, and a metadata read failure also keeps the instant there for
        // the next call.
        new HashSet<>(unCompletedCommitList).forEach(timestamp -> {
          Option<HoodieInstant> instant = hoodieActiveTimeline.filter(item -> item.getTimestamp().equals(timestamp)).firstInstant();
          if (!instant.isPresent()) {
            // Maybe this commit is old data, and archived.
            LOG.warn(String.format("Could not find commit %s in active timeline, it might beening archived！", timestamp));
            unCompletedCommitList.remove(timestamp);
          } else if (instant.get().isCompleted()) {
            try {
              HoodieCommitMetadata hoodieCommitMetadata = HoodieCommitMetadata
                  .fromBytes(hoodieActiveTimeline.getInstantDetails(instant.get()).get(), HoodieCommitMetadata.class);
              String commitPartitions = hoodieCommitMetadata.getWritePartitionPaths().stream().collect(Collectors.joining(","));
              commitPartitionMap.put(timestamp, commitPartitions);
              unCompletedCommitList.remove(timestamp);
              LOG.info(String.format("find commit %s is completed, added the related partitions %s to cache, "
                  + "remove it from unCompletedCommitList.", timestamp, commitPartitions));
            } catch (IOException e) {
              LOG.error(String.format("Failed to read commit detail of %s, got exception %s", timestamp, e.getStackTrace()));
            }
          }
        });

        // Scan instant time between last update time and compaction commit time.
        Set<String> cachedCommits = commitPartitionMap.keySet();
        // Only write-type instants between lastUpdateTime and the compaction time are scanned.
        // Inflight ones are parked for the next call, and completed ones not yet cached get their
        // partitions from commit metadata. If that read fails, the instant is parked too.
        hoodieActiveTimeline.findInstantsAfter(lastUpdateTime).findInstantsBefore(compactionCommitTime).getWriteTimeline().getInstants()
            .forEach(instant -> {
              if (!instant.isCompleted()) {
                // Keep the unCompleted instant time, and check next compaction.
                unCompletedCommitList.add(instant.getTimestamp());
                LOG.info(String.format("find unCompleted commit %s, added to unCompletedCommitList.", instant.getTimestamp()));
              } else if (!cachedCommits.contains(instant.getTimestamp())) {
                // Completed instant time (mostly previous unCompleted commit).
                try {
                  HoodieCommitMetadata hoodieCommitMetadata = HoodieCommitMetadata
                      .fromBytes(hoodieActiveTimeline.getInstantDetails(instant).get(), HoodieCommitMetadata.class);
                  String commitPartitions = hoodieCommitMetadata.getWritePartitionPaths().stream()
                      .collect(Collectors.joining(","));
                  commitPartitionMap.put(instant.getTimestamp(), commitPartitions);
                  LOG.info(String.format("find commit %s is not included in cache, added the related partitions %s to cache.",
                      instant.getTimestamp(), commitPartitions));
                } catch (IOException e) {
                  LOG.error(String.format("Failed to read commit detail of %s, got exception %s",
                      instant.getTimestamp(), e.getStackTrace()));
                  unCompletedCommitList.add(instant.getTimestamp());
                }
              }
            });
        // Keys are compared as strings, so every cached instant that compares at or below
        // compactionCommitTime is included, along with any "000" seed entry. Partitions are
        // deduplicated through a Set, so the output order is not fixed.
        commitInstant.addAll(commitPartitionMap.keySet().stream()
            .filter(i -> compactionCommitTime.compareTo(i) >= 0).collect(Collectors.toList()));
        partitionPaths.addAll(commitInstant.stream().flatMap(i -> Arrays.stream(
            commitPartitionMap.get(i).split(","))).collect(Collectors.toSet()).stream()
            .collect(Collectors.toList()));
        // These instants are the ones updateCacheAfterSchedule trims or drops once the plan
        // exists.
        commitCache.setPendingDeleteCommits(commitInstant);
      }
    }
    LOG.info(String.format("the related partitions for compaction %s are %s", compactionCommitTime, partitionPaths));
    return partitionPaths;
  }

  /**
   * True only for merge-on-read tables whose config does not force loading all partitions. A null
   * config gives false.
   */
  public static boolean usePartitionCacheForCompaction(HoodieWriteConfig writeConfig) {
    if (writeConfig != null) {
      return HoodieTableType.MERGE_ON_READ.equals(writeConfig.getTableType())
          && !writeConfig.getCompactionForceLoadAllPartition();
    }
    return false;
  }
}
