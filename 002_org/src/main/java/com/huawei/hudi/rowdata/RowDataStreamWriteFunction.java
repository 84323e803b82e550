/*
 * Buffers incoming records into per-file data buckets and writes them out on a fixed thread pool,
 * reporting write statuses to the coordinator. bufferRecord sends each record to a bucket keyed by
 * partition path and file id, and creates the bucket under the current inflight instant if it does
 * not exist. A bucket that reports itself full is flushed on its own; otherwise, when the sampled
 * total size of all buckets passes the limit, the largest bucket is flushed. Writes of the same
 * bucket id are ordered through bucketWriteTasks. At a checkpoint or at end of input,
 * flushRemaining waits for every pending write, closes the remaining buckets and sends one
 * last-batch event. open must run before any record arrives, because it creates the maps, the
 * executor and the size checker.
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

/**
 * This class never calls bufferRecord itself, so a subclass must hand each incoming element to it.
 */
abstract class RowDataStreamWriteFunction extends AbstractStreamWriteFunction<Tuple3<StringData, StringData, RowData>> {
    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(RowDataStreamWriteFunction.class);

    /**
     * Schema with the Hudi metadata fields added in the constructor; every bucket is created with
     * it.
     */
    private final RowType rowType;
    /**
     * Open buckets keyed by getBucketID. A bucket is removed as soon as its flush is submitted, so
     * the next record for the same file creates a new bucket under the instant current at that
     * time.
     */
    private transient Map<String, DataBucket> buckets;
    /**
     * When true, bufferRecord rejects records whose file id maps to a different subtask.
     */
    private transient boolean alignmentIndex;
    private transient TotalSizeChecker totalSizeChecker;
    /**
     * True only when changelog is off and the table is merge-on-read; it gates both the delete
     * warning and reading the delete-filter option.
     */
    private boolean supportFilter = false;
    /**
     * One-shot flag, so the delete warning is logged at most once per function instance.
     */
    private boolean printWarnLog = true;
    private boolean filterDeleteRecord = false; // true: filter delete for mor

    /**
     * Last submitted write of each bucket id. flushBucket waits on the entry before it submits the
     * next write for that id, and flushAllBuckets waits on all entries and then clears them.
     */
    @NotNull
    private transient Map<String, CompletableFuture<List<WriteStatus>>> bucketWriteTasks;

    /**
     * Runs bucket close and the sending of intermediate events off the processing thread; its size
     * comes from LSM_STYLE_WRITE_THREADS.
     */
    @NotNull
    private transient ExecutorService writeTaskExecutor;

    RowDataStreamWriteFunction(Configuration config, RowType rowType) {
        super(config);
        validateConfig(config);

        this.rowType = BulkInsertWriterHelper.addMetadataFields(rowType, false);
    }

    /**
     * PRE_COMBINE and a non-default log block size only produce warnings. A table type other than
     * merge-on-read, or an operation other than upsert, fails construction.
     */
    private void validateConfig(Configuration config) {
        if (config.getBoolean(FlinkOptions.PRE_COMBINE)) {
            LOG.warn("{} doesn't support for this writer", FlinkOptions.PRE_COMBINE.key());
        }

        HoodieStorageConfig storageConfig = HoodieStorageConfig.newBuilder().withProps(config.toMap()).build();
        String dataBlockMaxSize = storageConfig.getString(HoodieStorageConfig.LOGFILE_DATA_BLOCK_MAX_SIZE);
        // A value equal to the default is treated as not set, so an explicitly set default value
        // gives no warning.
        if (!Objects.equals(dataBlockMaxSize, HoodieStorageConfig.LOGFILE_DATA_BLOCK_MAX_SIZE.defaultValue())) {
            LOG.warn("{} property is ignored, use {} instead"
                    , HoodieStorageConfig.LOGFILE_DATA_BLOCK_MAX_SIZE.key()
                    , FlinkOptions.WRITE_BATCH_SIZE.key());
        }
        ValidationUtils.checkArgument(((String) config.get(FlinkOptions.TABLE_TYPE)).equals(FlinkOptions.TABLE_TYPE_MERGE_ON_READ)
                , "Only " + FlinkOptions.TABLE_TYPE_MERGE_ON_READ + " table is supported for fast sort write");
        ValidationUtils.checkArgument(config.getString(FlinkOptions.OPERATION).equals(WriteOperationType.UPSERT.value())
                , "Only " + WriteOperationType.UPSERT + " is supported for fast sort write");
    }

