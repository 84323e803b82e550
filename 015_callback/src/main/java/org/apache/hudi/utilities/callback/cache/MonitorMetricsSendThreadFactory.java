package org.apache.hudi.utilities.callback.cache;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads that send monitor metrics. They are daemon threads: the sender waits on the
 * cache queue for as long as the job runs and must not keep the job's JVM alive after it ends.
 */
public class MonitorMetricsSendThreadFactory implements ThreadFactory {
    private final String namePrefix;

    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public MonitorMetricsSendThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, namePrefix + "-" + threadNumber.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
