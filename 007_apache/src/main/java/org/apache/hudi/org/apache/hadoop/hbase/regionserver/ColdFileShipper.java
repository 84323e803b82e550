/*
 * Copies store files that a store lists as cold but that still sit on hot storage over to cold
 * storage, with one pool task per file, and swaps each copy into the store once it has been read
 * back and checked. shipColdHFiles marks the store as shipping under its write lock and queues the
 * tasks. Each task counts itself as shipped or failed, and the task that brings shipped plus
 * failed up to the count taken at the start clears the flag. Tasks are tracked by region name in
 * two maps: activeTaskMap holds queued and running tasks and is filled before execute, while the
 * pool's own map holds only running tasks, filled in beforeExecute and emptied in afterExecute.
 * Waiting tasks are ordered by a per-task priority counter, and clearRegionTasksQueue and
 * shutdownShipperService drop queued tasks and set a stop flag that running copies check between
 * buffer reads.
 */
package org.apache.hudi.org.apache.hadoop.hbase.regionserver;

import com.google.errorprone.annotations.RestrictedApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hudi.org.apache.hadoop.hbase.StorageAccess;
import org.apache.hudi.org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hudi.org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hudi.org.apache.hadoop.hbase.util.HotColdUtils;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.common.collect.ImmutableList;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ColdFileShipper Service accepts a store as input, iterates
 * through its cold files, copies each file from hot FS to Cold Fs.
 */
@InterfaceAudience.Private
public class ColdFileShipper {
  private static final Logger LOG = LoggerFactory.getLogger(ColdFileShipper.class);

  /**
   * Sets both the core and the maximum pool size, so the pool runs a fixed number of copy threads.
   */
  private static final String HBASE_COLD_DATA_SHIPPER_THREAD_COUNT = "hbase.cold.data.shipper.thread.count";
  private static final int DEFAULT_HBASE_COLD_DATA_SHIPPER_THREAD_COUNT = 3;

  private final Configuration conf;
  private ActiveTasksThreadPool pool;
  // Pending shipper tasks, ordered so that higher priority tasks run first
  private final PriorityBlockingQueue<Runnable> workQueue;
  /**
   * Maps a region's encoded name to every task queued or running for it. The pool shares this map
   * and removes finished tasks from it in afterExecute. The lists are plain ArrayLists, so they
   * are only changed inside blocks synchronized on this map.
   */
  private final ConcurrentHashMap<String, List<ColdFileShipperThread>> activeTaskMap;
  /**
   * Copied into each task when the task is created, so a new value from updateNewConfiguration
   * only affects tasks created afterwards.
   */
  private int bufferSize;
  private boolean isVerificationEnabled;
  /**
   * Total executed task count at the time the stats were last logged
   */
  private long lastTotalShippedTasks = 0;
  /**
   * Together with lastTotalShippedTasks, this lets logShipperStatus report how many tasks finished
   * since its previous call.
   */
  private long lastShipperStatLogPrintedAt;

  public ColdFileShipper(Configuration conf) {
    this.conf = conf;
    int threadCount = conf.getInt(HBASE_COLD_DATA_SHIPPER_THREAD_COUNT, DEFAULT_HBASE_COLD_DATA_SHIPPER_THREAD_COUNT);
    // COMPARATOR is a static field declared lower in the class, but static fields are set before
    // any constructor runs, so it is non-null here. 11 is only the initial capacity and the queue
    // grows without bound.
    this.workQueue = new PriorityBlockingQueue<Runnable>(11, COMPARATOR);
    this.activeTaskMap = new ConcurrentHashMap<>();
    // Keep-alive is 0 and core equals max. With an unbounded queue, submissions wait in the queue
    // instead of adding threads.
    this.pool =
        new ActiveTasksThreadPool(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, workQueue,
            new ThreadFactoryBuilder().setNameFormat("ColdFileShipper-%d").build(), this.activeTaskMap);

    this.bufferSize = conf.getInt("io.file.buffer.size", 4096);
    this.isVerificationEnabled = conf.getBoolean("hbase.regionserver.shipper.cold.file.verification.enabled", true);
    this.lastShipperStatLogPrintedAt = EnvironmentEdgeManager.currentTime();
  }

