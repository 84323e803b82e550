/*
 * Compacts merge-on-write file groups by copying the rows that survive in several old base files
 * into one new base file. Afterwards it carries deletions made by concurrent commits over to that
 * new file. compact reads each operation's merged deletion vector and writes a temporary DV
 * covering the rows it copies out. It then streams the surviving rows through one
 * HoodieMOWCompactionHandle. syncCompactionWithConcurrentUpdates regroups the plan with the same
 * record limit as getGroupedOperations, finds the new base file through the group number at the
 * end of its file id, and builds one bitmap and row count per later update timestamp, using row
 * counts read from Parquet footers.
 */
package org.apache.hudi.table.action.compact;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.avro.Schema;
import org.apache.hudi.avro.HoodieAvroUtils;
import org.apache.hudi.avro.model.HoodieCompactionPlan;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.common.deletionvector.DeletionVectorFileUtils;
import org.apache.hudi.common.deletionvector.DeletionVectorStore;
import org.apache.hudi.common.deletionvector.DeletionVectorStoreUtils;
import org.apache.hudi.common.deletionvector.RoaringBitmapArray;
import org.apache.hudi.common.engine.TaskContextSupplier;
import org.apache.hudi.common.fs.FSUtils;
import org.apache.hudi.common.model.CompactionOperation;
import org.apache.hudi.common.model.CompactionOperationGroup;
import org.apache.hudi.common.model.HoodieBaseFile;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieRecordLocation;
import org.apache.hudi.common.model.HoodieRecordPayload;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.table.log.InstantRange;
import org.apache.hudi.common.table.timeline.HoodieInstant;
import org.apache.hudi.common.table.timeline.HoodieTimeline;
import org.apache.hudi.common.util.CompactionUtils;
import org.apache.hudi.common.util.IOUtils;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.ParquetUtils;
import org.apache.hudi.common.util.PathWithFileSystem;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.common.util.ValidationUtils;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieCompactException;
import org.apache.hudi.exception.HoodieCompactionException;
import org.apache.hudi.io.HoodieMOWCompactionHandle;
import org.apache.hudi.io.HoodieMOWHandle;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.storage.StoragePathInfo;
import org.apache.hudi.table.HoodieCompactionHandler;
import org.apache.hudi.table.HoodieTable;
import org.jetbrains.annotations.NotNull;

import scala.Tuple2;
import scala.collection.JavaConverters;

/**
 * Compaction for Merge-On-Write (MOW) tables.
 */
