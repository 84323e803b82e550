/*
 * Merges deletion-vector (DV) files after writes on MERGE_ON_WRITE tables; on any other table type
 * every public entry returns without changes. Each entry collects the partitions touched and lists
 * the latest DV files already in each one. mergeDVByWriteStats then combines each stat's temporary
 * ".tmpbin" DVs, plus a matching existing DV, into one newly named DV file and registers a MERGE
 * marker for that name. The stats, and matching entries in an optional mergedStats list, are
 * rewritten in place to refer to the new DV. Callers' commit metadata is rebuilt from the same
 * statuses.
 */
package org.apache.hudi.client.utils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.hudi.client.WriteStatus;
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
import org.apache.hudi.common.util.IOUtils;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.PathWithFileSystem;
import org.apache.hudi.exception.HoodieIOException;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.table.HoodieTable;
import org.apache.hudi.table.action.HoodieWriteMetadata;
import org.apache.hudi.table.marker.WriteMarkersFactory;
import org.jetbrains.annotations.NotNull;

/**
 * MOW utils for DV.
 */
public class MOWUtils {
  /**
   * Clears the partition-to-stats map and refills it from the statuses, so the metadata lists the
   * stats as rewritten by the merge. Nothing happens when no metadata is present.
   */
  private static void updateCommitMetadata(Option<HoodieCommitMetadata> metadata, List<WriteStatus> statuses) {
    if (metadata.isPresent()) {
      metadata.get().getPartitionToWriteStats().clear();
      for (WriteStatus stat : statuses) {
        metadata.get().addWriteStat(stat.getPartitionPath(), stat.getStat());
      }
    }
  }

  public static void mergeDVByWriteStatus(HoodieTable table, HoodieWriteMetadata<HoodieData<WriteStatus>> result, HoodieEngineContext context, String commitTime) {
    if (isNotMOW(table)) {
      return;
    }
    // collectAsList brings every status to the driver, and the merge runs there one stat at a
    // time.
    List<WriteStatus> statuses = mergeDVInternal(table, result.getWriteStatuses().collectAsList(), commitTime, null);

    updateCommitMetadata(result.getCommitMetadata(), statuses);

    // Both the stats list and the statuses are replaced so they match the rewritten stats; the
    // statuses are parallelized again.
    result.setWriteStats(statuses.stream().map(WriteStatus::getStat).collect(Collectors.toList()));
    result.setWriteStatuses(context.parallelize(statuses));
  }

  public static void mergeDVByWriteStatus(HoodieTable table, HoodieWriteMetadata<List<WriteStatus>> result, String commitTime) {
    if (isNotMOW(table)) {
      return;
    }
    List<WriteStatus> statuses = mergeDVInternal(table, result.getWriteStatuses(), commitTime, null);

    updateCommitMetadata(result.getCommitMetadata(), statuses);

    result.setWriteStats(statuses.stream().map(WriteStatus::getStat).collect(Collectors.toList()));
    result.setWriteStatuses(statuses);
  }

  private static List<HoodieWriteStat> mergeDVByWriteStats(HoodieTable table, List<HoodieWriteStat> stats, String commitTime) {
    if (isNotMOW(table)) {
      return stats;
    }
    // Used when there are no write statuses: partitions come from the given stats instead.
    Set<String> partitions = stats.stream().map(HoodieWriteStat::getPartitionPath).collect(Collectors.toSet());
    Map<String, List<String>> dvsByPartitions = partitions.stream().collect(Collectors.toMap(partition -> partition, partition -> {
      try {
        return FSUtils.getAllLatestDVFilesInPartition(
                table.getStorage(),
                new StoragePath(table.getMetaClient().getBasePathV2() + "/" + partition)
        ).stream().map(path -> path.getPath().toUri().toString()).collect(Collectors.toList());
      } catch (IOException e) {
        throw new HoodieIOException("Failed to merge DV", e);
      }
    }));
    // The stats are changed in place, and the same list object is returned.
    mergeDVByWriteStats(table, stats, dvsByPartitions, commitTime, null);
    return stats;
  }

  public static HoodieData<WriteStatus> mergeDVByWriteStatus(HoodieTable table,
                                  HoodieData<WriteStatus> writeStatuses,
                                  HoodieEngineContext context,
                                  Option<HoodieCommitMetadata> metadata, String commitTime, List<HoodieWriteStat> mergedStats) {
    if (isNotMOW(table)) {
      return writeStatuses;
    }
    // With no write statuses, the merge runs directly on mergedStats and the metadata is not
    // rebuilt.
    if (writeStatuses.isEmpty()) {
      mergeDVByWriteStats(table, mergedStats, commitTime);
      return writeStatuses;
    }
    List<WriteStatus> statuses = mergeDVInternal(table, writeStatuses.collectAsList(), commitTime, mergedStats);
    updateCommitMetadata(metadata, statuses);
    return context.parallelize(statuses);
  }

  public static List<WriteStatus> mergeDV(HoodieTable table, List<WriteStatus> writeStatuses, String commitTime) {
    if (isNotMOW(table)) {
      return writeStatuses;
    }
    return mergeDVInternal(table, writeStatuses, commitTime, null);
  }

