/*
 * Moves data files that writers placed in a ".tmp" subdirectory up into the directory above it,
 * and rewrites the recorded write-stat paths so they name that final location. The getMovingPaths
 * overloads first collect the absolute paths of files whose parent directory ends in ".tmp", then
 * strip the ".tmp" segment from each stat path in place. renameFinalDir then renames each
 * collected path. Collection must come before trimming, because once trimmed the stat paths no
 * longer contain ".tmp".
 */
package org.apache.huawei.io;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.common.data.HoodieData;
import org.apache.hudi.common.engine.HoodieEngineContext;
import org.apache.hudi.common.function.SerializableConsumer;
import org.apache.hudi.common.model.HoodieCommitMetadata;
import org.apache.hudi.common.model.HoodieWriteStat;
import org.apache.spark.util.SerializableConfiguration;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveStyleWriteSupportUtils {
  private static Logger LOG = LoggerFactory.getLogger(HiveStyleWriteSupportUtils.class);
  /**
   * A null list means getMovingPaths found no metadata or no statuses, so there is nothing to
   * rename.
   */
  public static void renameFinalDir(HoodieEngineContext context, Path basePath, List<Path> movingPaths, Configuration hadoopConf) {
    if (movingPaths == null) {
      return;
    }
    if (!movingPaths.isEmpty()) {
      LOG.info("mv tmp files to real name");

      SerializableConfiguration serializableConfiguration = new SerializableConfiguration(hadoopConf);
      // Parallelism is size/4+1, so 10 paths run with 3 tasks, and a single path still gets 1.
      context.foreach(movingPaths, (SerializableConsumer<Path> & Serializable) tmpPath -> {
        FileSystem fs = basePath.getFileSystem(serializableConfiguration.value());
        // The parent is the ".tmp" directory, so the grandparent is the target;
        // base/p1/.tmp/f.parquet is renamed to base/p1/f.parquet.
        Path realPath = tmpPath.getParent().getParent();
        if (!fs.rename(tmpPath, new Path(realPath, tmpPath.getName()))) {
          throw new IOException(String.format("Failed to mv %s to %s", tmpPath, realPath));
        }
        LOG.info(String.format("mv %s to %s", tmpPath, realPath));
      }, movingPaths.size() / 4 + 1);
      LOG.info("finished data write");
    }
  }

  @Nullable
  public static List<Path> getMovingPaths(Path basePath, HoodieCommitMetadata metadata) {
    if (metadata == null || metadata.getPartitionToWriteStats() == null) {
      return null;
    }

    // Only files whose immediate parent directory name ends in ".tmp" are collected, and stats
    // with a null path are skipped.
    List<Path> movingPaths = metadata.getPartitionToWriteStats().entrySet().stream()
        .flatMap(entry ->
            entry.getValue().stream().filter(f -> f.getPath() != null)
                .map(f -> new Path(basePath, f.getPath())))
        .filter(k -> k.getParent().toString().endsWith(".tmp"))
        .collect(Collectors.toList());

    // fix .tmp path here
    metadata.getPartitionToWriteStats().entrySet()
        .stream()
        .forEach(entry -> entry.getValue().forEach(writeStat -> {
          if (writeStat.getPath() != null && writeStat.getPath().contains(".tmp")) {
            writeStat.setPath(trimTmpPath(writeStat.getPath()));
          }
        }));

    return movingPaths;
  }

  /**
   * Returns null for null or empty input, which renameFinalDir treats as nothing to move.
   */
  public static List<Path> getMovingPaths(Path basePath, List<WriteStatus> writeStatuses) {
    if (writeStatuses == null || writeStatuses.isEmpty()) {
      return null;
    }

    List<Path> movingPaths = writeStatuses.stream()
        .map(WriteStatus::getStat)
        .filter(f -> f.getPath() != null)
        .map(f -> new Path(basePath, f.getPath()))
        .filter(k -> k.getParent().toString().endsWith(".tmp"))
        .collect(Collectors.toList());

    fixWriteStatuses(writeStatuses);

    return movingPaths;
  }

  /**
   * Trimming runs inside the map over each status, so the returned HoodieData carries the
   * rewritten paths.
   */
  public static HoodieData<WriteStatus> fixWriteStatuses(HoodieData<WriteStatus> writeStatuses) {
    // fix .tmp path here
    return writeStatuses.map(HiveStyleWriteSupportUtils::fixWriteStatus);
  }

  private static void fixWriteStatuses(List<WriteStatus> writeStatuses) {
    // fix .tmp path here
    writeStatuses.forEach(HiveStyleWriteSupportUtils::fixWriteStatus);
  }

  private static WriteStatus fixWriteStatus(WriteStatus writeStatus) {
    HoodieWriteStat writeStat = writeStatus.getStat();
    // The contains check matches ".tmp" anywhere in the path, which is broader than the endsWith
    // filter used when collecting.
    if (writeStat.getPath() != null && writeStat.getPath().contains(".tmp")) {
      writeStat.setPath(trimTmpPath(writeStat.getPath()));
    }

    return writeStatus;
  }

  private static String trimTmpPath(String path) {
    // A path starting with ".tmp" loses its leading ".tmp/" prefix. Otherwise every "/.tmp"
    // occurrence is removed, so p1/.tmp/f.parquet becomes p1/f.parquet.
    if (path.startsWith(".tmp")) {
      return path.replace(".tmp/", "");
    }
    return path.replace("/.tmp", "");
  }
}