    @Override
    public void open(Configuration parameters) throws IOException {
        this.totalSizeChecker = new TotalSizeChecker(this.config);
        this.buckets = new LinkedHashMap<>();
        this.bucketWriteTasks = new LinkedHashMap<>();

        this.writeTaskExecutor = Executors.newFixedThreadPool(
                config.get(FlinkOptions.LSM_STYLE_WRITE_THREADS));

        // For example, a merge-on-read table with changelog enabled gives false, and the
        // delete-filter option is then never read.
        this.supportFilter = !config.getBoolean(FlinkOptions.CHANGELOG_ENABLED)
                && ((String) config.get(FlinkOptions.TABLE_TYPE)).equals(FlinkOptions.TABLE_TYPE_MERGE_ON_READ);
        if (supportFilter) {
            this.filterDeleteRecord = config.getBoolean(FlinkOptions.FILTER_DELETE_RECORD);
            LOG.warn("filter delete record is {}", filterDeleteRecord);
        }
    }

    /**
     * Passes endInput as false, so the final event of a checkpoint is not marked as the end of
     * input.
     */
    @Override
    public void snapshotState() {
        // wait for the buffer data flush out and request a new instant
        flushRemaining(false);
    }

    @Override
    public void initializeState(FunctionInitializationContext context) throws Exception {
        super.initializeState(context);
        // Alignment needs both the alignment option and the Flink in-memory index; either one
        // alone leaves it off.
        this.alignmentIndex = this.config.getBoolean(FlinkOptions.INDEX_ALIGNMENT_ENABLE)
                && OptionsResolver.isFlinkInMemoryIndex(this.config);
    }

    @Override
    public void close() {
        // The null checks let close run even when open never created the executor. shutdownNow
        // interrupts bucket writes that are still running.
        if (this.writeTaskExecutor != null) {
            this.writeTaskExecutor.shutdownNow();
        }
        if (this.writeClient != null) {
            this.writeClient.close();
        }
    }

    /**
     * End input action for batch source.
     */
    @Override
    public void endInput() {
        super.endInput();
        // flushRemaining has already waited on every write, so the shutdown that follows only
        // stops the threads.
        flushRemaining(true);
        writeTaskExecutor.shutdown();

        this.writeClient.cleanHandles();
        this.writeStatuses.clear();
    }

    /**
     * For a MOW table the new file id of the current location is used, otherwise its file id. The
     * record must already carry a location.
     */
    private String getBucketID(HoodieRecord<?> record, boolean isMOW) {
        String fileId = isMOW ? record.getCurrentLocation().getNewFileId() : record.getCurrentLocation().getFileId();
        return StreamerUtil.generateBucketKey(record.getPartitionPath(), fileId);
    }

    /**
     * Data filtering for mor.
     * @param value record
     * @return true if the record is a delete record and delete filtering is enabled.
     */
    protected boolean filterDeleteRecord(HoodieRecord<?> value) {
        // The warning is gated on supportFilter, not on the filter option, so a delete is reported
        // even when it is kept.
        if (supportFilter && printWarnLog && HoodieOperation.DELETE.equals(value.getOperation())) {
            LOG.warn("MOR {} has delete record!!!", getRuntimeContext().getTaskName());
            printWarnLog = false;
        }
        // filterDeleteRecord can only be true when supportFilter held in open, so in any other
        // case nothing is dropped.
        return filterDeleteRecord && HoodieOperation.DELETE.equals(value.getOperation());
    }

