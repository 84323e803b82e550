package org.apache.hadoop.hive.metastore.cache.redis.jedis;

/**
 * A lock that a watchdog keeps alive, and whether its holder still holds it.
 */
public class ExpirationEntry {
    private final String lockName;
    private final String lockValue;
    private volatile boolean stillLock = true;

    public ExpirationEntry(String lockName, String lockValue) {
        this.lockName = lockName;
        this.lockValue = lockValue;
    }

    public boolean isStillLock() {
        return stillLock;
    }

    public void setStillLock(boolean stillLock) {
        this.stillLock = stillLock;
    }

    @Override
    public String toString() {
        return lockName + "=" + lockValue;
    }
}
