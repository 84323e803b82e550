/*
 * Compacts merge-on-write file groups by reading the rows of each old base file that survive its
 * deletion vector and tagging them with their old location. All of a group's rows are written
 * through one compaction handle into a new base file, and each old file gets a deletion vector
 * marking every surviving row as removed. Compaction and syncCompactionWithConcurrentUpdates group
 * the plan's operations with the same record limit and bucket type, and getFileId and getGroupId
 * encode and decode the group id in file ids, so these pieces must stay in step. After the
 * compaction commit, the sync step carries deletion vectors committed to the old base files onto
 * the compacted file, pairing each bitmap with running row counts. Both paths use getLastDVsMap
 * and getFinalDV, limited to commits completed before the compaction instant, to decide which rows
 * were already deleted.
 */
package org.apache.hudi.table.action.compact;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.hudi.avro.HoodieAvroUtils;
import org.apache.hudi.avro.model.HoodieCompactionPlan;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.common.deletionvector.DeletionVectorFileUtils;
import org.apache.hudi.common.deletionvector.DeletionVectorStore;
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
import org.apache.hudi.exception.HoodieIOException;
import org.apache.hudi.index.bucket.BucketIdentifier;
import org.apache.hudi.io.HoodieMOWCompactionHandle;
import org.apache.hudi.io.HoodieMOWHandle;
import org.apache.avro.Schema;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.storage.StoragePathInfo;
import org.apache.hudi.table.HoodieCompactionHandler;
import org.apache.hudi.table.HoodieTable;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.jetbrains.annotations.NotNull;

import scala.Tuple2;
import scala.collection.JavaConverters;

/**
 * Subclasses supply the engine-specific parts; this class fixes how merge-on-write groups are
 * compacted and later synced with deletion vectors written meanwhile.
 */
public abstract class MOWHoodieCompactor<T extends HoodieRecordPayload, I, K, O> extends BaseHoodieCompactor<T, I, K, O> {

  /**
   * Produces the write statuses of the single new base file built for this operation group, or an
   * empty list if the reduce below yields nothing.
   */
  @Override
  public List<WriteStatus> compact(
      HoodieCompactionHandler compactionHandler,
      HoodieTableMetaClient metaClient,
      HoodieWriteConfig config,
      CompactionOperationGroup operationGroup,
      String instantTime,
      String maxInstantTime,
      Option<InstantRange> instantRange,
      TaskContextSupplier taskContextSupplier,
      CompactionExecutionHelper executionHelper) throws IOException {

    // A null or empty group is rejected up front, because one handle and one file id are created
    // per group and need at least one source base file.
    ValidationUtils.checkArgument(operationGroup != null && operationGroup.getCompactionOperations().size() > 0,
        "Compaction operations must be not empty");

    Schema readerSchema;
    // With an internal schema set, the configured schema is parsed as it is; otherwise the Hudi
    // metadata fields are added so records can be wrapped with their keys.
    if (!StringUtils.isNullOrEmpty(config.getInternalSchema())) {
      readerSchema = new Schema.Parser().parse(config.getSchema());
    } else {
      readerSchema = HoodieAvroUtils.addMetadataFields(new Schema.Parser().parse(config.getSchema()), config.allowOperationMetadataField());
    }

    String partitionPath = operationGroup.getPartitionPath();
    // Builds the file-id-to-latest-DV map once for all operations, because every operation below
    // looks up its own file id in it.
    Map<String, StoragePath> lastDVsMap = getLastDVsMap(
        metaClient.getBasePathV2(),
        metaClient.getStorage(),
        operationGroup.getCompactionOperations());

    // Grouped operation should be grouped by bucket.
    // Id for new base file will be generated like for clustering operation.
    String newFileId = getFileId(operationGroup);

    // One create handle is shared by every operation in the group, so all surviving rows land in a
    // single new file named by newFileId.
    HoodieMOWCompactionHandle<?, ?, ?, ?> createHandle = new HoodieMOWCompactionHandle<>(
        config, instantTime, (HoodieTable) compactionHandler, partitionPath, newFileId, taskContextSupplier);

    // The map step runs eagerly during reduce, so every old file's full DV is written and
    // registered before any record is written. Only the record reading stays lazy until forEach
    // consumes the concatenated stream.
    List<WriteStatus> compactionResult = operationGroup.getCompactionOperations().stream()
        .map(operation -> {
          // Collect commits completed before the compaction instant
          Set<String> completedCommits = metaClient.getActiveTimeline().filterCompletedInstants().findInstantsBefore(instantTime).getInstantsAsStream()
              .map(HoodieInstant::getTimestamp)
              .collect(Collectors.toSet());

          // Only DV versions from commits completed before this compaction instant count. Rows
          // deleted by them are skipped, and later deletes are left to the sync step.
          RoaringBitmapArray finalDV = getFinalDV(metaClient.getStorage(), lastDVsMap, operation, completedCommits);
          // Merge-on-write compaction needs an existing base file to read from; an operation
          // without one fails with IllegalStateException.
          HoodieBaseFile baseFile = operation.getBaseFile(metaClient.getBasePathV2().toString(), operation.getPartitionPath()).orElseThrow(illegalState(operation));
          // Registers the name and size of the DV that removes every surviving row from the old
          // base file, since those rows now live in the new file.
          createHandle.addDvStat(createFullDVForBaseFile(metaClient.getStorage(), baseFile, finalDV, instantTime, taskContextSupplier));
          return HoodieMOWHandle
              .getRecordStreamFilteredByDV(metaClient.getStorage(), baseFile, finalDV, config)
              .map(rec -> setRecordLocation(rec, baseFile))
              .map(rec -> rec.wrapIntoHoodieRecordPayloadWithKeyGen(readerSchema, new Properties(), Option.empty()));
        })
        .reduce(Stream::concat)
        .map(s -> {
          // Writes the rows of all operations through the shared handle, then closes it once to
          // obtain the write statuses.
          s.forEach(rec -> createHandle.write(rec, readerSchema, config.getProps()));
          return createHandle.close();
        })
        .orElse(Collections.emptyList());

    return compactionResult;
  }

