/*
 * Keeps the metastore's view of whether the Redis cache may be used in three places: a
 * process-wide flag, a JSON flag in an HDFS file, and a key under the cache prefix in Redis.
 * disableJedis switches all three off, restoreJedis switches them back on, and isRedisNormal
 * checks the local flag before reading the Redis key. A Redis read failure in either availability
 * check triggers disableJedis. Writing false to the Redis key after an outage is left to a single
 * background thread, which retries until it succeeds or the state is restored.
 */
package org.apache.hadoop.hive.metastore.cache.redis.jedis;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.hive.metastore.cache.redis.util.HDFSUtil;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.exceptions.JedisException;

public class JedisStateManager {

    private static volatile JedisStateManager jedisStateManager;

    /**
     * Static, so every caller in the JVM shares one flag. It starts true and changes through
     * initMSJedisState, disableJedis and restoreJedis.
     */
    private static AtomicBoolean isJedisNormal = new AtomicBoolean(true);

    /**
     * A single worker thread, so at most one retry job runs at a time; isStarted keeps a second
     * job from being queued.
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();
    private static volatile boolean isStarted = false;

    private static final String HDFS_FILE_PATH_OF_REDIS_STATE = "/hive/jedis/state.txt";

    private static final String REDIS_STATE_KEY_IN_HDFS = "isJedisNormal";
    private static final String REDIS_NORMAL_IN_HDFS = "{\"" + REDIS_STATE_KEY_IN_HDFS + "\":true}";
    private static final String REDIS_UNABLE_IN_HDFS = "{\"" + REDIS_STATE_KEY_IN_HDFS + "\":false}";

    private static final long SET_JEDIS_STATUS_WAIT = 3000L;

    public static final String PREFIX_REDIS_AVAILABLE = "hive-isRedisAvailable";

    private static final Logger LOG = LoggerFactory.getLogger(JedisStateManager.class.getName());

    public static JedisStateManager getInstance() {
        if (jedisStateManager == null) {
            synchronized (JedisStateManager.class) {
                if (jedisStateManager == null) {
                    jedisStateManager = new JedisStateManager();
                }
            }
        }
        return jedisStateManager;
    }

    private JedisStateManager() {

    }

    /**
     * A missing HDFS file reads as normal. Unparseable content leaves the flag as it was and logs
     * the error.
     */
    public void initMSJedisState(){
        try {
            boolean jedisIsNormal = getJedisStateFromHDFS();
            LOG.info("Init MetaStore Jedis-status : " + (jedisIsNormal ? "Normal." : "Unable."));
            isJedisNormal.set(jedisIsNormal);
        } catch (JSONException e) {
            LOG.error("Init MetaStore Jedis-status Failed ：" + e);
        }
    }

    /**
     * The local flag is cleared first, so isRedisNormal answers false at once, before the HDFS
     * write and the asynchronous Redis update.
     */
    public void disableJedis(){
        setMSJedisUnable();
        setHDFSJedisUnable();
        setRedisJedisNotAvailable();
    }

    public void restoreJedis() {
        isJedisNormal.set(true);
        setByJedisCluster(JedisClusterManager.getRedisCachePrefix() + PREFIX_REDIS_AVAILABLE, true);
        // The HDFS file is rewritten only if it exists, since a missing file already reads as
        // normal.
        if(HDFSUtil.existFile(HDFS_FILE_PATH_OF_REDIS_STATE)){
            HDFSUtil.writeFile(REDIS_NORMAL_IN_HDFS, HDFS_FILE_PATH_OF_REDIS_STATE);
        }
    }
    /**
     * While the local flag is on, the answer comes from the Redis key, and an absent key counts as
     * available.
     */
    public boolean isRedisNormal(){
        if(!isJedisNormal.get()){
            return false;
        }
        try {
            return getByJedisCluster(JedisClusterManager.getRedisCachePrefix() + PREFIX_REDIS_AVAILABLE);
        } catch (JedisException e) {
            LOG.error("Redis DOWN! " +e);
            disableJedis();
            return false;
        }
    }

