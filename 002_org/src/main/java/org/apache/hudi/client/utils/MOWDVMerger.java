package org.apache.hudi.client.utils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.client.transaction.TransactionManager;
import org.apache.hudi.client.transaction.lock.LockManager;
import org.apache.hudi.common.data.HoodieData;
import org.apache.hudi.common.deletionvector.DeletionVectorStore;
import org.apache.hudi.common.deletionvector.DeletionVectorStoreUtils;
import org.apache.hudi.common.engine.HoodieEngineContext;
import org.apache.hudi.common.fs.FSUtils;
import org.apache.hudi.common.model.HoodieCommitMetadata;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.model.HoodieWriteStat;
import org.apache.hudi.common.model.IOType;
import org.apache.hudi.common.table.timeline.HoodieActiveTimeline;
import org.apache.hudi.common.util.HoodieTimer;
import org.apache.hudi.common.util.IOUtils;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.PathWithFileSystem;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.config.HoodieLockConfig;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieIOException;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.table.HoodieTable;
import org.apache.hudi.table.action.HoodieWriteMetadata;
import org.apache.hudi.table.marker.WriteMarkers;
import org.apache.hudi.table.marker.WriteMarkersFactory;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges the deletion vectors written in a commit of a merge-on-write table with the latest deletion vectors
 * of the same file ids, under a dedicated lock.
 *
 * @param <O> The data containing the status of the write operation.
 */
public abstract class MOWDVMerger<O> {

  private static final Logger LOG = LoggerFactory.getLogger(MOWDVMerger.class);
  /**
   * ZooKeeper base path of the lock used while merging deletion vectors.
   */
  private static final String ZK_DV_MERGER_LOCK_PATH = "/hudi/dv_merger_lock";
  private static final int DEFAULT_MERGE_PARALLELISM = 100;
  private final LockManager lockManager;

  public MOWDVMerger(HoodieWriteConfig config, HoodieStorage storage) {
    lockManager = getLockManager(config, storage);
  }

  @NotNull
  private static LockManager getLockManager(HoodieWriteConfig config, HoodieStorage storage) {
    FileSystem fs = (FileSystem) storage.getFileSystem();
    HoodieWriteConfig compLockConfig = TransactionManager.setLockCommonConfig(config, fs);

    // NOTE: Make sure to override both lock-key and zk-path
    String basePath = TransactionManager.getBasePath(compLockConfig, fs);
    String lockKey = basePath.replaceAll("/|:", "_") + "_dv_merger";
    compLockConfig.setValue(HoodieLockConfig.LOCK_KEY, lockKey);
    // Both the key and the ZooKeeper base path are overridden; changing only one would let this
    // lock share a node with the table's regular transaction lock.
    compLockConfig.setValue(HoodieLockConfig.ZK_BASE_PATH, ZK_DV_MERGER_LOCK_PATH);
    return new LockManager(compLockConfig, fs);
  }

  protected void updateCommitMetadata(Option<HoodieCommitMetadata> metadata, List<WriteStatus> statuses) {
    // Existing write stats are replaced, not merged, so the metadata reflects exactly the merged
    // statuses.
    if (metadata.isPresent()) {
      metadata.get().getPartitionToWriteStats().clear();
      for (WriteStatus stat : statuses) {
        metadata.get().addWriteStat(stat.getPartitionPath(), stat.getStat());
      }
    }
  }

  /**
   * Aggregates write statuses in the target commit and adds the updated deletion vectors in the commit stats.
   *
   * @param table           the table being updated.
   * @param result          the write result containing the statuses and the commit stats.
   * @param context         the engine context.
   * @param commitTime      the commit time.
   */
  public abstract void mergeDVByWriteStatus(HoodieTable table, HoodieWriteMetadata<O> result, HoodieEngineContext context, String commitTime);

