package org.apache.hudi.client.utils;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.client.transaction.lock.LockManager;
import org.apache.hudi.client.transaction.lock.LockManagerFactory;
import org.apache.hudi.common.data.HoodieData;
import org.apache.hudi.common.deletionvector.DeletionVectorStore;
import org.apache.hudi.common.engine.HoodieEngineContext;
import org.apache.hudi.common.fs.FSUtils;
import org.apache.hudi.common.model.HoodieCommitMetadata;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.model.HoodieWriteStat;
import org.apache.hudi.common.model.IOType;
import org.apache.hudi.common.table.timeline.HoodieActiveTimeline;
import org.apache.hudi.common.util.IOUtils;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.PathWithFileSystem;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieIOException;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.table.HoodieTable;
import org.apache.hudi.table.action.HoodieWriteMetadata;
import org.apache.hudi.table.marker.WriteMarkers;
import org.apache.hudi.table.marker.WriteMarkersFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Util to merge deletion vectors
 */
public abstract class MOWDVMerger<O> {

  private static final int DEFAULT_MERGE_PARALLELISM = 100;

  private final LockManager lockManager;

  private static final String LOCK_PATH = "/hudi/dv_merger_lock";

  private static final String LOCK_KEY_SUFFIX = "_dv_merger";

  public MOWDVMerger(HoodieWriteConfig config, HoodieStorage storage) {
    this.lockManager = LockManagerFactory.createLockManager(config, storage, LOCK_PATH, LOCK_KEY_SUFFIX);
  }

  /** Updates commit metadata based on dv merger result */
  protected void updateCommitMetadata(Option<HoodieCommitMetadata> metadata, List<WriteStatus> statuses) {
    if (metadata.isPresent()) {
      // All existing stats are cleared and replaced by the statuses, so a stat not in the list is
      // lost.
      metadata.get().getPartitionToWriteStats().clear();
      for (WriteStatus stat : statuses) {
        metadata.get().addWriteStat(stat.getPartitionPath(), stat.getStat());
      }
    }
  }

  /**
   * Merges DVs for specified write metadata. Write metadate will be updated.
   * @param table - hoodie table
   * @param writeMetadata - write metadata
   * @param context - engine context
   * @param commitTime - time of commit
   */
  public abstract void mergeDVByWriteStatus(HoodieTable table,
                                            HoodieWriteMetadata<O> writeMetadata,
                                            HoodieEngineContext context,
                                            String commitTime);

  /**
   * Merges DVs for specified write stats and updates write stats.
   * Does nothing for tables that are not MOW.
   * @param table - hoodie table
   * @param stats - write stats, will be updated after merge
   * @param commitTime - time of commit
   * @param context - engine context
   */
  private List<HoodieWriteStat> mergeDVByWriteStats(HoodieTable table,
                                            List<HoodieWriteStat> stats,
                                            String commitTime,
                                            HoodieEngineContext context) {
    if (isNotMOW(table)) {
      return stats;
    }
    // lock is needed to change list of deletion vectors while merging
    lockManager.processWithLock(() -> {
      Set<String> partitions = stats.stream().map(HoodieWriteStat::getPartitionPath).collect(Collectors.toSet());
      Map<String, List<String>> dvsByPartitions = getDvsByPartitions(partitions, table.getMetaClient().getBasePathV2(), table.getStorage());

      mergeDVByWriteStats(table, stats, dvsByPartitions, commitTime, null, context);
    });
    return stats;
  }

  /**
   * Merges DVs for specified write statuses and updates write metadata and write statuses.
   * Does nothing for tables that are not MOW.
   * @param table - hoodie table
   * @param writeStatuses - write statuses, will be updated after merge
   * @param context - engine context
   * @param metadata - commit metadata actual - write stats will be deleted and added new ones
   * @param commitTime - time of commit
   * @param mergedStats - write stats to be updated
   */
  public HoodieData<WriteStatus> mergeDVByWriteStatus(HoodieTable table,
                                                      HoodieData<WriteStatus> writeStatuses,
                                                      HoodieEngineContext context,
                                                      Option<HoodieCommitMetadata> metadata,
                                                      String commitTime,
                                                      List<HoodieWriteStat> mergedStats) {
    if (isNotMOW(table)) {
      return writeStatuses;
    }
    // With no write statuses the given merged stats are merged in place, and the empty input is
    // returned unchanged.
    if (writeStatuses.isEmpty()) {
      mergeDVByWriteStats(table, mergedStats, commitTime, context);
      return writeStatuses;
    }
    List<WriteStatus> statuses = mergeDVInternal(table, writeStatuses.collectAsList(), commitTime, mergedStats, context);

    // Commit metadata is rebuilt from the statuses after the merge so that it lists the new
    // deletion vector names.
    updateCommitMetadata(metadata, statuses);
    return context.parallelize(statuses);
  }

