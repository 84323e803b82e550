package org.apache.hudi.org.apache.hadoop.hbase.ipc;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.Abortable;
import org.apache.yetus.audience.InterfaceAudience;
import org.apache.yetus.audience.InterfaceStability;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link RpcExecutor} that can reject calls based on their estimated size in bytes, in
 * addition to whatever limits the underlying call queues apply.
 */
@InterfaceAudience.LimitedPrivate({ "Coprocesssor", "Phoenix" })
@InterfaceStability.Evolving
public abstract class QueueMemoryLimitedRpcExecutor extends RpcExecutor {
  private static final Logger LOG = LoggerFactory.getLogger(QueueMemoryLimitedRpcExecutor.class);

  /**
   * Constructor taking the call queue type from the configuration, defaulting to fifo.
   */
  public QueueMemoryLimitedRpcExecutor(final String name, final int handlerCount,
      final int maxQueueLength, final PriorityFunction priority, final Configuration conf,
      final Abortable abortable) {
    // Call queue type comes from hbase.ipc.server.callqueue.type, fifo when unset.
    super(name, handlerCount, conf.get("hbase.ipc.server.callqueue.type", "fifo"),
        maxQueueLength, priority, conf, abortable);
  }

  /**
   * Constructor with an explicit call queue type.
   */
  public QueueMemoryLimitedRpcExecutor(final String name, final int handlerCount,
      final String callQueueType, final int maxQueueLength, final PriorityFunction priority,
      final Configuration conf, final Abortable abortable) {
    super(name, handlerCount, callQueueType, maxQueueLength, priority, conf, abortable);
  }

  /*
   * Performs the actual dispatch; dispatch() wraps it with the size checks.
   */
  protected abstract boolean dispatchInternal(CallRunner callTask) throws InterruptedException;

  // If positive, calls are rejected once the total size reaches this value,
  // regardless of their priority.
  private long maxQueueSizeInBytes = 0;
  // Size of the calls currently being dispatched, updated concurrently.
  private final AtomicLong currentQueueSizeInBytes = new AtomicLong();
  // If positive, calls with priority below 1 are rejected once the total
  // size reaches this value.
  private long overloadQueueSizeInBytes = 0;

  @Override
  public boolean dispatch(CallRunner callTask) throws InterruptedException {
    // Plain dispatch uses priority 0, so the overload limit applies to it.
    return dispatch(callTask, 0);
  }

  /**
   * Dispatches the call unless a size limit is hit. The call's size plus the size of calls
   * currently being dispatched is compared against {@link #getMaxQueueSizeInBytes()} for all
   * calls, and against {@link #getOverloadQueueSizeInBytes()} for calls with priority below 1.
   * Rejected calls are not waited on.
   *
   * @return false if the call was rejected, otherwise the result of dispatchInternal
   */
  public boolean dispatch(CallRunner callTask, int priority) throws InterruptedException {
    // No size limits configured
    if (maxQueueSizeInBytes <= 0 && overloadQueueSizeInBytes <= 0) {
      // With no limits, call size is not read and the in-flight total is not updated.
      return dispatchInternal(callTask);
    }

    long callSize = callTask.getRpcCall().getSize();
    // The check and the add below are separate steps, so concurrent callers may all pass and
    // together exceed a limit.
    long totalSize = callSize + currentQueueSizeInBytes.get();
    // Reject any call above the max size, and calls with priority below 1
    // above the overload size
    if ((maxQueueSizeInBytes > 0 && totalSize >= maxQueueSizeInBytes)
        || (overloadQueueSizeInBytes > 0 && totalSize >= overloadQueueSizeInBytes
            && priority < 1)) {
      LOG.warn(
        "Queue size overload: call={}, totalSize={}, priority={}, "
            + "overloadQueueSize={}, maxQueueSize={}",
        callTask.getRpcCall().toShortString(), totalSize, priority, overloadQueueSizeInBytes,
        maxQueueSizeInBytes);
      return false;
    }

    boolean dispatchResult;
    try {
      // the size is counted only while dispatchInternal runs
      currentQueueSizeInBytes.addAndGet(callSize);
      dispatchResult = dispatchInternal(callTask);
    } finally {
      // Only calls being handed over count, not calls already waiting in the call queues.
      currentQueueSizeInBytes.addAndGet(-callSize);
    }
    return dispatchResult;
  }

  public long getMaxQueueSizeInBytes() {
    return maxQueueSizeInBytes;
  }

  // Zero or negative turns this limit off.
  public void setMaxQueueSizeInBytes(long newValue) {
    this.maxQueueSizeInBytes = newValue;
  }

  public long getOverloadQueueSizeInBytes() {
    return overloadQueueSizeInBytes;
  }

  // Zero or negative turns the overload limit off; it affects only calls with priority below 1.
  public void setOverloadQueueSizeInBytes(long newValue) {
    this.overloadQueueSizeInBytes = newValue;
  }

}
