/*
 * Starts a MultiRSExecutor with three handlers, runs four named actions through
 * MultiRSExecutorExample and checks each outcome string. The executor is stopped in a finally
 * block so handler threads end even when an assertion fails.
 */
package org.apache.hudi.org.apache.hadoop.hbase.ipc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.hadoop.conf.Configuration;
import org.junit.jupiter.api.Test;

class MultiRSExecutorTest {
  @Test
  void handlersRunEveryActionAndReportFailures() throws Exception {
    Configuration conf = new Configuration();
    conf.setInt(MultiRSExecutor.MULTI_PARALLEL_HANDLER_COUNT, 3);
    conf.setFloat("hbase.multi.parallel.callqueue.handler.factor", 1.0f);
    MultiRSExecutor executor = new MultiRSExecutor(conf);
    executor.start();
    try {
      // Outcomes come back in input order, and fail2 is expected to be reported as an error string
      // rather than thrown.
      String[] outcomes = MultiRSExecutorExample.runAll(executor, "get1", "fail2", "put3", "get4");
      assertTrue(outcomes[0].startsWith("get1 done by MultiRS.Fifo.handler="), outcomes[0]);
      assertEquals("fail2 error: action fail2 failed", outcomes[1]);
      assertTrue(outcomes[2].startsWith("put3 done by"), outcomes[2]);
      assertTrue(outcomes[3].startsWith("get4 done by"), outcomes[3]);
    } finally {
      executor.stop(true);
    }
  }
}
