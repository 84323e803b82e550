/*
 * Rewrites a group of merge-on-write base files into one new file, and carries later deletions
 * over to that file. compact runs first: for each base file it works out the rows deleted by
 * commits completed before the compaction instant. It writes a deletion vector for the old file
 * that marks every surviving row, then streams the surviving rows through an executor into one
 * create handle. The static sync methods run under a shared lock after a compaction or update.
 * They map deletions recorded against the old base files after compaction onto row positions of
 * the compacted file, and store them in one multi-entry deletion vector file.
 */
package org.apache.hudi.table.action.compact;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.BaseStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.hudi.avro.HoodieAvroUtils;
import org.apache.hudi.avro.model.HoodieCompactionPlan;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.client.transaction.lock.LockManager;
import org.apache.hudi.client.transaction.lock.LockManagerFactory;
import com.google.common.collect.ImmutableList;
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
import org.apache.hudi.common.util.queue.HoodieConsumer;
import org.apache.hudi.common.util.queue.HoodieExecutor;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieCompactException;
import org.apache.hudi.exception.HoodieCompactionException;
import org.apache.hudi.exception.HoodieIOException;
import org.apache.hudi.index.bucket.BucketIdentifier;
import org.apache.hudi.io.HoodieCreateHandle;
import org.apache.hudi.io.HoodieMOWCompactionHandle;
import org.apache.hudi.io.HoodieMOWMergeHandle;
import org.apache.avro.Schema;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.storage.StoragePathInfo;
import org.apache.hudi.table.HoodieCompactionHandler;
import org.apache.hudi.table.HoodieTable;
import org.apache.hudi.table.action.commit.HoodieMergeHelper;
import org.apache.hudi.util.ExecutorFactory;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.jetbrains.annotations.NotNull;

import scala.Tuple2;
import scala.collection.JavaConverters;

