/*
 * Checks two things about SparkNonThrownExecutor. A failing action's error reaches the exception
 * hook instead of the caller, and a later action still runs. When built with waitForTasksFinish,
 * close blocks until a running action ends.
 */
package org.apache.hw.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class SparkNonThrownExecutorTest {

  @Test
  void aFailingActionGoesToTheHookNotTheCaller() throws Exception {
    AtomicReference<String> message = new AtomicReference<>();
    CountDownLatch hooked = new CountDownLatch(1);
    // The latches let the test wait for the hook and the second action, which the executor may run
    // later.
    CountDownLatch ran = new CountDownLatch(1);
    try (SparkNonThrownExecutor executor = new SparkNonThrownExecutor.Builder()
        .exceptionHook((errMsg, t) -> {
          message.set(errMsg + ": " + t.getMessage());
          hooked.countDown();
        }).build()) {
      // The description is a format string; "001" fills its %s before it reaches the hook's
      // message.
      executor.execute(() -> {
        throw new IllegalStateException("sync failed");
      }, "sync hive metadata for instant %s", "001");
      executor.execute(ran::countDown, "next action");
      assertTrue(hooked.await(10, TimeUnit.SECONDS));
      assertTrue(ran.await(10, TimeUnit.SECONDS));
    }
    // Checked after close, once the hook has set the message.
    assertEquals("Executor executes action [sync hive metadata for instant 001] error: sync failed", message.get());
  }

  @Test
  void closeWaitsForRunningActionsWhenAskedTo() throws Exception {
    AtomicBoolean finished = new AtomicBoolean();
    try (SparkNonThrownExecutor executor = new SparkNonThrownExecutor.Builder().waitForTasksFinish(true).build()) {
      executor.execute(() -> {
        // The action sleeps 5.5 seconds, so finished would still be false at the assertion unless
        // close waited for it.
        Thread.sleep(5500);
        finished.set(true);
      }, "slow action");
    }
    assertTrue(finished.get());
  }
}