  /**
   * Reports the total count and the change since the last call. For example, if the total was 40
   * at the previous log and is 55 now, it logs 15 for the interval and stores 55 and the current
   * time for the next call.
   */
  public void logShipperStatus() {
    long currentTotalShipperTasksExecuted = this.pool.totalShipperTasksExecuted;
    long currentTimeMillis = EnvironmentEdgeManager.currentTime();
    LOG.info("Cold File Shipper Stat: Total tasks executed={}, Tasks executed in last {}ms={}",
        currentTotalShipperTasksExecuted, (currentTimeMillis - lastShipperStatLogPrintedAt),
        (currentTotalShipperTasksExecuted - lastTotalShippedTasks));
    lastTotalShippedTasks = currentTotalShipperTasksExecuted;
    this.lastShipperStatLogPrintedAt = currentTimeMillis;
  }

  /**
   * Queues one copy task per cold file on hot storage. It returns early without queuing if
   * preShipperCheck rejects the store or there is nothing to ship.
   */
  public void shipColdHFiles(HStore hStore) {
    // Lock to check the shipping state of the store before starting this operation
    hStore.storeEngine.engine.writeLock();
    // Declared outside the try so both values are still usable after the write lock is released.
    ArrayList<HStoreFile> hotStoreColdFiles;
    int expectedShippedFilesCount;
    try {
      if (!preShipperCheck(hStore)) {
        return;
      }
      // Takes a snapshot of the list, so the loop below is not affected by changes the manager
      // makes after the lock is released.
      hotStoreColdFiles =
        new ArrayList<>(hStore.getStoreEngineWrapper().getStoreFileManager().getHotStoreColdFiles());
      if (hotStoreColdFiles.isEmpty()) {
        LOG.debug("This store {} doesn't have any cold files in hot FS to ship", hStore);
        return;
      }
      // Each task compares shipped plus failed against this count. For example, with 3 files, if 2
      // ship and 1 fails, whichever finishes last sees 3 and clears the shipping flag.
      expectedShippedFilesCount = hotStoreColdFiles.size();
      // Set while the lock is still held, so a concurrent call sees it in preShipperCheck and
      // backs out.
      hStore.setColdDataShippingInProgress(true);
    } finally {
      hStore.storeEngine.engine.writeUnlock();
    }
    String regionName = hStore.getHRegion().getRegionInfo().getEncodedName();
    for (HStoreFile hStoreFile : hotStoreColdFiles) {
      ColdFileShipperThread shipperTask =
        new ColdFileShipperThread(conf, hStoreFile, hStore, expectedShippedFilesCount, bufferSize, isVerificationEnabled);
      // Register the task for its region before submitting it to the pool
      synchronized (this.activeTaskMap) {
        // Registering before execute means clearRegionTasksQueue and prioritizeRegionTasks can
        // find the task even while it is still waiting in the queue.
        this.activeTaskMap.computeIfAbsent(regionName, k -> new ArrayList<>()).add(shipperTask);
      }
      pool.execute(shipperTask);
    }
  }

  /**
   * Called with the store's write lock held. It rejects the store if its cold files are being
   * compacted, if shipping is already running, or if the region has marked the shipper as
   * interrupted.
   */
  private boolean preShipperCheck(HStore hStore) {
    if (hStore.isColdFilesCompactionInProgress()) {
      LOG.info("HStore {} cold files are under compaction. Major Compaction takes care of moving those files", hStore);
      return false;
    }
    if (hStore.isColdDataShippingInProgress()) {
      LOG.info("HStore {} is already shipping cold files", hStore);
      return false;
    }
    if (hStore.getHRegion().writestate.shipperInterrupted) {
      LOG.info("Shipper is interrupted for this HStore {}", hStore);
      return false;
    }
    return true;
  }

