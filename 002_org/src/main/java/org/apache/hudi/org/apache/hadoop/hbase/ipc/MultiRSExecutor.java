/*
 * Runs MultiCallRunner tasks on daemon handler threads fed from one or more FIFO queues. The
 * constructor reads the handler count, the queue-to-handler factor and the queue length from the
 * Configuration, then builds the queues and a balancer over them. start() launches the handlers,
 * each bound to one queue and looping on take(). A handler runs a task, records any Throwable on
 * it, calls handleCompletion, and updates a shared active count. stop() ends the loops by clearing
 * running and then either interrupting the handlers or feeding them no-op tasks to wake blocked
 * ones.
 */
package org.apache.hudi.org.apache.hadoop.hbase.ipc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.util.ReflectionUtils;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs {@link MultiCallRunner} tasks on a fixed pool of daemon handler threads, each handler
 * taking tasks from one of several FIFO call queues.
 */
@InterfaceAudience.Private
public class MultiRSExecutor {
  private static final Logger LOG = LoggerFactory.getLogger(MultiRSExecutor.class);
  public static final String MULTI_PARALLEL_HANDLER_COUNT = "hbase.multi.parallel.handler.count";
  public static final int DEFAULT_MULTI_PARALLEL_HANDLER_COUNT = 10;
  public static final String MULTI_PARALLEL_MAX_CALLQUEUE_LENGTH =
      "hbase.multi.parallel.max.callqueue.length";
  protected static final int DEFAULT_MAX_MULTI_PARALLEL_CALLQUEUE_LENGTH_PER_HANDLER = 20;
  protected static final int DEFAULT_MULTI_PARALLEL_CALL_QUEUE_SIZE_HARD_LIMIT = 250;
  protected static final String MULTI_CALL_QUEUE_HANDLER_FACTOR_CONF_KEY =
      "hbase.multi.parallel.callqueue.handler.factor";
  protected static final float DEFAULT_MULTI_CALL_QUEUE_HANDLER_FACTOR_CONF_KEY = 0.1f;

  private final int multiHandlerCount;
  private final ArrayList<MultiHandler> handlers;
  private final QueueBalancer balancer;
  private final int numCallQueues;
  protected final List<BlockingQueue<MultiCallRunner>> queues;
  private final Class<? extends BlockingQueue> queueClass;
  private final Object[] queueInitArgs;
  /**
   * Holds the configured queue length as read, before initializeQueues raises the construction
   * argument to the hard limit; only written there.
   */
  protected volatile int currentQueueLimit;
  /**
   * Read by each MultiHandler loop; start sets it and stop clears it.
   */
  private boolean running = false;
  /**
   * Shared by all handlers: the number currently inside a task.
   */
  private final AtomicInteger activeHandlerCount = new AtomicInteger(0);

  private final String name;

  public MultiRSExecutor(Configuration conf) {
    int multiThreadCount =
        conf.getInt(MULTI_PARALLEL_HANDLER_COUNT, DEFAULT_MULTI_PARALLEL_HANDLER_COUNT);
    float callQueuesHandlersFactor =
        conf.getFloat(MULTI_CALL_QUEUE_HANDLER_FACTOR_CONF_KEY,
            DEFAULT_MULTI_CALL_QUEUE_HANDLER_FACTOR_CONF_KEY);
    // Out-of-range factor: above 1.0 is clamped to 1.0; below 0 falls back to the default value.
    if (Float.compare(callQueuesHandlersFactor, 1.0f) > 0
        || Float.compare(0, callQueuesHandlersFactor) > 0) {
      LOG.warn("{} is *ILLEGAL*, it should be in range [0.0, 1.0]",
        MULTI_CALL_QUEUE_HANDLER_FACTOR_CONF_KEY);
      if (Float.compare(callQueuesHandlersFactor, 1.0f) > 0) {
        LOG.warn("Set {} 1.0f", MULTI_CALL_QUEUE_HANDLER_FACTOR_CONF_KEY);
        callQueuesHandlersFactor = 1.0f;
      } else {
        LOG.warn("Set {} default value {}f", MULTI_CALL_QUEUE_HANDLER_FACTOR_CONF_KEY,
          DEFAULT_MULTI_CALL_QUEUE_HANDLER_FACTOR_CONF_KEY);
        callQueuesHandlersFactor = DEFAULT_MULTI_CALL_QUEUE_HANDLER_FACTOR_CONF_KEY;
      }
    }
    // With the defaults, round(10 * 0.1) = 1 queue; a factor of 1.0 gives one queue per handler
    // (10), and a factor of 0 still yields 1.
    this.numCallQueues = computeNumCallQueues(multiThreadCount, callQueuesHandlersFactor);
    // Keeps at least one handler per queue, since handler i serves queue i % numCallQueues; a
    // non-positive handler count still gets one handler for the single queue.
    this.multiHandlerCount = Math.max(multiThreadCount, numCallQueues);
    // The default length is 10 handlers * 20 = 200.
    int maxQueueLength =
        conf.getInt(MULTI_PARALLEL_MAX_CALLQUEUE_LENGTH,
          multiHandlerCount * DEFAULT_MAX_MULTI_PARALLEL_CALLQUEUE_LENGTH_PER_HANDLER);

    this.queues = new ArrayList<>(numCallQueues);
    this.handlers = new ArrayList<>(multiHandlerCount);
    this.queueInitArgs = new Object[] { maxQueueLength };
    this.queueClass = LinkedBlockingQueue.class;

    this.name = "MultiRS.Fifo";
    initializeQueues(numCallQueues);
    // Built after initializeQueues so the balancer sees the filled queue list.
    this.balancer = RpcExecutor.getBalancer(name, conf, (List) queues);
    LOG.info(
      "Instantiated {} with queueClass={}; " + "numCallQueues={}, maxQueueLength={}, handlerCount="
          + "{}",
      this.name, this.queueClass, numCallQueues, maxQueueLength, multiHandlerCount);
  }

