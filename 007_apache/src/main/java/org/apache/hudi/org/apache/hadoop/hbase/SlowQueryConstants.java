package org.apache.hudi.org.apache.hadoop.hbase;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * Constants related to slow query metrics and features.
 */
@InterfaceAudience.Private
public interface SlowQueryConstants {
  /**
   * Attribute keys set on client requests; the leading underscore keeps them apart from ordinary
   * user attributes.
   */
  String ATTR_GLOBAL_QUERY_ID = "_globalQueryId";
  String ATTR_QUERY_START_TIME = "_queryStartTime";
  String ATTR_CLIENT_ADDRESS = "_clientAddress";
  String SLOW_QUERY_IDENTIFIED = "_isSlowQueryIdentified";


  /*
   * Enable slow query check.
   */
  String SLOW_QUERY_CHECK_ENABLED = "hbase.slow.query.check.enabled";
  boolean DEFAULT_SLOW_QUERY_CHECK_ENABLED = false;

  // Default slow query execution time threshold
  String SLOW_QUERY_CHECK_THRESHOLD = "hbase.slow.query.check.threshold";
  /**
   * Threshold in milliseconds: 10 * 1000 is ten seconds, well above the
   * SLOW_QUERY_THRESHOLD_MIN_VAL floor of one second.
   */
  int DEFAULT_SLOW_QUERY_CHECK_THRESHOLD = 10 * 1000;
  // Smallest number to set for slow query time threshold.
  int SLOW_QUERY_THRESHOLD_MIN_VAL = 1000;


  /*
   * limit the max data size for a znode.
   */
  String SLOW_QUERY_FILTER_MAX_DATA_LIMIT = "hbase.slow.query.znode.content.limit";
  /**
   * Maximum data size for one znode: 10 * 1024 is 10240 bytes.
   */
  int DEFAULT_SLOW_QUERY_FILTER_MAX_DATA_LIMIT = 10 * 1024;


  /*
   * limit the max number of slow query znodes.
   */
  String SLOW_QUERY_ZNODE_LIMIT = "hbase.slow.query.znode.limit";
  int DEFAULT_SLOW_QUERY_MAX_ZNODES = 10000;


  /*
   * query status znode and slow query znode.
   */
  String ZNODE_QUERY_STATUS = "zookeeper.znode.querystatus";
  String ZNODE_SLOW = "zookeeper.znode.slow";

  /*
   * znode abort to record the status of aborted requests.
   */
  String ZNODE_ABORT = "zookeeper.znode.abort";

  // The aborted query status is 0 when completed and 1 when in in-progress.
  int ABORTED_QUERY_STATUS_IN_PROGRESS = 1;
  /**
   * Any value other than these three is not a defined aborted-query status.
   */
  int ABORTED_QUERY_STATUS_COMPLETED = 0;
  // The aborted query status when no such query exists.
  int ABORTED_QUERY_STATUS_NOT_EXISTS = -1;

  /**
   * Interval in milliseconds between cleaner runs.
   */
  String HBASE_SLOW_QUERY_CLEANER_INTERVAL = "hbase.slow.query.znode.cleaner.interval";
  // 5 minutes
  int DEFAULT_HBASE_SLOW_QUERY_CLEANER_INTERVAL = 5 * 60 * 1000;

  /**
   * No default is defined here for this key.
   */
  String HBASE_SLOW_QUERY_ZNODE_TTL = "hbase.slow.query.znode.ttl";

  String SLOW_QUERY_ABORTED_CACHE_TTL = "hbase.slow.query.aborted.cache.ttl";
  // 10 minutes
  int DEFAULT_SLOW_QUERY_ABORTED_CACHE_TTL = 10 * 60 * 1000;

  /*
   * Targets a slow query operation can apply to.
   */
  String SLOW_QUERY_OP_TABLE = "table";
  /**
   * These strings select what a slow query operation targets; a value outside these four is not
   * one of the defined targets.
   */
  String SLOW_QUERY_OP_CLIENT_IP = "client_ip";
  String SLOW_QUERY_OP_USER_NAME = "user_name";
  String SLOW_QUERY_OP_ALL = "all";


}