  /**
   * Reloads the buffer size, the verification flag and the thread count at runtime.
   */
  public void updateNewConfiguration(Configuration conf) {
    int oldBufferSize = this.bufferSize;
    boolean oldIsVerificationEnabled = this.isVerificationEnabled;
    int oldShipperCorePoolSize = this.pool.getCorePoolSize();
    int oldShipperMaximumPoolSize = this.pool.getMaximumPoolSize();
    this.bufferSize = conf.getInt("io.file.buffer.size", 4096);
    this.isVerificationEnabled = conf.getBoolean("hbase.regionserver.shipper.cold.file.verification.enabled", true);
    int threadCount = conf.getInt(HBASE_COLD_DATA_SHIPPER_THREAD_COUNT, DEFAULT_HBASE_COLD_DATA_SHIPPER_THREAD_COUNT);
    // The order matters because ThreadPoolExecutor rejects a core size above the maximum. When
    // shrinking from 5 to 3, core is lowered first; when growing from 3 to 5, max is raised first.
    // If the count is unchanged, the pool is left alone.
    if (oldShipperCorePoolSize > threadCount) {
      this.pool.setCorePoolSize(threadCount);
      this.pool.setMaximumPoolSize(threadCount);
    } else if (oldShipperCorePoolSize < threadCount) {
      this.pool.setMaximumPoolSize(threadCount);
      this.pool.setCorePoolSize(threadCount);
    }
    LOG.info("ColdFileShipper configurations updated. BufferSize from {} to {}. VerificationEnabled flag from {} to {}. " +
        "Shipper CorePoolSize from {} to {}. Shipper MaximumPoolSize from {} to {} ", oldBufferSize, bufferSize,
      oldIsVerificationEnabled, this.isVerificationEnabled,
      oldShipperCorePoolSize, threadCount,
      oldShipperMaximumPoolSize, threadCount);
  }

  /**
   * Returns the value last read by the constructor or by updateNewConfiguration.
   */
  @RestrictedApi(explanation = "Should only be called in tests", link = "",
    allowedOnPath = ".*/src/test/.*")
  public int getBufferSize() {
    return bufferSize;
  }

  @RestrictedApi(explanation = "Should only be called in tests", link = "",
    allowedOnPath = ".*/src/test/.*")
  public boolean isVerificationEnabled() {
    return isVerificationEnabled;
  }

  @RestrictedApi(explanation = "Should only be called in tests", link = "",
    allowedOnPath = ".*/src/test/.*")
  public int getCorePoolSize() {
    return this.pool.getCorePoolSize();
  }

  @RestrictedApi(explanation = "Should only be called in tests", link = "",
    allowedOnPath = ".*/src/test/.*")
  public int getMaximumPoolSize() {
    return this.pool.getMaximumPoolSize();
  }

  /**
   * A thread which copies data from
   * hot FS to cold FS. It also maintains priority
   * counter so that Threadpool can execute them in-order
   */
  private static class ColdFileShipperThread implements Runnable {

    private final Configuration conf;
    private final HStoreFile hStoreFile;
    private final HStore hStore;
    private final HRegion hRegion;
    /**
     * Obtained once per task from the shared getInstance, and used for the copy, the existence
     * check and the deletes.
     */
    HBaseFileSystemWrapper hBaseFileSystemWrapper;
    /**
     * Starts at 0 and is only raised by prioritizeRegionTasks. The queue comparator reads it to
     * order waiting tasks.
     */
    private int priority = 0;
    /**
     * Set from another thread by clearRegionTasksQueue or shutdownShipperService, and checked by
     * moveFile once per buffer read.
     */
    private boolean stopColdFileShipper = false;
    /**
     * The number of files in the batch this task was queued with, not the number of files in the
     * store.
     */
    private final int expectedShippedFilesCount;
    private final int bufferSize;
    private final boolean isVerificationEnabled;

    public ColdFileShipperThread(Configuration conf, HStoreFile hStoreFile, HStore hStore, int expectedShippedFilesCount,
      int bufferSize, boolean isVerificationEnabled) {
      this.conf = conf;
      this.hStoreFile = hStoreFile;
      this.hBaseFileSystemWrapper = HBaseFileSystemWrapper.getInstance();
      this.hStore = hStore;
      this.hRegion = hStore.getHRegion();
      this.expectedShippedFilesCount = expectedShippedFilesCount;
      this.bufferSize = bufferSize;
      this.isVerificationEnabled = isVerificationEnabled;
    }

