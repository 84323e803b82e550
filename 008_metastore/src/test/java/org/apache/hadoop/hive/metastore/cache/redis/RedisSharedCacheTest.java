/*
 * Starts one local Redis cluster for the whole class and points JedisClusterManager at it with a
 * key prefix. It also maps the state file path onto the temporary directory and wraps a
 * RedisSharedCache in its proxy. The ordered tests share that cluster, client, state file and
 * proxied cache. The lock tests use the raw client, the cache tests go through the proxy, and the
 * state test drives the JedisStateManager singleton. The last test stops every node, so nothing
 * can run after it.
 */
package org.apache.hadoop.hive.metastore.cache.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.cache.redis.jedis.JedisClusterManager;
import org.apache.hadoop.hive.metastore.cache.redis.jedis.JedisLock;
import org.apache.hadoop.hive.metastore.cache.redis.jedis.JedisStateManager;
import org.apache.hadoop.hive.metastore.cache.redis.proxy.RedisSharedCacheProxyHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.JedisCluster;

/**
 * The metastore's Redis cache on a real three-master Redis cluster: the holder-only lock and its watchdog,
 * the proxy that locks each cache call, the availability state shared through a file and a Redis key,
 * and the proxy's fallback when Redis goes down (last, as it stops the cluster).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class RedisSharedCacheTest {
    /**
     * Keys built by hand in these tests start with this prefix, so they match the keys the cache
     * and state manager use.
     */
    private static final String PREFIX = "test:";

    @TempDir
    static File dir;
    private static LocalRedisCluster redis;
    private static JedisCluster cluster;
    private static File stateFile;
    /**
     * Calls made through this go through the proxy's locking and fallback rather than straight to
     * RedisSharedCache.
     */
    private static IRedisSharedCache cache;

    @BeforeAll
    static void start() throws Exception {
        redis = new LocalRedisCluster(dir);
        Configuration conf = new Configuration();
        // the state file /hive/jedis/state.txt lives under this test's directory
        conf.set("fs.defaultFS", "viewfs://metastore/");
        // The mount table link maps /hive on the default file system to dir/hive, which is why
        // stateFile is dir/hive/jedis/state.txt.
        conf.set("fs.viewfs.mounttable.metastore.link./hive", new File(dir, "hive").toURI().toString());
        conf.set(JedisClusterManager.REDIS_CLUSTER_NODES, redis.nodes());
        conf.set(JedisClusterManager.REDIS_CACHE_PREFIX, PREFIX);
        // The cluster client the tests use directly is the one init builds from these settings.
        JedisClusterManager.init(conf);
        cluster = JedisClusterManager.getJedisCluster();
        stateFile = new File(dir, "hive/jedis/state.txt");
        cache = new RedisSharedCacheProxyHandler(new RedisSharedCache()).getRedisSharedCache();
    }

    @AfterAll
    static void stop() throws Exception {
        // The last test has already stopped the nodes, so this second close returns at once.
        redis.close();
    }

    private static Table table(String cat, String db, String name) {
        Table table = new Table();
        table.setCatName(cat);
        table.setDbName(db);
        table.setTableName(name);
        table.setOwner("alice");
        return table;
    }

    @Test
    @Order(1)
    void onlyTheHolderReleasesTheLock() throws Exception {
        JedisLock lock = new JedisLock(cluster);
        assertTrue(lock.lock("lock-a"));
        assertFalse(lock.lock("lock-a"));
        String value = cluster.get("lock-a");
        assertTrue(value.endsWith("-" + Thread.currentThread().getId()), value);
        assertEquals(3, value.split("-").length, value);
        assertTrue(cluster.ttl("lock-a") > 0);

        // supplyAsync runs on a common-pool thread whose id differs from the test thread's. This
        // unlock therefore comes from a non-holder and must leave the value as it was.
        assertFalse(CompletableFuture.supplyAsync(() -> lock.unlock("lock-a")).get(10, TimeUnit.SECONDS));
        assertEquals(value, cluster.get("lock-a"));
        assertTrue(lock.unlock("lock-a"));
        assertNull(cluster.get("lock-a"));
    }

    @Test
    @Order(2)
    void theWatchdogRenewsALockWithoutExpiry() throws Exception {
        // An expiry of 0 leaves the key's lifetime to the watchdog's renewals.
        JedisLock lock = new JedisLock(cluster).setExpiredTime(0);
        // the watchdog renews at every tenth second: start at least 3 seconds before the next one
        while (System.currentTimeMillis() / 1000 % 10 > 6) {
            Thread.sleep(200);
        }
        assertTrue(lock.lock("lock-w"));
        // The next multiple of ten seconds; e.g. at 1_234_567 ms it is 1_240_000 ms.
        long renewal = (System.currentTimeMillis() / 10_000 + 1) * 10_000;
        Thread.sleep(renewal - System.currentTimeMillis());
        // without renewal the ttl is 30 less the 3 or more seconds gone by, and falls from there
        long ttl = cluster.ttl("lock-w");
        // Gives the watchdog up to 3 seconds past the boundary to push the ttl back to 29 or more.
        while (ttl < 29 && System.currentTimeMillis() < renewal + 3000) {
            Thread.sleep(100);
            ttl = cluster.ttl("lock-w");
        }
        assertTrue(ttl >= 29, "ttl " + ttl);
        assertTrue(lock.unlock("lock-w"));
    }

    @Test
    @Order(3)
    void cacheCallsWaitForTheirTableLock() throws Exception {
        // someone else holds the lock of hive.db1.t1: the TABLE key normalizes the names
        cluster.set(PREFIX + "table-hive-db1-t1", "otherhost-1-1");
        // putTable blocks on the held lock, so it runs on another thread. The upper-case names
        // still map to the lower-case key.
        CompletableFuture<Void> put = CompletableFuture.runAsync(() -> cache.putTable(table("HIVE", "Db1", "T1")));
        Thread.sleep(1500);
        // After 1.5 seconds the put is still waiting for the lock.
        assertFalse(put.isDone());
        // This read returns at once while the lock is held, and finds nothing because the put has
        // not stored the table yet.
        assertNull(cache.getTable("hive", "db1", "t1"));
        // Deleting the foreign lock lets the waiting put take it and finish.
        cluster.del(PREFIX + "table-hive-db1-t1");
        put.get(10, TimeUnit.SECONDS);
        assertEquals("alice", cache.getTable("hive", "db1", "t1").getOwner());
        // The proxy has released its own lock after the call.
        assertNull(cluster.get(PREFIX + "table-hive-db1-t1"));

        // the PARAM key joins the marked parameters in order, so removeTable takes the same lock
        cluster.set(PREFIX + "table-hive-db1-t1", "otherhost-1-1");
        // Like the put, this blocks until the foreign lock is gone; after that the removal
        // completes and the table is no longer found.
        CompletableFuture<Boolean> remove = CompletableFuture.supplyAsync(() -> cache.removeTable("hive", "db1", "t1"));
        Thread.sleep(1500);
        assertFalse(remove.isDone());
        cluster.del(PREFIX + "table-hive-db1-t1");
        assertTrue(remove.get(10, TimeUnit.SECONDS));
        assertNull(cache.getTable("hive", "db1", "t1"));
    }

    @Test
    @Order(4)
    void theRedisStateIsSharedThroughTheFileAndTheKey() throws Exception {
        // The last test reads this same singleton after the proxy's fallback.
        JedisStateManager state = JedisStateManager.getInstance();
        String key = PREFIX + JedisStateManager.PREFIX_REDIS_AVAILABLE;
        Files.createDirectories(stateFile.getParentFile().toPath());
        // Seeding the file with a normal state gives isRedisNormal a known starting point.
        Files.write(stateFile.toPath(), "{\"isJedisNormal\":true}".getBytes(StandardCharsets.UTF_8));
        assertTrue(state.isRedisNormal());

        state.disableJedis();
        assertFalse(state.isRedisNormal());
        assertTrue(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8).contains("false"));
        // disableJedis can set the Redis key after it returns, so the key is polled for up to 10
        // seconds. restoreJedis, by contrast, is expected to have written the key by the time it
        // returns.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!"false".equals(cluster.get(key)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertEquals("false", cluster.get(key));

        state.restoreJedis();
        assertTrue(state.isRedisNormal());
        assertEquals("true", cluster.get(key));
        assertTrue(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8).contains("true"));
    }

    @Test
    @Order(5)
    void cacheCallsDegradeWhenRedisGoesDown() throws Exception {
        // The table is stored while Redis is up, so the null below comes from the fallback, not
        // from a missing entry.
        cache.putTable(table("hive", "db1", "t2"));
        // Stops every node while the cache's client still points at them.
        redis.close();
        // With no node reachable, the proxied read yields null instead of throwing.
        assertNull(cache.getTable("hive", "db1", "t2"));
        // The failure also marks Redis as down, both in the shared state and in the state file.
        assertFalse(JedisStateManager.getInstance().isRedisNormal());
        assertTrue(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8).contains("false"));
    }
}