    /**
     * Unlike isRedisNormal, this ignores the local flag and rethrows the Redis error after
     * disabling.
     */
    public boolean isJedisAvailable(){
        try {
            return getByJedisCluster(JedisClusterManager.getRedisCachePrefix() + PREFIX_REDIS_AVAILABLE);
        } catch (JedisException e) {
            LOG.error("Redis DOWN! " +e);
            disableJedis();
            throw e;
        }
    }

    public void setRedisState(boolean isAvailable){
        setByJedisCluster(JedisClusterManager.getRedisCachePrefix() + PREFIX_REDIS_AVAILABLE, isAvailable);
    }

    private void setMSJedisUnable() {
        if(isJedisNormal.get()){
            isJedisNormal.set(false);
            LOG.warn("Set MetaStore Jedis-status: False.");
        }
    }

    private void setHDFSJedisUnable() {
        try {
            // Writes only when the stored state currently reads true, which includes the case
            // where the file is missing.
            if(getJedisStateFromHDFS()){
                HDFSUtil.writeFile(REDIS_UNABLE_IN_HDFS, HDFS_FILE_PATH_OF_REDIS_STATE);
                LOG.warn("Set HDFS Jedis-status: False.");
            }
        } catch (JSONException e) {
            LOG.error("Failed to Set HDFS Jedis-status : " + e);
        }
    }

    private void setRedisJedisNotAvailable() {
        // canStart admits one job at a time; calls made while a job is pending return at once.
        if(!canStart()){
            return;
        }

        // Retries every 3 seconds until the key reads false or restoreJedis has set the local flag
        // back, so the flag is written once Redis is reachable again; isStarted is cleared in either
        // case so a later disable can start another job.
        executorService.execute(() -> {
            while (true){
                try {
                    Thread.sleep(SET_JEDIS_STATUS_WAIT);
                    if (isJedisNormal.get()) {
                        isStarted = false;
                        break;
                    }
                    if (!getByJedisCluster(JedisClusterManager.getRedisCachePrefix() + PREFIX_REDIS_AVAILABLE)) {
                        LOG.warn("Set Redis Jedis-status : False.");
                        isStarted = false;
                        break;
                    } else {
                        setByJedisCluster(JedisClusterManager.getRedisCachePrefix() + PREFIX_REDIS_AVAILABLE, false);
                    }
                }catch (Exception e){
                    // Errors such as Redis still being down are swallowed, so the loop keeps
                    // retrying every 3 seconds.
                    LOG.error("Setting Redis Jedis-status...");
                }
            }
        });
    }

    private boolean getJedisStateFromHDFS() throws JSONException {
        if(!HDFSUtil.existFile(HDFS_FILE_PATH_OF_REDIS_STATE)){
            return true;
        }

        String stateInHDFS = HDFSUtil.readFile(HDFS_FILE_PATH_OF_REDIS_STATE);
        try {
            JSONObject jsonObject = new JSONObject(stateInHDFS);
            return jsonObject.getBoolean(REDIS_STATE_KEY_IN_HDFS);
        } catch (JSONException e) {
            LOG.error("Parse HDFS Jedis-status Failed.");
            throw e;
        }

    }

    /**
     * Double-checked on the volatile isStarted, so concurrent disables start exactly one job; the
     * job clears the flag itself when it ends.
     */
    private boolean canStart() {
        boolean result = false;
        if (!isStarted) {
            synchronized (this) {
                if (!isStarted) {
                    isStarted = true;
                    result = true;
                }
            }
        }
        return result;
    }

    private void setByJedisCluster(String key, boolean value) {
        JedisClusterManager.getJedisCluster().set(key, String.valueOf(value));
    }

    private boolean getByJedisCluster(String key) {
        String result = JedisClusterManager.getJedisCluster().get(key);
        // Null means the key was never set and counts as true. Any other text is true only if it
        // equals "true" ignoring case, so "yes" reads as false.
        return result == null ? true : Boolean.valueOf(result);
    }

}