public abstract class MOWHoodieCompactor<T extends HoodieRecordPayload, I, K, O> extends BaseHoodieCompactor<T, I, K, O> {
  @Override
  public List<WriteStatus> compact(HoodieCompactionHandler compactionHandler,
                                   HoodieTableMetaClient metaClient,
                                   HoodieWriteConfig config,
                                   CompactionOperationGroup operationGroup,
                                   String instantTime,
                                   String maxInstantTime,
                                   Option<InstantRange> instantRange,
                                   TaskContextSupplier taskContextSupplier,
                                   CompactionExecutionHelper executionHelper) throws IOException {
    // The group must hold at least one operation. With the check in place, the empty-iterator
    // fallback at the end of the stream chain only covers a stream that reduces to nothing.
    ValidationUtils.checkArgument(operationGroup != null && operationGroup.getCompactionOperations().size() > 0,
        "Compaction operations must be not empty");

    Schema readerSchema;
    // When an internal schema is configured, the writer schema is parsed as it is. Otherwise Hudi
    // metadata fields are added to it, and the operation field is added only if the config allows
    // it.
    if (!StringUtils.isNullOrEmpty(config.getInternalSchema())) {
      readerSchema = new Schema.Parser().parse(config.getSchema());
    } else {
      readerSchema = HoodieAvroUtils.addMetadataFields(
          new Schema.Parser().parse(config.getSchema()), config.allowOperationMetadataField());
    }

    final String partitionPath = operationGroup.getPartitionPath();
    // Maps each file id to its latest deletion vector file, across every partition named by the
    // group's operations.
    final Map<String, StoragePath> lastDVsMap = getLastDVsMap(metaClient.getBasePathV2(), metaClient.getStorage(), operationGroup.getCompactionOperations());
    final String newFileId = getFileId(operationGroup);
    // Only deletion vectors from commits completed before this compaction instant count towards
    // the rows dropped here. Later commits are handled by syncCompactionWithConcurrentUpdates.
    final Set<String> completedCommits = metaClient.getActiveTimeline()
        .filterCompletedInstants()
        .findInstantsBefore(instantTime)
        .getInstantsAsStream()
        .map(HoodieInstant::getTimestamp)
        .collect(Collectors.toSet());

    // One handle receives the rows of every base file in the group, so the group produces a single
    // new file with newFileId.
    HoodieMOWCompactionHandle<?,?,?,?> createHandle = new HoodieMOWCompactionHandle<>(
        config,
        instantTime,
        (HoodieTable) compactionHandler,
        partitionPath,
        newFileId,
        taskContextSupplier
    );

    // The mapping lambda runs for each operation while reduce evaluates the outer stream. So every
    // old base file gets its full deletion vector written, and recorded on the handle, before the
    // executor writes any record. The per-file record streams are only concatenated here; they are
    // read later by the executor.
    Iterator<HoodieRecord> recordIterator = operationGroup.getCompactionOperations().stream().map(operation -> {
      final RoaringBitmapArray finalDV = getFinalDV(metaClient.getStorage(), lastDVsMap, operation, completedCommits);
      // Merge-on-write compaction requires a base file on every operation, and the supplier builds
      // the exception only when one is missing.
      HoodieBaseFile baseFile = operation.getBaseFile(metaClient.getBasePathV2().toString(), operation.getPartitionPath()).orElseThrow(illegalState(operation));
      Option<Function<HoodieRecord, HoodieRecord>> recordTransformer = HoodieMergeHelper.composeSchemaEvolutionTransformer(
          readerSchema, readerSchema, baseFile, config, metaClient);

      createHandle.addDvStat(
          createFullDVForBaseFile(metaClient.getStorage(), baseFile, finalDV, instantTime, taskContextSupplier, operation)
      );

      // Rows whose positions are in finalDV are dropped. Each kept row is tagged with its old
      // location, wrapped as a payload with the reader schema, and passed through the schema
      // evolution transformer when one applies.
      return HoodieMOWMergeHandle.getRecordStreamFilteredByDV(metaClient.getStorage(), baseFile, finalDV, config)
          .map(rec -> setRecordLocation(rec, baseFile))
          .map(rec -> rec.wrapIntoHoodieRecordPayloadWithKeyGen(readerSchema, new Properties(), Option.empty()))
          .map(rec -> recordTransformer.map(t -> t.apply(rec)).orElse(rec));
    }).reduce(Stream::concat)
    .map(BaseStream::iterator)
    .orElse(Collections.emptyIterator());

    // The executor pulls records from the iterator and hands each one, unchanged by the identity
    // transform, to the WriteConsumer. execute returns the statuses from the consumer's finish,
    // which closes the handle.
    HoodieExecutor<List<WriteStatus>> executor = ExecutorFactory.create(
        config, recordIterator, new WriteConsumer(createHandle, readerSchema, config), rec -> rec);

    return executor.execute();
  }

  /**
   * Builds the id of the compacted file from the group id. STZE groups get a new file id prefix
   * with "-" and the group id appended, for example "<prefix>-7" for group 7, and getGroupId reads
   * that suffix back. Other bucket types use the bucket file id prefix for that id.
   */
  protected String getFileId(CompactionOperationGroup group) {
    if (group.getBucketType().equals(CompactionOperationGroup.BucketType.STZE)) {
      return String.format("%s-%d", FSUtils.createNewFileIdPfx(), group.getGroupId());
    } else {
      return BucketIdentifier.newBucketFileIdPrefix(group.getGroupId());
    }
  }

