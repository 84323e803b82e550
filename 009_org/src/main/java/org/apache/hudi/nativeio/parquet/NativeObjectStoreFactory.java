/*
 * Wraps a native library in one process-wide instance. getInstance creates it lazily under a
 * class-level lock, and the constructor asks the native library for a store builder. The first
 * call to any of the three build methods turns that builder into one store holder pointer. That
 * holder is cached and returned by later build calls and by getStoreHolder. HDFS and OBS calls
 * must also match the endpoint recorded by the first build.
 */
package org.apache.hudi.nativeio.parquet;

import java.io.IOException;
import java.util.Objects;

import jnr.ffi.Pointer;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hudi.nativeio.common.HoodieNativeLib;
import org.apache.hudi.nativeio.common.JnrLoader;
import org.apache.hudi.nativeio.exception.HoodieNativeException;

public class NativeObjectStoreFactory {
  private static final long MAX_BLOCKING_THREADS = 0;
  private static final long MAX_WORKER_THREADS = 0;
  private static volatile NativeObjectStoreFactory instance;
  private HoodieNativeLib hoodieNativeLib;
  private final Pointer storeBuilder;
  private Pointer storeHolder;
  private String endpoint;


  /**
   * The library handle is stored first because the final builder pointer comes from it; every
   * build method reuses that builder.
   */
  private NativeObjectStoreFactory(long maxBlockingThreads, long maxWorkerThreads) {
    this.hoodieNativeLib = JnrLoader.get();
    this.storeBuilder = hoodieNativeLib.create_store_builder(maxBlockingThreads, maxWorkerThreads);
  }

  private void checkEndpoint(String endpoint) {
    // Reports a mismatch if the existing store was built with buildStoreWithLocal,
    // because the endpoint then stays null.
    if (!Objects.equals(this.endpoint, endpoint)) {
      throw new HoodieNativeException("Endpoints not match, current: " + this.endpoint + ", new: " + endpoint);
    }
  }

  private void checkStoreBuilderInitialized() {
    if (this.storeBuilder == null) {
      throw new HoodieNativeException("Store builder not initialized. Please initialize it first.");
    }
  }

  /**
   * Returns any cached holder without checking its kind, so calling this after an HDFS or OBS
   * build yields that remote store.
   */
  public Pointer buildStoreWithLocal() {
    if (this.storeHolder != null) {
      return this.storeHolder;
    }
    // The second null check under the class lock keeps two racing threads from both calling the
    // native builder.
    synchronized (NativeObjectStoreFactory.class) {
      if (this.storeHolder != null) {
        return this.storeHolder;
      }
      checkStoreBuilderInitialized();
      this.storeHolder = hoodieNativeLib.build_store_with_local(storeBuilder);
      return this.storeHolder;
    }
  }

  public Pointer buildStoreWithHdfs(String endpoint) {
    if (this.storeHolder != null) {
      checkEndpoint(endpoint);
      return this.storeHolder;
    }
    synchronized (NativeObjectStoreFactory.class) {
      if (this.storeHolder != null) {
        checkEndpoint(endpoint);
        return this.storeHolder;
      }
      // The endpoint is recorded here so checkEndpoint can compare every later HDFS or OBS call
      // against it.
      this.endpoint = endpoint;
      checkStoreBuilderInitialized();
      // With Hadoop security enabled, null is passed as the user; otherwise the current UGI short
      // name is passed.
      String user = null;
      if (!UserGroupInformation.isSecurityEnabled()) {
        try {
          user = UserGroupInformation.getCurrentUser().getShortUserName();
        } catch (IOException e) {
          throw new HoodieNativeException("Error while getting UGI", e);
        }
      }
      this.storeHolder = hoodieNativeLib.build_store_with_hdfs(this.storeBuilder, this.endpoint, user);
      return this.storeHolder;
    }
  }

  public Pointer buildStoreWithObs(String endpoint, String ak, String sk, String bucketName) {
    if (this.storeHolder != null) {
      checkEndpoint(endpoint);
      return this.storeHolder;
    }
    synchronized (NativeObjectStoreFactory.class) {
      if (this.storeHolder != null) {
        checkEndpoint(endpoint);
        return this.storeHolder;
      }
      // The same endpoint bookkeeping as the HDFS path applies, so mixing HDFS and OBS endpoints
      // also trips checkEndpoint.
      this.endpoint = endpoint;

      checkStoreBuilderInitialized();
      this.storeHolder = hoodieNativeLib.build_store_with_obs(this.storeBuilder, this.endpoint, ak, sk, bucketName);
      return this.storeHolder;
    }
  }

  public static NativeObjectStoreFactory getInstance() {
    // todo: pass args
    if (instance != null) {
      return instance;
    }
    synchronized (NativeObjectStoreFactory.class) {
      // double check lock when multithread
      if (instance != null) {
        return instance;
      }
      instance = new NativeObjectStoreFactory(MAX_BLOCKING_THREADS, MAX_WORKER_THREADS);
      return instance;
    }
  }

  /**
   * Never builds anything itself and throws until one of the build methods has run.
   */
  public Pointer getStoreHolder() {
    if (this.storeHolder == null) {
      throw new HoodieNativeException("Store holder not initialized");
    }
    return this.storeHolder;
  }

  /**
   * Releases the holder and builder in one native call, and only when a holder was built.
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      if (this.storeHolder != null) {
        hoodieNativeLib.destroy_store_holder(this.storeHolder, this.storeBuilder);
      }
    } catch (Exception e) {
      // Any failure during native release is rethrown wrapped in HoodieNativeException, keeping
      // its message and cause.
      throw new HoodieNativeException(e.getMessage(), e);
    }
  }
}
