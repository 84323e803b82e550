package org.apache.hudi.org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.AbortedQueryException;
import org.apache.hudi.org.apache.hadoop.hbase.client.Scan;
import org.apache.hudi.org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hudi.org.apache.hadoop.hbase.filter.Filter;
import org.apache.hudi.org.apache.hadoop.hbase.ipc.RpcServer;
import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.ProtobufUtil;
import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.ZooKeeperProtos;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.hudi.org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hudi.org.apache.hadoop.hbase.util.Triple;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.yetus.audience.InterfaceAudience;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for handling slow query operations.
 * This class provides methods to check for slow queries, create and delete znodes
 * for tracking them, and retrieving configuration values.
 */
@org.apache.yetus.audience.InterfaceAudience.Private
public final class SlowQueryServerUtil {
    private static final Logger LOG = LoggerFactory.getLogger("SlowQueryLogger." + SlowQueryServerUtil.class.getName());

    /**
     * Checks if a scan request is considered a slow query based on its start time.
     * A query already aborted by the administrator has its znodes deleted and is interrupted.
     * If identified as a slow query:
     * 1. Creates a znode to track it (if limit not reached)
     * 2. Records it once in metrics
     *
     * @param rss                       RegionServerServices instance
     * @param scan                      The scan request to check
     * @param maxZNodesAllowedForSlowQueries Maximum allowed slow query znodes
     * @param znodeQueryDataMaxLimit    Maximum length for query details in znode
     * @param slowQueryThresholdVal     Threshold in milliseconds for slow query detection
     * @param tableDescriptor           Table descriptor containing configuration
     * @throws IOException              If an I/O error occurs
     */
    public static void checkSlowQuery(RegionServerServices rss,
                                      Scan scan,
                                      int maxZNodesAllowedForSlowQueries,
                                      int znodeQueryDataMaxLimit,
                                      long slowQueryThresholdVal,
                                      TableDescriptor tableDescriptor)
            throws IOException {

        // A null scan is ignored, so callers need not check before calling.
        if (null != scan) {
            byte[] queryStartTimestampBytes = scan.getAttribute("_queryStartTime");
            byte[] queryIdBytes = scan.getAttribute("_globalQueryId");
            // Scans without a start-time attribute are never tracked; the start time and the query
            // id must both be present before anything is read as a long.
            if (null != queryStartTimestampBytes) {
                if (null == queryIdBytes) {
                    return;
                }

                // Bytes.toLong reads eight bytes, so these attributes are expected to have been
                // written as longs.
                long queryStartTime = Bytes.toLong(queryStartTimestampBytes);
                long queryId = Bytes.toLong(queryIdBytes);

                // The abort check runs before the threshold check, so an aborted query is
                // interrupted on its next scan call even while it is still under the threshold.
                if (rss.getAbortedSlowQueryTracker().getAbortedQuerySet().contains(queryId)) {
                    LOG.info("Aborting the SlowQuery, query id:{}", queryId);
                    String slowQueryZnoeName = ZNodePaths.joinZNode(rss.getZooKeeper().getZNodePaths().slowQueryZNode, String.valueOf(queryId));
                    String abortedQueryZNodeName = ZNodePaths.joinZNode(rss.getZooKeeper().getZNodePaths().slowQueryAbortZNode, String.valueOf(queryId));
                    // Both the abort marker and the slow-query znode are removed before throwing,
                    // so an aborted query leaves no tracking node behind. A failed delete is only
                    // logged and does not stop the exception.
                    SlowQueryServerUtil.deleteSlowQueryZNode(rss.getZooKeeper(), abortedQueryZNodeName);
                    SlowQueryServerUtil.deleteSlowQueryZNode(rss.getZooKeeper(), slowQueryZnoeName);
                    throw new AbortedQueryException("Interrupting the scan request, this query is already aborted by administrator");
                }
                // The table-level value replaces the passed-in threshold here without the 1000 ms
                // floor that getSlowQueryConfigValues applies.
                long slowQueryThresholdValComputed = getSlowQueryThreshold(slowQueryThresholdVal, tableDescriptor);

                // Elapsed time uses the server clock against a client-supplied start time, so
                // clock skew between them moves the point at which a query counts as slow.
                if ((EnvironmentEdgeManager.currentTime() - queryStartTime) > slowQueryThresholdValComputed &&
                        !rss.getSlowQueryTracker().getSlowQueryIds().contains(queryId)) {
                    // The cap compares the tracker's current id count, not the znodes under the
                    // parent, so whether a node is created depends on how promptly the tracker
                    // reflects ZooKeeper.
                    if (rss.getSlowQueryTracker().getSlowQueryIds().size() < maxZNodesAllowedForSlowQueries) {
                        createSlowQueryZNode(scan, tableDescriptor.getTableName().getNameAsString(), rss, znodeQueryDataMaxLimit, queryId, queryStartTime);
                    } else if (scan.getAttribute("_isSlowQueryIdentified") == null) {
                        LOG.warn("SlowQuery ZNode count reached the max limit:{}, not creating the SlowQuery ZNode for the QueryId:{}",
                                maxZNodesAllowedForSlowQueries, queryId);
                        scan.setAttribute("_isSlowQueryIdentified", Bytes.toBytes(true));
                        MetricsRegionServer metricsRegionServer = rss.getMetrics();
                        if (metricsRegionServer != null) {
                            metricsRegionServer.incrSlowQueryCount();
                        }
                    }
                }
            }
        }
    }