    protected void bufferRecord(HoodieFlinkRecord record) throws IOException {
        if (filterDeleteRecord(record)) {
            return;
        }

        String bucketID = getBucketID(record, OptionsResolver.isMowTable(config));

        if (this.alignmentIndex) {
            // The file id is hashed into a key group and mapped to an operator index. If that
            // index is not this subtask, the record is logged and the write fails. This check uses
            // getFileId even on MOW tables.
            if (KeyGroupRangeAssignment.assignKeyToParallelOperator(record.getCurrentLocation().getFileId()
                    , getRuntimeContext().getMaxNumberOfParallelSubtasks()
                    , getRuntimeContext().getNumberOfParallelSubtasks()) != getRuntimeContext().getIndexOfThisSubtask()) {
                LOG.warn("The stream write {}#{}#{} task should not process the {}."
                        , getRuntimeContext().getIndexOfThisSubtask()
                        , getRuntimeContext().getNumberOfParallelSubtasks()
                        , getRuntimeContext().getMaxNumberOfParallelSubtasks()
                        , record);
                throw new HoodieDuplicateKeyException(record.toString());
            }
        }
        // 1. try to lookup the bucket first
        DataBucket bucket = buckets.computeIfAbsent(bucketID, k -> createBucket(k, record));
        boolean requiresFlushBucket = bucket.add(record);

        // 2. try to check total size
        boolean requiresFlushBuffer = this.totalSizeChecker.check(this.buckets.values());

        // 3. flush if necessary
        if (requiresFlushBucket) {
            // If both conditions hold, only this bucket is flushed; the total-size case waits for
            // a later sampled check.
            flushBucket(bucket);
        } else if (requiresFlushBuffer) {
            flushMaxSizeBucket();
        }
    }

    /**
     * The bucket is bound to the instant fetched here, and the write client's table is initialised
     * for upsert under that instant.
     */
    private DataBucket createBucket(String bucketID, HoodieFlinkRecord record) {
        // Try to fetch a new inflight instant
        String instant = instantToWrite(true);

        return new DataBucket(bucketID
                , this.config.getDouble(FlinkOptions.WRITE_BATCH_SIZE)
                , this.writeClient.getConfig()
                , instant
                , writeClient.initTable(WriteOperationType.UPSERT, Option.ofNullable(instant))
                , record.getPartitionPath()
                , record.getCurrentLocation().getFileId()
                , this.rowType);
    }

    private void flushBucket(DataBucket bucket) {
        final String instant = this.instantToWrite(true);

        // Returning early leaves the bucket in the map, so its records are written by a later
        // flush.
        if (instant == null) {
            LOG.info("No inflight instant when flushing data, skip.");
            return;
        }

        // hasData checks for any non-empty bucket in the map, not this bucket in particular.
        ValidationUtils.checkState(hasData(), "Data bucket to flush has no buffering records");

        CompletableFuture<List<WriteStatus>> previousWriteTask = this.bucketWriteTasks.getOrDefault(
                bucket.getBucketId()
                , CompletableFuture.completedFuture(Collections.emptyList()));
        // Wait for the previous write task of this bucket to complete
        List<WriteStatus> previousWriteStatus = previousWriteTask.join();

        // Statuses of the finished earlier write are recorded here, because the put below replaces
        // its future.
        writeStatuses.addAll(previousWriteStatus);
        updateGlobalPartitionMetadata(previousWriteStatus);
        // The bucket is removed before it is closed asynchronously, so records that arrive
        // meanwhile go into a new bucket rather than into one being closed.
        this.buckets.remove(bucket.getBucketId());
        this.bucketWriteTasks.put(bucket.getBucketId(), CompletableFuture.supplyAsync(() -> {

            List<WriteStatus> writeStatus = bucket.close();

            // lastBatch is false, so the coordinator receives this as an intermediate batch of the
            // instant.
            final WriteMetadataEvent event = WriteMetadataEvent.builder()
                    .taskID(taskID)
                    .instantTime(instant)
                    .writeStatus(writeStatus)
                    .lastBatch(false)
                    .endInput(false)
                    .build();

            this.eventGateway.sendEventToCoordinator(event);
            return writeStatus;
        }, writeTaskExecutor));
    }