  /**
   * Aggregates the deletion vectors related to the write stats in the commit without updating anything in commit metadata.
   *
   * @param table      the table being updated.
   * @param stats      the list specifying the names of the deletion vector files and the file id to aggregate.
   * @param commitTime The commit time.
   * @param context    the engine context.
   */
  private List<HoodieWriteStat> mergeDVByWriteStats(HoodieTable table, List<HoodieWriteStat> stats, String commitTime, HoodieEngineContext context) {
    if (isNotMOW(table)) {
      return stats;
    }

    // The latest deletion vectors are listed only after the lock is held, so no concurrent merge
    // can publish a newer file between the listing and the merge.
    try {
      lock();
      // query the latest deletion vectors in each partition
      Set<String> partitions = stats.stream().map(HoodieWriteStat::getPartitionPath).collect(Collectors.toSet());
      Map<String, List<String>> dvsByPartitions = getDvsByPartitions(partitions, table.getMetaClient().getBasePathV2(), table.getStorage());
      mergeDVByWriteStats(table, stats, dvsByPartitions, commitTime, null, context);
    } finally {
      // Unlock runs in finally so a failed listing or merge never leaves the table's merger lock
      // held.
      lockManager.unlock();
    }
    return stats;
  }

  private void lock() {
    HoodieTimer timer = HoodieTimer.start();
    lockManager.lock();
    LOG.info("Lock acquired in " + timer.endTimer() + " ms");
  }

  /**
   * Aggregates the deletion vectors in the commit, updating the commit stats and write statuses.
   *
   * @param table           the table being updated.
   * @param writeStatuses   the list containing the commit statuses.
   * @param metadata        the commit metadata containing the write stats.
   * @param commitTime      The commit time.
   * @param mergedStats     the list that stores the commit stats added in the results.
   * @param context         the engine context.
   * @return the updated write statuses.
   */
  public HoodieData<WriteStatus> mergeDVByWriteStatus(
      HoodieTable table,
      HoodieData<WriteStatus> writeStatuses,
      HoodieEngineContext context,
      Option<HoodieCommitMetadata> metadata,
      String commitTime,
      List<HoodieWriteStat> mergedStats) {
    if (isNotMOW(table)) {
      return writeStatuses;
    }

    // With no write statuses, the caller's merged stats are merged in place; the statuses are
    // returned unchanged.
    if (writeStatuses.isEmpty()) {
      mergeDVByWriteStats(table, mergedStats, commitTime, context);
      return writeStatuses;
    }

    // Statuses are collected to the driver because the merge runs under a single lock and must see
    // every stat at once.
    List<WriteStatus> statuses = mergeDVInternal(table, writeStatuses.collectAsList(), commitTime, mergedStats, context);

    updateCommitMetadata(metadata, statuses);

    // The merged statuses are re-wrapped so callers keep getting an engine dataset.
    return context.parallelize(statuses);
  }

  public List<WriteStatus> mergeDV(HoodieTable table, List<WriteStatus> writeStatuses, String commitTime, HoodieEngineContext context) {
    if (isNotMOW(table)) {
      return writeStatuses;
    }

    return mergeDVInternal(table, writeStatuses, commitTime, null, context);
  }

  protected static boolean isNotMOW(HoodieTable table) {
    // Only merge-on-write tables carry deletion vectors to merge; every public entry point returns
    // its input untouched otherwise.
    return !table.getMetaClient().getTableType().equals(HoodieTableType.MERGE_ON_WRITE);
  }

  protected List<WriteStatus> mergeDVInternal(
      HoodieTable table,
      List<WriteStatus> writeStatuses,
      String commitTime,
      @Nullable List<HoodieWriteStat> mergedStats,
      HoodieEngineContext context) {
    try {
      lock();

      // query the latest deletion vectors in each partition
      Set<String> partitions = writeStatuses.stream().map(WriteStatus::getPartitionPath).collect(Collectors.toSet());
      Map<String, List<String>> dvsByPartitions = getDvsByPartitions(partitions, table.getMetaClient().getBasePathV2(), table.getStorage());
      List<HoodieWriteStat> stats = writeStatuses.stream().map(WriteStatus::getStat).collect(Collectors.toList());
      mergeDVByWriteStats(table, stats, dvsByPartitions, commitTime, mergedStats, context);
    } finally {
      lockManager.unlock();
    }

    return writeStatuses;
  }

