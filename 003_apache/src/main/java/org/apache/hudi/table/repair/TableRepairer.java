package org.apache.hudi.table.repair;

import org.apache.hudi.client.common.HoodieSparkEngineContext;
import org.apache.hudi.common.fs.FSUtils;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.table.timeline.HoodieActiveTimeline;
import org.apache.hudi.common.table.timeline.HoodieArchivedTimeline;
import org.apache.hudi.common.table.timeline.HoodieInstant;
import org.apache.hudi.common.table.timeline.HoodieTimeline;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.hadoop.fs.HadoopFSUtils;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.StorageConfiguration;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.storage.StoragePathInfo;
import org.apache.hudi.table.HoodieSparkTable;
import org.apache.hudi.table.HoodieTable;
import org.apache.hudi.table.marker.MarkerBasedRollbackUtils;
import org.apache.hudi.table.marker.WriteMarkers;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.api.java.JavaSparkContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import scala.Tuple2;

/**
 * Finds the base and log files of a table that no completed instant of its timeline wrote, such as
 * those left behind by failed writes, and moves them out of the table into a backup directory, or
 * puts the files of a backup back. The clean_file procedure runs it.
 */
public class TableRepairer {

  public enum Mode {
    /** Lists the files that REPAIR would move, touching nothing. */
    DRY_RUN,
    /** Moves the files into the backup path, keeping their path relative to the table. */
    REPAIR,
    /** Moves the files of the backup path back into the table. */
    UNDO,
    /** Lists the backups under the backup path. */
    QUERY
  }

  private final JavaSparkContext jsc;
  private final String basePath;
  private final Mode mode;
  private final String startInstantTime;
  private final String endInstantTime;
  private final String backupPath;
  private final int parallelism;
  private final boolean assumeDatePartitioning;
  private final Configuration hadoopConf;

  /**
   * @param startInstantTime first instant whose files are checked, or null for no lower bound
   * @param endInstantTime   last instant whose files are checked, or null for no upper bound
   */
  public TableRepairer(JavaSparkContext jsc, String basePath, Mode mode, String startInstantTime, String endInstantTime,
                       String backupPath, int parallelism, boolean assumeDatePartitioning, Option<Configuration> hadoopConf) {
    this.jsc = jsc;
    this.basePath = basePath;
    this.mode = mode;
    this.startInstantTime = startInstantTime;
    this.endInstantTime = endInstantTime;
    this.backupPath = backupPath;
    this.parallelism = parallelism;
    this.assumeDatePartitioning = assumeDatePartitioning;
    this.hadoopConf = hadoopConf.orElse(jsc.hadoopConfiguration());
  }

  /**
   * @return one (path, result) pair for each file or backup the mode handled
   */
  public List<Tuple2<String, String>> run() throws IOException {
    switch (mode) {
      case QUERY:
        return listBackups();
      case UNDO:
        return moveFiles(listFiles(new Path(backupPath)), backupPath, basePath, "restored");
      case REPAIR:
        return moveFiles(findDanglingFiles(), basePath, backupPath, "backed up");
      default:
        return findDanglingFiles().stream().map(f -> new Tuple2<>(f, "to be backed up")).collect(Collectors.toList());
    }
  }

