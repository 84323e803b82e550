/*
 * Assigns each authorization request name a log level and tests whether a logger has a given level
 * enabled. getRequestLogLevel takes the first word of an AuthResult's request and looks it up in
 * one static table that is filled once when the class loads, falling back to trace for names it
 * does not hold. isLogLevelEnabled turns any of the five levels into the matching SLF4J check, so
 * a level from the first method can be passed to the second.
 */
package org.apache.hudi.org.apache.hadoop.hbase.security.access;

import java.util.HashMap;

import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;

@InterfaceAudience.Private
public class LogUtil {

  /**
   * The constants are lower case so they read like the logger methods they stand for;
   * isLogLevelEnabled has one case for each of them.
   */
  public enum LogLevel {
    trace, debug, info, warn, error
  }

  // A simple map of the request and the corresponding log level.
  // The default log level is trace if the request is not in
  // this map
  protected static final HashMap<String, LogLevel> REQUESTLOGLEVEL =
      new HashMap<String, LogLevel>() {
        {
          // warn log level
          put("shutdown", LogLevel.warn);
          // Stopping the whole cluster or master gets the highest level in the table, warn; no
          // request here maps to error.
          put("stopMaster", LogLevel.warn);

          // info log level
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
          // Lookups are exact and case-sensitive, so "AbortSlowQuery" matches only with its
          // capital A; a request of "abortSlowQuery" is not found and falls back to trace.
          put("AbortSlowQuery", LogLevel.info);
          put("AddReadOnlyConfig", LogLevel.info);
          put("RemoveReadOnlyConfig", LogLevel.info);

          // debug log level
          put("getTableDescriptors", LogLevel.debug);
          put("preClose", LogLevel.debug);
          put("getClusterState", LogLevel.debug);
          put("getReplicationPeerConfig", LogLevel.debug);
          put("getProcedure", LogLevel.debug);
          put("getNamespaceDescriptor", LogLevel.debug);
          put("GetSlowQueryDetails", LogLevel.debug);
          put("GetAbortSlowQueryStatus", LogLevel.debug);

          // trace log level
          put("exists", LogLevel.trace);
          // Only whole first words are matched, so a request such as "getProcedure" is looked up
          // as itself and never falls through to this "get" entry.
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
   * For a given request return the log level.
   * @param result the authorization result holding the request
   * @return the log level of the request, trace if the request is unknown
   */
  static LogLevel getRequestLogLevel(AuthResult result) {
    // A null request string would throw NullPointerException at the split below.
    String request = result.getRequest();

    // for requests made of several words, only the first word is looked up
    request = request.split(" ")[0];

    // Worked example: "grant user1 table1" splits to "grant" and yields info. An empty request
    // splits to a single empty string, and " grant" with a leading space splits to an empty first
    // word; neither is a key, so both return trace.
    LogLevel logLevel = REQUESTLOGLEVEL.get(request);
    if (logLevel == null) {
      return LogLevel.trace;
    } else {
      return logLevel;
    }
  }

  /**
   * The flag starts false, but every one of the five constants has a case, so the result always
   * comes from the logger; a null level throws NullPointerException at the switch.
   */
  static boolean isLogLevelEnabled(Logger log, LogLevel logLevel) {
    boolean enabled = false;
    switch (logLevel) {
      case trace: enabled = log.isTraceEnabled(); break;
      case debug: enabled = log.isDebugEnabled(); break;
      case info: enabled = log.isInfoEnabled(); break;
      case warn: enabled = log.isWarnEnabled(); break;
      case error: enabled = log.isErrorEnabled(); break;
    }

    return enabled;
  }
}