  /**
   * The group id is embedded in the new file id so that getGroupId can later find the compacted
   * file for a group. For STZE it is appended after the last dash, and for other bucket types it
   * is encoded by BucketIdentifier.
   */
  protected String getFileId(CompactionOperationGroup group) {
    // For bucket type STZE fileId should be generated like in clustering operation
    if (group.getBucketType().equals(CompactionOperationGroup.BucketType.STZE)) {
      return String.format("%s-%d", FSUtils.createNewFileIdPfx(), group.getGroupId());
    }
    return BucketIdentifier.newBucketFileIdPrefix(group.getGroupId());
  }

  /**
   * Builds a bitmap of every row number in the base file and removes the rows already deleted. For
   * example, 10 rows with mergedDV {2, 5} give {0, 1, 3, 4, 6, 7, 8, 9}, with cardinality 8. This
   * marks exactly the rows that compaction copies out as deleted.
   */
  protected Pair<String, Integer> createFullDVForBaseFile(HoodieStorage storage, HoodieBaseFile baseFile, RoaringBitmapArray mergedDV, String instantTime, TaskContextSupplier taskContextSupplier) {
    // Update DV for all rows
    RoaringBitmapArray bitmap = RoaringBitmapArray.createFull(getRowCountInBaseFile(storage, baseFile.getStoragePath()));
    // Remove rows contained in the merged DV
    bitmap.andNot(mergedDV);

    DeletionVectorStore dvStore = DeletionVectorStore.createInstance(storage);
    // The DV goes to a temporary file name derived from the base file path, the compaction instant
    // and a fresh write token. The token keeps retried tasks from writing to the same name.
    StoragePath newDV = DeletionVectorFileUtils.getTempDVFileNameForBaseFile(baseFile.getStoragePath(), instantTime, FSUtils.makeWriteToken(taskContextSupplier));
    PathWithFileSystem pathWithFileSystem = new PathWithFileSystem(newDV, storage);
    byte[] data = bitmap.serializeAsByteArray();
    IOUtils.tryWithResource(() -> dvStore.createWriter(pathWithFileSystem, false),
        writer -> writer.write(bitmap.cardinality(), data, instantTime));
    // Returns the DV file name and serialized byte length, which the handle records as the DV
    // stat.
    return Pair.of(newDV.getName(), data.length);
  }