    /**
     * For example, bucket sizes 10, 40 and 25 flush the 40 one. An empty map flushes nothing.
     */
    private void flushMaxSizeBucket() {
        Option<DataBucket> maxBucket = Option.fromJavaOptional(
                buckets.values().stream()
                        .max(Comparator.comparingLong(DataBucket::getTotalSize)));
        maxBucket.ifPresent(this::flushBucket);
    }

    /**
     * Flushes all the remaining data buckets and sends the last batch metadata event to the coordinator.
     */
    private void flushRemaining(boolean endInput) {
        // A new instant is requested only when some bucket holds data.
        this.currentInstant = instantToWrite(hasData());

        if (this.currentInstant == null) {
            // Unlike flushBucket, which skips when there is no instant, a missing instant here
            // fails the checkpoint or end of input.
            throw new HoodieException("No inflight instant when flushing data!");
        }

        List<WriteStatus> writeStatus = flushAllBuckets();

        final WriteMetadataEvent event = WriteMetadataEvent.builder()
                .taskID(taskID)
                .instantTime(currentInstant)
                .writeStatus(writeStatus)
                .lastBatch(true)
                .endInput(endInput)
                .build();

        this.eventGateway.sendEventToCoordinator(event);
        this.buckets.clear();

        this.writeClient.cleanHandles();

        this.writeStatuses.addAll(writeStatus);

        this.confirming = true;
    }

    private List<WriteStatus> flushAllBuckets() {
        // Early flushes of this instant already reported their statuses, so they are awaited and
        // recorded here but kept out of the last batch.
        List<WriteStatus> pendingWriteStatus = this.bucketWriteTasks.values().stream().map(CompletableFuture::join)
                .flatMap(Collection::stream).collect(Collectors.toList());
        // Because the map is cleared here, concatAsyncFlush below finds no earlier task and chains
        // each close onto a completed empty future.
        this.bucketWriteTasks.clear();
        writeStatuses.addAll(pendingWriteStatus);
        updateGlobalPartitionMetadata(pendingWriteStatus);

        // Pending statuses are already recorded at this point, so returning an empty list loses
        // nothing.
        if (!hasData()) {
            LOG.info("No data to write in subtask [{}] for instant [{}]", taskID, currentInstant);
            return Collections.emptyList();
        }

        // The values are copied because concatAsyncFlush removes buckets from the map while this
        // stream runs. Empty buckets stay in the map until flushRemaining clears it.
        List<CompletableFuture<List<WriteStatus>>> futures = new ArrayList<>(buckets.values()).stream()
                .filter(bucket -> !bucket.isEmpty())
                .map(this::concatAsyncFlush)
                .collect(Collectors.toList());

        // The join waits for every bucket's write.
        List<WriteStatus> writeStatus = futures.stream().map(CompletableFuture::join).flatMap(Collection::stream)
                .collect(Collectors.toList());
        updateGlobalPartitionMetadata(writeStatus);
        return writeStatus;
    }

    /**
     * Removes the bucket and closes it only after its earlier write finishes. The earlier statuses
     * are appended to the list that close returns.
     */
    CompletableFuture<List<WriteStatus>> concatAsyncFlush(DataBucket bucket) {
        this.buckets.remove(bucket.getBucketId());

        CompletableFuture<List<WriteStatus>> previousWriteTask = this.bucketWriteTasks.getOrDefault(
                bucket.getBucketId()
                , CompletableFuture.completedFuture(Collections.emptyList()));

        return previousWriteTask.thenApplyAsync(previousWriteStatus -> {
            List<WriteStatus> writeStatus = bucket.close();
            writeStatus.addAll(previousWriteStatus);
            return writeStatus;
        }, writeTaskExecutor);
    }

    /**
     * True when at least one bucket holds records; an empty map gives false.
     */
    private boolean hasData() {
        return !this.buckets.isEmpty()
                && this.buckets.values().stream().anyMatch(bucket -> !bucket.isEmpty());
    }
}
