/*
 * Thin wrappers over Spark's thread helpers for daemon fixed pools, blocking awaits and shutdown
 * hooks, plus a fork-join pool whose worker threads carry a caller-given name prefix.
 */
package org.apache.spark

import java.util.concurrent._

import org.apache.spark.util.{ThreadUtils => SparkThreadUtils}

import scala.concurrent.duration.Duration

// NOTE: We're using Spark's [[ThreadUtils]] low-level methods
object HoodieThreadUtils {

  def newDaemonFixedThreadPool(nThreads: Int, prefix: String): ThreadPoolExecutor =
    SparkThreadUtils.newDaemonFixedThreadPool(nThreads, prefix)

  def awaitResult[T](awaitable: scala.concurrent.Awaitable[T], atMost: Duration): T =
    SparkThreadUtils.awaitResult(awaitable, atMost)

  def addShutdownHook(hook: () => Unit): AnyRef =
    org.apache.spark.util.ShutdownHookManager.addShutdownHook(hook)

  // Worker threads are named "<prefix>-<default thread name>"
  def newForkJoinPool(prefix: String, maxThreadNumber: Int): ForkJoinPool = {
    val factory = new ForkJoinPool.ForkJoinWorkerThreadFactory {
      override def newThread(pool: ForkJoinPool): ForkJoinWorkerThread = {
        new ForkJoinWorkerThread(pool) {
          // The prefix is added to the name the base constructor assigned, so with prefix "io" a
          // default name N becomes "io-N".
          setName(prefix + "-" + super.getName)
        }
      }
    }

    // Parallelism is maxThreadNumber, the null handler keeps default uncaught-exception handling,
    // and false selects LIFO scheduling for locally forked tasks.
    new ForkJoinPool(maxThreadNumber, factory,
      null, false)
  }
}