  @NotNull
  public static Map<String, List<String>> getDvsByPartitions(Set<String> partitions, StoragePath basePath, HoodieStorage storage) {
    Map<String, List<String>> dvsByPartitions = partitions.stream()
        .collect(Collectors.toMap(
            partition -> partition,
            partition -> {
              try {
                // Each partition is listed once, even when many stats share it, because the keys
                // come from a set.
                return FSUtils.getAllLatestDVFilesInPartition(storage, new StoragePath(basePath + "/" + partition))
                    .stream()
                    .map(path -> path.getPath().toUri().toString())
                    .collect(Collectors.toList());
              } catch (IOException e) {
                throw new HoodieIOException("Failed to get list of deletion vectors in partition", e);
              }
            }
        ));
    return dvsByPartitions;
  }

  /**
   * Aggregates the deletion vectors in the commit, updating the commit stats.
   *
   * @param table          the table being updated.
   * @param stats          the list containing the commit stats.
   * @param dvsByPartitions the map that records the latest deletion vector files in each partition.
   * @param commitTime     the commit time.
   * @param context        the engine context.
   */
  private void mergeDVByWriteStats(HoodieTable table, List<HoodieWriteStat> stats, Map<String, List<String>> dvsByPartitions,
                                   String commitTime, @Nullable List<HoodieWriteStat> mergedStats, HoodieEngineContext context) {
    /*
        Index the merged stats so that the matching one can be looked up for each write stat.
     */
    Map<HoodieWriteStat, HoodieWriteStat> mergedStatsMap = Option.ofNullable(mergedStats)
        .map(m -> m.stream().collect(Collectors.toMap(s -> s, s -> s)))
        .orElse(Collections.emptyMap());
    // Only ".tmpbin" entries of stats with a path are merged; a stat naming the same file id twice
    // yields one pair after distinct.
    List<Pair<String, HoodieWriteStat>> fileIdsWithStat =
        stats.stream()
            .filter(stat -> stat.getDvFileStats() != null && !stat.getDvFileStats().isEmpty() && stat.getPath() != null)
            // keep one element when a stat contains the same file id more than once.
            .flatMap(stat -> stat.getDvFileStats().keySet().stream().filter(name -> name.endsWith(".tmpbin")).map(name -> Pair.of(FSUtils.getFileId(name), stat)))
            .distinct()
            .collect(Collectors.toList());

    if (fileIdsWithStat.isEmpty()) {
      /*
          Skipping if no fileId matched the predicate in the commit.
       */
      return;
    }
    /*
        Begin parallel aggregation.
     */
    List<NewDVInfo> newDVs = context.parallelize(fileIdsWithStat, getParallelism(table, fileIdsWithStat.size()))
        .map(fileIdWithStat -> {
          // Markers and the store are created inside the task because it may run on a remote
          // executor.
          WriteMarkers writeMarkers = WriteMarkersFactory.get(table.getConfig().getMarkersType(), table, commitTime);
          DeletionVectorStore dvStore = DeletionVectorStore.createInstance(table.getStorage());
          String fileId = fileIdWithStat.getLeft();
          HoodieWriteStat stat = fileIdWithStat.getRight();
          List<StoragePath> dvs = getDvsByFileId(table, stat, fileId);
          Set<String> dvFullNames = stat.getDvFileStats().keySet();
          /*
              Append the latest deletion vector in the table for the file id to aggregate.
           */
          String writeToken = FSUtils.getWriteTokenFromBaseFile(stat.getPath());
          Option<String> dv = Option.empty();
          if (dvsByPartitions.containsKey(stat.getPartitionPath())) {
            // The first matching path in sorted order is taken as the latest table deletion vector
            // for this file id; the match is on the exact file id of the file name.
            dv = Option.fromJavaOptional(dvsByPartitions.get(stat.getPartitionPath()).stream()
                .filter(path -> FSUtils.getFileId(path.substring(path.lastIndexOf('/') + 1)).equals(fileId))
                .sorted()
                .findFirst());
          }

          if (dv.isPresent()) {
            dvs.add(new StoragePath(dv.get()));
          }
          /*
              Write the aggregated deletion vectors to a new file.
           */
          String baseFile = Option.fromJavaOptional(dvFullNames.stream().filter(s -> s.startsWith(fileId)).findFirst()).get();
          String newDvFileName = FSUtils.makeDVFileName(baseFile, HoodieActiveTimeline.createNewInstantTime(), writeToken);
          // The marker is created before the file is written so a failed commit can find and roll
          // back the new file.
          writeMarkers.create(stat.getPartitionPath(), newDvFileName, IOType.MERGE);
          PathWithFileSystem newDv = new PathWithFileSystem(getFullDvPath(table, stat.getPartitionPath(), newDvFileName), table.getStorage());

          return IOUtils.tryWithResource(() -> dvStore.createWriter(newDv, false),
              (DeletionVectorStoreUtils.Writer writer) -> {
                List<PathWithFileSystem> dvPaths = dvs.stream().map(s -> new PathWithFileSystem(s, table.getStorage())).collect(Collectors.toList());
                // The returned size is recorded in the write stats as the new deletion vector's
                // size.
                int size = writer.mergeDVOnWrite(dvPaths, "", null);
                return new NewDVInfo(fileId, dvs, newDv.path().getName(), size);
              });
        }).collectAsList();

    /*
        Update the stats.
     */
    for (int i = 0; i < fileIdsWithStat.size(); i++) {
      Pair<String, HoodieWriteStat> fileIdWithStat = fileIdsWithStat.get(i);
      NewDVInfo dvInfo = newDVs.get(i);
      updateStat(fileIdWithStat.getRight(), dvInfo.getOldDVs(), dvInfo.getNewDVName(), dvInfo.getSize());
      // The merged-stats copy is looked up by stat equality and skipped when absent.
      updateStat(mergedStatsMap.get(fileIdWithStat.getRight()), dvInfo.getOldDVs(), dvInfo.getNewDVName(), dvInfo.getSize());
    }
  }