  /**
   * Writes a temporary deletion vector for an old base file that covers every row not already
   * deleted. Such a vector marks in the old file exactly the rows now carried into the compacted
   * file. It returns the vector file name and its serialized size in bytes.
   */
  protected Pair<String, Integer> createFullDVForBaseFile(HoodieStorage storage,
                                                                    HoodieBaseFile baseFile,
                                                                    RoaringBitmapArray mergedDV,
                                                                    String instantTime,
                                                                    TaskContextSupplier taskContextSupplier,
                                                                    CompactionOperation operation) {
    // The record count comes from the plan's RECORDS_COUNT metric, stored as a Double and rounded
    // to a long.
    long recordsCount = Math.round((Double) operation.getMetrics().get("RECORDS_COUNT"));
    RoaringBitmapArray bitmap = RoaringBitmapArray.createFull(recordsCount);
    // For example, with 5 records and a merged deletion vector holding 2 of their positions, the
    // resulting bitmap holds the other 3 positions, and cardinality 3 is written with it.
    bitmap.andNot(mergedDV);
    DeletionVectorStore dvStore = DeletionVectorStore.createInstance(storage);
    StoragePath newDV = DeletionVectorFileUtils.getTempDVFileNameForBaseFile(
        baseFile.getStoragePath(), instantTime, FSUtils.makeWriteToken(taskContextSupplier));
    PathWithFileSystem pathWithFileSystem = new PathWithFileSystem(newDV, storage);
    byte[] data = bitmap.serializeAsByteArray();

    // The writer is closed by tryWithResource after the single write, so the file is complete
    // before its name is returned.
    IOUtils.tryWithResource(
        () -> dvStore.createWriter(pathWithFileSystem, false),
        writer -> writer.write(bitmap.cardinality(), data, instantTime)
    );
    return Pair.of(newDV.getName(), data.length);
  }

  /**
   * Records arrive sealed and must be unsealed to change their location. The location is set to
   * the old base file's commit time and file id, and the record is sealed again before it goes on.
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

  /**
   * Bridges the executor to the create handle. consume may be called many times, and finish must
   * come last because it closes the handle and returns its write statuses.
   */
  protected static class WriteConsumer implements HoodieConsumer<HoodieRecord, List<WriteStatus>> {
    private final HoodieCreateHandle<?, ?, ?, ?> createHandle;
    private final Schema schema;
    private final HoodieWriteConfig config;

    protected WriteConsumer(HoodieCreateHandle<?, ?, ?, ?> createHandle, Schema schema, HoodieWriteConfig config) {
      this.createHandle = createHandle;
      this.schema = schema;
      this.config = config;
    }

    @Override
    public void consume(HoodieRecord record) {
      createHandle.write(record, schema, config.getProps());
    }

    @Override
    public List<WriteStatus> finish() {
      return createHandle.close();
    }
  }

  @Override
  protected List<CompactionOperationGroup> getGroupedOperations(HoodieCompactionPlan compactionPlan, HoodieWriteConfig config, HoodieTableMetaClient metaClient) {
    // Caps each group by record count, computed as the Parquet max file size divided by the
    // per-record size estimate. For example, 125829120 bytes divided by 1024 bytes per record
    // gives 122880 records.
    long maxNumRecords = config.getParquetMaxFileSize() / config.getCopyOnWriteRecordSizeEstimate();
    return CompactionUtils.groupCompactionOperationsByPartition(compactionPlan, maxNumRecords, config.getIndexType().toCompactionBucketType());
  }

  /**
   * The lock is held for both the sync and postSyncOperation, so the post step sees the deletion
   * vector files written by the sync before another sync can run.
   */
  public static void syncCompactionWithConcurrentUpdates(HoodieTable table,
                                                         HoodieInstant compactionInstant,
                                                         @Nullable String updateInstant,
                                                         HoodieWriteConfig config,
                                                         Runnable postSyncOperation) {
    getLockManager(config, table.getStorage()).processWithLock(() -> {
      syncCompactionWithConcurrentUpdatesInternal(table, compactionInstant, updateInstant, config);
      postSyncOperation.run();
    });
  }

  /**
   * Syncs each compaction instant in list order under one lock acquisition, then returns the
   * supplier's value while the lock is still held.
   */
  public static <T> T syncCompactionWithConcurrentUpdates(HoodieTable table,
                                                          List<HoodieInstant> compactionInstants,
                                                          @Nullable String updateInstant,
                                                          HoodieWriteConfig config,
                                                          Supplier<T> postSyncOperation) {
    return getLockManager(config, table.getStorage()).processWithLock(() -> {
      compactionInstants.forEach(compactionInstant ->
          syncCompactionWithConcurrentUpdatesInternal(table, compactionInstant, updateInstant, config)
      );
      return postSyncOperation.get();
    });
  }

