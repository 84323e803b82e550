/*
 * Supports writing files into a .tmp subdirectory and moving them to their final place at commit
 * time. A getMovingPaths variant first collects the absolute paths of files still in a .tmp
 * directory. It then rewrites each write stat's path to drop the .tmp segment, so the commit
 * records final locations. renameFinalDir afterwards moves each collected file up one directory.
 * The collecting must come before the rewriting, since afterwards no stat path points into .tmp.
 */
package org.apache.huawei.io;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.common.data.HoodieData;
import org.apache.hudi.common.engine.HoodieEngineContext;
import org.apache.hudi.common.model.HoodieCommitMetadata;
import org.apache.hudi.common.model.HoodieWriteStat;
import org.apache.spark.util.SerializableConfiguration;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveStyleWriteSupportUtils {
  private static Logger LOG = LoggerFactory.getLogger(HiveStyleWriteSupportUtils.class);

  public static void renameFinalDir(HoodieEngineContext context,
                                    Path basePath, List<Path> movingPaths,
                                    Configuration hadoopConf) {
    if (movingPaths == null) {
      return;
    }
    if (!movingPaths.isEmpty()) {
      LOG.info("mv tmp files to real name");
      // Hadoop's Configuration is not Serializable, so it is wrapped to be shipped with the
      // per-path task.
      SerializableConfiguration serializableConfiguration = new SerializableConfiguration(hadoopConf);
      context.foreach(movingPaths, tmpPath -> {
        // Each task opens the file system itself from the base path and the shipped configuration.
        FileSystem fs = basePath.getFileSystem(serializableConfiguration.value());
        // The target directory is the parent of the .tmp directory: base/p1/.tmp/f.parquet moves
        // to base/p1/f.parquet.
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
    // Only stats with a path whose parent directory name ends in .tmp are collected, resolved
    // against the base path.
    List<Path> movingPaths = metadata.getPartitionToWriteStats().entrySet()
        .stream().flatMap(entry -> entry.getValue().stream()
            .filter(f -> f.getPath() != null)
            .map(f -> new Path(basePath, f.getPath())))
        .filter(k -> k.getParent().toString().endsWith(".tmp"))
        .collect(Collectors.toList());
    metadata.getPartitionToWriteStats().entrySet()
        .stream().forEach(entry -> entry.getValue().forEach(writeStat -> {
          if (writeStat.getPath() != null && writeStat.getPath().contains(".tmp")) {
            writeStat.setPath(trimTmpPath(writeStat.getPath()));
          }
        }));
    return movingPaths;
  }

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
    // Runs after the list is built, since it rewrites the stat paths in place.
    fixWriteStatuses(writeStatuses);
    return movingPaths;
  }

  public static HoodieData<WriteStatus> fixWriteStatuses(HoodieData<WriteStatus> writeStatuses) {
    return writeStatuses.map(HiveStyleWriteSupportUtils::fixWriteStatus);
  }

  private static void fixWriteStatuses(List<WriteStatus> writeStatuses) {
    writeStatuses.forEach(HiveStyleWriteSupportUtils::fixWriteStatus);
  }

  private static WriteStatus fixWriteStatus(WriteStatus writeStatus) {
    HoodieWriteStat writeStat = writeStatus.getStat();
    if (writeStat.getPath() != null && writeStat.getPath().contains(".tmp")) {
      writeStat.setPath(trimTmpPath(writeStat.getPath()));
    }
    return writeStatus;
  }

  private static String trimTmpPath(String path) {
    // A relative path starting in .tmp, such as .tmp/f.parquet, becomes f.parquet; otherwise each
    // /.tmp is removed, so p1/.tmp/f.parquet becomes p1/f.parquet.
    if (path.startsWith(".tmp")) {
      return path.replace(".tmp/", "");
    } else {
      return path.replace("/.tmp", "");
    }
  }
}