  /**
   * The files, relative to the table's base path, that no completed instant lists and no pending instant writes.
   */
  private List<String> findDanglingFiles() throws IOException {
    HoodieTableMetaClient metaClient = HoodieTableMetaClient.builder()
        .setConf(HadoopFSUtils.getStorageConfWithCopy(hadoopConf)).setBasePath(basePath).build();
    HoodieStorage storage = metaClient.getStorage();
    HoodieSparkEngineContext context = new HoodieSparkEngineContext(jsc);
    List<StoragePath> files = new ArrayList<>();
    for (String partition : FSUtils.getAllPartitionPaths(context, storage, basePath, false, assumeDatePartitioning)) {
      for (StoragePathInfo info : FSUtils.getAllDataFilesInPartition(storage, FSUtils.constructAbsolutePath(basePath, partition))) {
        files.add(info.getPath());
      }
    }
    HoodieActiveTimeline activeTimeline = metaClient.getActiveTimeline();
    HoodieArchivedTimeline archivedTimeline = metaClient.getArchivedTimeline();
    archivedTimeline.loadCompletedInstantDetailsInMemory();
    // a log file bears its base instant, while a later delta commit lists it: gather what every completed instant lists
    Set<String> written = new HashSet<>();
    for (HoodieTimeline timeline : Arrays.asList(activeTimeline, archivedTimeline)) {
      for (HoodieInstant instant : timeline.filterCompletedInstants().getInstants()) {
        written.addAll(RepairUtils.getBaseAndLogFilePathsFromTimeline(timeline, instant).orElse(Collections.emptySet()));
      }
    }
    HoodieTable table = HoodieSparkTable.create(HoodieWriteConfig.newBuilder().withPath(basePath).build(), context, metaClient);
    for (HoodieInstant instant : activeTimeline.filterInflightsAndRequested().getInstants()) {
      for (String marker : MarkerBasedRollbackUtils.getAllMarkerPaths(table, context, instant.getTimestamp(), parallelism)) {
        written.add(WriteMarkers.stripMarkerSuffix(marker));
      }
    }
    List<String> dangling = new ArrayList<>();
    Map<String, List<String>> filesByInstant = new TreeMap<>(RepairUtils.tagInstantsOfBaseAndLogFiles(basePath, files));
    for (Map.Entry<String, List<String>> entry : filesByInstant.entrySet()) {
      String instant = entry.getKey();
      if ((startInstantTime == null || instant.compareTo(startInstantTime) >= 0)
          && (endInstantTime == null || instant.compareTo(endInstantTime) <= 0)) {
        entry.getValue().stream().filter(file -> !written.contains(file)).forEach(dangling::add);
      }
    }
    return dangling;
  }

  /** The files under the directory, relative to it. */
  private List<String> listFiles(Path dir) throws IOException {
    FileSystem fs = dir.getFileSystem(hadoopConf);
    String root = fs.makeQualified(dir).toUri().getPath();
    List<String> files = new ArrayList<>();
    org.apache.hadoop.fs.RemoteIterator<org.apache.hadoop.fs.LocatedFileStatus> it = fs.listFiles(dir, true);
    while (it.hasNext()) {
      String path = it.next().getPath().toUri().getPath();
      files.add(path.substring(root.length() + 1));
    }
    return files;
  }

  private List<Tuple2<String, String>> listBackups() throws IOException {
    Path dir = new Path(backupPath);
    FileSystem fs = dir.getFileSystem(hadoopConf);
    List<Tuple2<String, String>> backups = new ArrayList<>();
    if (fs.exists(dir)) {
      for (org.apache.hadoop.fs.FileStatus status : fs.listStatus(dir)) {
        if (status.isDirectory()) {
          backups.add(new Tuple2<>(status.getPath().toString(), "backup"));
        }
      }
    }
    return backups;
  }

  /**
   * Moves each file, given relative to {@code from}, to the same relative path under {@code to}.
   */
  private List<Tuple2<String, String>> moveFiles(List<String> files, String from, String to, String done) {
    if (files.isEmpty()) {
      return new ArrayList<>();
    }
    StorageConfiguration<Configuration> conf = HadoopFSUtils.getStorageConfWithCopy(hadoopConf);
    return new HoodieSparkEngineContext(jsc).map(files, file -> {
      Path source = new Path(from, file);
      Path target = new Path(to, file);
      FileSystem fs = source.getFileSystem(conf.unwrap());
      fs.mkdirs(target.getParent());
      return new Tuple2<>(target.toString(), fs.rename(source, target) ? done : "failed");
    }, Math.max(1, Math.min(parallelism, files.size())));
  }
}
