package org.apache.hadoop.hive.metastore.cache.redis.proxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a RedisSharedCache method that RedisSharedCacheProxyHandler runs under a Redis lock. The lock is
 * named by the cache prefix, value(), then the extra key parts that extraKeyType() takes from the
 * parameters marked {@link TryLockKey}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TryLock {
    String value();

    ExtraKeyType extraKeyType();

    enum ExtraKeyType {
        /** each marked parameter as it is */
        PARAM,
        /** catalog, database and table name of each marked Table parameter */
        TABLE
    }
}
