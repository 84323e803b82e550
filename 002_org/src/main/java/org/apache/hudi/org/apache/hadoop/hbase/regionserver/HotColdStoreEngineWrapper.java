/*
 * Wraps a StoreEngine and forwards most calls to it, adding hot/cold compaction when the store's
 * column family sets a cold boundary. In that case the constructor converts the boundary to
 * milliseconds and builds a HotColdCompactor around the engine's compactor. Otherwise both fields
 * stay null, and getCompactor and createCompaction return the engine's own objects.
 * createCompaction wraps the engine's context in a HotColdCompactionContext bound to one storage
 * access, which narrows file selection by timestamp range and runs compaction through the hot/cold
 * compactor.
 */
package org.apache.hudi.org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hudi.org.apache.hadoop.hbase.StorageAccess;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.compactions.CompactionContext;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.compactions.CompactionPolicy;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.compactions.CompactionRequestImpl;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.compactions.Compactor;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.compactions.HotColdCompactor;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.throttle.ThroughputController;
import org.apache.hudi.org.apache.hadoop.hbase.security.User;
import org.apache.hudi.org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hudi.org.apache.hadoop.hbase.util.HotColdUtils;
import org.apache.hudi.org.apache.hadoop.hbase.util.Pair;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.LimitedPrivate("Configuration")
public class HotColdStoreEngineWrapper {

  protected StoreEngine<?, ?, ?, ?> engine;

  protected HotColdCompactor compactor;

  /**
   * Cold boundary in milliseconds; it is null, like compactor, when the column family defines
   * none.
   */
  protected Long coldBoundary;

  public HotColdStoreEngineWrapper(StoreEngine<?, ?, ?, ?> engine, Configuration conf, HStore store) {
    this.engine = engine;
    // Both fields are set together, so a non-null compactor implies a non-null coldBoundary;
    // select relies on this when comparing ages.
    if (HotColdUtils.getColumnFamilyColdBoundaryAsLong(store.getColumnFamilyDescriptor()) != null) {
      coldBoundary = new Long(HotColdUtils.getColdBoundaryInMillis(
        HotColdUtils.getColumnFamilyColdBoundaryAsLong(store.getColumnFamilyDescriptor())));
      compactor = new HotColdCompactor(conf, store, engine.getCompactor());
    }
  }

  public boolean needsCompaction(List<HStoreFile> filesCompacting) {
    return engine.needsCompaction(filesCompacting);
  }

  public CompactionPolicy getCompactionPolicy() {
    return engine.getCompactionPolicy();
  }

  public Compactor getCompactor() {
    // Without a cold boundary, the engine's own compactor is used.
    if (compactor == null) {
      return engine.getCompactor();
    }
    return compactor;
  }

  public StoreFileManager getStoreFileManager() {
    return engine.getStoreFileManager();
  }

  public StoreFlusher getStoreFlusher() {
    return engine.getStoreFlusher();
  }

  public CompactionContext createCompaction(StorageAccess sa) throws IOException {
    if (compactor == null) {
      return engine.createCompaction();
    }
    // Contexts built here carry the requested storage access; without a boundary the access is
    // ignored and a plain engine context is returned.
    return new HotColdCompactionContext(engine.createCompaction(), sa);
  }

  /**
   * Decorates an engine compaction context and forwards every call to delegate, adjusting
   * selection and compaction for the storage access fixed at construction.
   */
  public final class HotColdCompactionContext extends CompactionContext {

    final CompactionContext delegate;

    final StorageAccess storageAccess;

    public HotColdCompactionContext(CompactionContext ctx, StorageAccess storageAccess) {
      this.delegate = ctx;
      this.storageAccess = storageAccess;
    }

    @Override
    public List<HStoreFile> preSelect(List<HStoreFile> filesCompacting) {
      // The single-argument form fills in this context's own storage access.
      return delegate.preSelect(filesCompacting, storageAccess);
    }

    @Override
    public List<HStoreFile> preSelect(List<HStoreFile> filesCompacting, StorageAccess sa) {
      return delegate.preSelect(filesCompacting, sa);
    }

    @Override
    public boolean select(List<HStoreFile> filesCompacting, boolean isUserCompaction,
        boolean mayUseOffPeak, boolean forceMajor) throws IOException {
      // the selection uses this context's storage access, matching the candidate files
      StorageAccess sa = storageAccess;
      // Candidates are limited to the files the delegate returns for this context's storage
      // access.
      Collection<HStoreFile> candidateFiles = delegate.getStoreFilesForCompaction(storageAccess);
      // The time is read once, so every file is judged against the same instant.
      long currentTime = EnvironmentEdgeManager.currentTime();
      return delegate.select(filesCompacting, candidateFiles, isUserCompaction, mayUseOffPeak,
        forceMajor,
        (sf) -> {
        // For HOT, the predicate is true when even the newest cell is younger than the boundary;
        // for COLD, it is true when even the oldest cell is at least the boundary old. Example:
        // with a boundary of 1000 and a current time of 5000, a file spanning 3500 to 4500 has a
        // newest age of 500 and an oldest age of 1500, so it satisfies both. Any other storage
        // access yields false.
        switch (storageAccess) {
          case HOT:
            return (currentTime - sf.getReader().getMaxTimestamp()) < coldBoundary;
          case COLD:
            return (currentTime - sf.getReader().getMinTimestamp()) >= coldBoundary;
          default:
            return false;
        }
      }, sa);
    }

    @Override
    public Collection<HStoreFile> getStoreFilesForCompaction(StorageAccess forStorageAccess) {
      return delegate.getStoreFilesForCompaction(forStorageAccess);
    }

    @Override
    public boolean select(List<HStoreFile> filesCompacting, Collection<HStoreFile> filesCandidate,
        boolean isUserCompaction, boolean mayUseOffPeak, boolean forceMajor,
        Predicate<HStoreFile> shouldSkipLargeFile) throws IOException {
      // This overload ignores storage access and passes the caller's predicate straight through.
      return delegate.select(filesCompacting, filesCandidate, isUserCompaction, mayUseOffPeak,
        forceMajor, shouldSkipLargeFile);
    }

    @Override
    public List<Path> compact(ThroughputController throughputController, User user)
        throws IOException {
      // Plain compact runs the delegate alone and does not use the hot/cold compactor.
      return delegate.compact(throughputController, user);
    }

    @Override
    public Pair<Pair<List<Path>, List<Path>>, Collection<HStoreFile>> compactWithOptimization(
        ThroughputController throughputController, User user) throws IOException {
      // Any context produced by createCompaction has a non-null compactor, because wrapping
      // happens only when a boundary exists.
      assert compactor != null;

      // Stripe requests go through the delegate with the hot/cold compactor handed in; other
      // requests are compacted directly by the hot/cold compactor using the delegate's request.
      if (delegate.getStripeRequest() != null) {
        return delegate.compact(throughputController, user, compactor);
      } else {
        return compactor.compact(delegate.getRequest(), throughputController, user);
      }
    }

    @Override
    public CompactionRequestImpl getRequest() {
      return delegate.getRequest();
    }

    @Override
    public Object getStripeRequest() {
      return delegate.getStripeRequest();
    }

    @Override
    public void forceSelect(CompactionRequestImpl request) {
      delegate.forceSelect(request);
    }

    @Override
    public boolean hasSelection() {
      return delegate.hasSelection();
    }
  }

}
