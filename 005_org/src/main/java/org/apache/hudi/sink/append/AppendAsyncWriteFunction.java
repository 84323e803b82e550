package org.apache.hudi.sink.append;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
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

/**
 * Sink function to write the data with async semantics for append mode.
 *
 * @param <I> Type of the input record
 */
public class AppendAsyncWriteFunction<I> extends AbstractStreamWriteFunction<I> {

  private static final Logger LOG = LoggerFactory.getLogger(AppendAsyncWriteFunction.class);

  private static final long serialVersionUID = 1L;

  /**
   * Row type of the input.
   */
  private final RowType rowType;

  /**
   * Whether the bucket index is used.
   */
  private final boolean isBucketIndex;

  /**
   * The number of write tasks.
   */
  private final int threadsCount;

  /**
   * Whether the function is running or not.
   */
  private transient volatile boolean running;

  /**
   * Instant to use for writing.
   */
  private transient String instant;

  /**
   * The buffer to hold the input records to be written.
   */
  private transient BlockingQueue<I> recordQueue;

  /**
   * List to store all the write tasks and their results.
   */
  private transient List<CompletableFuture<List<WriteStatus>>> writeTasks;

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
    // The queue holds at most five records per write thread, so a slow writer makes processElement
    // block instead of buffering without bound.
    this.recordQueue = new ArrayBlockingQueue<>(threadsCount * 5);
    this.writeTasks = new ArrayList<>();
    LOG.info("Async append write function initialized with write thread count = {}", threadsCount);
  }

  @Override
  public void snapshotState() {
    flushData(false);
  }

  @SuppressWarnings("unchecked, rawtypes")
  @Override
  public void processElement(I value, ProcessFunction.Context ctx, Collector<Object> out) throws Exception {
    // Write threads start lazily on the first record after each flush, because flushData stops
    // them and they must pick up the instant current at that time.
    if (!running) {
      startWriteTasks();
    }

    // Basically it is the same as a BlockingQueue.put(), but every time an offer gets timed out, we check if there
    // are any failures from append write tasks which should be handled immediately.
    while (!recordQueue.offer(value, 100L, TimeUnit.MILLISECONDS)) {
      for (CompletableFuture<List<WriteStatus>> writeTask : writeTasks) {
        if (writeTask.isCompletedExceptionally()) {
          // rethrows the failure of the write task
          writeTask.join();
        }
      }
    }
  }

  @Override
  public void endInput() {
    super.endInput();
    flushData(true);
    // Statuses were already reported in the final event, so they are dropped here to avoid
    // reporting them again.
    this.writeStatuses.clear();
  }

  @Override
  protected void sendBootstrapEvent() {
    int attemptId = getRuntimeContext().getAttemptNumber();
    // Only a restarted attempt may skip the bootstrap event; the first attempt always sends one.
    if (attemptId > 0) {
      // reset the event
      if (currentInstant != null) {
        if (!metaClient.getActiveTimeline().filterCompletedInstants().containsInstant((currentInstant))) {
          LOG.info("Recover task[{}] for instant [{}] with attemptId [{}]", taskID, currentInstant, attemptId);
          // do not need to recover the task for the timed-out instant
          currentInstant = null;
          return;
        }
      }
    }
    this.eventGateway.sendEventToCoordinator(WriteMetadataEvent.emptyBootstrap(taskID));
    LOG.info("Send bootstrap write metadata event to coordinator, task[{}].", taskID);
  }

  private BulkInsertWriterHelper getWriterHelper() {
    if (isBucketIndex) {
      return new BucketAppendWriterHelper(config, writeClient.getHoodieTable(), writeClient.getConfig(),
          instant, taskID, getRuntimeContext().getNumberOfParallelSubtasks(), getRuntimeContext().getAttemptNumber(),
          rowType);
    }
    return new BulkInsertWriterHelper(config, writeClient.getHoodieTable(), writeClient.getConfig(),
        instant, taskID, getRuntimeContext().getNumberOfParallelSubtasks(), getRuntimeContext().getAttemptNumber(),
        rowType);
  }

  @SuppressWarnings("unchecked, rawtypes")
  private void flushData(boolean endInput) {
    // When no record arrived since the last flush, no threads were started and the list is empty.
    final List<WriteStatus> writeStatus = stopWriteTasks();

    // without written records, report against the pending instant
    if (writeStatus.isEmpty()) {
      currentInstant = instantToWrite(false);
      LOG.info("No data to write in subtask [{}] for instant [{}]", taskID, currentInstant);
    } else {
      currentInstant = this.instant;
    }
    final WriteMetadataEvent event = WriteMetadataEvent.builder()
        .taskID(taskID)
        .instantTime(currentInstant)
        .writeStatus(writeStatus)
        .lastBatch(true)
        .endInput(endInput)
        .build();
    this.eventGateway.sendEventToCoordinator(event);
    writeStatuses.addAll(writeStatus);
    // blocks flushing until the coordinator starts a new instant
    this.confirming = true;
  }

  private void startWriteTasks() {
    if (!running) {
      running = true;
      // The instant is fixed once per batch of write threads; every thread writes under it until
      // stopWriteTasks joins them.
      this.instant = instantToWrite(true);

      if (this.instant == null) {
        throw new HoodieException("No inflight instant when flushing data!");
      }
      for (int i = 0; i < threadsCount; i++) {
        writeTasks.add(CompletableFuture.supplyAsync(() -> {
          BulkInsertWriterHelper writerHelper = getWriterHelper();

          // Keep writing data until running is false and queue is empty.
          while (running || !recordQueue.isEmpty()) {
            try {
              // A short poll timeout lets the loop notice running turning false even when no more
              // records arrive.
              RowData record = (RowData) recordQueue.poll(10, TimeUnit.MILLISECONDS);
              if (record != null) {
                writerHelper.write(record);
              }
            } catch (InterruptedException | IOException ex) {
              // Wrapping makes the future complete exceptionally, which processElement and
              // stopWriteTasks then surface through join.
              throw new RuntimeException(ex);
            }
          }
          // Each thread reports the statuses of only the files its own helper wrote;
          // stopWriteTasks concatenates them.
          return writerHelper.getWriteStatuses(this.taskID);
        }, r -> new Thread(r).start()));
      }
    }
  }

  private List<WriteStatus> stopWriteTasks() {
    if (running) {
      // Clearing the flag before joining is required: the write loops only exit once running is
      // false and the queue is empty, so joining first would wait forever.
      running = false;
      List<WriteStatus> writeStatus = writeTasks.stream().map(CompletableFuture::join)
          .flatMap(Collection::stream).collect(Collectors.toList());
      writeTasks.clear();
      return writeStatus;
    }
    return Collections.emptyList();
  }
}