public abstract class MOWHoodieCompactor<T extends HoodieRecordPayload, I, K, O> extends BaseHoodieCompactor<T, I, K, O> {
  /**
   * Execute compaction operations and report back status.
   * All operations of the group are written into one new base file by a single handle.
   */
  @Override
  public List<WriteStatus> compact(HoodieCompactionHandler compactionHandler, HoodieTableMetaClient metaClient, HoodieWriteConfig config,
                                   CompactionOperationGroup operationGroup, String instantTime, String maxInstantTime,
                                   Option<InstantRange> instantRange, TaskContextSupplier taskContextSupplier,
                                   CompactionExecutionHelper executionHelper) throws IOException {
    // A null or empty group is rejected up front, so the orElse fallback below never sees an empty
    // reduction from a valid call.
    ValidationUtils.checkArgument(operationGroup != null && operationGroup.getCompactionOperations().size() > 0, "Compaction operations must be not empty");
    final Schema readerSchema;
    // When an internal schema is configured, the writer schema is used as it is; otherwise the
    // Hoodie metadata fields are added, including the operation field when the config allows it.
    if (!StringUtils.isNullOrEmpty(config.getInternalSchema())) {
      readerSchema = new Schema.Parser().parse(config.getSchema());
    } else {
      readerSchema =
          HoodieAvroUtils.addMetadataFields(new Schema.Parser().parse(config.getSchema()), config.allowOperationMetadataField());
    }

    final String partitionPath = operationGroup.getPartitionPath();
    // The group number becomes the last dash-separated part of the new file id, which is what
    // getGroupId parses back later to find this file.
    final String newFileId = getFileId(operationGroup.getGroupId());
    final HoodieMOWCompactionHandle<?, ?, ?, ?> createHandle = new HoodieMOWCompactionHandle<>(config, instantTime, (HoodieTable) compactionHandler,
        partitionPath, newFileId, taskContextSupplier);
    // Stream.map is lazy, but reduce consumes every operation, so the DV file of each operation is
    // written during the reduce, before any record reaches the handle on the next step.
    List<WriteStatus> compactionResult = operationGroup.getCompactionOperations().stream()
        .map(operation -> {
          // The left side is the operation's base file, and the right side holds the positions
          // already deleted in it, merged from its deletion vectors.
          Pair<HoodieBaseFile, RoaringBitmapArray> baseFileAndDV = CompactionUtils.getMergedDVForBaseFile(operation, metaClient);
          // The handle gets the name and byte size of a DV that marks every row this compaction
          // copies out of the old base file.
          createHandle.addDvStat(createFullDVForBaseFile(metaClient.getStorage(), baseFileAndDV.getLeft(), baseFileAndDV.getRight(),
              instantTime, taskContextSupplier));
          // Each surviving record keeps the old base file's commit time and file id as its current
          // location before it is wrapped with key generation for the reader schema.
          return HoodieMOWHandle.getRecordStreamFilteredByDV(metaClient.getStorage(), baseFileAndDV.getLeft(), baseFileAndDV.getRight(), config)
              .map(rec -> setRecordLocation(rec, baseFileAndDV.getLeft()))
              .map(rec -> rec.wrapIntoHoodieRecordPayloadWithKeyGen(readerSchema, new Properties(), Option.empty()));
        }).reduce(Stream::concat)
        .map(s -> {
          // All records of the group go through the single handle in operation order, and close
          // yields the write statuses of the one new base file.
          s.forEach(rec -> createHandle.write(rec, readerSchema, config.getProps()));
          return createHandle.close();
        }).orElse(Collections.emptyList());
    return compactionResult;
  }

  private String getFileId(int groupId) {
    // For example, group 3 gives a file id of the form "<new prefix>-3".
    return String.format("%s-%d", FSUtils.createNewFileIdPfx(), groupId);
  }

  private Pair<String, Integer> createFullDVForBaseFile(HoodieStorage storage, HoodieBaseFile baseFile, RoaringBitmapArray mergedDV,
                                                        String instantTime, TaskContextSupplier taskContextSupplier) {
    // Starts from a bitmap with every row of the base file set and removes the already-deleted
    // rows. For 10 rows with rows 2 and 5 deleted, it keeps the other 8 positions, with
    // cardinality 8.
    RoaringBitmapArray bitmap = RoaringBitmapArray.createFull(getRowCountInBaseFile(storage, baseFile.getStoragePath()));
    bitmap.andNot(mergedDV);

    DeletionVectorStore dvStore = DeletionVectorStore.createInstance(storage);
    // The file name is temporary and built from the base file path, the compaction instant and a
    // write token from the current task.
    StoragePath newDV = DeletionVectorFileUtils.getTempDVFileNameForBaseFile(baseFile.getStoragePath(), instantTime, FSUtils.makeWriteToken(taskContextSupplier));
    PathWithFileSystem pathWithFileSystem = new PathWithFileSystem(newDV, storage);

    byte[] data = bitmap.serializeAsByteArray();
    // The writer is closed by tryWithResource after it stores the cardinality, the serialized
    // bitmap and the instant time.
    IOUtils.tryWithResource(() -> dvStore.createWriter(pathWithFileSystem, false),
        (DeletionVectorStoreUtils.Writer writer) -> writer.write(bitmap.cardinality(), data, instantTime));
    // Returns the DV file name with the serialized size, which is the stat passed to the handle.
    return Pair.of(newDV.getName(), data.length);
  }

  private HoodieRecord<?> setRecordLocation(HoodieRecord<?> rec, HoodieBaseFile baseFile) {
    // The record has to be unsealed before its location can change and is sealed again before it
    // is returned.
    rec.unseal();
    rec.setCurrentLocation(new HoodieRecordLocation(baseFile.getCommitTime(), baseFile.getFileId()));
    rec.seal();
    return rec;
  }