  /**
   * The record must be unsealed to change its location. The location is set to the old base file's
   * commit time and file id, so the written record still refers to where it came from.
   */
  protected HoodieRecord<?> setRecordLocation(HoodieRecord<?> rec, HoodieBaseFile baseFile) {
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
  protected List<CompactionOperationGroup> getGroupedOperations(HoodieCompactionPlan compactionPlan, HoodieWriteConfig config, HoodieTableMetaClient metaClient) {
    // The record limit per group is the max Parquet file size divided by the per-record size
    // estimate. For example, 120 MB and a 1 KB estimate allow about 122,880 records. The sync step
    // repeats this exact computation so its groups and group ids match.
    long maxNumRecords = config.getParquetMaxFileSize() / config.getCopyOnWriteRecordSizeEstimate();
    return CompactionUtils.groupCompactionOperationsByPartition(compactionPlan, maxNumRecords, config.getIndexType().toCompactionBucketType());
  }

  /**
   * Sync concurrent updates with compaction.
   *
   * There are two operations sequence, when compaction occurred before deletion vectors update:
   * 1. compaction for base file (we should update deletion vectors, based on the mapping between old and compacted files):
   *    - compaction
   *    - update/delete
   * 2. update/delete for large base files, that will be split into several files after compaction:
   *    - update/delete
   *    - compaction
   *
   * @param table                - Hoodie Table
   * @param compactionInstant    - Instant for new Base file
   * @param updateInstant        - Instant if Updates occurred after compaction instant
   * @param config               - Write config
   */
  public static void syncCompactionWithConcurrentUpdates(
      HoodieTable table, HoodieInstant compactionInstant, @Nullable String updateInstant, HoodieWriteConfig config) {

    // Caches each partition's file listing so that groups sharing a partition list it only once.
    // It is also updated with the DV files this method writes.
    Map<StoragePath, List<StoragePathInfo>> dataFilesCache = new HashMap<>();

    // Skip for tables other than MERGE_ON_WRITE
    if (!table.getMetaClient().getTableType().equals(HoodieTableType.MERGE_ON_WRITE)) {
      return;
    }

    // For a given update instant skip until the compaction commit is completed
    if (updateInstant != null && !isCompletedCommit(table, Long.parseLong(compactionInstant.getTimestamp()))) {
      // When called for a specific update instant, nothing is synced until the compaction commit
      // shows as completed on a freshly reloaded timeline.
      return;
    }

    String compactionCommitTime = compactionInstant.getTimestamp();
    // Table metadata
    HoodieStorage storage = table.getMetaClient().getStorage();
    String basePath = table.getMetaClient().getBasePathV2().toString();

    try {
      Map<String, StoragePath> lastDVsMap;
      // Rereads the compaction plan for the instant and regroups its operations, since the groups
      // built during compaction are not kept.
      HoodieCompactionPlan compactionPlan = CompactionUtils.getCompactionPlan(table.getMetaClient(), compactionCommitTime);

      List<CompactionOperation> operations = compactionPlan.getOperations().stream()
          .map(CompactionOperation::convertFromAvroRecordInstance)
          .collect(Collectors.toList());
      lastDVsMap = getLastDVsMap(
          table.getMetaClient().getBasePathV2(),
          table.getStorage(),
          operations);

      // 1. Group operations by Partition
      // 2. Group inside the group by file groupsize before compaction

      // TODO: number of record estimation should be aligned with compact handler for
      //   correct number of processed records
      long maxNumRecords = config.getParquetMaxFileSize() / config.getCopyOnWriteRecordSizeEstimate();
      // Must yield the same groups as getGroupedOperations, otherwise group ids would not map to
      // the compacted files found below.
      List<CompactionOperationGroup> groupedOperations =
          CompactionUtils.groupCompactionOperationsByPartition(compactionPlan, maxNumRecords, table.getConfig().getIndexType().toCompactionBucketType());

      // For each group, finds the compacted file and collects, per DV commit time, one bitmap for
      // it. It then writes all of them to a single DV file.
      groupedOperations.forEach(operationsGroup -> {

        ValidationUtils.checkArgument(!operationsGroup.getCompactionOperations().isEmpty(), "List of operations must not be empty");

        StoragePath fullPartitionPath = new StoragePath(basePath, operationsGroup.getPartitionPath());

        // Get list of files performed within the group
        if (!dataFilesCache.containsKey(fullPartitionPath)) {
          // The listing happens only on the first group of a partition; later groups reuse it,
          // including DV entries added by earlier groups.
          dataFilesCache.put(fullPartitionPath, FSUtils.getAllDataFilesInPartition(storage, fullPartitionPath));
        }

        // Get new compacted file if exists after compaction
        // We can't use base file from the compaction operation, because final base file (by id, instant) should be used.
        HoodieBaseFile compactedBaseFile = dataFilesCache.get(fullPartitionPath).stream()
            .filter(spi -> FSUtils.getCommitTime(spi.getPath().getName()).equals(compactionCommitTime))
            .filter(spi -> getGroupId(spi, operationsGroup) == operationsGroup.getGroupId())
            .findFirst()
            .map(HoodieBaseFile::new)
            .orElseThrow(() -> new IllegalStateException("Base file doesn't exist after compaction with commit time: " + compactionCommitTime));

        // Maps each DV commit time to a pair of bitmap and row count; merging adds the counts. The
        // AtomicLong counts rows of files already processed, which is needed because lambdas
        // cannot change a plain local.
        Map<String, Tuple2<RoaringBitmapArray, Object>> updates = new HashMap<>();
        AtomicLong remainingRowsBeforeUpdates = new AtomicLong();

        // Merge list of updates for each file within the group
        operationsGroup.getCompactionOperations().stream().sorted(CompactionOperation.comparatorByInstantTime())
            .forEach(operation -> {

              // Data file name
              StoragePath baseFilePath = new StoragePath(fullPartitionPath, operation.getDataFileName().get());

              // Get list of potential DV file names with updates, deletes
              LongFunction<Boolean> condition = updateInstant == null
                  ? commitTime -> commitTime > Long.parseLong(compactionCommitTime) // DVs committed after the compaction
                  : commitTime -> commitTime == Long.parseLong(updateInstant); // DV of the given update

              List<String> newDVs =
                  getListOfDVsByCondition(table, storage, baseFilePath, condition, dataFilesCache.get(fullPartitionPath));

              // Collect commits completed before the compaction instant
              Set<String> completedCommits = table.getMetaClient().getActiveTimeline().filterCompletedInstants()
                  .findInstantsBefore(compactionCommitTime).getInstantsAsStream()
                  .map(HoodieInstant::getTimestamp)
                  .collect(Collectors.toSet());

              RoaringBitmapArray finalDV = getFinalDV(table.getStorage(), lastDVsMap, operation, completedCommits);
              // Uses the plan's estimate of remaining records rather than reading the compacted
              // file; a missing metric fails with a NullPointerException.
              long remainingRows = Math.round(((Double) operation.getMetrics().get("REMAINING_RECORDS_ESTIMATION")).doubleValue());

              // Until some file has a new DV, rows of files without one are only added to the
              // running count. For example, a first file of 100 rows with no DV leaves the count
              // at 100.
              if (newDVs.isEmpty() && remainingRows >0L && updates.isEmpty()) {
                // Accumulate rows of files preceding the first update
                remainingRowsBeforeUpdates.addAndGet(remainingRows);
              } else {
                // A file without new DVs that follows files with DVs extends every existing bitmap
                // by its rows. For example, an entry (dvB, 150) becomes 180 after a 30-row file.
                if (newDVs.isEmpty() && remainingRows > 0L) { // File without updates after files with updates
                  updates.keySet().forEach(key -> mergeUpdates(updates, key, new RoaringBitmapArray(), remainingRows));
                }

                // Each new DV timestamp adds this file's post-compaction bitmap with its row
                // count. A timestamp seen for the first time is first padded with an empty bitmap
                // for all earlier rows. For example, with 100 earlier rows and this file at 50,
                // the entry reaches 150.
                newDVs.forEach(timestamp -> {
                  // make sure we append remainingRowsBeforeUpdates to each timestamp seen for the first time
                  if (remainingRowsBeforeUpdates.get() > 0L && !updates.containsKey(timestamp)) {
                    // Without this padding, a DV first seen on a later file would cover only that
                    // file's rows and not the rows before it.
                    mergeUpdates(updates, timestamp, new RoaringBitmapArray(), remainingRowsBeforeUpdates.get());
                  }

                  // Get DV that will be updated again after compaction
                  RoaringBitmapArray dvAfterCompaction = getDVAfterCompaction(storage, baseFilePath, finalDV, timestamp);

                  // Update
                  mergeUpdates(updates, timestamp, dvAfterCompaction, remainingRows);
                });
                // Counts this file's rows in both branches, so a timestamp first seen on a later
                // file is padded by all preceding rows.
                remainingRowsBeforeUpdates.addAndGet(remainingRows);
              }

            });

        // Save merged updates into a new DV file for the compacted base file
        StoragePath newDVFileName = new StoragePath(
            fullPartitionPath,
            FSUtils.makeDVFileName(compactedBaseFile.getFileName(), compactionCommitTime, FSUtils.getWriteTokenFromBaseFile(compactedBaseFile.getFileName())));

        // The DV file is named after the compacted base file with the compaction commit time and
        // the base file's write token. It is then added to the cached listing with zero length, so
        // later groups in the same partition see it without listing again.
        DeletionVectorFileUtils.saveBitmapToFileMultiple(updates, newDVFileName, table.getStorage());

        // Add new DV file name to the cache of data files
        dataFilesCache.get(fullPartitionPath).add(new StoragePathInfo(newDVFileName, 0, false, (short) 0, 0, 0));
      });

    } catch (Exception e) {
      // Any failure in listing, reading or writing is wrapped with the compaction instant and base
      // path.
      throw new HoodieCompactionException("Compaction is failed, instant time: "
          + compactionCommitTime + ", base path: " + config.getBasePath(), e);
    }
  }

  /**
   * Returns an empty bitmap when the file id has no DV. Otherwise it merges that DV file's
   * versions from the given completed commits only.
   */
  protected static RoaringBitmapArray getFinalDV(
      HoodieStorage storage, Map<String, StoragePath> lastDVsMap, CompactionOperation operation, Set<String> completedCommits) {
    return Option.ofNullable(lastDVsMap.get(operation.getFileId()))
        .map(dv -> DeletionVectorFileUtils.getMergedDVByCompletedCommits(dv, storage, completedCommits))
        .orElse(new RoaringBitmapArray());
  }

  /**
   * Lists each distinct partition once and keys its latest DV files by file id. Collectors.toMap
   * throws IllegalStateException if two DVs share a file id. The IOException is rethrown unchecked
   * because it is raised inside a stream lambda.
   */
  protected static Map<String, StoragePath> getLastDVsMap(StoragePath basePath, HoodieStorage storage, List<CompactionOperation> operations) {
    return operations.stream().map(op -> new StoragePath(basePath, op.getPartitionPath()))
        .distinct()
        .flatMap(p -> {
          try {
            return FSUtils.getAllLatestDVFilesInPartition(storage, p).stream();
          } catch (IOException e) {
            throw new HoodieIOException("Failed to get deletion vectors", e);
          }
        })
        .map(StoragePathInfo::getPath)
        .collect(Collectors.toMap(dv -> FSUtils.getFileId(dv.getName()), dv -> dv));
  }

  @NotNull
  private static Tuple2<RoaringBitmapArray, Object> mergeUpdates(Map<String, Tuple2<RoaringBitmapArray, Object>> updates, String key, RoaringBitmapArray x, long remainingRows) {
    return updates.merge(key, new Tuple2<>(x, remainingRows),
        (existingTuple, newTuple) ->
            new Tuple2<>(RoaringBitmapArray.concat(
                JavaConverters.asScalaBuffer(Arrays.asList(existingTuple, newTuple)).toList()),
                (Long) existingTuple._2 + (Long) newTuple._2));
  }

  /**
   * Reverses getFileId: for STZE it parses the number after the last dash of the file id, and
   * otherwise it decodes the bucket id. A STZE id without a dash throws HoodieCompactException.
   */
  private static int getGroupId(StoragePathInfo spi, CompactionOperationGroup operationsGroup) {
    String fileName = spi.getPath().getName();
    String fileId = FSUtils.getFileId(fileName);
    // For bucket type STZE fileId should be generated like in clustering operation
    if (operationsGroup.getBucketType().equals(CompactionOperationGroup.BucketType.STZE)) {
      // The file id is recomputed here, but it is the same value as fileId, so the index is valid
      // for the substring below.
      int lastDashIndex = FSUtils.getFileId(fileName).lastIndexOf("-");
      if (lastDashIndex == -1) {
        throw new HoodieCompactException("Incorrect compacted file name format: " + fileName);
      }
      return Integer.parseInt(fileId.substring(lastDashIndex + 1));
    }
    return BucketIdentifier.bucketIdFromFileId(fileId);
  }

  /**
   * Reloads the active timeline so a compaction committed after this table object was built is
   * still seen. Timestamps are compared as numbers.
   */
  private static boolean isCompletedCommit(HoodieTable table, long commitTime) {
    return table.getMetaClient().reloadActiveTimeline().getCommitsTimeline().filterCompletedInstants().getInstantsAsStream()
        .map(HoodieInstant::getTimestamp)
        .map(Long::parseLong)
        .anyMatch(i -> i == commitTime);
  }

  /**
   * Returns the commit times of committed DVs for the base file that pass the condition, either
   * all commits after the compaction or exactly the update instant.
   */
  @NotNull
  private static List<String> getListOfDVsByCondition(
      HoodieTable table, HoodieStorage storage, StoragePath baseFilePath, LongFunction<Boolean> condition, List<StoragePathInfo> dataFilesInPartitionCache) {
    return JavaConverters.<String>asJavaCollection(DeletionVectorFileUtils.getCommittedDVListForBaseFile(table.getActiveTimeline(), storage, baseFilePath, dataFilesInPartitionCache)).stream()
        // Keep only DVs whose commit time matches the condition
        .filter(p -> condition.apply(Long.parseLong(p)))
        .collect(Collectors.toList());
  }

  /**
   * Sums the row counts of all Parquet row groups from the footer, without reading data. For
   * example, blocks of 1000, 1000 and 500 rows give 2500.
   */
  public static long getRowCountInBaseFile(HoodieStorage storage, StoragePath baseFilePath) {
    ParquetMetadata parquetMeta = ParquetUtils.readMetadata(storage, baseFilePath);
    return parquetMeta.getBlocks().stream().reduce(0L, (counter, block) -> counter + block.getRowCount(), Long::sum);
  }

  /**
   * An empty list yields an empty bitmap. Otherwise the DV versions at the given timestamps are
   * loaded and unioned into a new bitmap seeded as the reduce identity.
   */
  private static RoaringBitmapArray getDVAfterCompaction(
      HoodieStorage storage, StoragePath baseFilePath, RoaringBitmapArray mergedDVBeforeCompaction, List<String> newDVs) {
    if (newDVs.isEmpty()) { // no updates after compaction
      return new RoaringBitmapArray();
    }

    RoaringBitmapArray newMergedDV = newDVs.stream()
        .map(newDV ->
            DeletionVectorFileUtils.loadDVIfExists(storage, DeletionVectorFileUtils.getDVFileNameForBaseFile(baseFilePath, storage), newDV))
        .reduce(new RoaringBitmapArray(), (bm1, bm2) -> {
          bm1.merge(bm2);
          return bm1;
        });

    // Applies sub with the DV used at compaction time, because rows in that DV were filtered out
    // in compact and never reached the compacted file.
    return newMergedDV.sub(mergedDVBeforeCompaction);
  }

  /**
   * Convenience form for the one timestamp that the sync loop handles at a time.
   */
  private static RoaringBitmapArray getDVAfterCompaction(
      HoodieStorage storage, StoragePath baseFilePath, RoaringBitmapArray mergedDVBeforeCompaction, String newDV) {
    return getDVAfterCompaction(storage, baseFilePath, mergedDVBeforeCompaction, Collections.singletonList(newDV));
  }

}
