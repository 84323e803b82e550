/*
 * Implements a mutex on a Redis cluster, keyed by lock name, whose stored value names the owner as
 * local IP, process id and thread id joined by dashes. lock makes one atomic set-if-absent attempt
 * with an expiry, and tryLock repeats that attempt every duringTime milliseconds until waitTimeout
 * seconds pass. When expiredTime is zero or negative, a successful lock also schedules a watchdog
 * that renews the expiry while the stored value still matches. unlock deletes the key only when
 * all three parts of the stored value match the calling thread.
 */
package org.apache.hadoop.hive.metastore.cache.redis.jedis;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hive.metastore.cache.redis.schedule.ScheduleCronTask;
import org.apache.hadoop.hive.metastore.cache.redis.schedule.ScheduleExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

public class JedisLock {

    /**
     * 默认锁超期 时间（秒）
     */
    private static final int DEFAULT_EXPIRED_TIME = 30;

    /**
     * 轮询锁的时间 (秒)
     */
    private static final int DEFAULT_WAIT_TIMEOUT = 30 * 20;

    /**
     * 默认轮询间隔 (毫秒)
     */
    private static final int DEFAULT_DURING_TIME_MILL = 500;

    private JedisCluster jedisCluster;
    /**
     * 单位秒
     */
    private int expiredTime;
    /**
     * 单位秒
     */
    private int waitTimeout;

    /**
     * 轮询锁的时间（毫秒）
     */
    private int duringTime;

    /**
     * Shared by every instance and set once through setLocalIp; it is the first part of each lock
     * value and of unlock's ownership check.
     */
    private static volatile String localIp = "";

    private static volatile String pid = "";

    private static final Logger LOG = LoggerFactory.getLogger(JedisLock.class.getName());

    /**
     * Starts with a 30-second expiry, a 600-second wait and a 500 ms poll; duringTime has no
     * setter, so the poll stays at 500 ms.
     */
    public JedisLock(JedisCluster jedisCluster) {
        this.jedisCluster = jedisCluster;
        this.expiredTime = DEFAULT_EXPIRED_TIME;
        this.waitTimeout = DEFAULT_WAIT_TIMEOUT;
        this.duringTime = DEFAULT_DURING_TIME_MILL;
    }

    public int getExpiredTime() {
        return expiredTime;
    }

    /**
     * A value of zero or below makes lock use the 30-second default TTL and start the watchdog on
     * success.
     */
    public JedisLock setExpiredTime(int expiredTime) {
        this.expiredTime = expiredTime;
        return this;
    }

    public int getWaitTimeout() {
        return waitTimeout;
    }

    public JedisLock setWaitTimeout(int waitTimeout) {
        this.waitTimeout = waitTimeout;
        return this;
    }

    /**
     * Only the first call that stores a non-blank value takes effect. Dashes are stripped because
     * unlock splits the stored value on '-' and compares exactly three parts.
     */
    public static synchronized void setLocalIp(String localIp) {
        if (StringUtils.isBlank(JedisLock.localIp)) {
            localIp = localIp.replace("-", "");
            JedisLock.localIp = localIp;
        }
    }

    /**
     * Same set-once rule and dash stripping as setLocalIp, applied to the second part of the lock
     * value.
     */
    public static synchronized void setPid(String pid) {
        if (StringUtils.isBlank(JedisLock.pid)) {
            pid = pid.replace("-", "");
            JedisLock.pid = pid;
        }
    }

    /**
     * 获取锁，带有超时时间
     */
    public boolean tryLock(String lockName) {
        String lockValue = getLockValue();
        return tryLock(lockName, lockValue);
    }