    /**
     * Determines the slow query threshold based on table-specific or global configuration
     */
    private static long getSlowQueryThreshold(long slowQueryThresholdVal, TableDescriptor tableDescriptor) {
        // The table descriptor can override the global threshold through the same key used in
        // Configuration.
        String slowQueryCheckThresholdFromHtdStr = tableDescriptor.getValue("hbase.slow.query.check.threshold");
        long slowQueryThresholdValComputed = slowQueryThresholdVal;

        if (null != slowQueryCheckThresholdFromHtdStr) {
            try {
                slowQueryThresholdValComputed =
                        Long.parseLong(slowQueryCheckThresholdFromHtdStr);
            } catch (NumberFormatException e) {
                LOG.warn("Slow Query Threshold value configured at table level:{} is invalid, hence using the system level threshold value:{}",
                        slowQueryCheckThresholdFromHtdStr, slowQueryThresholdVal);
            }
        }
        return slowQueryThresholdValComputed;
    }

    /**
     * Creates a znode to track a slow query
     */
    private static void createSlowQueryZNode(Scan scan,
                                             String tableName,
                                             RegionServerServices hrs,
                                             int znodeQueryDataMaxLimit,
                                             long queryId,
                                             long queryStartTime) {
        String znodeName = ZNodePaths.joinZNode(hrs.getZooKeeper().getZNodePaths().slowQueryZNode, String.valueOf(queryId));
        createSlowQueryZNodeWithData(hrs, znodeName, scan, tableName, znodeQueryDataMaxLimit, queryStartTime);
    }

    /**
     * Creates a znode with slow query information
     */
    private static void createSlowQueryZNodeWithData(RegionServerServices hrs,
                                                     String znodePath,
                                                     Scan query,
                                                     String tableName,
                                                     int znodeQueryDataMaxLimit,
                                                     long queryStartTime) {
        try {
            // A missing client address attribute gives a null string here. Protobuf setters reject
            // null, so an empty client IP is stored instead.
            String clientAddress = Bytes.toString(query.getAttribute("_clientAddress"));

            ZooKeeperProtos.SlowQueryInfo.Builder builder = ZooKeeperProtos.SlowQueryInfo.newBuilder()
                    .setQueryStartTime(queryStartTime)
                    .setTableName(tableName)
                    .setClientIp(clientAddress == null ? "" : clientAddress)
                    .setQueryDetails(truncateQueryDetails(query, znodeQueryDataMaxLimit));
            // The user name is optional in the message, so it is set only when the call runs
            // inside an RPC with a known user.
            String userName = RpcServer.getRequestUserName().orElse(null);
            if (userName != null) {
                builder.setUserName(userName);
            }
            ZooKeeperProtos.SlowQueryInfo queryInfo = builder.build();
            // The PB magic prefix lets getQueryInfo tell protobuf payloads apart from other data.
            byte[] data = ProtobufUtil.prependPBMagic(queryInfo.toByteArray());

            ZKUtil.createNodeWithData(hrs.getZooKeeper(), znodePath, data);
            LOG.info("Created znode: {} with SlowQueryInfo data:[StartTime:{}, Table Name:{}, Client Address:{}, User Name:{}, Query:{}]",
                    znodePath, queryStartTime, tableName, clientAddress, userName, query);

            // The metric is counted only after the znode was created. Sharing the attribute with
            // the over-limit path keeps each scan counted at most once.
            if (query.getAttribute("_isSlowQueryIdentified") == null) {
                query.setAttribute("_isSlowQueryIdentified", Bytes.toBytes(true));
                MetricsRegionServer metricsRegionServer = hrs.getMetrics();
                if (metricsRegionServer != null) {
                    metricsRegionServer.incrSlowQueryCount();
                }
            }
        } catch (KeeperException.NodeExistsException e) {
            LOG.debug("Znode {} already exists, skipping creation", znodePath);
        } catch (KeeperException e) {
            LOG.error("Failed to create znode {} for SlowQueryInfo", znodePath, e);
        }
    }

    /**
     * Truncates query details if they exceed the maximum allowed length
     */
    private static String truncateQueryDetails(Scan query, int znodeQueryDataMaxLimit) {
        StringBuilder sb = new StringBuilder();
        // Only the filter text is truncated; the scan's own string form is always kept whole. For
        // example, with a limit of 10240 and a filter string of 15000 chars, 10240 chars are kept
        // plus a suffix giving total=15000.
        sb.append(query.toString(true));

        Filter filter = query.getFilter();
        if (filter != null) {
            String filterStr = filter.getStringValue();
            int filterLength = filterStr.length();
            if (filterLength > znodeQueryDataMaxLimit) {
                filterStr = filterStr.substring(0, znodeQueryDataMaxLimit) +
                        "... [truncated, total=" + filterLength + " chars]";
            }
            sb.append(", Filter: ").append(filterStr);
        }

        return sb.toString();
    }

