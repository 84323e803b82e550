package org.apache.hw.async;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkNonThrownExecutor implements AutoCloseable{
    private static final Logger LOG = LoggerFactory.getLogger(SparkNonThrownExecutor.class);
    private final ExecutorService executor;
    protected final ExceptionHook exceptionHook;
    private final boolean waitForTasksFinish;

    protected SparkNonThrownExecutor(@Nullable ExceptionHook exceptionHook, boolean waitForTasksFinish) {
        ThreadFactory threadFactory = new ThreadFactoryBuilder()
                .setNameFormat("hive-sync-pool-%d")
                .build();
        // At least 10 threads even on small hosts; core equals max, so the pool never grows beyond
        // this.
        int coreSize = Math.max(Runtime.getRuntime().availableProcessors(), 10);

        // Queue holds 100 tasks; when full, DiscardOldestPolicy silently drops the oldest queued
        // task, so submitted actions are not guaranteed to run and no hook fires for them.
        executor = new ThreadPoolExecutor(coreSize,
                coreSize,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(100),
                threadFactory,
                new ThreadPoolExecutor.DiscardOldestPolicy());
        this.exceptionHook = exceptionHook;
        this.waitForTasksFinish = waitForTasksFinish;
    }

    public void execute(
            ThrowingRunnable<Throwable> action,
            String actionName,
            Object... actionParams) {

        execute(action, exceptionHook, actionName, actionParams);
    }

    public void execute(
            ThrowingRunnable<Throwable> action,
            ExceptionHook hook,
            String actionName,
            Object... actionParams) {

        executor.execute(
                () -> {
                    // actionName is a format string; a literal % in it without matching params
                    // throws before the try, bypassing the hook.
                    String actionString = String.format(actionName, actionParams);
                    try {
                        action.run();
                        LOG.info(String.format("Executor executes action : %s success!", actionString));
                    } catch (Throwable t) {
                        // Out-of-memory errors are rethrown instead of being handled.
                        if (t instanceof OutOfMemoryError) {
                            // OutOfMemoryError escapes and kills the worker thread; every other
                            // failure is only logged and passed to the hook, never to the caller.
                            throw (Error) t;
                        }

                        String errMsg = String.format("Executor executes action [%s] error", actionString);
                        LOG.error(errMsg, t);
                        if (hook != null) {
                            hook.apply(errMsg, t);
                        }
                    }
                });
    }

    @Override
    public void close() throws Exception {
        if (executor != null) {
            executor.shutdown();
            // With waitForTasksFinish, waits until all queued and running tasks finish; otherwise
            // waits at most 5 seconds, then interrupts running tasks and abandons queued ones.
            if (!executor.awaitTermination(waitForTasksFinish ? Long.MAX_VALUE : 5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }

            LOG.info(String.format("shut down hive-sync-pool"));
        }
    }

    public interface ExceptionHook {
        /**
         * A callback method when an error occurs in the executor.
         *
         * @param errMsg describe what the task was trying to do when it failed.
         * @param t The error or exception that occurred.
         */
        void apply(String errMsg, Throwable t);
    }
    /**
     * A runnable action which can throw an exception.
     *
     * @param <E> type of the exception
     */
    public interface ThrowingRunnable<E extends Throwable> {

        /**
         * Runs this operation.
         *
         * @throws E in case of a problem
         */
        void run() throws E;

        /**
         * Adapts a ThrowingRunnable to Runnable, rethrowing checked exceptions wrapped in
         * RuntimeException.
         */
        static Runnable unchecked(ThrowingRunnable<?> throwingRunnable) {
            return () -> {
                try {
                    throwingRunnable.run();
                } catch (Throwable t) {
                    rethrow(t);
                }
            };
        }
    }

    /** Rethrows the throwable, wrapping checked exceptions in a RuntimeException. */
    public static void rethrow(Throwable t) {
        // Errors and unchecked exceptions pass through unchanged so callers keep the original
        // type.
        if (t instanceof Error) {
            throw (Error) t;
        } else if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        } else {
            throw new RuntimeException(t);
        }
    }

    public static class Builder {
        private ExceptionHook exceptionHook;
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
