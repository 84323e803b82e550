/*
 * Buffers Hudi records per bucket, keyed by partition path and file id, and writes each bucket in
 * the background on a fixed thread pool. bufferRecord routes each record to its bucket. It flushes
 * that bucket when the bucket reports it is full, otherwise the largest bucket when the total-size
 * check trips. flushBucket first waits for the previous write of the same bucket id, then submits
 * the bucket's close, and reports a non-final batch to the coordinator. snapshotState and endInput
 * call flushRemaining, which awaits every pending write, closes the remaining buckets and sends
 * the final batch of the instant. Only merge-on-read tables with the upsert operation are
 * accepted.
 */
package com.huawei.hudi.rowdata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.flink.api.java.tuple.Tuple3;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.KeyGroupRangeAssignment;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.types.logical.RowType;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.common.config.HoodieStorageConfig;
import org.apache.hudi.common.model.HoodieOperation;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.WriteOperationType;
import org.apache.hudi.common.util.HoodieTimer;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.ValidationUtils;
import org.apache.hudi.configuration.FlinkOptions;
import org.apache.hudi.configuration.OptionsResolver;
import org.apache.hudi.exception.HoodieDuplicateKeyException;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.sink.bulk.BulkInsertWriterHelper;
import org.apache.hudi.sink.common.AbstractStreamWriteFunction;
import org.apache.hudi.sink.event.WriteMetadataEvent;
import org.apache.hudi.util.StreamerUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class RowDataStreamWriteFunction
        extends AbstractStreamWriteFunction<Tuple3<StringData, StringData, RowData>> {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(RowDataStreamWriteFunction.class);

    private final RowType rowType;

    /**
     * Buckets still accepting records. A bucket is removed as soon as its flush is scheduled.
     */
    private transient Map<String, DataBucket> buckets;

    private transient boolean alignmentIndex;
    
    private transient TotalSizeChecker totalSizeChecker;

    private boolean supportFilter = false;

    private boolean printWarnLog = true;

    private boolean filterDeleteRecord = false;

    /**
     * Latest write future per bucket id. A new write of the same id waits on it, so writes to one
     * file never overlap.
     */
    @NotNull
    private transient Map<String, CompletableFuture<List<WriteStatus>>> bucketWriteTasks;

    @NotNull
    private transient BucketStats bucketStats;

    @NotNull
    private transient ExecutorService writeTaskExecutor;

    RowDataStreamWriteFunction(Configuration config, RowType rowType) {
        super(config);
        validateConfig(config);
        // The stored row type is the given one extended with Hudi metadata fields.
        this.rowType = BulkInsertWriterHelper.addMetadataFields(rowType, false);
    }

    private void validateConfig(Configuration config) {
        if (config.getBoolean(FlinkOptions.PRE_COMBINE)) {
            LOG.warn("{} doesn't support for this writer", FlinkOptions.PRE_COMBINE.key());
        }

        HoodieStorageConfig storageConfig = HoodieStorageConfig.newBuilder()
                .withProps(config.toMap())
                .build();
        String dataBlockMaxSize = storageConfig.getString(HoodieStorageConfig.LOGFILE_DATA_BLOCK_MAX_SIZE);
        // Only a non-default value triggers the warning; the setting itself is never applied here.
        if (!Objects.equals(dataBlockMaxSize, HoodieStorageConfig.LOGFILE_DATA_BLOCK_MAX_SIZE.defaultValue())) {
            LOG.warn("{} property is ignored, use {} instead", HoodieStorageConfig.LOGFILE_DATA_BLOCK_MAX_SIZE.key(), FlinkOptions.WRITE_BATCH_SIZE.key());
        }

        // checkArgument throws when the table is not merge-on-read or the operation is not upsert,
        // so construction fails for other setups.
        ValidationUtils.checkArgument(
                ((String) config.get(FlinkOptions.TABLE_TYPE)).equals(FlinkOptions.TABLE_TYPE_MERGE_ON_READ),
                "Only " + FlinkOptions.TABLE_TYPE_MERGE_ON_READ + " table is supported for fast sort write");

        ValidationUtils.checkArgument(
                config.getString(FlinkOptions.OPERATION).equals(WriteOperationType.UPSERT.value()),
                "Only " + WriteOperationType.UPSERT + " is supported for fast sort write");
    }

    @Override
    public void open(Configuration parameters) throws IOException {
        this.totalSizeChecker = new TotalSizeChecker(config);
        this.buckets = new LinkedHashMap<>();
        this.bucketWriteTasks = new LinkedHashMap<>();
        this.bucketStats = new BucketStats();
        // Buffers, futures, stats and the pool exist only after open, so records can be buffered
        // only after it runs.
        this.writeTaskExecutor = Executors.newFixedThreadPool(config.get(FlinkOptions.LSM_STYLE_WRITE_THREADS));
        // The constructor already requires merge-on-read, so filtering depends in practice on
        // changelog mode being off.
        this.supportFilter = !config.getBoolean(FlinkOptions.CHANGELOG_ENABLED) &&
                (config.get(FlinkOptions.TABLE_TYPE).equals(FlinkOptions.TABLE_TYPE_MERGE_ON_READ));
        if (supportFilter) {
            this.filterDeleteRecord = config.getBoolean(FlinkOptions.FILTER_DELETE_RECORD);
            LOG.warn("filter delete record is {}", this.filterDeleteRecord);
        }
    }

    @Override
    public void snapshotState() {
        flushRemaining(false);
    }

    @Override
    public void initializeState(FunctionInitializationContext context) throws Exception {
        super.initializeState(context);
        // Subtask-ownership checks in bufferRecord run only with alignment enabled and an
        // in-memory Flink index.
        this.alignmentIndex = config.getBoolean(FlinkOptions.INDEX_ALIGNMENT_ENABLE) && OptionsResolver.isFlinkInMemoryIndex(config);
    }

    public void close() {
        if (this.writeClient != null) {
            this.writeClient.close();
        }
        if (this.writeTaskExecutor != null) {
            // Interrupts writes still running; close does not wait for them.
            this.writeTaskExecutor.shutdownNow();
        }
    }

    @Override
    public void endInput() {
        super.endInput();
        flushRemaining(true);
        // Plain shutdown is enough here because flushRemaining has already joined every write
        // task.
        this.writeTaskExecutor.shutdown();
        writeClient.cleanHandles();
        writeStatuses.clear();
    }

    private String getBucketID(HoodieRecord<?> record, boolean isMOW) {
        // MOW tables group by the location's new file id, all others by its current file id.
        String fileId = isMOW ? record.getCurrentLocation().getNewFileId() : record.getCurrentLocation().getFileId();
        return StreamerUtil.generateBucketKey(record.getPartitionPath(), fileId);
    }

    protected boolean filterDeleteRecord(HoodieRecord<?> value) {
        // The warning fires at most once per instance, because printWarnLog is turned off after
        // it.
        if (supportFilter && printWarnLog && HoodieOperation.DELETE.equals(value.getOperation())){
            LOG.warn("MOR {} has delete record!!!", getRuntimeContext().getTaskName());
            printWarnLog = false;
        }
        // A delete is dropped only when the filter option was read in open, which happens only
        // when supportFilter is true.
        return filterDeleteRecord && HoodieOperation.DELETE.equals(value.getOperation());
    }

    protected void bufferRecord(HoodieFlinkRecord record) throws IOException{
        if (filterDeleteRecord(record)) {
            return;
        }
        String bucketID = getBucketID(record, OptionsResolver.isMowTable(config));
        // Under alignment, a record whose file id maps to another subtask's key group is logged
        // and rejected with HoodieDuplicateKeyException.
        if (alignmentIndex && KeyGroupRangeAssignment.assignKeyToParallelOperator(
                record.getCurrentLocation().getFileId(),
                getRuntimeContext().getMaxNumberOfParallelSubtasks(),
                getRuntimeContext().getNumberOfParallelSubtasks()
        ) != getRuntimeContext().getIndexOfThisSubtask()) {
            LOG.warn("The stream write {}#{}#{} task should not process the {}.",
                    getRuntimeContext().getIndexOfThisSubtask(),
                    getRuntimeContext().getNumberOfParallelSubtasks(),
                    getRuntimeContext().getMaxNumberOfParallelSubtasks(),
                    record);
            throw new HoodieDuplicateKeyException(record.toString());
        }

        DataBucket bucket = buckets.computeIfAbsent(bucketID, k -> createBucket(k, record));
        final boolean requiresFlushBucket = bucket.add(record);
        final boolean requiresFlushBuffer = totalSizeChecker.check(buckets.values());
        // A full bucket takes precedence. Otherwise exceeding the total size flushes the largest
        // bucket, which may be a different one from the bucket just written.
        if (requiresFlushBucket) {
            flushBucket(bucket);
        } else if (requiresFlushBuffer) {
            flushMaxSizeBucket();
        }
    }

    private DataBucket createBucket(String bucketID, HoodieFlinkRecord record) {
        final String instant = instantToWrite(true);
        DataBucket bucket = new DataBucket(bucketID,
                config.getDouble(FlinkOptions.WRITE_BATCH_SIZE),
                writeClient.getConfig(), instant,
                writeClient.initTable(WriteOperationType.UPSERT, Option.ofNullable(instant)),
                record.getPartitionPath(),
                record.getCurrentLocation().getFileId(),
                rowType);
        bucketStats.created(bucket);
        return bucket;
    }

    private void flushBucket(DataBucket bucket) {
        final String instant = instantToWrite(true);
        // With no inflight instant, the bucket stays buffered and nothing is written.
        if (instant == null) {
            LOG.info("No inflight instant when flushing data, skip.");
            return;
        }

        // Checks that some bucket holds records, not necessarily this one.
        ValidationUtils.checkState(hasData(), "Data bucket to flush has no buffering records");

        CompletableFuture<List<WriteStatus>> previousWriteTask = bucketWriteTasks.getOrDefault(bucket.getBucketId(), CompletableFuture.completedFuture(Collections.emptyList()));
        // Blocks the caller until the previous write of this bucket id finishes. When no write
        // exists, an already-completed empty future is used.
        List<WriteStatus> previousWriteStatus = previousWriteTask.join();
        bucketStats.flushed(bucket);
        // Statuses of the earlier write are collected only now; the new task's statuses are picked
        // up by the next flush or by flushAllBuckets.
        this.writeStatuses.addAll(previousWriteStatus);
        // The statuses of the earlier write are recorded now, while the statuses of the write
        // submitted below are collected by the next flush or by flushAllBuckets.
        updateGlobalPartitionMetadata(previousWriteStatus);
        // Removing the bucket means the next record with this id creates a fresh bucket.
        buckets.remove(bucket.getBucketId());
        // Closing the bucket and sending a non-final event both happen on a pool thread, not the
        // caller's.
        CompletableFuture<List<WriteStatus>> writeTask = CompletableFuture.supplyAsync(() -> {
            List<WriteStatus> writeStatus = bucket.close();
            final WriteMetadataEvent event = WriteMetadataEvent.builder()
                    .taskID(taskID)
                    .instantTime(instant)
                    .writeStatus(writeStatus)
                    .lastBatch(false)
                    .endInput(false)
                    .build();
            this.eventGateway.sendEventToCoordinator(event);
            return writeStatus;
        }, this.writeTaskExecutor);
        // Replaces the previous future, which was already joined above.
        bucketWriteTasks.put(bucket.getBucketId(), writeTask);
    }

    private void flushMaxSizeBucket() {
        // An empty bucket map yields no bucket and no flush.
        Option<DataBucket> maxBucket = Option.fromJavaOptional(buckets.values().stream().max(Comparator.comparingLong(DataBucket::getTotalSize)));
        maxBucket.ifPresent(this::flushBucket);
    }

    private void flushRemaining(boolean endInput) {
        // A null instant here is an error, unlike in flushBucket, where the flush is simply
        // skipped.
        this.currentInstant = instantToWrite(hasData());
        if (this.currentInstant == null) {
            throw new HoodieException("No inflight instant when flushing data!");
        }
        final List<WriteStatus> writeStatus = flushAllBuckets();
        final WriteMetadataEvent event = WriteMetadataEvent.builder()
                .taskID(taskID)
                .instantTime(currentInstant)
                .writeStatus(writeStatus)
                .lastBatch(true)
                .endInput(endInput)
                .build();

        this.eventGateway.sendEventToCoordinator(event);
        // Non-empty buckets were already removed by concatAsyncFlush; this drops the empty ones.
        this.buckets.clear();
        this.writeClient.cleanHandles();
        this.writeStatuses.addAll(writeStatus);
        // blocks flushing until the coordinator starts a new instant
        this.confirming = true;
    }

    private List<WriteStatus> flushAllBuckets() {
        // Logging the summary also resets the flush timestamps.
        LOG.info(bucketStats.getSummaryAndClear(buckets.values()));
        final HoodieTimer timer = HoodieTimer.start();

        // Early flushes of this instant already reported their statuses, so they are awaited and
        // recorded here but kept out of the last batch.
        final List<WriteStatus> pendingWriteStatus = bucketWriteTasks.values().stream()
                .map(CompletableFuture::join)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // Cleared only after every pending write has been joined.
        bucketWriteTasks.clear();
        this.writeStatuses.addAll(pendingWriteStatus);
        updateGlobalPartitionMetadata(pendingWriteStatus);

        if (!hasData()) {
            LOG.info("No data to write in subtask [{}] for instant [{}]", taskID, currentInstant);
            // The caller still sends a final event, with an empty status list.
            return Collections.emptyList();
        }

        // Values are copied first because concatAsyncFlush removes entries from buckets during the
        // stream. Empty buckets are skipped.
        final List<CompletableFuture<List<WriteStatus>>> futures = new ArrayList<>(buckets.values())
                .stream()
                .filter(bucket -> !bucket.isEmpty())
                .map(this::concatAsyncFlush)
                .collect(Collectors.toList());

        // Waits for every remaining close before the statuses are returned for the final event.
        final List<WriteStatus> writeStatus = futures.stream()
                .map(CompletableFuture::join)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        updateGlobalPartitionMetadata(writeStatus);
        LOG.info("{} flushed all buckets in {}ms", Thread.currentThread().getName(), timer.endTimer());
        return writeStatus;
    }

    /**
     * Removes the bucket and schedules its close on the pool after that bucket id's previous
     * write, then merges both status lists. When called from flushAllBuckets, the task map is
     * already cleared, so the completed empty default is used.
     */
    CompletableFuture<List<WriteStatus>> concatAsyncFlush(DataBucket bucket) {
        buckets.remove(bucket.getBucketId());
        CompletableFuture<List<WriteStatus>> previousWriteTask = bucketWriteTasks.getOrDefault(bucket.getBucketId(), CompletableFuture.completedFuture(Collections.emptyList()));
        return previousWriteTask.thenApplyAsync(previousWriteStatus -> {
            List<WriteStatus> writeStatus = bucket.close();
            writeStatus.addAll(previousWriteStatus);
            return writeStatus;
        }, this.writeTaskExecutor);
    }

    private boolean hasData() {
        // True only when at least one buffered bucket holds records.
        return !buckets.isEmpty() && buckets.values().stream().anyMatch(bucket -> !bucket.isEmpty());
    }
}
