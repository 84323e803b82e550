/*
 * Reads Hudi base files through the copy-on-write reader while dropping rows whose positions are
 * set in a deletion bitmap. The commit range comes from the start and end commit options. On each
 * open, the final deletion bitmap for that base file within the closed range is loaded. reachedEnd
 * pulls rows from the parent until one is not deleted and caches it, and nextRecord only hands
 * that cached row out. Each split spans one whole file from offset zero.
 */
package org.apache.hudi.table.format.mow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.fs.FileInputSplit;
import org.apache.flink.core.fs.Path;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hudi.common.deletionvector.DeletionVectorFileUtils;
import org.apache.hudi.common.deletionvector.RoaringBitmapArray;
import org.apache.hudi.common.table.log.InstantRange;
import org.apache.hudi.configuration.FlinkOptions;
import org.apache.hudi.hadoop.fs.HadoopFSUtils;
import org.apache.hudi.source.ExpressionPredicates;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.HoodieStorageUtils;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.table.format.InternalSchemaManager;
import org.apache.hudi.table.format.cow.CopyOnWriteInputFormat;

public class MergeOnWriteInputFormat extends CopyOnWriteInputFormat {
  /**
   * Null when the start commit option is "earliest", so the range is built with a null start
   * instant.
   */
  private final String minCommit;
  private final String maxCommit;
  /**
   * Deletion bitmap of the split currently open; it is replaced on every open.
   */
  private RoaringBitmapArray dvArray;
  /**
   * Row found by the last reachedEnd call that was not deleted; nextRecord returns it.
   */
  private RowData currentRecord;

  public MergeOnWriteInputFormat(Path[] paths, String[] fullFieldNames, DataType[] fullFieldTypes, int[] selectedFields,
                                 String partDefaultName, String partPathField, boolean hiddenPartitioningEnabled,
                                 String hiddenPartitioningRule, boolean hiveStylePartitioning,
                                 List<ExpressionPredicates.Predicate> predicates, long limit, Configuration flinkConf,
                                 org.apache.hadoop.conf.Configuration conf, boolean utcTimestamp,
                                 InternalSchemaManager internalSchemaManager) {
    super(paths, fullFieldNames, fullFieldTypes, selectedFields,
        partDefaultName, partPathField, hiddenPartitioningEnabled, hiddenPartitioningRule,
        hiveStylePartitioning, predicates, limit, flinkConf, conf, utcTimestamp, internalSchemaManager);
    minCommit = Objects.equals(flinkConf.getString(FlinkOptions.READ_START_COMMIT), "earliest")
        ? null
        : flinkConf.getString(FlinkOptions.READ_START_COMMIT);
    maxCommit = flinkConf.getString(FlinkOptions.READ_END_COMMIT);
  }

  @Override
  public void open(FileInputSplit fileSplit) throws IOException {
    super.open(fileSplit);
    // The storage handle is built from the split's own path URI, so it matches that file's scheme.
    HoodieStorage storage = HoodieStorageUtils.getStorage(
        fileSplit.getPath().toUri().toString(),
        HadoopFSUtils.getStorageConf(conf.conf()));
    // CLOSE_CLOSE includes both boundary commits, and nullableBoundary lets either commit be null.
    dvArray = DeletionVectorFileUtils.getFinalDVForBaseFileInInstantRange(storage,
        new StoragePath(fileSplit.getPath().toUri()),
        InstantRange.builder()
            .rangeType(InstantRange.RangeType.CLOSE_CLOSE)
            .nullableBoundary(true)
            .startInstant(minCommit)
            .endInstant(maxCommit)
            .build());
  }

  @Override
  public boolean reachedEnd() {
    // Deleted rows come back as null and the loop keeps reading, so one reachedEnd call may
    // consume many rows. Callers must call reachedEnd before each nextRecord.
    while (!super.reachedEnd()) {
      // currentReadCount - 1 is used as the position of the row just read. For example, after the
      // third read, index 2 is checked in the bitmap.
      currentRecord = FlinkMergeOnWriteFormatUtil.getNextMowRecordByIndex(super.nextRecord(currentRecord), currentReadCount - 1, dvArray);
      if (currentRecord != null) {
        return false;
      }
    }
    return true;
  }

  @Override
  public RowData nextRecord(RowData reuse) {
    // Ignores reuse and returns the cached row, so two calls without reachedEnd in between return
    // the same row.
    return currentRecord;
  }

  @Override
  public FileInputSplit[] createInputSplits(int minNumSplits) throws IOException {
    List<FileInputSplit> inputSplits = new ArrayList<>();
    List<FileStatus> files = new ArrayList<>();
    for (Path path : getFilePaths()) {
      org.apache.hadoop.fs.Path hadoopPath = new org.apache.hadoop.fs.Path(path.toUri());
      FileSystem fs = HadoopFSUtils.getFs(hadoopPath.toString(), conf.conf());
      FileStatus pathFile = fs.getFileStatus(hadoopPath);
      if (pathFile.isDirectory()) {
        // Directory contents are gathered through addFilesInDir into the same file list.
        addFilesInDir(hadoopPath, files, true);
      } else {
        files.add(pathFile);
        pathFile.getLen();
      }
    }

    int splitNum = 0;
    for (FileStatus file : files) {
      FileSystem fs = HadoopFSUtils.getFs(file.getPath().toString(), conf.conf());
      // Gathers every host holding any block of the file, deduplicated by the set, as locality
      // hints for the split.
      final BlockLocation[] blocks = fs.getFileBlockLocations(file, 0, file.getLen());
      Set<String> hosts = new HashSet<>();
      for (BlockLocation block : blocks) {
        hosts.addAll(Arrays.asList(block.getHosts()));
      }
      // Split numbers count from 0 in file order, and each split covers the file's full length.
      FileInputSplit fis = new FileInputSplit(splitNum++, new Path(file.getPath().toUri()), 0, file.getLen(),
          hosts.toArray(new String[0]));
      inputSplits.add(fis);
    }
    return inputSplits.toArray(new FileInputSplit[0]);
  }
}