    /**
     * Elapsed time is truncated to whole seconds, so with 600 it gives up only after about 601
     * seconds. An interrupt returns false and restores the interrupt flag.
     */
    private boolean tryLock(String lockName, String lockValue) {
        long startWaitTime = System.currentTimeMillis();
        while (true) {
            if (lock(lockName, lockValue)) {
                return true;
            } else {
                long endWaitTime = System.currentTimeMillis();
                if (((endWaitTime - startWaitTime) / 1000) > this.waitTimeout) {
                    return false;
                }
                try {
                    Thread.sleep(this.duringTime);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    public boolean lock(String lockName) {
        String lockValue = getLockValue();
        return lock(lockName, lockValue);
    }

    /**
     * The value holds the thread id, so only the locking thread can unlock. A second lock call
     * from that same thread fails, like any other caller, while the key exists.
     */
    private String getLockValue() {
        return String.format("%s-%s-%s", localIp, pid, Thread.currentThread().getId());
    }

    /**
     * setnx and expire run together in one script, so the key always gets an expiry.
     */
    private boolean lock(String lockName, String lockValue) {
        // Example: expiredTime 0 gives a ttl of 30 here and, on success, a watchdog; expiredTime
        // 10 gives a fixed 10-second TTL with no renewal.
        int ttl = expiredTime > 0 ? expiredTime : DEFAULT_EXPIRED_TIME;
        String lockLuaScript = "if redis.call('setnx',KEYS[1],ARGV[1])==1 then\n" +
                "   redis.call('expire',KEYS[1],ARGV[2]);return 1\n" +
                "end\n" +
                "return 0\n";
        Object result = jedisCluster.eval(lockLuaScript,
                Collections.singletonList(lockName),
                Arrays.asList(lockValue, String.valueOf(ttl)));
        // The script returns integer 1 only when setnx created the key; a 0 or any non-Long reply
        // counts as not acquired.
        boolean locked = (result instanceof Long) && ((Long) result == 1L);
        if (locked && expiredTime <= 0) {
            // 启动看门狗
            startWatchdog(lockName, lockValue, DEFAULT_EXPIRED_TIME);
        }
        return locked;
    }

    //============================ Watchdog是一个后台任务，用于在客户端仍然持有锁时进行展期 ============================

    private void startWatchdog(String lockName, String lockValue, int expiredTime) {
        // The period is a third of the TTL, capped at 60. With the 30-second default this is 10,
        // which gives the expression "0/10 * * * * *".
        int renewalPeriodSeconds = (expiredTime / 3) > 60 ? 60 : (expiredTime / 3);
        String cronExpr = String.format("0/%s * * * * *", renewalPeriodSeconds);

        ExpirationEntry expirationEntry = new ExpirationEntry(lockName, lockValue);
        ScheduleExecutor.getInstance().addTask(new ScheduleLockWatchdogTask(expirationEntry,
                new ScheduleCronTask(cronExpr, () -> {
                    // The expiry is renewed only while the key still holds this owner's value.
                    // Once the key is gone or held by another owner, the entry is marked as no
                    // longer locked.
                    if (isStillLock(lockName, lockValue)) {
                        jedisCluster.expire(lockName, expiredTime);

                        LOG.debug("============================ttlTime==key:" + lockName + "==time:" + jedisCluster.ttl(lockName));

                    } else {
                        expirationEntry.setStillLock(false);
                    }
                }))).start();
    }

    private boolean isStillLock(String lockName, String lockValue) {
        String redisLockValue = jedisCluster.get(lockName);
        return StringUtils.isNotBlank(redisLockValue) && redisLockValue.equals(lockValue);
    }

    // ============================ Watchdog end. ============================

    /**
     * 解锁
     */
    public boolean unlock(String lockName){
        // The script splits the stored value on dashes and compares the three parts with this
        // process's IP, pid and current thread id. A missing key returns Lua true, which Redis
        // turns into integer 1, so unlocking a free lock reports true. A mismatch returns nil,
        // which gives false.
        try {
            //只有自己的才可以删除
            String unLockLuaScript = "local lockValue=redis.call('get',KEYS[1]);\n" +
                    "local list={};\n" +
                    "if (not lockValue) then\n" +
                    "   return true\n" +
                    "end\n" +
                    "for str in string.gmatch(lockValue, \"([^\"..\"-\"..\"]+)\") do\n" +
                    "   table.insert(list, str);\n" +
                    "end\n" +
                    "local isMatch=list[1]==ARGV[1] and list[2]==ARGV[2] and list[3]==ARGV[3];\n" +
                    "if (isMatch) then\n" +
                    "   local result=redis.call('del',KEYS[1]);return result\n" +
                    "end\n";

            Object result = jedisCluster.eval(unLockLuaScript,
                    Collections.singletonList(lockName),
                    Arrays.asList(localIp, pid, String.valueOf(Thread.currentThread().getId())));

            return (result instanceof Long) && ((Long) result == 1L);
        } catch (Exception e) {
            // Any Redis or script error is reported as a failed unlock instead of being thrown.
            return false;
        }
    }

}
