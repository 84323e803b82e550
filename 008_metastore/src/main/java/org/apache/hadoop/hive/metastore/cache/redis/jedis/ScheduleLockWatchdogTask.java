package org.apache.hadoop.hive.metastore.cache.redis.jedis;

import java.time.LocalDateTime;

import org.apache.hadoop.hive.metastore.cache.redis.schedule.ScheduleCronTask;

/**
 * Renews one lock on its cron schedule for as long as its holder holds it.
 */
public class ScheduleLockWatchdogTask {
    private final ExpirationEntry expirationEntry;
    private final ScheduleCronTask cronTask;

    public ScheduleLockWatchdogTask(ExpirationEntry expirationEntry, ScheduleCronTask cronTask) {
        this.expirationEntry = expirationEntry;
        this.cronTask = cronTask;
    }

    /**
     * Runs the renewal if the schedule is due at this second.
     * @return false once the lock is no longer held: the task is over.
     */
    public boolean runIfDue(LocalDateTime second) {
        if (expirationEntry.isStillLock() && cronTask.isDue(second)) {
            cronTask.run();
        }
        return expirationEntry.isStillLock();
    }

    @Override
    public String toString() {
        return "watchdog of " + expirationEntry;
    }
}
