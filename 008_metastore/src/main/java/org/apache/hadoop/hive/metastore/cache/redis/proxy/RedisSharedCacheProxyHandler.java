/*
 * Wraps a RedisSharedCache in a JDK dynamic proxy for IRedisSharedCache, which adds a Redis lock
 * and failure handling around each call. For implementation methods that carry TryLock, it builds
 * a lock key from the cache prefix, the annotation value and the arguments marked TryLockKey. It
 * then records the method and arguments in the cache's method map and thread-local, takes the lock
 * through the cache's JedisLock, invokes the target, and releases the lock in a finally block.
 * Redis errors become a null result and switch JedisStateManager to disabled; other errors are
 * rethrown unwrapped.
 */
package org.apache.hadoop.hive.metastore.cache.redis.proxy;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.cache.redis.IRedisSharedCache;
import org.apache.hadoop.hive.metastore.cache.redis.RedisSharedCache;
import org.apache.hadoop.hive.metastore.cache.redis.jedis.JedisClusterManager;
import org.apache.hadoop.hive.metastore.cache.redis.jedis.JedisStateManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.exceptions.JedisException;

public class RedisSharedCacheProxyHandler {

    private static final Logger LOG = LoggerFactory.getLogger(RedisSharedCacheProxyHandler.class.getName());

    private RedisSharedCache redisSharedCache;

    /**
     * Per-method map from parameter position to that parameter's annotations, filled lazily and
     * shared by all handlers.
     */
    private static final Map<Method, Map<Integer, List<Annotation>>> methodParameterAnnotationsCache = new ConcurrentHashMap<>();

    public RedisSharedCacheProxyHandler(RedisSharedCache redisSharedCache) {
        this.redisSharedCache = redisSharedCache;
    }

    public IRedisSharedCache getRedisSharedCache() {
        return (IRedisSharedCache) Proxy.newProxyInstance(RedisSharedCache.class.getClassLoader(),
                new Class[]{IRedisSharedCache.class}, (proxy, method, args) -> {
                    // The key is computed before locking; an empty key means the method is called
                    // without any lock.
                    String lockKey = getLockKey(method, args);
                    boolean lockSuccess = false;
                    try {
                        lockSuccess = lock(lockKey);
                        // The call goes ahead whether or not tryLock succeeded; lockSuccess only
                        // decides whether unlock runs in the finally block.
                        return method.invoke(redisSharedCache, args);
                    } catch (Exception e) {
                        // Method.invoke wraps the target's exception in InvocationTargetException,
                        // so a Redis failure in the target shows up as a JedisException cause.
                        if(!(e.getCause() instanceof JedisException)){
                            LOG.error("Invoke proxy method error:",e);
                            // Rethrowing the cause gives callers the target's own exception
                            // instead of the reflection wrapper.
                            if (e instanceof InvocationTargetException && e.getCause() != null) {
                                throw e.getCause();
                            }
                            throw e;
                        }

                        // isRedisNormal can itself reach Redis and disable it on failure; if it
                        // still reports normal, Redis is disabled here.
                        if(!JedisStateManager.getInstance().isRedisNormal()){
                            LOG.warn("Redis Disabled : " + method.toGenericString() + " invalid.");
                        }else {
                            JedisStateManager.getInstance().disableJedis();
                            LOG.error("Redis DOWN Suddenly! " + e);
                        }

                        // Redis failures are swallowed, and the caller gets null instead of an
                        // exception.
                        return null;
                    } finally {
                        if (lockSuccess) {
                            unlock(lockKey);
                        }
                    }
                });
    }

    private void unlock(String lockKey) {
        if (StringUtils.isNotEmpty(lockKey)) {
            redisSharedCache.getJedisCacheLock().unlock(lockKey);
        }
    }

    private boolean lock(String lockKey) {
        if (StringUtils.isNotEmpty(lockKey)) {
            return redisSharedCache.getJedisCacheLock().tryLock(lockKey);
        }
        return false;
    }