    /**
     * Copies the file, opens a reader on the copy, optionally validates it against the hot file,
     * and records the result under the store's write lock. On any exception it counts a failure
     * and removes the partial cold copy.
     */
    @Override
    public void run() {
      Path hotPath = hStoreFile.getPath();
      Path coldPath = HotColdUtils.toColdPath(hotPath, this.conf);
      try {
        // A true result means the stop flag cut the copy short, leaving a partial file at
        // coldPath.
        boolean isTaskInterrupted = moveFile(hotPath, StorageAccess.HOT, coldPath, StorageAccess.COLD, this.hBaseFileSystemWrapper);
        if (isTaskInterrupted) {
          LOG.warn("Shipping of file: {} is interrupted", hotPath);
          if (!this.hBaseFileSystemWrapper.delete(StorageAccess.COLD, coldPath, false)) {
            LOG.warn("Failed to delete the incomplete hfile {} from cold FS," +
              " it may be required to delete manually if CDS feature is disabled dynamically " +
              "before this region is reopened", coldPath);
          }
          // An interrupted task increments neither counter.
          return;
        }
        LOG.debug("Store file {} successfully moved to {}", hotPath.getName(), coldPath);
        HStoreFile coldStoreFile = hStore.storeEngine.createStoreFileAndReader(coldPath, StorageAccess.COLD);
        // A copy that fails validation has its reader closed, and the thrown IOException goes to
        // the catch below. That catch counts the failure and deletes the cold file.
        if (isVerificationEnabled && !StoreUtils.validateFile(hStoreFile, coldStoreFile)) {
          coldStoreFile.closeStoreFile(true);
          throw new IOException("Copied store file " + coldPath + " is incomplete");
        }
        // The write lock makes the file-list swap and the counter check atomic with respect to
        // other tasks and to shipColdHFiles.
        hStore.storeEngine.engine.writeLock();
        try {
          StoreFileManager storeFileManager = hStore.getStoreEngineWrapper().getStoreFileManager();
          // Replaces the hot file with the cold store file in the manager's file lists.
          storeFileManager.updateShippedColdFiles(hStoreFile, coldStoreFile);
          int shippedColdFilesCount = storeFileManager.incrSuccessfulShippedFilesCount();
          int failedShipFilesCount = storeFileManager.getFailedShipFilesCount();
          // For example, with 4 expected files, if this increment makes shipped 3 and failed is 1,
          // this task is the last one and clears the flag.
          if (hStore.isColdDataShippingInProgress() &&
            (shippedColdFilesCount + failedShipFilesCount == expectedShippedFilesCount)) {
            hStore.setColdDataShippingInProgress(false);
          }
        } finally {
          hStore.storeEngine.engine.writeUnlock();
        }
      } catch (Exception e) {
        LOG.warn("Failed to move HFile {} from hot FS to cold FS", hotPath.getName(), e);
        hStore.storeEngine.engine.writeLock();
        try {
          StoreFileManager storeFileManager = hStore.getStoreEngineWrapper().getStoreFileManager();
          int shippedColdFilesCount = storeFileManager.getSuccessfulShippedFilesCount();
          int failedShippingFilesCount = storeFileManager.incrFailedShippingFilesCount();
          if (hStore.isColdDataShippingInProgress() &&
            (shippedColdFilesCount + failedShippingFilesCount == expectedShippedFilesCount)) {
            hStore.setColdDataShippingInProgress(false);
          }
        } finally {
          hStore.storeEngine.engine.writeUnlock();
        }
        // Runs after the lock is released. The existence check covers failures that happened
        // before the output file was created.
        try {
          if (this.hBaseFileSystemWrapper.exists(StorageAccess.COLD, coldPath) &&
            !this.hBaseFileSystemWrapper.delete(StorageAccess.COLD, coldPath, false)) {
            LOG.warn("Failed to delete the incomplete hfile {} from cold FS," +
              " it may be required to delete manually if CDS feature is disabled dynamically" +
              " before this region is reopened", coldPath);
          }
        } catch (IOException ioe) {
          LOG.warn("Failed to delete partial written file {}", coldPath, ioe);
        }
      }
    }

    public void setStopColdFileShipper() {
      this.stopColdFileShipper = true;
    }

    /**
     * Copies the file in bufferSize chunks and returns true if the stop flag was seen, or false
     * after a full copy. The output is created before the input is opened, so if the open fails,
     * an empty cold file is left for run's catch to delete. Try-with-resources closes both streams
     * on every path.
     */
    private boolean moveFile(Path inputFile, StorageAccess inputFileSa, Path outputFile, StorageAccess outputFileSa, HBaseFileSystemWrapper wrapper) throws IOException {
      byte[] buffer = new byte[bufferSize];
      try (FSDataOutputStream outputStream = wrapper.create(outputFileSa, outputFile);
           FSDataInputStream inputStream = wrapper.open(inputFileSa, inputFile)) {
        int bytesLength;
        while ((bytesLength = inputStream.read(buffer)) > 0) {
          // Checked after a read and before the write, so a stop discards the chunk just read.
          if (stopColdFileShipper) {
            return true;
          }
          outputStream.write(buffer, 0, bytesLength);
        }
      }
      return false;
    }