  private static LockManager getLockManager(HoodieWriteConfig config, HoodieStorage storage) {
    // Every caller gets a lock manager on the same fixed lock path and suffix, so all compaction
    // syncs on a table serialize with one another.
    return LockManagerFactory.createLockManager(config, storage, "/hudi/compaction_sync_lock", "_comp_sync");
  }

  private static void syncCompactionWithConcurrentUpdatesInternal(HoodieTable table,
                                                                  HoodieInstant compactionInstant,
                                                                  @Nullable String updateInstant,
                                                                  HoodieWriteConfig config) {
    // Only merge-on-write tables carry deletion vectors, so any other table type returns without
    // doing anything.
    if (!table.getMetaClient().getTableType().equals(HoodieTableType.MERGE_ON_WRITE)) {
      return;
    }

    LOG.info("Run sync compaction with concurrent updates. Compaction instant time: {}, update instant time: {}", compactionInstant.getTimestamp(), updateInstant);

    // Partition file listings are cached for the whole call. Several groups can share a partition,
    // and the list is later extended with the newly written deletion vector files.
    final Map<StoragePath, List<StoragePathInfo>> dataFilesCache = new HashMap<>();

    // When called for a specific update and the compaction commit is not yet complete on a
    // reloaded timeline, nothing is synced. With a null updateInstant, the completion check is
    // skipped.
    if (updateInstant != null && !isCompletedCommit(table, Long.parseLong(compactionInstant.getTimestamp()))) {
      LOG.info("Skip sync because compaction is not finished");
      return;
    }

    final String compactionCommitTime = compactionInstant.getTimestamp();
    final HoodieStorage storage = table.getMetaClient().getStorage();
    final String basePath = table.getMetaClient().getBasePathV2().toString();

    try {
      final HoodieCompactionPlan compactionPlan = CompactionUtils.getCompactionPlan(table.getMetaClient(), compactionCommitTime);
      List<CompactionOperation> operations = compactionPlan.getOperations().stream()
          .map(CompactionOperation::convertFromAvroRecordInstance)
          .collect(Collectors.toList());
      Map<String, StoragePath> lastDVsMap = MOWHoodieCompactor.getLastDVsMap(table.getMetaClient().getBasePathV2(), table.getStorage(), operations);
      long maxNumRecords = config.getParquetMaxFileSize() / config.getCopyOnWriteRecordSizeEstimate();
      // Regroups the plan with the same record cap as getGroupedOperations, so the group ids match
      // the compacted files found by file name below.
      final List<CompactionOperationGroup> groupedOperations =
          CompactionUtils.groupCompactionOperationsByPartition(compactionPlan, maxNumRecords, table.getConfig().getIndexType().toCompactionBucketType());
      groupedOperations.forEach(operationsGroup -> {
        ValidationUtils.checkArgument(!operationsGroup.getCompactionOperations().isEmpty(), "List of operations must not be empty");
        final StoragePath fullPartitionPath = new StoragePath(basePath, operationsGroup.getPartitionPath());
        if (!dataFilesCache.containsKey(fullPartitionPath)) {
          dataFilesCache.put(fullPartitionPath, FSUtils.getAllDataFilesInPartition(storage, fullPartitionPath));
          addUncommittedFiles(dataFilesCache, storage, config, fullPartitionPath);
        }

        // The compacted file is the one whose name carries the compaction commit time and whose
        // file id yields this group's id. If none is found, the group's compaction has not written
        // its output and the sync fails.
        HoodieBaseFile compactedBaseFile = dataFilesCache.get(fullPartitionPath).stream()
            .filter(spi -> FSUtils.getCommitTime(spi.getPath().getName()).equals(compactionCommitTime))
            .filter(spi -> getGroupId(spi, operationsGroup) == operationsGroup.getGroupId())
            .findFirst()
            .map(HoodieBaseFile::new)
            .orElseThrow(() -> new IllegalStateException("Base file doesn't exist after compaction with commit time: " + compactionCommitTime));
        // Per update instant, it holds a bitmap in compacted-file positions and the number of rows
        // counted alongside it. Rows of base files earlier in the sorted order are kept in this
        // count, so that later files' positions can be placed after them.
        final Map<String, Tuple2<RoaringBitmapArray, Object>> updates = new HashMap<>();
        final AtomicLong remainingRowsBeforeUpdates = new AtomicLong();
        // Operations are processed in instant-time order, which fixes the order in which row
        // counts accumulate in updates.
        operationsGroup.getCompactionOperations().stream()
            .sorted(CompactionOperation.comparatorByInstantTime())
            .forEach(operation -> {

              final StoragePath baseFilePath = new StoragePath(fullPartitionPath, operation.getDataFileName().get());

              final List<String> listOfInstantsToSync;

              // A given update instant is the only one synced. Otherwise every completed commit
              // after the compaction commit is synced.
              if (updateInstant != null) {
                listOfInstantsToSync = ImmutableList.of(updateInstant);
              } else {
                listOfInstantsToSync = getUpdateInstantsToSync(table, compactionCommitTime);
              }

              listOfInstantsToSync.forEach(instantToSync -> {
                // Present only if the old base file has a committed deletion vector version at
                // exactly this instant.
                final Option<String> newDVInstant = getDVInstantForUpdate(table, storage, baseFilePath, instantToSync, dataFilesCache.get(fullPartitionPath));

                final Set<String> completedCommits = table.getMetaClient().getActiveTimeline()
                    .filterCompletedInstants()
                    .findInstantsBefore(compactionCommitTime)
                    .getInstantsAsStream()
                    .map(HoodieInstant::getTimestamp)
                    .collect(Collectors.toSet());

                final RoaringBitmapArray finalDV = MOWHoodieCompactor.getFinalDV(table.getStorage(), lastDVsMap, operation, completedCommits);

                // The remaining-row count for the old base file comes from the plan metric
                // REMAINING_RECORDS_ESTIMATION, rounded from a Double.
                long remainingRows = Math.round((Double) operation.getMetrics().get("REMAINING_RECORDS_ESTIMATION"));
                // A base file with no DV for this instant still shifts row positions. Before any
                // update is seen, its rows are only counted; once updates exist, its row count is
                // added to the update of this instant.
                if (!newDVInstant.isPresent() && remainingRows > 0 && updates.isEmpty()) {
                  remainingRowsBeforeUpdates.addAndGet(remainingRows);
                } else if (!newDVInstant.isPresent() && remainingRows > 0 && updates.containsKey(instantToSync)) {
                  mergeUpdates(updates, instantToSync, new RoaringBitmapArray(), remainingRows);
                }

                newDVInstant.map(timestamp -> {
                  // When an instant's first deletion vector appears after earlier files were only
                  // counted, an empty bitmap with that count is merged first. For example, if
                  // earlier files contributed 300 rows, this file's deletions are placed after
                  // those 300 rows.
                  if (remainingRowsBeforeUpdates.get() > 0 && !updates.containsKey(timestamp)) {
                    mergeUpdates(updates, timestamp, new RoaringBitmapArray(), remainingRowsBeforeUpdates.get());
                  }

                  // Only deletions newer than the compaction are kept: the union of the instant's
                  // vector minus finalDV, which held the rows already dropped during compaction.
                  RoaringBitmapArray dvAfterCompaction = getDVAfterCompaction(storage, baseFilePath, finalDV, timestamp);
                  mergeUpdates(updates, timestamp, dvAfterCompaction, remainingRows);

                  return null;
                });
              });
            });
        // The new deletion vector is named after the compacted base file, the compaction commit
        // time and the compacted file's write token.
        StoragePath newDVFileName = new StoragePath(fullPartitionPath,
            FSUtils.makeDVFileName(compactedBaseFile.getFileName(), compactionCommitTime,
                FSUtils.getWriteTokenFromBaseFile(compactedBaseFile.getFileName()))
        );
        // Writes one entry per update instant, each with its bitmap and row count. If no update
        // touched the group, the map is empty.
        DeletionVectorFileUtils.saveBitmapToFileMultiple(updates, newDVFileName, table.getStorage());

        // Registers the new file in the cached listing with zeroed metadata, so later lookups in
        // this call that use the cache can see it.
        dataFilesCache.get(fullPartitionPath).add(new StoragePathInfo(newDVFileName, 0, false, (short) 0, 0, 0));
      });
    } catch (Exception e) {
      // Any failure in planning, listing, lookup or writing is rethrown with the compaction
      // instant and base path attached.
      throw new HoodieCompactionException("Compaction is failed, instant time: " + compactionCommitTime + ", base path: " + config.getBasePath(), e);
    }
  }

