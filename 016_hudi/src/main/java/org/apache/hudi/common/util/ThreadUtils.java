/*
 * Builds thread factories that name each thread from a format string and a running counter, and
 * uses them to create single-thread scheduled executors on daemon threads.
 */
package org.apache.hudi.common.util;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class ThreadUtils {

  public static class NameThreadFactoryBuilder {
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    private Boolean daemon = false;
    private String threadName = "thread-%d";
    /**
     * Shared by every factory built from this builder, so numbering continues across them.
     */
    private final AtomicLong count = new AtomicLong(0);

    public NameThreadFactoryBuilder setThreadNameFormat(String threadName) {
      this.threadName = threadName;
      return this;
    }

    public NameThreadFactoryBuilder setDaemon(Boolean daemon) {
      this.daemon = daemon;
      return this;
    }

    public NameThreadFactoryBuilder setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
      this.uncaughtExceptionHandler = uncaughtExceptionHandler;
      return this;
    }

    /**
     * The factory reads the builder's fields at each thread creation, so setter calls made after
     * build still affect later threads.
     */
    public ThreadFactory build() {
      return (runnable) -> {
        Thread nameThread = Executors.defaultThreadFactory().newThread(runnable);
        if (uncaughtExceptionHandler != null) {
          nameThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        }
        nameThread.setDaemon(daemon);
        // With the default format, threads are named thread-0, thread-1 and so on; Locale.ROOT
        // keeps the number formatting independent of the default locale.
        nameThread.setName(String.format(Locale.ROOT, threadName, Objects.requireNonNull(count).getAndIncrement()));
        return nameThread;
      };
    }
  }

  public static ScheduledExecutorService newDaemonSingleThreadScheduledExecutor(String threadName,
                                                                                Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
    NameThreadFactoryBuilder nameThreadFactoryBuilder = new NameThreadFactoryBuilder().setThreadNameFormat(threadName)
            .setDaemon(true)
            .setUncaughtExceptionHandler(uncaughtExceptionHandler);
    // One core thread, and since it is a daemon it does not keep the JVM running.
    return new ScheduledThreadPoolExecutor(1, nameThreadFactoryBuilder.build());
  }

  public static ScheduledExecutorService newDaemonSingleThreadScheduledExecutor(String threadName) {
    // With a null handler, none is set on the created threads.
    return newDaemonSingleThreadScheduledExecutor(threadName, null);
  }
}
