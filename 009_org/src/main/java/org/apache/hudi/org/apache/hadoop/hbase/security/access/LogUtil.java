/*
 * Picks a log level for an access-check result from the first word of its request string, using a
 * fixed table of request names. A separate method tells whether a given SLF4J logger would emit at
 * such a level. Together they let a result be looked up and then logged only when the logger
 * accepts that level.
 */
package org.apache.hudi.org.apache.hadoop.hbase.security.access;

import java.util.HashMap;

import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;

@InterfaceAudience.Private
public class LogUtil {

  /**
   * Ordered from most to least verbose. The lowercase constant names are matched by the table
   * values and the switch cases below.
   */
  public enum LogLevel {
    trace, debug, info, warn, error;
  }

  /**
   * An anonymous HashMap subclass whose instance initializer fills the table once at class load.
   * No entry maps to error, and unlisted names fall back to trace, so the lookup never yields
   * error.
   */
  protected static final HashMap<String, LogLevel> REQUESTLOGLEVEL =
      new HashMap<String, LogLevel>() {
        {
          // warn
          put("shutdown", LogLevel.warn);
          put("stopMaster", LogLevel.warn);

          // info
          put("createTable", LogLevel.info);
          put("modifyTable", LogLevel.info);
          put("enableTable", LogLevel.info);
          put("disableTable", LogLevel.info);
          put("deleteTable", LogLevel.info);
          put("snapshot", LogLevel.info);
          put("cloneSnapshot", LogLevel.info);
          put("restoreSnapshot", LogLevel.info);
          put("listSnapshot", LogLevel.info);
          put("deleteSnapshot", LogLevel.info);
          put("incrementColumnValue", LogLevel.info);
          put("append", LogLevel.info);
          put("increment", LogLevel.info);
          put("preBulkLoadHFile", LogLevel.info);
          put("grant", LogLevel.info);
          put("revoke", LogLevel.info);
          put("createNamespace", LogLevel.info);
          put("deleteNamespace", LogLevel.info);
          put("modifyNamespace", LogLevel.info);
          put("balanceSwitch", LogLevel.info);
          put("mergeRegions", LogLevel.info);
          put("hasPermission", LogLevel.info);
          put("setClusterState", LogLevel.info);
          put("abortProcedure", LogLevel.info);
          put("setSplitOrMergeEnabled", LogLevel.info);
          put("clearDeadServers", LogLevel.info);
          put("decommissionRegionServers", LogLevel.info);
          put("recommissionRegionServers", LogLevel.info);
          put("preRollLogWriterRequest", LogLevel.info);
          put("setUserQuota", LogLevel.info);
          put("setUserTableQuota", LogLevel.info);
          put("setTableQuota", LogLevel.info);
          put("setNamespaceQuota", LogLevel.info);
          put("preClearCompactionQueues", LogLevel.info);
          put("addReplicationPeer", LogLevel.info);
          put("removeReplicationPeer", LogLevel.info);
          put("enableReplicationPeer", LogLevel.info);
          put("disableReplicationPeer", LogLevel.info);
          put("updateReplicationPeerConfig", LogLevel.info);

          // debug
          put("getTableDescriptors", LogLevel.debug);
          put("preClose", LogLevel.debug);
          put("getClusterState", LogLevel.debug);
          put("getReplicationPeerConfig", LogLevel.debug);
          put("getProcedure", LogLevel.debug);
          put("getNamespaceDescriptor", LogLevel.debug);

          // trace - won't do anything to the log unless the log level has been lowered
          put("exists", LogLevel.trace);
          put("get", LogLevel.trace);
          put("scan", LogLevel.trace);
          put("put", LogLevel.trace);
          put("delete", LogLevel.trace);
          put("checkAndPut", LogLevel.trace);
          put("checkAndDelete", LogLevel.trace);
          put("move", LogLevel.trace);
          put("assign", LogLevel.trace);
          put("unassign", LogLevel.trace);
          put("balance", LogLevel.trace);
          put("flush", LogLevel.trace);
          put("split", LogLevel.trace);
          put("compact", LogLevel.trace);
          put("userPermissions", LogLevel.trace);
          put("checkPermissions", LogLevel.trace);
          put("regionOffline", LogLevel.trace);
          put("preOpen", LogLevel.trace);
          put("preStopRegionServer", LogLevel.trace);
        }
      };

  /**
   * Only the text before the first space is looked up, so a request "createTable t1" resolves to
   * "createTable" and yields info, while an unlisted first word such as "foo" yields trace.
   */
  static LogLevel getRequestLogLevel(AuthResult result) {
    String request = result.getRequest();
    request = request.split(" ")[0];
    LogLevel logLevel = REQUESTLOGLEVEL.get(request);
    // Requests with no table entry get the quietest level, so they appear only when trace logging
    // is on.
    if (logLevel == null) {
      return LogLevel.trace;
    }
    return logLevel;
  }

  /**
   * Maps each LogLevel to the matching SLF4J isXxxEnabled check. All five constants have a case,
   * so the default branch only keeps the initial false.
   */
  static boolean isLogLevelEnabled(Logger log, LogLevel logLevel) {
    boolean enabled = false;
    switch (logLevel) {
      case trace:
        enabled = log.isTraceEnabled();
        break;
      case debug:
        enabled = log.isDebugEnabled();
        break;
      case info:
        enabled = log.isInfoEnabled();
        break;
      case warn:
        enabled = log.isWarnEnabled();
        break;
      case error:
        enabled = log.isErrorEnabled();
        break;
      default:
        break;
    }
    return enabled;
  }
}