  @NotNull
  private static Supplier<IllegalStateException> illegalState(CompactionOperation operation) {
    return () -> new IllegalStateException("For MOW table compaction operation base file must be specified: " + operation);
  }

  @Override
  protected List<CompactionOperationGroup> getGroupedOperations(HoodieCompactionPlan compactionPlan, HoodieWriteConfig config) {
    // Caps each group at the number of records expected to fit one Parquet file; for example, a
    // 125829120-byte limit with a 1024-byte record estimate gives 122880 records.
    long maxNumRecords = (config.getParquetMaxFileSize() / config.getCopyOnWriteRecordSizeEstimate());
    return CompactionUtils.groupCompactionOperationsByPartition(compactionPlan, maxNumRecords);
  }

  /**
   * For MERGE_ON_WRITE tables, merges deletion vectors written for the compacted base files by other commits
   * into a deletion vector file for the new base file of each compacted file group.
   * Without {@code updateInstant}, DVs committed after the compaction instant are taken; otherwise only the DVs
   * of {@code updateInstant}, and only once the compaction commit has completed.
   *
   * @param table table being compacted
   * @param compactionInstant compaction instant
   * @param updateInstant instant of the update whose DVs should be merged, or null to take all DVs after the compaction instant
   * @param config write configuration
   */
  public static void syncCompactionWithConcurrentUpdates(HoodieTable table, HoodieInstant compactionInstant, @Nullable String updateInstant,
                                                         HoodieWriteConfig config) {
    // Tables of any other type are left untouched.
    if (!table.getMetaClient().getTableType().equals(HoodieTableType.MERGE_ON_WRITE)) {
      return;
    }
    // With a specific update instant, nothing happens until the compaction commit is found
    // completed on a freshly reloaded timeline.
    if (updateInstant != null && !isCompletedCommit(table, Long.parseLong(compactionInstant.getTimestamp()))) {
      return;
    }
    String compactionCommitTime = compactionInstant.getTimestamp();
    HoodieStorage storage = table.getMetaClient().getStorage();
    String basePath = table.getMetaClient().getBasePathV2().toString();

    try {
      HoodieCompactionPlan compactionPlan = CompactionUtils.getCompactionPlan(table.getMetaClient(), compactionCommitTime);
      // This uses the same limit and grouping as getGroupedOperations, so group ids here match the
      // suffixes written into new file ids by compact.
      long maxNumRecords = (config.getParquetMaxFileSize() / config.getCopyOnWriteRecordSizeEstimate());
      List<CompactionOperationGroup> groupedOperations = CompactionUtils.groupCompactionOperationsByPartition(compactionPlan, maxNumRecords);
      groupedOperations.forEach(operationsGroup -> {
        ValidationUtils.checkArgument(!operationsGroup.getCompactionOperations().isEmpty(), "List of operations must not be empty");

        StoragePath fullPartitionPath = new StoragePath(basePath, operationsGroup.getPartitionPath());
        // The new base file is the data file in the partition whose commit time equals the
        // compaction instant and whose file id ends with this group's id; if none exists, an
        // IllegalStateException is thrown and wrapped below.
        HoodieBaseFile compactedBaseFile = FSUtils.getAllDataFilesInPartition(storage, fullPartitionPath).stream()
            .filter(spi -> FSUtils.getCommitTime(spi.getPath().getName()).equals(compactionCommitTime))
            .filter(spi -> getGroupId(spi) == operationsGroup.getGroupId())
            .findFirst().map(HoodieBaseFile::new).orElseThrow(() -> new IllegalStateException(
                "Base file doesn't exist after compaction with commit time: " + compactionCommitTime));

        // Keyed by update timestamp, each entry holds a bitmap and the number of new-file rows
        // that bitmap spans.
        Map<String, Tuple2<RoaringBitmapArray, Object>> updates = new HashMap<>();
        // Counts the surviving rows of files already processed, used to seed an update timestamp
        // the first time it appears.
        AtomicLong remainingRowsBeforeUpdates = new AtomicLong();

        // Sorting by instant time fixes the order in which each file's rows are added to the
        // entries.
        operationsGroup.getCompactionOperations().stream()
            .sorted(CompactionOperation.comparatorByInstantTime()) // from lowest to highest instant time
            .forEach(operation -> {
              StoragePath baseFilePath = new StoragePath(fullPartitionPath, operation.getDataFileName().get());

              LongFunction<Boolean> condition;
              if (updateInstant == null) {
                // Timestamps are compared as numbers: without an update instant, every DV
                // committed strictly after the compaction is taken.
                condition = commitTime -> commitTime > Long.parseLong(compactionCommitTime);
              } else {
                condition = commitTime -> commitTime == Long.parseLong(updateInstant);
              }
              List<String> newDVs = getListOfDVsByCondition(table, storage, baseFilePath, condition);

              // These positions were already left out when the group was compacted.
              RoaringBitmapArray finalDV = CompactionUtils.getMergedDVForBaseFile(operation, table.getMetaClient()).getRight(); // deleted lines

              // Rows this file contributed to the new base file; for 100 rows with 20 deleted
              // before compaction, this is 80.
              long remainingRows = getRowCountInBaseFile(table.getStorage(), baseFilePath) - finalDV.cardinality();
              if (newDVs.isEmpty() && (remainingRows > 0) && updates.isEmpty()) { // no updates seen yet: keep rows for the first one
                remainingRowsBeforeUpdates.addAndGet(remainingRows);
              } else if (newDVs.isEmpty() && (remainingRows > 0)) { // add this file's remaining rows to every known update
                updates.keySet().forEach(key -> mergeUpdates(updates, key, new RoaringBitmapArray(), remainingRows)
                );
                remainingRowsBeforeUpdates.addAndGet(remainingRows);
              }
              // Trace: file A has 100 rows and no DV, so the counter becomes 100. File B has 50
              // rows and DV t1, so t1 is seeded with 100 rows and gets 50 more, giving 150. File C
              // has 30 rows and no DV, so t1 ends at 180.
              newDVs.forEach(timestamp -> {
                // The first time an update timestamp is seen, rows of every earlier file are
                // counted in, so its entry covers every row written before this file.
                if ((remainingRowsBeforeUpdates.get() > 0) && !updates.containsKey(timestamp)) { // rows of earlier files
                  mergeUpdates(updates, timestamp, new RoaringBitmapArray(), remainingRowsBeforeUpdates.get()
                  );
                }
                // Only positions deleted by this timestamp that were not already deleted before
                // compaction are kept.
                RoaringBitmapArray dvAfterCompaction = getDVAfterCompaction(storage, baseFilePath, finalDV, timestamp);
                mergeUpdates(updates, timestamp, dvAfterCompaction, remainingRows
                );
              });
              if (!newDVs.isEmpty()) { // a timestamp first seen in a later file counts this file's rows too
                remainingRowsBeforeUpdates.addAndGet(remainingRows);
              }
            });

        StoragePath newDVFileName = new StoragePath(fullPartitionPath, FSUtils.makeDVFileName(compactedBaseFile.getFileName(), compactionCommitTime,
            FSUtils.getWriteTokenFromBaseFile(compactedBaseFile.getFileName())));
        // All update entries of the group are written into one DV file named after the new base
        // file, the compaction instant and that file's write token.
        DeletionVectorFileUtils.saveBitmapToFileMultiple(updates, newDVFileName, table.getStorage());
      });
    } catch (Exception e) {
      // Any failure in a group, including a missing base file, is wrapped with the instant time
      // and base path.
      throw new HoodieCompactionException("Compaction is failed, instant time: " + compactionCommitTime + ", base path: " + config.getBasePath(), e);
    }
  }