    /**
     * Retrieves query information from a znode
     */
    public static ZooKeeperProtos.SlowQueryInfo getQueryInfo(final ZKWatcher zkw, final String znode) {
        try {
            byte[] data = ZKUtil.getData(zkw, znode);
            // A missing or empty node returns null, so callers must handle null.
            if (data == null || data.length == 0) {
                LOG.warn("Znode {} is empty or missing", znode);
                return null;
            }

            // Data without the magic prefix is still parsed as a raw protobuf.
            if (ProtobufUtil.isPBMagicPrefix(data)) {
                data = Arrays.copyOfRange(data, ProtobufUtil.lengthOfPBMagic(), data.length);
            }

            return ZooKeeperProtos.SlowQueryInfo.parseFrom(data);
        } catch (KeeperException ke) {
            LOG.error("Error while reading znode {} for SlowQueryInfo", znode, ke);
        } catch (Exception e) {
            LOG.error("Failed to parse SlowQueryInfo from znode {}", znode, e);
        }
        return null;
    }

    /**
     * Deletes a slow query znode recursively
     */
    public static void deleteSlowQueryZNode(final ZKWatcher zkw, String znode) {
        try {
            // The existence check avoids an error log for nodes that are already gone. A node
            // deleted between the check and the delete still surfaces as a logged KeeperException.
            if (ZKUtil.checkExists(zkw, znode) != -1) {
                ZKUtil.deleteNodeRecursively(zkw, znode);
                LOG.info("Deleted znode {} recursively", znode);
            }
        } catch (KeeperException e) {
            LOG.error("Error deleting znode {}", znode, e);
        }
    }

    /**
     * Gets slow query configuration values from Configuration and TableDescriptor
     *
     * @param conf                  Configuration instance
     * @param isWARNLogToBeWritten  Whether to write warning logs
     * @param htableDescriptor      Table descriptor containing configuration
     * @return Triple containing:
     *         1. Slow query threshold value
     *         2. Query data max limit
     *         3. Max znodes allowed
     */
    public static Triple<Long, Integer, Integer> getSlowQueryConfigValues(
            Configuration conf, boolean isWARNLogToBeWritten, TableDescriptor htableDescriptor) {

        long slowQueryConfigThresholdVal =
                conf.getLong("hbase.slow.query.check.threshold",
                        10000L);
        if (null != htableDescriptor) {
            String slowQueryCheckThresholdFromHtdStr =
                    htableDescriptor.getValue("hbase.slow.query.check.threshold");
            // Unlike getSlowQueryThreshold, a non-numeric table value here throws
            // NumberFormatException to the caller.
            slowQueryConfigThresholdVal =
                    (slowQueryCheckThresholdFromHtdStr != null) ?
                            Long.parseLong(slowQueryCheckThresholdFromHtdStr) :
                            slowQueryConfigThresholdVal;
        }
        // Any threshold under one second, including zero or a negative value, is raised to 1000
        // ms, and a warning is logged only when the caller asks for it.
        long maxSupportedNotificationThreshold = 1000; //1 sec
        if (slowQueryConfigThresholdVal < maxSupportedNotificationThreshold) {
            if (isWARNLogToBeWritten) {
                LOG.warn("Slow Query Threshold value configured:{} is less " +
                                "than the minimum value:{}, hence using the minimum " +
                                "value as the slow query threshold",
                        slowQueryConfigThresholdVal, (int)maxSupportedNotificationThreshold);
            }
            slowQueryConfigThresholdVal = maxSupportedNotificationThreshold;
        }

        // The order is threshold in ms, per-znode filter text limit in chars (default 10240), then
        // maximum tracked znodes (default 10000).
        return new Triple<>(
                slowQueryConfigThresholdVal,
                conf.getInt("hbase.slow.query.znode.content.limit",
                        10240),
                conf.getInt("hbase.slow.query.znode.limit",
                        10000)
        );
    }

    /**
     * Creates an abort znode for a slow query if it doesn't exist
     *
     * @param zkw              ZooKeeper watcher instance
     * @param abortedQueryZNodePath Path for the abort znode
     * @throws KeeperException If a ZooKeeper error occurs
     */
    public static void createAbortQueryZNode(ZKWatcher zkw, String abortedQueryZNodePath) throws KeeperException {
        // Missing parents are created, so the abort parent node need not exist beforehand.
        try {
            ZKUtil.createWithParents(zkw, abortedQueryZNodePath);
            LOG.info("Created znode: {} for aborting slow query", abortedQueryZNodePath);
        } catch (KeeperException.NodeExistsException e) {
            LOG.debug("Znode {} already exists, skipping creation", abortedQueryZNodePath);
        } catch (KeeperException e) {
            LOG.error("Failed to create znode {} for aborting slow query", abortedQueryZNodePath, e);
            // Other ZooKeeper errors are rethrown after logging so the caller knows the abort was
            // not recorded.
            throw e;
        }
    }
}
