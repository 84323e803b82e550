package org.apache.hudi.org.apache.hadoop.hbase.security.access;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.security.User;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start of {@link LogUtil}: does the access controller's part. For each request name it builds
 * the authorization result of a granted call on the table, asks LogUtil for the audit level of
 * that request and writes the audit line when the audit logger has that level on.
 *
 * <p>Usage: {@code LogUtilExample <table> <request>...}, e.g. {@code t1 createTable put get}
 */
public final class LogUtilExample {
  private static final Logger AUDITLOG =
      LoggerFactory.getLogger("SecurityLogger." + AccessController.class.getName());

  private LogUtilExample() {
  }

  public static void main(String[] args) {
    User user = User.createUserForTesting(new Configuration(), "example", new String[0]);
    for (int i = 1; i < args.length; i++) {
      AuthResult result = AuthResult.allow(args[i], "Global check allowed", user, Permission.Action.ADMIN,
          TableName.valueOf(args[0]), null, null);
      System.out.println(args[i] + " audit level " + audit(AUDITLOG, result));
    }
  }

  /** Writes the audit line at the request's level and returns that level. */
  static LogUtil.LogLevel audit(Logger log, AuthResult result) {
    LogUtil.LogLevel level = LogUtil.getRequestLogLevel(result);
    if (LogUtil.isLogLevelEnabled(log, level)) {
      String line = "Access " + (result.isAllowed() ? "allowed" : "denied") + " for user "
          + result.getUser().getShortName() + "; reason: " + result.getReason() + "; context: "
          + result.toContextString();
      switch (level) {
        case trace: log.trace(line); break;
        case debug: log.debug(line); break;
        case info: log.info(line); break;
        case warn: log.warn(line); break;
        default: log.error(line); break;
      }
    }
    return level;
  }
}