  protected void initializeQueues(final int numQueues) {
    if (queueInitArgs.length > 0) {
      // Keeps the configured length (e.g. 200), while the argument handed to each queue's
      // construction is raised to at least 250.
      currentQueueLimit = (int) queueInitArgs[0];
      queueInitArgs[0] =
          Math.max((int) queueInitArgs[0], DEFAULT_MULTI_PARALLEL_CALL_QUEUE_SIZE_HARD_LIMIT);
    }
    for (int i = 0; i < numQueues; ++i) {
      queues.add(
          (BlockingQueue<MultiCallRunner>) ReflectionUtils.newInstance(queueClass, queueInitArgs));
    }
  }

  public void start() {
    // Must come before startHandlers, because each handler loops only while running is true and
    // would exit at once otherwise.
    this.running = true;
    startHandlers();
  }

  private void startHandlers() {
    List<BlockingQueue<MultiCallRunner>> callQueues = getQueues();
    startHandlers(multiHandlerCount, callQueues, callQueues.size(), activeHandlerCount);
  }

  public void stop(boolean graceful) {
    this.running = false;
    if (!graceful) {
      // Interrupt the threads
      for (Thread handler : handlers) {
        // A handler blocked in take() gets an InterruptedException, and with running false its
        // loop ends.
        handler.interrupt();
      }
    } else {
      // Gives each queue at least ceil(handlers / queues) tasks, so every handler on a queue can
      // take one: 10 handlers and 3 queues give (10+3)/3 = 4 each, covering the at most 4 handlers
      // per queue.
      final int dummyCount = (multiHandlerCount + queues.size()) / queues.size();
      // No-op task; a handler that runs it rechecks running, now false, and leaves its loop.
      MultiCallRunner dummy = new MultiCallRunner() {
        @Override
        public void run() {
        }

        @Override
        public void handleCompletion() {
        }
      };
      queues.forEach(queue -> {
        for (int i = 0; i < dummyCount; ++i) {
          queue.add(dummy);
        }
      });
    }
  }

  protected void startHandlers(final int numHandlers,
      final List<BlockingQueue<MultiCallRunner>> callQueues, final int qsize,
      final AtomicInteger activeHandlerCount) {
    final String threadPrefix = this.name;
    for (int i = 0; i < numHandlers; i++) {
      // Round-robin binding: with 10 handlers and 3 queues, queue 0 gets handlers 0, 3, 6 and 9.
      int index = i % qsize;
      // The number comes from handlers.size(), so it continues across repeated calls.
      String name = threadPrefix + ".handler=" + handlers.size() + ",queue=" + index;
      MultiHandler handler = getHandler(name, callQueues.get(index), activeHandlerCount);
      handler.start();
      handlers.add(handler);
    }

    LOG.debug("Started handlerCount={} with " + "threadPrefix={}, numCallQueues={}",
      handlers.size(), threadPrefix, qsize);
  }

  private MultiHandler getHandler(final String name, final BlockingQueue<MultiCallRunner> q,
      AtomicInteger activeHandlerCount) {
    return new MultiHandler(name, q, activeHandlerCount);
  }

  protected int computeNumCallQueues(final int handlerCount, final float callQueuesHandlersFactor) {
    // Rounds to the nearest integer and never returns less than 1: 10 * 0.04 = 0.4 rounds to 0 and
    // becomes 1.
    return Math.max(1, Math.round(handlerCount * callQueuesHandlersFactor));
  }

  protected List<BlockingQueue<MultiCallRunner>> getQueues() {
    return queues;
  }

  public QueueBalancer getBalancer() {
    return balancer;
  }

  public BlockingQueue<MultiCallRunner> getQueue(int idx) {
    return queues.get(idx);
  }

  public int getActiveHandlerCount() {
    return activeHandlerCount.get();
  }

  @InterfaceAudience.Private
  protected class MultiHandler extends Thread {
    final BlockingQueue<MultiCallRunner> q;
    private final AtomicInteger activeHandlerCount;

    MultiHandler(String name, BlockingQueue<MultiCallRunner> q, AtomicInteger activeHandlerCount) {
      super(name);
      setDaemon(true);
      this.q = q;
      this.activeHandlerCount = activeHandlerCount;
    }

    protected MultiCallRunner getRunner() throws InterruptedException {
      return this.q.take();
    }

    @Override
    public void run() {
      boolean interrupted = false;
      try {
        while (running) {
          try {
            run(getRunner());
          } catch (InterruptedException e) {
            // An interrupt does not end the thread by itself. The loop stops only once running is
            // false, and this flag restores the interrupt status on exit.
            interrupted = true;
          }
        }
      } catch (Exception e) {
        // Any other exception escaping the loop is logged and rethrown, which ends this handler
        // thread.
        LOG.warn(e.toString(), e);
        throw e;
      } finally {
        if (interrupted) {
          Thread.currentThread().interrupt();
        }
      }
    }

    private void run(MultiCallRunner cr) {
      try {
        // Counted before the task runs and released in finally, so getActiveHandlerCount includes
        // only handlers inside a task.
        activeHandlerCount.incrementAndGet();
        cr.run();
      } catch (Throwable e) {
        // Not rethrown: the failure is recorded on the runner and left to the caller,
        // which sees it through handleCompletion.
        cr.setThrowable(e);
        return;
      } finally {
        // Runs after success and failure alike, after any Throwable has been set, so the
        // completion sees the outcome.
        cr.handleCompletion();
        activeHandlerCount.decrementAndGet();
      }
    }
  }
}
