package org.apache.hudi.async;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.hudi.common.util.RetryHelper;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Executes action. Actions will be executed in thread pool; when the queue is full, the oldest queued action is discarded.
 * The executor will catch exception quietly, log error message, and swallow the exception thrown by action
 */
public class SparkNonThrownExecutor implements AutoCloseable {

  private static final Logger LOG = LogManager.getLogger(RetryHelper.class);

  private final ExecutorService executor;

  protected final ExceptionHook exceptionHook;

  private final boolean waitForTasksFinish;

  protected SparkNonThrownExecutor(@Nullable ExceptionHook exceptionHook, boolean waitForTasksFinish) {
    ThreadFactory threadFactory = new ThreadFactoryBuilder()
        .setNameFormat("hive-sync-pool-%d").build();
    // Uses at least 10 threads, or one per processor on larger hosts; core and max sizes are
    // equal, so the pool never grows past this.
    int coreSize = Math.max(Runtime.getRuntime().availableProcessors(), 10);
    // The queue holds at most 100 actions; once it is full, submitting a new action silently drops
    // the oldest queued one, so callers get no error for lost work.
    this.executor = new ThreadPoolExecutor(coreSize, coreSize, 0, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<>(100), threadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());
    this.exceptionHook = exceptionHook;
    this.waitForTasksFinish = waitForTasksFinish;
  }

  /**
   * Execute the action in a thread of thread pool.
   *
   * @param action action to execute
   */
  public void execute(final ThrowingRunnable<Throwable> action, final String actionName, Object... actionParams) {
    execute(action, exceptionHook, actionName, actionParams);
  }

  /**
   * Execute the action in a thread of thread pool. When failed, error msg and exception will be sent to handler
   *
   * @param action        action to execute
   * @param hook          exception handler, can be null
   * @param actionName    action name to print
   * @param actionParams  action parameters
   */
  public void execute(final ThrowingRunnable<Throwable> action, final ExceptionHook hook,
                      final String actionName, Object... actionParams) {

    executor.execute(() -> {
      // Parameters are formatted inside the worker thread, so a bad format string throws there and
      // is not passed to the hook.
      String actionString = String.format(actionName, actionParams);
      try {
        action.run();
        LOG.info(String.format("Executor executes action : %s success!", actionString));
      } catch (Throwable t) {
        // try to catch the Heap Out of Memory Exception case
        if (t instanceof OutOfMemoryError) {
          // OutOfMemoryError is rethrown to end the worker thread; every other throwable, other
          // errors included, is logged and swallowed.
          throw (Error) t;
        }

        String errMsg = String.format("Executor executes action [%s] error", actionString);
        LOG.error(errMsg, t);
        if (hook != null) {
          // The hook runs on the pool thread; a null hook means the failure is only logged.
          hook.apply(errMsg, t);
        }
      }
    });
  }

  @Override
  public void close() throws Exception {
    if (executor != null) {
      // Queued actions still run after shutdown: with waitForTasksFinish until all finish, else only
      // for up to 5 seconds before the remaining ones are interrupted and dropped.
      executor.shutdown();
      //shut down executor service in a specific time period
      if (!executor.awaitTermination(waitForTasksFinish ? Long.MAX_VALUE : 5, TimeUnit.SECONDS)) {
        executor.shutdownNow();
      }

      LOG.info(String.format("shut down hive-sync-pool"));
    }
  }

  /**
   * Simple exception handler interface
   */
  public interface ExceptionHook {
    void apply(String errMsg, Throwable t);
  }

  /**
   * A {@link Runnable}-like action that may throw an exception.
   *
   * @param <E> exception type
   */
  public interface ThrowingRunnable<E extends Throwable> {
    /**
     * The actual method{@link Runnable#run()} rewrite to throw exception.
     */
    void run() throws E;

    /**
     * Re-throw the exception as runtime exception.
     *
     * @param throwingRunnable throwing runnable
     * @return runnable
     */
    static Runnable unchecked(ThrowingRunnable<?> throwingRunnable) {
      return () -> {
        try {
          throwingRunnable.run();
        } catch (Throwable throwable) {
          // Checked throwables come back wrapped in RuntimeException, while errors and runtime
          // exceptions pass through unchanged.
          rethrow(throwable);
        }
      };
    }
  }

  /**
   * Rethrows errors and runtime exceptions as they are; any other throwable is wrapped in a RuntimeException.
   *
   * @param throwable throwable
   */
  public static void rethrow(Throwable throwable) {
    if (throwable instanceof Error) throw (Error) throwable;
    if (throwable instanceof RuntimeException) throw (RuntimeException) throwable;
    throw new RuntimeException(throwable);
  }

  public static class Builder {
    private ExceptionHook exceptionHook;
    /**
     * Defaults to false; when true, close() waits for all queued and running actions to finish.
     */
    private boolean waitForTasksFinish = false;

    public SparkNonThrownExecutor build() {
      return new SparkNonThrownExecutor(exceptionHook, waitForTasksFinish);
    }

    public Builder exceptionHook(ExceptionHook exceptionHook) {
      this.exceptionHook = exceptionHook;
      return this;
    }

    public Builder waitForTasksFinish(boolean waitForTasksFinish) {
      this.waitForTasksFinish = waitForTasksFinish;
      return this;
    }
  }
}
