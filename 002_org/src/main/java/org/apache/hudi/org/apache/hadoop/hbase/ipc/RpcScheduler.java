package org.apache.hudi.org.apache.hadoop.hbase.ipc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.yetus.audience.InterfaceAudience;
import org.apache.yetus.audience.InterfaceStability;

/**
 * Interface for RPC scheduling {@link CallRunner}s.<br/>
 * Implement {@link #init(Context)} and {@link #start()} to initialize the scheduler with resources
 * to do the scheduling; {@link #start()} should be called before the first call to
 * {@link #dispatch(CallRunner)}. After {@link #start()} has been called, {@link #dispatch
 * (CallRunner)} will be called for scheduling each request. {@link #stop()} should stop the server.
 */
@InterfaceAudience.LimitedPrivate({ "Coprocesssor", "Phoenix" })
@InterfaceStability.Evolving
public abstract class RpcScheduler {
  // Configuration keys for call queue lengths, size ratios and overload thresholds read by
  // scheduler implementations.
  public static final String IPC_SERVER_MAX_CALLQUEUE_LENGTH =
      "hbase.ipc.server.max.callqueue.length";

  public static final String IPC_SERVER_PRIORITY_MAX_CALLQUEUE_LENGTH =
      "hbase.ipc.server.priority.max.callqueue.length";

  public static final String IPC_SERVER_HOTREGION_MAX_CALLQUEUE_LENGTH =
      "hbase.ipc.server.hotregion.max.callqueue.length";

  public static final String IPC_SERVER_MAX_DEFAULT_CALLQUEUE_SIZE_RATIO =
      "hbase.ipc.server.max.default.callqueue.size.ratio";

  public static final String IPC_SERVER_MAX_DEFAULT_HOT_REGIN_CALLQUEUE_SIZE_RATIO =
      "hbase.ipc.server.max.default.hotregion.callqueue.size.ratio";

  public static final String IPC_SERVER_DEFAULT_CALLQUEUE_SIZE_OVERLOAD_THRESHOLD =
      "hbase.ipc.server.default.callqueue.size.overload.threshold";

  public static final String IPC_SERVER_HANDLER_OVERLOAD_THRESHOLD =
      "hbase.ipc.server.handler.overload.threshold";

  /**
   * A server to use a {@link RpcScheduler}. Call {@link #getListenerAddress()} to know port and
   * server address.
   */
  public abstract static class Context {
    public abstract InetSocketAddress getListenerAddress();
  }

  public abstract void init(Context context);

  public abstract void start();

  public abstract void stop();

  /**
   * Dispatches an RPC request asynchronously. A common dispatch mechanism using the callTask is: <br/>
   * <ul>
   * <li>priority of the call; calls are then dispatched into priority specific queues
   * <li>deadline -- calls could be sorted by a deadline, and introduce delays based on the deadline
   * expiration values;
   * <li>any other information included in the custom {@link RpcCall} implementation
   * </ul>
   *
   * @param callTask call task to be dispatched
   * @return true if the task was accepted for dispatching, and false if it was rejected outright
   */
  public abstract boolean dispatch(CallRunner callTask) throws IOException, InterruptedException;

  /** Get call queue information **/
  public abstract CallQueueInfo getCallQueueInfo();

  // Defaults to 0 for schedulers without an index mutate queue; subclasses that have one override
  // it.
  public int getIndexMutateQueueLength() {
    return 0;
  }

  /**
   * Retrieves length of the general queue for metrics.
   */
  public abstract int getGeneralQueueLength();

  /**
   * Retrieves length of the priority queue for metrics.
   */
  public abstract int getPriorityQueueLength();

  /**
   * Retrieves length of the hotregion queue for metrics
   */
  public abstract int getHotRegionQueueLength();

  /**
   * Retrieves length of the meta priority queue for metrics
   */
  public abstract int getMetaPriorityQueueLength();

  /**
   * Retrieves length of the replication queue for metrics.
   */
  public abstract int getReplicationQueueLength();

  /**
   * Retrieves the total number of active RPC handlers across all the queues.
   */
  public abstract int getActiveRpcHandlerCount();

  // Defaults to 0 for schedulers without index mutate handlers.
  public int getActiveIndexMutateRpcHandlerCount() {
    return 0;
  }

  /**
   * Retrieves number of active RPC handlers for the general queue.
   */
  public abstract int getActiveGeneralRpcHandlerCount();

  /**
   * Retrieves number of active RPC handlers for the priority queue.
   */
  public abstract int getActivePriorityRpcHandlerCount();

  /**
   * Retrieves number of active RPC handlers for the hotregion queue.
   */
  public abstract int getActiveHotRegionRpcHandlerCount();

  /**
   * Retrieves number of active RPC handlers for the priority meta queue.
   */
  public abstract int getActiveMetaPriorityRpcHandlerCount();

  /**
   * Retrieves number of active RPC handlers for the replication queue.
   */
  public abstract int getActiveReplicationRpcHandlerCount();

  /**
   * Retrieves number of general calls dropped in the queue due to queue overflow
   */
  public abstract long getNumGeneralCallsDropped();

  /**
   * Retrieves number of LIFO mechanism activations.
   */
  public abstract long getNumLifoModeSwitches();

  /**
   * Retrieves length of the write queue for metrics.
   */
  public abstract int getWriteQueueLength();

  /**
   * Retrieves length of the read queue for metrics.
   */
  public abstract int getReadQueueLength();

  // scan queue length
  public abstract int getScanQueueLength();

  /**
   * Retrieves number of active write RPC handlers.
   */
  public abstract int getActiveWriteRpcHandlerCount();

  /**
   * Retrieves number of active read RPC handlers.
   */
  public abstract int getActiveReadRpcHandlerCount();

  // scan queue active RPC handlers
  public abstract int getActiveScanRpcHandlerCount();

  // Queues serving hot-region calls; how many and their order depend on the implementation.
  public abstract List<BlockingQueue<CallRunner>> getHotRegionQueues();

  // Off unless a subclass overrides it to enable RPC overload control.
  public boolean isRpcOverLoadControlEnable() {
    return false;
  }
}