  /**
   * Merges DVs for specified write statuses and updates write statuses.
   * Does nothing for tables that are not MOW.
   * @param table - hoodie table
   * @param writeStatuses - write statuses, will be updated after merge
   * @param commitTime - time of commit
   * @param context - engine context
   */
  public List<WriteStatus> mergeDV(HoodieTable table, List<WriteStatus> writeStatuses, String commitTime, HoodieEngineContext context) {
    if (isNotMOW(table)) {
      return writeStatuses;
    }
    return mergeDVInternal(table, writeStatuses, commitTime, null, context);
  }

  protected static boolean isNotMOW(HoodieTable table) {
    return !table.getMetaClient().getTableType().equals(HoodieTableType.MERGE_ON_WRITE);
  }

  protected List<WriteStatus> mergeDVInternal(HoodieTable table,
                                              List<WriteStatus> writeStatuses,
                                              String commitTime,
                                              @Nullable List<HoodieWriteStat> mergedStats,
                                              HoodieEngineContext context) {
    // lock is needed to change list of Delete Vectors while merging
    lockManager.processWithLock(() -> {
      Set<String> partitions = writeStatuses.stream().map(WriteStatus::getPartitionPath).collect(Collectors.toSet());
      Map<String, List<String>> dvsByPartitions = getDvsByPartitions(partitions, table.getMetaClient().getBasePathV2(), table.getStorage());

      List<HoodieWriteStat> stats = writeStatuses.stream().map(WriteStatus::getStat).collect(Collectors.toList());
      mergeDVByWriteStats(table, stats, dvsByPartitions, commitTime, mergedStats, context);
    });
    return writeStatuses;
  }

  /** Returns a map with deletion vectors list by partitions  */
  @NotNull
  public static Map<String, List<String>> getDvsByPartitions(Set<String> partitions, StoragePath basePath, HoodieStorage storage) {
    // Each partition is listed separately, and an IOException is rethrown as HoodieIOException,
    // which stops the whole collect.
    Map<String, List<String>> dvsByPartitions = partitions.stream().collect(Collectors.toMap(partition -> partition, partition -> {
      try {
        return FSUtils.getAllLatestDVFilesInPartitionForMerger(storage,
                    new StoragePath(basePath + "/" + partition)).stream()
                .map(path -> path.getPath().toUri().toString()).collect(Collectors.toList());
      } catch (IOException e) {
        throw new HoodieIOException("Failed to get list of deletion vectors in partition", e);
      }
    }));
    return dvsByPartitions;
  }

  /**
   * Merges existing DVs and new on for fileIds(fileIds are from write statuses).
   * There can be a new DV or previous ones or both. New DV can be write from writeStats or previous
   * known and saved inside storage or both.
   * Sum of cardinality of all deletion vectors to be merged will be saved in related write metadata
   * Also, all previous (if exist) will be deleted and merged DV marked as new.
   * Look {@link HoodieWriteStat#addDV(String, int)} for details.
   *
   * @param table - hoodie table
   * @param stats - write statuses, will be updated
   * @param dvsByPartitions - current DVs manages by metadata
   * @param commitTime - time of commit
   * @param mergedStats - write stats to be updated
   * @param context - engine context
   */
  private void mergeDVByWriteStats(HoodieTable table,
                                   List<HoodieWriteStat> stats,
                                   Map<String, List<String>> dvsByPartitions,
                                   String commitTime,
                                   @Nullable List<HoodieWriteStat> mergedStats,
                                   HoodieEngineContext context) {
    Map<HoodieWriteStat, HoodieWriteStat> mergedStatsMap = Option.ofNullable(mergedStats)
        .map(m -> m.stream().collect(Collectors.toMap(s -> s, s -> s))).orElse(Collections.emptyMap());

    // Only stats with a path and at least one ".tmpbin" deletion vector take part, with one pair
    // per file id and stat; distinct drops a repeat of the same pair but not the same file id
    // under two stats.
    List<Pair<String, HoodieWriteStat>> fileIdsWithStat = stats.stream()
        .filter(stat -> stat.getDvFileStats() != null && !stat.getDvFileStats().isEmpty() && stat.getPath() != null)
        .flatMap(stat -> stat.getDvFileStats().keySet().stream()
            .filter(name -> name.endsWith(".tmpbin"))
            .map(name -> Pair.of(FSUtils.getFileId(name), stat))).distinct()
        .collect(Collectors.toList());

    // Without any new deletion vector there is nothing to merge, so no tasks are started.
    if (fileIdsWithStat.isEmpty()) {
      return;
    }

    // This runs on the engine's workers, so write markers and the store are built inside each task
    // and not captured from the driver.
    List<NewDVInfo> newDVs = context.parallelize(fileIdsWithStat, getParallelism(table, fileIdsWithStat.size())).map(fileIdWithStat -> {
          WriteMarkers writeMarkers = WriteMarkersFactory.get(table.getConfig().getMarkersType(), table, commitTime);
          DeletionVectorStore dvStore = DeletionVectorStore.createInstance(table.getStorage());

          String fileId = fileIdWithStat.getLeft();
          HoodieWriteStat stat = fileIdWithStat.getRight();
          List<StoragePath> dvs = getDvsByFileId(table, stat, fileId);
          Set<String> dvFullNames = stat.getDvFileStats().keySet();
          String writeToken = FSUtils.getWriteTokenFromBaseFile(stat.getPath());
          Option<String> dv = Option.empty();
          if (dvsByPartitions.containsKey(stat.getPartitionPath())) {
            // Only the first stored deletion vector by sorted path whose file name has this exact
            // file id is added.
            dv = Option.fromJavaOptional(dvsByPartitions.get(stat.getPartitionPath()).stream()
                .filter(path -> FSUtils.getFileId(path.substring(path.lastIndexOf('/') + 1)).equals(fileId)).sorted().findFirst());
          }
          if (dv.isPresent()) {
            dvs.add(new StoragePath(new URI(dv.get())));
          }
          // get() throws if no deletion vector name starts with the file id, so every name from
          // the stat must begin with its file id.
          String baseFile = Option.fromJavaOptional(dvFullNames.stream()
              .filter(s -> s.startsWith(fileId)).findFirst()).get();
          String newDvFileName = FSUtils.makeDVFileName(baseFile, HoodieActiveTimeline.createNewInstantTime(), writeToken);
          // The marker is created before the file is written, so a failed write leaves a marker
          // that points at the partial file.
          writeMarkers.create(stat.getPartitionPath(), newDvFileName, IOType.MERGE);
          PathWithFileSystem newDv = new PathWithFileSystem(getFullDvPath(table, stat.getPartitionPath(), newDvFileName), table.getStorage());
          return IOUtils.tryWithResource(
              () -> dvStore.createWriter(newDv, false),
              writer -> {
                List<PathWithFileSystem> dvPaths = dvs.stream().map(s -> new PathWithFileSystem(s, table.getStorage())).collect(
                    Collectors.toList());
                // The count returned by the merge is stored as the size that addDV records for the
                // new deletion vector.
                int size = writer.mergeDVOnWrite(dvPaths, "", null);
                return new NewDVInfo(fileId, dvs, newDv.path().getName(), size);
              });
        }).collectAsList();

    for (int i = 0; i < fileIdsWithStat.size(); i++) {
      Pair<String, HoodieWriteStat> fileIdWithStat = fileIdsWithStat.get(i);
      NewDVInfo dvInfo = newDVs.get(i);
      updateStat(fileIdWithStat.getRight(), dvInfo.getOldDVs(), dvInfo.getNewDVName(), dvInfo.getSize());
      // mergedStatsMap is keyed by the stat itself, so this only updates a merged stat that equals
      // a current one; updateStat ignores the null from a missing key.
      updateStat(mergedStatsMap.get(fileIdWithStat.getRight()), dvInfo.getOldDVs(), dvInfo.getNewDVName(), dvInfo.getSize());
    }
  }

