/*
 * Builds an allowed AuthResult for a request name, has LogUtilExample audit it, and checks which
 * log level the request is audited at.
 */
package org.apache.hudi.org.apache.hadoop.hbase.security.access;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.security.User;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class LogUtilTest {
  private static LogUtil.LogLevel level(String request) {
    // A test user with no groups; only the request name changes between the cases.
    User user = User.createUserForTesting(new Configuration(), "u", new String[0]);
    return LogUtilExample.audit(LoggerFactory.getLogger(LogUtilTest.class),
        AuthResult.allow(request, "r", user, Permission.Action.READ, TableName.valueOf("t"), null, null));
  }

  @Test
  void requestsGetTheirAuditLevelByFirstWord() {
    assertEquals(LogUtil.LogLevel.warn, level("shutdown"));
    assertEquals(LogUtil.LogLevel.info, level("createTable"));
    assertEquals(LogUtil.LogLevel.debug, level("getTableDescriptors"));
    assertEquals(LogUtil.LogLevel.trace, level("put"));
    // "grant user" gets the same level as a grant request, so only the first word of the request
    // is looked at.
    assertEquals(LogUtil.LogLevel.info, level("grant user"));
    // A name that matches no known request falls back to trace.
    assertEquals(LogUtil.LogLevel.trace, level("notARequest"));
  }
}