    /**
     * Must only be called while the task is out of the queue; changing the key of a queued element
     * would break the queue's ordering.
     */
    public void incrementPriority() {
      priority++;
    }

    public int getPriority() {
      return priority;
    }

    /**
     * The key used for this task in both activeTaskMap and activeRunningTasks.
     */
    public String getHRegionEncodedName() {
      return this.hRegion.getRegionInfo().getEncodedName();
    }
  }

  /**
   * Custom Threadpool executor that keeps track of the tasks
   * running per region, so that they can be stopped
   */
  private static class ActiveTasksThreadPool extends ThreadPoolExecutor {
    /**
     * Holds only tasks a worker has started. getActiveTasks and the stop logic read this map,
     * while queued tasks live only in activeTaskMap.
     */
    private final ConcurrentHashMap<String, List<ColdFileShipperThread>> activeRunningTasks =
        new ConcurrentHashMap<>();
    // This contains all the tasks(both pending and actively running ones), it is added to this
    // before pool.execute(...) is called, and it is always removed in synchronized block.
    private final ConcurrentHashMap<String, List<ColdFileShipperThread>> activeTaskMap;

    /**
     * Incremented under the activeRunningTasks lock and read by logShipperStatus without it.
     */
    private long totalShipperTasksExecuted = 0;

    public ActiveTasksThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime,
        TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory,
        ConcurrentHashMap<String, List<ColdFileShipperThread>> activeTaskMap) {
      super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
      this.activeTaskMap = activeTaskMap;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
      // The cast relies on only ColdFileShipperThread tasks being submitted to this pool.
      ColdFileShipperThread coldFileShipperThread = (ColdFileShipperThread) r;
      String regionName = coldFileShipperThread.getHRegionEncodedName();
      synchronized (this.activeRunningTasks) {
        activeRunningTasks.computeIfAbsent(regionName, k -> new ArrayList<>()).add(coldFileShipperThread);
      }
      super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
      // Runs on the worker thread after run returns or throws.
      super.afterExecute(r, t);
      ColdFileShipperThread coldFileShipperThread = (ColdFileShipperThread) r;
      String regionName = coldFileShipperThread.getHRegionEncodedName();
      synchronized (this.activeRunningTasks) {
        List<ColdFileShipperThread> activeRegionTasks = this.activeRunningTasks.get(regionName);
        if (activeRegionTasks != null) {
          activeRegionTasks.remove(coldFileShipperThread);
          if (activeRegionTasks.isEmpty()) {
            this.activeRunningTasks.remove(regionName);
          }
          totalShipperTasksExecuted++;
        }
      }
      // The region's list may already be gone if clearRegionTasksQueue or shutdownShipperService
      // removed it, hence the null check.
      synchronized (this.activeTaskMap) {
        List<ColdFileShipperThread> globalActiveRunningTasks = this.activeTaskMap.get(regionName);
        if (globalActiveRunningTasks != null) {
          globalActiveRunningTasks.remove(coldFileShipperThread);
          if (globalActiveRunningTasks.isEmpty()) {
            this.activeTaskMap.remove(regionName);
          }
        }
      }
    }

