/*
 * Buffers incoming records in a bounded queue and writes them from a fixed pool of worker threads,
 * each with its own writer helper. At checkpoint and end of input it reports the collected write
 * statuses to the coordinator. The first record after initialization or after a flush starts the
 * workers for an instant. A flush clears the running flag, joins every worker and sends one
 * metadata event. Workers keep polling until the queue is empty even after the flag clears, so
 * records already queued are still written. The task thread and the workers share `running` and
 * `recordQueue`.
 */
package org.apache.hudi.sink.append;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.streaming.api.functions.ProcessFunction;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Collector;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.configuration.FlinkOptions;
import org.apache.hudi.configuration.OptionsResolver;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.sink.bulk.BulkInsertWriterHelper;
import org.apache.hudi.sink.common.AbstractStreamWriteFunction;
import org.apache.hudi.sink.event.WriteMetadataEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppendAsyncWriteFunction<I> extends AbstractStreamWriteFunction<I> {

  private static final Logger LOG = LoggerFactory.getLogger(AppendAsyncWriteFunction.class);
  private static final long serialVersionUID = 1L;
  /**
   * Passed to every writer helper; the workers cast each queued record to RowData before writing
   * it.
   */
  private final RowType rowType;
  /**
   * Selects the bucket writer helper over the plain bulk-insert helper in getWriterHelper.
   */
  private final boolean isBucketIndex;
  private final int threadsCount;
  /**
   * Volatile because workers read it in their loop condition while the task thread flips it in
   * startWriteTasks and stopWriteTasks.
   */
  private transient volatile boolean running;
  /**
   * Instant fetched when the workers start; flushData reports it when any statuses were returned.
   */
  private transient String instant;
  // Use a blocking queue to buffer the incoming records for the write tasks.
  private transient BlockingQueue<I> recordQueue;
  /**
   * One future per worker, each yielding that worker's write statuses; stopWriteTasks empties it
   * after joining.
   */
  private transient List<CompletableFuture<List<WriteStatus>>> writeTasks;
  private transient ExecutorService executor;

  public AppendAsyncWriteFunction(Configuration config, RowType rowType) {
    super(config);
    this.rowType = rowType;
    this.isBucketIndex = OptionsResolver.isBucketIndexType(config);
    this.threadsCount = config.get(FlinkOptions.INSERT_THREADS);
  }

  @Override
  public void initializeState(FunctionInitializationContext context) throws Exception {
    super.initializeState(context);
    this.running = false;
    // Default buffer size is 5 times of the threads count.
    this.recordQueue = new ArrayBlockingQueue<>(threadsCount * 5);
    this.writeTasks = new ArrayList<>();
    // Pool size equals the worker count, so every worker loop gets its own thread.
    this.executor = Executors.newFixedThreadPool(threadsCount);
    LOG.info("Async append write function initialized with write thread count = {}", threadsCount);
  }

  @Override
  public void snapshotState() {
    // Finishes the writes for the current instant at checkpoint; the next record restarts the
    // workers with a freshly fetched instant.
    flushData(false);
  }

  public void processElement(I value, ProcessFunction.Context ctx, Collector<Object> out) throws Exception {
    if (!running) {
      startWriteTasks();
    }
    // Waits while the queue is full until a write task takes a record, and rethrows a failed task's error.
    while (!recordQueue.offer(value, 10, TimeUnit.MILLISECONDS)) {
      for (CompletableFuture<List<WriteStatus>> task : writeTasks) {
        if (task.isCompletedExceptionally()) {
          // join throws a CompletionException carrying the worker's failure, so the task fails
          // here instead of waiting forever on a queue nobody drains.
          task.join();
        }
      }
    }
  }

  @Override
  public void close() throws Exception {
    try {
      super.close();
    } finally {
      if (executor != null) {
        // Interrupts any worker threads still running.
        executor.shutdownNow();
      }
    }
  }

  @Override
  public void endInput() {
    super.endInput();
    flushData(true);
    // flushData has just added these statuses, and the final event already carried them.
    this.writeStatuses.clear();
  }

  @Override
  protected void sendBootstrapEvent() {
    // On a restarted attempt, an instant that is not yet completed on the timeline is dropped
    // instead of sending a bootstrap event.
    int attemptId = this.getRuntimeContext().getAttemptNumber();
    // Attempt number 0 is the first attempt, so this branch only applies after a restart.
    if (attemptId > 0 && currentInstant != null
        && !metaClient.getActiveTimeline().filterCompletedInstants().containsInstant(currentInstant)) {
      LOG.info("Recover task[{}] for instant [{}] with attemptId [{}]", taskID, currentInstant, attemptId);
      this.currentInstant = null;
      return;
    }
    this.eventGateway.sendEventToCoordinator(WriteMetadataEvent.emptyBootstrap(taskID));
    LOG.info("Send bootstrap write metadata event to coordinator, task[{}].", taskID);
  }

  private BulkInsertWriterHelper getWriterHelper() {
    return isBucketIndex
        ? new BucketAppendWriterHelper(this.config, writeClient.getHoodieTable(), writeClient.getConfig(),
        instant, taskID, getRuntimeContext().getNumberOfParallelSubtasks(),
        getRuntimeContext().getAttemptNumber(),
        this.rowType)
        : new BulkInsertWriterHelper(this.config, writeClient.getHoodieTable(), writeClient.getConfig(),
        instant, taskID, getRuntimeContext().getNumberOfParallelSubtasks(),
        getRuntimeContext().getAttemptNumber(),
        this.rowType);
  }

  private void flushData(boolean endInput) {
    final List<WriteStatus> writeStatus = stopWriteTasks();
    if (writeStatus.isEmpty()) {
      // With no statuses, the event still carries an instant, fetched here, and an empty status
      // list.
      this.currentInstant = instantToWrite(false);
      LOG.info("No data to write in subtask [{}] for instant [{}]", taskID, currentInstant);
    } else {
      currentInstant = this.instant;
    }
    WriteMetadataEvent event = WriteMetadataEvent.builder()
        .taskID(taskID)
        .instantTime(currentInstant)
        .writeStatus(writeStatus)
        .lastBatch(true)
        .endInput(endInput)
        .build();
    this.eventGateway.sendEventToCoordinator(event);
    this.writeStatuses.addAll(writeStatus);
    confirming = true;
  }

  private void startWriteTasks() {
    if (!running) {
      this.running = true;
      this.instant = instantToWrite(true);
      if (this.instant == null) {
        throw new HoodieException("No inflight instant when flushing data!");
      }

      // Each worker builds its writer helper on its own thread, so no helper is shared between
      // workers.
      for (int i = 0; i < threadsCount; i++) {
        // The loops run on this function's own executor.
        writeTasks.add(CompletableFuture.supplyAsync(() -> {
          final BulkInsertWriterHelper writerHelper = getWriterHelper();
          // After stopWriteTasks clears the flag, the loop continues until the queue is drained,
          // then returns its statuses.
          while (running || !recordQueue.isEmpty()) {
            try {
              // The timed poll lets a worker recheck the running flag about every 10 ms when the
              // queue is empty.
              RowData rowData = (RowData) recordQueue.poll(10, TimeUnit.MILLISECONDS);
              if (rowData != null) {
                writerHelper.write(rowData);
              }
            } catch (InterruptedException | IOException e) {
              throw new RuntimeException(e);
            }
          }
          return writerHelper.getWriteStatuses(taskID);
        }, executor));
      }
    }
  }

  private List<WriteStatus> stopWriteTasks() {
    if (running) {
      running = false;
      // join blocks until every worker has drained the queue and finished; a worker failure is
      // rethrown here.
      List<WriteStatus> writeStatus = writeTasks
          .stream()
          .map(CompletableFuture::join)
          .flatMap(Collection::stream)
          .collect(Collectors.toList());
      writeTasks.clear();
      return writeStatus;
    }
    // Not running means no record arrived since the last flush; flushData treats the empty list as
    // no data.
    return Collections.emptyList();
  }
}