  private static List<StoragePath> getDvsByFileId(HoodieTable table, HoodieWriteStat stat, String fileId) {
    return stat.getDvFileStats().keySet().stream()
        .filter(name -> name.endsWith(".tmpbin") && FSUtils.getFileId(name).equals(fileId))
        .map(dv -> getFullDvPath(table, stat.getPartitionPath(), dv))
        .collect(Collectors.toList());
  }

  private static int getParallelism(HoodieTable table, int fileIdsNum) {
    int upsertShuffleParallelism = table.getConfig().getUpsertShuffleParallelism();
    // An upsert parallelism of 0 falls back to 100; the result never exceeds the number of file
    // ids, e.g. 7 ids and 200 gives 7.
    int recommendedParallelism = upsertShuffleParallelism == 0 ? DEFAULT_MERGE_PARALLELISM : upsertShuffleParallelism;
    return Math.min(fileIdsNum, recommendedParallelism);
  }

  private static void updateStat(HoodieWriteStat stat, List<StoragePath> dvs, String newDvName, int size) {
    if (stat == null) {
      /*
          No stat to update, e.g. no matching merged stat.
       */
      return;
    }
    /*
        Remove the old deletion vectors from the write stat.
     */
    for (StoragePath path : dvs) {
      // Old entries are removed by bare file name, matching the keys used in the deletion vector
      // stats map.
      Option.ofNullable(stat.getDvFileStats()).map(stats -> stats.remove(path.getName()));
    }

    /*
        Add the merged deletion vector with its size.
     */
    stat.addDV(newDvName, size);
  }

  /**
   * Gets the full dv path given its partition path and file name.
   */
  @NotNull
  private static StoragePath getFullDvPath(HoodieTable table, String partitionPath, String dv) {
    return new StoragePath(String.join("/", table.getMetaClient().getBasePathV2().toString(), partitionPath, dv));
  }

  /**
   * POJO that records, for a file id, the merged deletion vectors, the new deletion vector name and the size
   * returned by the merge.
   */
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
}