  @NotNull
  private static Tuple2<RoaringBitmapArray, Object> mergeUpdates(Map<String, Tuple2<RoaringBitmapArray, Object>> updates, String key, RoaringBitmapArray x, long remainingRows) {
    // For a new key the pair is stored as given. Otherwise both pairs go to
    // RoaringBitmapArray.concat and the row counts are summed, so (bitmap, 100) merged with
    // (bitmap, 40) yields a count of 140.
    return updates.merge(key, new Tuple2<>(x, remainingRows),
        (existingTuple, newTuple) -> {
          RoaringBitmapArray mergedBitmap = RoaringBitmapArray.concat(JavaConverters.asScalaBuffer(Arrays.asList(existingTuple, newTuple)).toList());
          Long mergedRows = (Long) existingTuple._2() + (Long) newTuple._2();
          return new Tuple2<>(mergedBitmap, mergedRows);
        });
  }

  private static int getGroupId(StoragePathInfo spi) {
    String fileName = spi.getPath().getName();
    String fileId = FSUtils.getFileId(fileName);
    // Everything after the last dash of the file id is parsed as the group id; for example,
    // "abc-3" gives 3, and a non-numeric suffix makes Integer.parseInt throw
    // NumberFormatException.
    int lastDashIndex = FSUtils.getFileId(fileName).lastIndexOf("-");
    if (lastDashIndex == -1) {
      throw new HoodieCompactException("Incorrect compacted file name format: " + fileName);
    }
    return Integer.parseInt(fileId.substring(lastDashIndex + 1));
  }

