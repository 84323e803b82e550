/*
 * Holds one process-wide native execution context, built lazily from a native builder that the
 * singleton's constructor creates. getInstance creates the singleton with double-checked locking.
 * The first call to any of the three build methods then builds the context for local, HDFS or OBS
 * storage, and every later build call returns that same pointer. The HDFS and OBS variants record
 * the endpoint of the first build and reject later calls with a different endpoint, while the
 * local variant neither sets nor checks it. getExecutionContext only returns a context that some
 * build call already made, and finalize destroys it through the native library.
 */
package org.apache.hudi.nativeio.parquet;

import java.io.IOException;

import jnr.ffi.Pointer;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hudi.nativeio.common.HoodieNativeLib;
import org.apache.hudi.nativeio.common.JnrLoader;
import org.apache.hudi.nativeio.exception.HoodieNativeException;

public class NativeExecutionContextFactory {

  /**
   * These two limits are passed unchanged to the native builder when the singleton is constructed.
   */
  private static final long MAX_BLOCKING_THREADS = 0;
  private static final long MAX_WORKER_THREADS = 0;

  private static NativeExecutionContextFactory instance;
  private final HoodieNativeLib hoodieNativeLib = JnrLoader.get();
  /**
   * Created once in the constructor and checked for null before each build, so a null result from
   * the native side surfaces as an exception on first use.
   */
  private final Pointer executionContextBuilder;
  private Pointer executionContext;
  /**
   * This is the endpoint of the first HDFS or OBS build. It stays null after a local-only build,
   * so a later HDFS or OBS call with a non-null endpoint fails checkEndpoint and gets no context.
   */
  private String endpoint;

  private NativeExecutionContextFactory(long maxBlockingThreads, long maxWorkerThreads) {
    executionContextBuilder =
        hoodieNativeLib.create_execution_context_builder(maxBlockingThreads, maxWorkerThreads);
  }

  private void checkEndpoint(String endpoint) {
    // Objects.equals treats two nulls as equal, so a null endpoint matches a context built
    // locally.
    if (!java.util.Objects.equals(this.endpoint, endpoint)) {
      throw new HoodieNativeException(
          "Endpoints not match, current: " + this.endpoint + ", new: " + endpoint);
    }
  }

  private void checkExecutionContextBuilderInitialized() {
    if (executionContextBuilder == null) {
      throw new HoodieNativeException(
          "Execution context builder not initialized. Please initialize it first.");
    }
  }

  /**
   * The check outside the lock returns the cached context cheaply. The second check inside the
   * lock keeps two threads that both saw null from building two contexts.
   */
  public Pointer buildExecutionContextWithLocal() {

    if (executionContext != null) {
      return executionContext;
    }

    synchronized (NativeExecutionContextFactory.class) {
      if (executionContext != null) {
        return executionContext;
      }
      checkExecutionContextBuilderInitialized();

      executionContext =
          hoodieNativeLib.build_execution_context_with_local(executionContextBuilder);
    }
    return executionContext;
  }

  public Pointer buildExecutionContextWithHdfs(String endpoint) {
    if (executionContext != null) {
      checkEndpoint(endpoint);
      return executionContext;
    }

    synchronized (NativeExecutionContextFactory.class) {
      if (executionContext != null) {
        checkEndpoint(endpoint);
        return executionContext;
      }
      // The endpoint is recorded before the builder check, so later calls compare against this
      // value once the context exists.
      this.endpoint = endpoint;
      checkExecutionContextBuilderInitialized();

      // Without Kerberos the native side needs the current user name explicitly
      String user = null;
      if (!UserGroupInformation.isSecurityEnabled()) {
        try {
          user = UserGroupInformation.getCurrentUser().getShortUserName();
        } catch (IOException e) {
          throw new HoodieNativeException("Error while getting UGI", e);
        }
      }

      executionContext =
          hoodieNativeLib.build_execution_context_with_hdfs(
              executionContextBuilder, this.endpoint, user);
    }

    return executionContext;
  }

  /**
   * On reuse only the endpoint is compared. A later call with other credentials or another bucket
   * but the same endpoint gets the context built for the first call.
   */
  public Pointer buildExecutionContextWithObs(String endpoint, String ak, String sk, String sessionToken, String bucketName) {
    if (executionContext != null) {
      checkEndpoint(endpoint);
      return executionContext;
    }

    synchronized (NativeExecutionContextFactory.class) {
      if (executionContext != null) {
        checkEndpoint(endpoint);
        return executionContext;
      }
      this.endpoint = endpoint;
      checkExecutionContextBuilderInitialized();

      executionContext =
          hoodieNativeLib.build_execution_context_with_obs(
              executionContextBuilder, this.endpoint, ak, sk, sessionToken, bucketName);
    }

    return executionContext;
  }

  public static NativeExecutionContextFactory getInstance() {
    if (instance != null) {
      return instance;
    }
    synchronized (NativeExecutionContextFactory.class) {
      if (instance != null) {
        return instance;
      }
      instance = new NativeExecutionContextFactory(MAX_BLOCKING_THREADS, MAX_WORKER_THREADS);
    }
    return instance;
  }

  /**
   * This throws until one of the build methods has run. Callers such as buildMergeIterator rely on
   * an earlier set call having built the context.
   */
  public Pointer getExecutionContext() {
    if (executionContext == null) {
      throw new HoodieNativeException("Execution context not initialized");
    }
    return executionContext;
  }

  @Override
  protected void finalize() throws Throwable {
    // Destroying needs both the builder and the context pointers. Any failure is rethrown wrapped
    // in HoodieNativeException.
    try {
      if (executionContext != null) {
        hoodieNativeLib.destroy_execution_context(executionContextBuilder, executionContext);
      }
    } catch (Exception e) {
      throw new HoodieNativeException(e.getMessage(), e);
    }
  }
}