  /** Result of merging the deletion vectors of one file id */
  private static class NewDVInfo {
    private final String fileId;
    private final List<StoragePath> oldDVs;
    private final String newDVName;
    private final int size;

    public NewDVInfo(String fileId, List<StoragePath> oldDVs, String newDVName, int size) {
      this.fileId = fileId;
      this.oldDVs = oldDVs;
      this.newDVName = newDVName;
      this.size = size;
    }

    public String getFileId() {
      return fileId;
    }

    public List<StoragePath> getOldDVs() {
      return oldDVs;
    }

    public String getNewDVName() {
      return newDVName;
    }

    public int getSize() {
      return size;
    }
  }

  private static List<StoragePath> getDvsByFileId(HoodieTable table, HoodieWriteStat stat, String fileId) {
    return stat.getDvFileStats().keySet().stream()
        .filter(name -> name.endsWith(".tmpbin") && FSUtils.getFileId(name).equals(fileId))
        .map(dv -> getFullDvPath(table, stat.getPartitionPath(), dv))
        .collect(Collectors.toList());
  }


  /**
   * A configured upsert shuffle parallelism of zero falls back to 100; the result never exceeds
   * the number of file ids, so 7 file ids with 200 configured gives 7.
   */
  private static int getParallelism(HoodieTable table, int fileIdsNum) {
    int upsertShuffleParallelism = table.getConfig().getUpsertShuffleParallelism();
    int recommendedParallelism = upsertShuffleParallelism == 0 ? DEFAULT_MERGE_PARALLELISM : upsertShuffleParallelism;
    return Math.min(fileIdsNum, recommendedParallelism);
  }

  private static void updateStat(HoodieWriteStat stat, List<StoragePath> dvs, String newDvName, int size) {
    if (stat == null) {
      return ;
    }
    for (StoragePath path : dvs) {
      // Old deletion vectors are removed by file name only, so a name that is absent is skipped
      // and a null map is tolerated.
      Option.ofNullable(stat.getDvFileStats()).map(stats -> stats.remove(path.getName()));
    }
    stat.addDV(newDvName, size);
  }

  @NotNull
  private static StoragePath getFullDvPath(HoodieTable table, String partitionPath, String dv) {
    return new StoragePath(String.join("/", table.getMetaClient().getBasePathV2().toString(), partitionPath, dv));
  }
}