  private static List<String> getUpdateInstantsToSync(HoodieTable table, String compactionCommitTime) {
    // Instants are compared as timestamp strings, so only completed commits strictly after the
    // compaction commit are returned, in timeline order.
    return table.getActiveTimeline()
        .getCompletedCommitsTimeline()
        .filter(i -> i.getTimestamp().compareTo(compactionCommitTime) > 0)
        .getInstants()
        .stream()
        .map(HoodieInstant::getTimestamp)
        .collect(Collectors.toList());
  }

  private static void addUncommittedFiles(Map<StoragePath, List<StoragePathInfo>> dataFilesCache,
                                          HoodieStorage storage,
                                          HoodieWriteConfig config,
                                          StoragePath fullPartitionPath) {
    // With Hive write style, files still in the partition's .tmp directory are added to the
    // listing. The cached list is extended in place.
    if (config.getUseHiveWriteStyle()) {
      List<StoragePathInfo> curList = dataFilesCache.get(fullPartitionPath);
      curList.addAll(FSUtils.getAllDataFilesInPartition(storage, new StoragePath(fullPartitionPath, ".tmp")));
      dataFilesCache.put(fullPartitionPath, curList);
    }
  }

  /**
   * Returns an empty bitmap when the file id has no deletion vector. Otherwise the vector is
   * merged over only the given completed commits.
   */
  protected static RoaringBitmapArray getFinalDV(HoodieStorage storage, Map<String, StoragePath> lastDVsMap, CompactionOperation operation, Set<String> completedCommits) {
    return Option.ofNullable(lastDVsMap.get(operation.getFileId()))
        .map(dv -> DeletionVectorFileUtils.getMergedDVByCompletedCommits(dv, storage, completedCommits))
        .orElse(new RoaringBitmapArray());
  }

