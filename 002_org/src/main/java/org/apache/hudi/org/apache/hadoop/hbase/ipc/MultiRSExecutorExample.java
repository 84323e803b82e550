package org.apache.hudi.org.apache.hadoop.hbase.ipc;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;

/**
 * Start of {@link MultiRSExecutor}: does the region server's part. It starts the executor with
 * the given handler count, hands it one {@link MultiCallRunner} per action of a multi request
 * (each action fails when its name starts with {@code fail}), waits for all completions and prints
 * each result or failure.
 *
 * <p>Usage: {@code MultiRSExecutorExample <handlerCount> <action>...}
 */
public final class MultiRSExecutorExample {
  private MultiRSExecutorExample() {
  }

  public static void main(String[] args) throws InterruptedException {
    Configuration conf = new Configuration();
    conf.setInt(MultiRSExecutor.MULTI_PARALLEL_HANDLER_COUNT, Integer.parseInt(args[0]));
    MultiRSExecutor executor = new MultiRSExecutor(conf);
    executor.start();
    String[] actions = new String[args.length - 1];
    System.arraycopy(args, 1, actions, 0, actions.length);
    for (String line : runAll(executor, actions)) {
      System.out.println(line);
    }
    executor.stop(true);
  }

  /** Queues one runner per action the way the multi handler does and collects the outcomes. */
  static String[] runAll(MultiRSExecutor executor, String... actions) throws InterruptedException {
    String[] outcomes = new String[actions.length];
    CountDownLatch done = new CountDownLatch(actions.length);
    for (int i = 0; i < actions.length; i++) {
      final int index = i;
      MultiCallRunner runner = new MultiCallRunner() {
        @Override
        public void run() {
          if (actions[index].startsWith("fail")) {
            throw new IllegalStateException("action " + actions[index] + " failed");
          }
          outcomes[index] = actions[index] + " done by " + Thread.currentThread().getName();
        }

        @Override
        public void handleCompletion() {
          if (getThrowable() != null) {
            outcomes[index] = actions[index] + " error: " + getThrowable().getMessage();
          }
          done.countDown();
        }
      };
      executor.getQueue(executor.getBalancer().getNextQueue(null)).put(runner);
    }
    done.await(30, TimeUnit.SECONDS);
    return outcomes;
  }
}
