/*
 * Keeps one process-wide executor whose single daemon thread ticks every 200 ms. Each tick walks
 * every whole epoch second since the last one, turns it into local date-time and offers it to each
 * watchdog task. Tasks that report their lock released are removed, and errors are logged. Tasks
 * may be added before or after start(), but none run until start() is called.
 */
package org.apache.hadoop.hive.metastore.cache.redis.schedule;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hive.metastore.cache.redis.jedis.ScheduleLockWatchdogTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One daemon thread that runs the lock watchdogs on their cron seconds and drops each once its lock is
 * released.
 */
public class ScheduleExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(ScheduleExecutor.class.getName());
    private static final long TICK_MILLIS = 200L;

    /**
     * Volatile, so that the double-checked locking in getInstance never hands out a half-built
     * executor.
     */
    private static volatile ScheduleExecutor scheduleExecutor;

    /**
     * A copy-on-write list lets tick iterate while addTask or remove change it; each loop walks a
     * snapshot.
     */
    private final List<ScheduleLockWatchdogTask> tasks = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService timer;
    /**
     * Set by start() before the timer exists, and afterwards changed only by the timer thread.
     */
    private long lastSecond;

    public static ScheduleExecutor getInstance() {
        if (scheduleExecutor == null) {
            synchronized (ScheduleExecutor.class) {
                if (scheduleExecutor == null) {
                    scheduleExecutor = new ScheduleExecutor();
                }
            }
        }
        return scheduleExecutor;
    }

    private ScheduleExecutor() {
    }

    public ScheduleExecutor addTask(ScheduleLockWatchdogTask task) {
        tasks.add(task);
        return this;
    }

    /**
     * Starts the thread on the first call; later calls find it running.
     */
    public synchronized void start() {
        if (timer != null) {
            return;
        }
        // Counting starts at the current second, so seconds before start() are never run.
        lastSecond = System.currentTimeMillis() / 1000;
        timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "ScheduleExecutor");
            thread.setDaemon(true);
            return thread;
        });
        timer.scheduleAtFixedRate(this::tick, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void tick() {
        long now = System.currentTimeMillis() / 1000;
        // every second since the last tick gets its turn, so a late tick skips no cron second
        for (long second = lastSecond + 1; second <= now; second++) {
            // Cron fields are matched against wall-clock time in the system's default zone.
            LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochSecond(second), ZoneId.systemDefault());
            for (ScheduleLockWatchdogTask task : tasks) {
                try {
                    if (!task.runIfDue(time)) {
                        // Removing while iterating is allowed on a copy-on-write list; the current
                        // loop still finishes its snapshot.
                        tasks.remove(task);
                    }
                } catch (RuntimeException e) {
                    LOG.error("Scheduled task " + task + " failed", e);
                }
            }
        }
        // If the clock steps back (lastSecond 100, now 98), the loop runs nothing and lastSecond
        // stays at 100, so no second is run twice.
        lastSecond = Math.max(lastSecond, now);
    }
}