  private static boolean isCompletedCommit(HoodieTable table, long commitTime) {
    // The timeline is reloaded so that a commit completed after this table object was loaded is
    // still seen.
    HoodieTimeline commitsTimeline = table.getMetaClient().reloadActiveTimeline().getCommitsTimeline();
    return commitsTimeline.filterCompletedInstants().getInstantsAsStream()
        .map(HoodieInstant::getTimestamp).map(Long::parseLong)
        .anyMatch(i -> i.longValue() == commitTime);
  }

  @NotNull
  private static List<String> getListOfDVsByCondition(HoodieTable table, HoodieStorage storage, StoragePath baseFilePath, LongFunction<Boolean> condition) {
    // The committed DV versions of the base file are timestamp strings, parsed as longs before the
    // condition is applied.
    return JavaConverters.asJavaCollection(DeletionVectorFileUtils.getCommittedDVListForBaseFile(table.getActiveTimeline(), storage, baseFilePath)).stream()
        .filter(p -> condition.apply(Long.parseLong(p)))
        .collect(Collectors.toList());
  }

  public static long getRowCountInBaseFile(HoodieStorage storage, StoragePath baseFilePath) {
    // Sums the row counts of all Parquet row groups from the footer, without reading row data.
    return ParquetUtils.readMetadata(storage, baseFilePath).getBlocks().stream().reduce(0L,
        (counter, block) -> counter + block.getRowCount(), Long::sum);
  }

  private static RoaringBitmapArray getDVAfterCompaction(HoodieStorage storage, StoragePath baseFilePath, RoaringBitmapArray mergedDVBeforeCompaction, List<String> newDVs) {
    // With no versions to load, the result is an empty bitmap.
    if (newDVs.isEmpty()) {
      return new RoaringBitmapArray();
    } else {
      // Each listed version of the base file's DV is loaded and OR-merged into one bitmap.
      RoaringBitmapArray newMergedDV = newDVs.stream().map(newDV -> DeletionVectorFileUtils.loadDVIfExists(storage, DeletionVectorFileUtils.getDVFileNameForBaseFile(
          baseFilePath, storage), newDV)).reduce(new RoaringBitmapArray(), (bm1, bm2) -> {
        bm1.merge(bm2);
        return bm1;
      });
      // Removes the positions already deleted before compaction, leaving only deletions made after
      // it.
      return newMergedDV.sub(mergedDVBeforeCompaction);
    }
  }

  private static RoaringBitmapArray getDVAfterCompaction(HoodieStorage storage, StoragePath baseFilePath, RoaringBitmapArray mergedDVBeforeCompaction, String newDV) {
    // Wraps a single update timestamp as a one-element list for the list overload.
    return getDVAfterCompaction(storage, baseFilePath, mergedDVBeforeCompaction, Collections.singletonList(newDV));
  }
}
