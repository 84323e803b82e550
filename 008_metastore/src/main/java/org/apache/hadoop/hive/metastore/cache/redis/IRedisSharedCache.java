package org.apache.hadoop.hive.metastore.cache.redis;

import org.apache.hadoop.hive.metastore.api.Table;

/**
 * The metastore cache that all metastore instances share in Redis; callers reach it through
 * RedisSharedCacheProxyHandler, which takes the locks and degrades when Redis fails.
 */
public interface IRedisSharedCache {
    void putTable(Table table);

    Table getTable(String catName, String dbName, String tableName);

    boolean removeTable(String catName, String dbName, String tableName);
}