  /**
   * Each partition path is listed once even when several operations share it. Collectors.toMap
   * throws if two listed vector files share a file id.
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
        .collect(Collectors.toMap(
            dv -> FSUtils.getFileId(dv.getName()),
            dv -> dv
        ));
  }

  @NotNull
  private static Tuple2<RoaringBitmapArray, Object> mergeUpdates(Map<String, Tuple2<RoaringBitmapArray, Object>> updates, String key, RoaringBitmapArray x, long remainingRows) {
    // On a first key, it stores the bitmap with its row count. On a repeated key, both tuples go
    // to concat and the counts are added, so (bitmap, 100) merged with (bitmap, 50) carries a
    // count of 150.
    return updates.merge(key,
        new Tuple2<>(x, remainingRows),
        (existingTuple, newTuple) -> new Tuple2<>(
            RoaringBitmapArray.concat(JavaConverters.asScalaBuffer(Arrays.asList(existingTuple, newTuple)).toList()),
            (long) existingTuple._2() + (long) newTuple._2()
        )
    );
  }

  /**
   * Reads the group id back from a compacted file name. STZE ids take the number after the last
   * dash of the file id, and other types decode the bucket id.
   */
  private static int getGroupId(StoragePathInfo spi, CompactionOperationGroup operationsGroup) {
    String fileName = spi.getPath().getName();
    String fileId = FSUtils.getFileId(fileName);
    if (operationsGroup.getBucketType().equals(CompactionOperationGroup.BucketType.STZE)) {
      int lastDashIndex = FSUtils.getFileId(fileName).lastIndexOf("-");
      if (lastDashIndex == -1) {
        throw new HoodieCompactException("Incorrect compacted file name format: " + fileName);
      }
      return Integer.parseInt(fileId.substring(lastDashIndex + 1));
    } else {
      return BucketIdentifier.bucketIdFromFileId(fileId);
    }
  }