    /**
     * Returns a copy made under the lock, so callers can iterate it without holding the lock.
     * Returns an empty immutable list for a region with no running tasks.
     */
    public List<ColdFileShipperThread> getActiveTasks(String region) {
      synchronized (this.activeRunningTasks) {
        List<ColdFileShipperThread> tasks = this.activeRunningTasks.get(region);
        return tasks != null ? new ArrayList<>(tasks) : ImmutableList.of();
      }
    }
  }

  /**
   * Removes the pending shipping tasks of this region
   * and stops its running ones.
   */
  public void clearRegionTasksQueue(String regionName) {
    // Synchronizing on workQueue serializes this method with prioritizeRegionTasks and
    // shutdownShipperService. The queue's own internal locking only covers single operations.
    synchronized (this.workQueue) {
      List<ColdFileShipperThread> coldFileShipperThreads;
      synchronized (this.activeTaskMap) {
        coldFileShipperThreads = this.activeTaskMap.remove(regionName);
      }
      if (coldFileShipperThreads != null) {
        // Tasks that a worker has already taken are no longer in the queue and are left untouched
        // here. They are handled by the stop flag below.
        this.workQueue.removeAll(coldFileShipperThreads);
      }
    }
    this.pool.getActiveTasks(regionName).stream().forEach(task -> task.setStopColdFileShipper());
  }

  /**
   * Raises the priority of the shipping tasks of this region
   * and submits them again.
   */
  public void prioritizeRegionTasks(String regionName) {
    // Stays null when the region has no registered tasks, so nothing is resubmitted.
    List<ColdFileShipperThread> coldFileShipperThreads = null;
    synchronized (this.workQueue) {
      List<ColdFileShipperThread> regionTasks;
      synchronized (this.activeTaskMap) {
        regionTasks = this.activeTaskMap.get(regionName);
        if (regionTasks != null) {
          regionTasks = new ArrayList<>(regionTasks);
        }
      }
      // Remove the tasks before changing their priority, so the queue order stays valid. Only the
      // tasks taken out of the queue are submitted again below.
      if (regionTasks != null) {
        coldFileShipperThreads = new ArrayList<>();
        for (ColdFileShipperThread task : regionTasks) {
          // Returns false for tasks a worker has already taken, so only tasks that were still
          // queued are collected.
          if (this.workQueue.remove(task)) {
            coldFileShipperThreads.add(task);
          }
        }
      }
    }
    // This doesn't need to be part of above synchronized block, because anyway changing
    // priority doesn't alter the task removal from either workqueue or activeTaskMap.
    if (coldFileShipperThreads != null) {
      for (ColdFileShipperThread coldFileShipperThread : coldFileShipperThreads) {
        // For example, a task at priority 0 moves to 1 and is placed ahead of every waiting task
        // still at 0.
        coldFileShipperThread.incrementPriority();
        // A task that had already started running is not in the queue, so it is not in this list
        // and is not submitted again.
        pool.execute(coldFileShipperThread);
      }
    }
  }

  /**
   * Counts only tasks a worker has started; tasks still waiting in the queue do not make this
   * true.
   */
  public boolean isShippingThreadsInProgressForRegion(String regionName) {
    return !this.pool.getActiveTasks(regionName).isEmpty();
  }

  /**
   * shutdown stops new submissions but would still run queued tasks. Clearing the queue drops
   * them, and running ones are stopped through their flags.
   */
  public void shutdownShipperService() {
    this.pool.shutdown();
    synchronized (this.workQueue) {
      this.workQueue.clear();
    }
    List<ColdFileShipperThread> activeRunningTasksList = this.pool.activeRunningTasks.values().stream().
      flatMap(taskList -> taskList.stream()).collect(Collectors.toList());
    LOG.info("Shutdown on shipper service is called. Stopping {} actively running tasks", activeRunningTasksList.size());
    activeRunningTasksList.forEach(task -> {
      LOG.debug("Setting stopper flag for shipper task of hFile {} of store {} in region {}", task.hStoreFile.getPath().getName(), task.hStore, task.getHRegionEncodedName());
      task.setStopColdFileShipper();
    });
    // Collects the stores of every task still registered, queued or running, and clears each one's
    // shipping flag under its write lock.
    Set<HStore> hStores = this.activeTaskMap.values().stream().flatMap(taskList -> taskList.stream()).map(task -> task.hStore).collect(Collectors.toSet());
    for (HStore hStore: hStores) {
      hStore.storeEngine.engine.writeLock();
      try {
        hStore.setColdDataShippingInProgress(false);
      } finally {
        hStore.storeEngine.engine.writeUnlock();
      }
    }
    synchronized (this.activeTaskMap) {
      this.activeTaskMap.clear();
    }
  }

  // higher priority orders first
  private static final Comparator<Runnable> COMPARATOR = (o1, o2) -> {
    // Orders higher priority first: for priorities 2 and 0 it returns -1, so the task at 2 runs
    // first. Equal priorities return 0, and PriorityBlockingQueue does not fix an order among
    // them.
    ColdFileShipperThread t1 = (ColdFileShipperThread) o1;
    ColdFileShipperThread t2 = (ColdFileShipperThread) o2;
    if (t1.getPriority() < t2.getPriority()) {
      return 1;
    } else if (t1.getPriority() > t2.getPriority()) {
      return -1;
    }
    return 0;
  };

}
