/*
 * Stores metastore Table objects in Redis as compact Thrift bytes, under keys built from
 * normalized catalog, database and table names. putTable and removeTable carry @TryLock
 * annotations and getTable does not. The lock, the method map and the per-thread current operation
 * are exposed through getters.
 */
package org.apache.hadoop.hive.metastore.cache.redis;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.cache.redis.jedis.JedisClusterManager;
import org.apache.hadoop.hive.metastore.cache.redis.jedis.JedisLock;
import org.apache.hadoop.hive.metastore.cache.redis.proxy.TryLock;
import org.apache.hadoop.hive.metastore.cache.redis.proxy.TryLockKey;
import org.apache.hadoop.hive.metastore.utils.StringUtils;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TCompactProtocol;

/**
 * Metastore objects kept in the Redis cluster of JedisClusterManager, as Thrift (compact) bytes under
 * "prefix + tables:cat.db.table" (the locks are "prefix + table-cat-db-table"). The proxy handler records each locked call here (method and arguments).
 */
public class RedisSharedCache implements IRedisSharedCache {
    /**
     * Built when the object is created, so JedisClusterManager.init must run first; otherwise
     * getJedisCluster throws IllegalStateException.
     */
    private final JedisLock jedisCacheLock = new JedisLock(JedisClusterManager.getJedisCluster());
    /**
     * A concurrent map, so several threads may read and fill it at once.
     */
    private final Map<String, Method> methodMap = new ConcurrentHashMap<>();
    /**
     * Each thread sees only its own current MethodOperation.
     */
    private final ThreadLocal<MethodOperation> methodThreadLocal = new ThreadLocal<>();

    public JedisLock getJedisCacheLock() {
        return jedisCacheLock;
    }

    public Map<String, Method> getMethodMap() {
        return methodMap;
    }

    public ThreadLocal<MethodOperation> getMethodThreadLocal() {
        return methodThreadLocal;
    }

    @Override
    @TryLock(value = "table", extraKeyType = TryLock.ExtraKeyType.TABLE)
    public void putTable(@TryLockKey Table table) {
        try {
            // A serializer is created for each call, so concurrent callers never share one.
            byte[] value = new TSerializer(new TCompactProtocol.Factory()).serialize(table);
            JedisClusterManager.getJedisCluster().set(tableKey(table.getCatName(), table.getDbName(), table.getTableName()), value);
        } catch (TException e) {
            // TException is rethrown unchecked so that the interface method can keep its signature
            // without a throws clause.
            throw new IllegalArgumentException("cannot serialize table " + table.getTableName(), e);
        }
    }

    @Override
    public Table getTable(String catName, String dbName, String tableName) {
        // Reads without a lock; a missing key gives null, and so does this method.
        byte[] value = JedisClusterManager.getJedisCluster().get(tableKey(catName, dbName, tableName));
        if (value == null) {
            return null;
        }
        Table table = new Table();
        try {
            // Fills the empty Table from the bytes; unreadable bytes end in IllegalStateException.
            new TDeserializer(new TCompactProtocol.Factory()).deserialize(table, value);
        } catch (TException e) {
            throw new IllegalStateException("cannot read cached table " + tableName, e);
        }
        return table;
    }

    @Override
    @TryLock(value = "table", extraKeyType = TryLock.ExtraKeyType.PARAM)
    public boolean removeTable(@TryLockKey String catName, @TryLockKey String dbName, @TryLockKey String tableName) {
        // del returns how many keys it removed, so the result is true only if the table was
        // cached.
        return JedisClusterManager.getJedisCluster().del(tableKey(catName, dbName, tableName)) > 0;
    }

    /**
     * Each name goes through normalizeIdentifier, so put, get and remove build one key for a
     * table; e.g. empty prefix, "hive", "default", "t" gives "tables:hive.default.t".
     */
    private static byte[] tableKey(String catName, String dbName, String tableName) {
        return (JedisClusterManager.getRedisCachePrefix() + "tables:" + StringUtils.normalizeIdentifier(catName) + "."
                + StringUtils.normalizeIdentifier(dbName) + "." + StringUtils.normalizeIdentifier(tableName))
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A cache call in progress: the interface method and its arguments.
     */
    public static class MethodOperation {
        private final Method method;
        private final Object[] args;

        public MethodOperation(Method method, Object[] args) {
            this.method = method;
            this.args = args;
        }

        @Override
        public String toString() {
            // A null args array is shown as "()"; otherwise the output looks like "getTable[hive,
            // default, t]".
            return method.getName() + (args == null ? "()" : java.util.Arrays.toString(args));
        }
    }
}
