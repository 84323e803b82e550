package org.apache.hadoop.hive.metastore.cache.redis.jedis;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.cache.redis.util.HDFSUtil;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/**
 * Holds the metastore's one JedisCluster and the prefix of every key the Redis cache writes. init starts
 * the Redis cache: it names this process in lock values, gives HDFSUtil its configuration and loads the
 * shared Redis state.
 */
public class JedisClusterManager {
    /** Comma-separated host:port of the Redis cluster nodes. */
    public static final String REDIS_CLUSTER_NODES = "hive.metastore.redis.cluster.nodes";
    /** Prefix of every key the metastore writes to Redis. */
    public static final String REDIS_CACHE_PREFIX = "hive.metastore.redis.cache.prefix";

    private static volatile JedisCluster jedisCluster;
    private static volatile String redisCachePrefix = "";

    private JedisClusterManager() {
    }

    public static synchronized void init(Configuration conf) throws UnknownHostException {
        Set<HostAndPort> nodes = new HashSet<>();
        for (String node : conf.getTrimmedStrings(REDIS_CLUSTER_NODES)) {
            int colon = node.lastIndexOf(':');
            nodes.add(new HostAndPort(node.substring(0, colon), Integer.parseInt(node.substring(colon + 1))));
        }
        if (nodes.isEmpty()) {
            throw new IllegalArgumentException(REDIS_CLUSTER_NODES + " is not set");
        }
        JedisLock.setLocalIp(InetAddress.getLocalHost().getHostAddress());
        JedisLock.setPid(String.valueOf(ProcessHandle.current().pid()));
        HDFSUtil.setConf(conf);
        redisCachePrefix = conf.get(REDIS_CACHE_PREFIX, "");
        jedisCluster = new JedisCluster(nodes);
        JedisStateManager.getInstance().initMSJedisState();
    }

    public static JedisCluster getJedisCluster() {
        if (jedisCluster == null) {
            throw new IllegalStateException("JedisClusterManager is not initialized");
        }
        return jedisCluster;
    }

    public static String getRedisCachePrefix() {
        return redisCachePrefix;
    }
}