    private String getLockKey(Method method, Object[] args) throws NoSuchMethodException {
        // Annotations are read from the implementing class, found by the interface method's name
        // and parameter types, because the proxy receives the interface Method.
        Method methodImpl = RedisSharedCache.class.getMethod(method.getName(), method.getParameterTypes());
        TryLock annotation = methodImpl.getAnnotation(TryLock.class);
        if (annotation != null) {
            // Only annotated methods are recorded in the method map and the thread-local.
            addMethodToMethodMapAndContext(method, args);

            StringBuilder lockKey = new StringBuilder(JedisClusterManager.getRedisCachePrefix()).append(annotation.value());
            // Example: prefix P, annotation value "x", type PARAM and one marked argument "db1"
            // give "Px-db1"; each marked argument adds "-" plus its string form.
            switch (annotation.extraKeyType()) {
                case PARAM:
                    getALLParameterAnnotationsFromMethod(methodImpl)
                            .forEach((index, annotations) -> {
                                if (annotations.stream().anyMatch(argAnnotation -> argAnnotation instanceof TryLockKey)) {
                                    lockKey
                                            .append("-")
                                            .append(args[index]);
                                }
                            });
                    break;
                // Only marked arguments that are Table instances contribute. Each adds its
                // catalog, database and table names, normalized and joined by dashes; other marked
                // arguments are ignored.
                case TABLE:
                    getALLParameterAnnotationsFromMethod(methodImpl)
                            .forEach((index, annotations) -> {
                                if (annotations.stream().anyMatch(argAnnotation -> argAnnotation instanceof TryLockKey)
                                        && args[index] instanceof Table) {
                                    Table table = (Table) args[index];
                                    lockKey
                                            .append("-")
                                            .append(org.apache.hadoop.hive.metastore.utils.StringUtils.normalizeIdentifier(table.getCatName()))
                                            .append("-")
                                            .append(org.apache.hadoop.hive.metastore.utils.StringUtils.normalizeIdentifier(table.getDbName()))
                                            .append("-")
                                            .append(org.apache.hadoop.hive.metastore.utils.StringUtils.normalizeIdentifier(table.getTableName()));
                                }
                            });
                    break;
                default:
                    break;
            }
            return lockKey.toString();
        }
        // The empty key tells lock and unlock to do nothing.
        return "";
    }

    private void addMethodToMethodMapAndContext(Method method, Object[] args) {
        Map<String, Method> methodMap = redisSharedCache.getMethodMap();
        // Keyed by the generic signature; an existing entry is kept.
        methodMap.putIfAbsent(method.toGenericString(), method);

        ThreadLocal<RedisSharedCache.MethodOperation> methodThreadLocal = redisSharedCache.getMethodThreadLocal();
        RedisSharedCache.MethodOperation methodOperation = new RedisSharedCache.MethodOperation(method, args);
        // Replaces any earlier value on this thread with the current method and arguments.
        methodThreadLocal.set(methodOperation);
    }

    private Map<Integer, List<Annotation>> getALLParameterAnnotationsFromMethod(Method method) {
        // Only parameters with at least one annotation get an entry, so the indices match
        // positions in args but can skip some. Two threads may both build the map, and the later
        // put replaces an equal one.
        if (!methodParameterAnnotationsCache.containsKey(method)) {
            Map<Integer, List<Annotation>> cacheMap = new HashMap<>();
            Annotation[][] parameterAnnotations = method.getParameterAnnotations();
            int annotationsSize = parameterAnnotations.length;
            for (int i = 0; i < annotationsSize; i++) {
                if (parameterAnnotations[i] != null && parameterAnnotations[i].length > 0) {
                    cacheMap.put(i, Arrays.asList(parameterAnnotations[i]));
                }
            }
            methodParameterAnnotationsCache.put(method, cacheMap);
            return cacheMap;
        } else {
            return methodParameterAnnotationsCache.get(method);
        }
    }

}