  private static boolean isNotMOW(HoodieTable table) {
    return !table.getMetaClient().getTableType().equals(HoodieTableType.MERGE_ON_WRITE);
  }
  private static List<WriteStatus> mergeDVInternal(HoodieTable table, List<WriteStatus> writeStatuses, String commitTime, @Nullable List<HoodieWriteStat> mergedStats) {
    Set<String> partitions = writeStatuses.stream().map(WriteStatus::getPartitionPath).collect(Collectors.toSet());
    // The keys come from a set, so toMap sees no duplicates. A listing IOException in any
    // partition aborts the whole merge as HoodieIOException.
    Map<String, List<String>> dvsByPartitions = partitions.stream().collect(Collectors.toMap(partition -> partition, partition -> {
      try {
        return FSUtils.getAllLatestDVFilesInPartition(
                table.getStorage(),
                new StoragePath(table.getMetaClient().getBasePathV2() + "/" + partition)
        ).stream().map(path -> path.getPath().toUri().toString()).collect(Collectors.toList());
      } catch (IOException e) {
        throw new HoodieIOException("Failed to merge DV", e);
      }
    }));
    List<HoodieWriteStat> stats = writeStatuses.stream().map(WriteStatus::getStat).collect(Collectors.toList());
    mergeDVByWriteStats(table, stats, dvsByPartitions, commitTime, mergedStats);
    return writeStatuses;
  }

  private static void mergeDVByWriteStats(
          HoodieTable table,
          List<HoodieWriteStat> stats,
          Map<String, List<String>> dvsByPartitions,
          String commitTime,
          @Nullable List<HoodieWriteStat> mergedStats
  ) {
    // Maps each merged stat to itself, so get(stat) finds the equal entry in mergedStats. The map
    // is empty when mergedStats is null, which makes the second updateStat a no-op. Under the
    // toMap contract, two equal entries in mergedStats throw IllegalStateException.
    Map<HoodieWriteStat, HoodieWriteStat> mergedStatsMap = Option
            .ofNullable(mergedStats)
            .map(m -> m.stream().collect(Collectors.toMap(s -> s, s -> s))).orElse(Collections.emptyMap());
    for (HoodieWriteStat stat : stats) {
      // Stats without DVs have nothing to merge.
      if (stat.getDvFileStats() == null || stat.getDvFileStats().isEmpty()) {
        continue;
      }
      // Only DV names ending in ".tmpbin" take part, grouped by file id into full paths under the
      // partition.
      Map<String, List<PathWithFileSystem>> dvs = FSUtils.groupStoragePathsFilesByFileId(stat.getDvFileStats().keySet().stream()
              .filter(name -> name.endsWith(".tmpbin"))
              .map(dv -> new PathWithFileSystem(getFullDvPath(table, stat, dv), table.getStorage())).collect(Collectors.toList())
      );
      Set<String> dvFullNames = stat.getDvFileStats().keySet();
      for (String fileId : dvs.keySet()) {
        Option<String> dv = Option.empty();
        // Among the existing DVs of the partition, the lexicographically first path containing the
        // file id is added as one more input to the merge.
        if (dvsByPartitions.containsKey(stat.getPartitionPath())) {
          dv = Option.fromJavaOptional(
                  dvsByPartitions.get(stat.getPartitionPath()).stream()
                          .filter(path -> path.contains(fileId)).sorted().findFirst()
          );
        }
        if (dv.isPresent()) {
          PathWithFileSystem dvPath = new PathWithFileSystem(
                  new StoragePath(dv.get()),
                  table.getStorage()
          );
          dvs.get(fileId).add(dvPath);
        }
        // Expects at least one DV name in the stat to start with the file id; an empty Option
        // throws on get().
        String baseFile = Option.fromJavaOptional(
                dvFullNames.stream().filter(s -> s.startsWith(fileId)).findFirst()
        ).get();

        // The new name combines that DV name, a fresh instant time and the write token of the
        // stat's base file.
        String newDvFileName = FSUtils.makeDVFileName(baseFile, HoodieActiveTimeline.createNewInstantTime(), FSUtils.getWriteTokenFromBaseFile(stat.getPath()));
        // The marker is written under commitTime as a MERGE before the DV file itself is created.
        createMarkerFile(table, stat.getPartitionPath(), newDvFileName, commitTime);
        PathWithFileSystem newDv = new PathWithFileSystem(
                getFullDvPath(table, stat, newDvFileName),
                table.getStorage()
        );
        DeletionVectorStore dvStore = DeletionVectorStore.createInstance(table.getStorage());

        // tryWithResource closes the writer after the lambda. The size returned by mergeDVOnWrite
        // is recorded for the new DV in both the stat and its mergedStats counterpart.
        IOUtils.tryWithResource(() -> dvStore.createWriter(newDv, false), resource -> {
          DeletionVectorStoreUtils.Writer writer = (DeletionVectorStoreUtils.Writer) resource;
          int size = writer.mergeDVOnWrite(dvs.get(fileId), "", null);
          updateStat(stat, dvs, fileId, newDv, size);
          updateStat(mergedStatsMap.get(stat), dvs, fileId, newDv, size);
          return stat;
        });
      }
    }
  }

  private static void updateStat(HoodieWriteStat stat, Map<String, List<PathWithFileSystem>> dvs, String fileId, PathWithFileSystem newDv, int size) {
    if (stat == null) {
      return;
    }
    // Drop the entries of the merged DV files from the stat
    for (PathWithFileSystem path : dvs.get(fileId)) {
      Option.ofNullable(stat.getDvFileStats()).map(stats -> stats.remove(path.path().getName()));
    }
    stat.addDV(newDv.path().getName(), size);
  }

  @NotNull
  private static StoragePath getFullDvPath(HoodieTable table, HoodieWriteStat stat, String dv) {
    return new StoragePath(
            String.join(
                    "/",
                    table.getMetaClient().getBasePathV2().toString(),
                    stat.getPartitionPath(),
                    dv
            )
    );
  }

   private static void createMarkerFile(HoodieTable table, String partitionPath, String newDvFileName, String commitTime) {
    WriteMarkersFactory.get(table.getConfig().getMarkersType(), table, commitTime)
            .create(partitionPath, newDvFileName, IOType.MERGE);
  }
}