  /**
   * The active timeline is reloaded, so the check sees commits completed since the meta client was
   * loaded. Timestamps are compared as parsed longs.
   */
  private static boolean isCompletedCommit(HoodieTable table, long commitTime) {
    return table.getMetaClient()
        .reloadActiveTimeline()
        .getCommitsTimeline()
        .filterCompletedInstants()
        .getInstantsAsStream()
        .map(HoodieInstant::getTimestamp)
        .map(Long::parseLong)
        .anyMatch(i -> i == commitTime);
  }

  @NotNull
  private static Option<String> getDVInstantForUpdate(HoodieTable table, HoodieStorage storage, StoragePath baseFilePath, String updateInstant, List<StoragePathInfo> dataFilesInPartitionCache) {
    // Lists the committed deletion vector versions for the base file using the cached partition
    // listing, and keeps only the one equal to the update instant.
    return Option.fromJavaOptional(JavaConverters.asJavaCollection(DeletionVectorFileUtils
        .getCommittedDVListForBaseFile(table.getActiveTimeline(), storage, baseFilePath, dataFilesInPartitionCache)).stream()
        .filter(p -> p.equals(updateInstant))
        .findFirst());
  }

  /**
   * Sums the row counts of all row groups in the Parquet footer, giving 0 for a file with no row
   * groups.
   */
  public static long getRowCountInBaseFile(HoodieStorage storage, StoragePath baseFilePath) {
    ParquetMetadata parquetMeta = ParquetUtils.readMetadata(storage, baseFilePath);
    return parquetMeta.getBlocks().stream()
        .reduce(0L, (counter, block) -> counter + block.getRowCount(), Long::sum);
  }

  /**
   * Loads each named version of the base file's deletion vector (versions that do not exist add
   * nothing), unions them, and then subtracts the deletions already applied. With no versions, it
   * returns an empty bitmap.
   */
  private static RoaringBitmapArray getDVAfterCompaction(HoodieStorage storage, StoragePath baseFilePath, RoaringBitmapArray mergedDVBeforeCompaction, List<String> newDVs) {
    if (newDVs.isEmpty()) {
      return new RoaringBitmapArray();
    }

    RoaringBitmapArray newMergedDV = newDVs.stream()
        .map(newDV -> DeletionVectorFileUtils.loadDVIfExists(storage, DeletionVectorFileUtils.getDVFileNameForBaseFile(baseFilePath, storage), newDV))
        .reduce(
            new RoaringBitmapArray(),
            (bm1, bm2) -> {
              // The accumulator is changed in place by merge and returned, so one bitmap collects
              // every version.
              bm1.merge(bm2);
              return bm1;
            }
        );

    return newMergedDV.sub(mergedDVBeforeCompaction);
  }

  /**
   * Single-version form of the method above, used once per update instant.
   */
  private static RoaringBitmapArray getDVAfterCompaction(HoodieStorage storage, StoragePath baseFilePath, RoaringBitmapArray mergedDVBeforeCompaction, String newDV) {
    return getDVAfterCompaction(storage, baseFilePath, mergedDVBeforeCompaction, Collections.singletonList(newDV));
  }
}
