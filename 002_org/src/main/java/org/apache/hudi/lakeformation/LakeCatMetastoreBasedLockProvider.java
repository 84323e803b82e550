/*
 * Guards Hudi writes with an exclusive table-level lock held in a Hive metastore, taken on a
 * derived lock table name rather than the data table itself. The constructors read and validate
 * the lock properties, then obtain a metastore client from a HiveConf built from those properties
 * and the Hadoop configuration. acquireLock runs the metastore lock call on a single daemon thread
 * and waits up to the caller's timeout. Once the lock is held, the same thread runs checkLock at a
 * fixed rate to re-check it and record the refresh time that isLockAcquired compares against a
 * threshold. unlock and close stop that heartbeat before releasing the lock id.
 */
package org.apache.hudi.lakeformation;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.LockRequestBuilder;
import org.apache.hadoop.hive.metastore.MetaContextHelper;
import org.apache.hadoop.hive.metastore.api.LockComponent;
import org.apache.hadoop.hive.metastore.api.LockLevel;
import org.apache.hadoop.hive.metastore.api.LockRequest;
import org.apache.hadoop.hive.metastore.api.LockResponse;
import org.apache.hadoop.hive.metastore.api.LockType;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.utils.MetaContextHelperFactory;
import org.apache.hadoop.hive.ql.metadata.Hive;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hive.common.util.Murmur3;
import org.apache.hudi.common.config.LockConfiguration;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.lock.LockProvider;
import org.apache.hudi.common.lock.LockState;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.common.util.ValidationUtils;
import org.apache.hudi.exception.HoodieLockException;
import org.apache.hudi.storage.StorageConfiguration;
import org.apache.thrift.TException;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LakeCatMetastoreBasedLockProvider implements LockProvider<LockResponse> {

  private static final Logger LOG = LoggerFactory.getLogger(LakeCatMetastoreBasedLockProvider.class);

  /**
   * Agent string passed to every LockRequestBuilder created in acquireLockInternal.
   */
  private static final String ENABLE_ACQUIRE_LOCK_WITHOUT_TABLE_EXISTS = "TemporaryTableLock";

  // Minimum lockTimeout is 15 seconds.
  public static final long MINIMUM_LOCK_LEASE_TIME_MS = 15000L;

  // Minimum heartbeat interval is 5 seconds.
  public static final long MINIMUM_HEARTBEAT_INTERVAL_TIME_MS = 5000L;

  // configs
  private final String databaseName;
  private final String tableName;
  private final String hiveMetastoreUris;  // LakeFormation metastore uri
  /**
   * Only the constructors that take a configuration or a client set this; the package-private
   * constructor leaves it null, so lock calls need one of the others.
   */
  private IMetaStoreClient hiveClient;
  // lock info
  private volatile LockResponse lock = null;
  protected LockConfiguration lockConfiguration;

  // heartbeat-related parameters
  private final ScheduledExecutorService executorService;
  /**
   * Null whenever no heartbeat is scheduled; stopHeartbeat cancels it and resets it to null.
   */
  private ScheduledFuture<?> scheduledFuture;
  /**
   * True makes a running checkLock stop at its next attempt; acquireLockInternal resets it to
   * false on each successful acquisition.
   */
  private final AtomicBoolean shutdown;
  private final Long lockTimeout;
  private final Long heartbeatIntervalMs;
  private final int heartbeatMaxRetries;
  private final Long heartbeatRetryInterval;
  /**
   * Milliseconds since heartbeatLastRefreshedTime at or beyond which isLockAcquired treats the
   * lock as stale.
   */
  private final Long heartbeatMaxUnrefreshedTimeThreshold;

  // Keeps track of the last time the heartbeat was refreshed.
  private Instant heartbeatLastRefreshedTime;

  /**
   * The value "COMPACTION" switches getTemporaryLockTableName to a hash-based name; the value also
   * appears in log lines.
   */
  private final String lockType;
  private final String lockKey;
  private final MetaContextHelper metaContextHelperImpl;
  /**
   * Captured from the caller thread on each acquisition and replayed on the executor thread before
   * each metastore call.
   */
  private Map<String, String> contextInfo;

  /**
   * The lock's "catalog" properties and metastore URIs go into the HiveConf first, then the given
   * Hadoop configuration is added as a resource, and a copy of the result is passed to Hive.get.
   */
  public LakeCatMetastoreBasedLockProvider(final LockConfiguration lockConfiguration, final Configuration conf) {
    this(lockConfiguration);
    try {
      // initialize hive client
      HiveConf hiveConf = new HiveConf();
      setLakeFormationLockConfigurations(hiveConf);
      hiveConf.addResource(conf);
      this.hiveClient = Hive.get(new HiveConf(hiveConf)).getMSC();
    } catch (MetaException | HiveException e) {
      throw new HoodieLockException("Failed to create HiveMetaStoreClient", e);
    }
  }

  /**
   * Same construction as the Configuration overload, after unwrapping the storage configuration to
   * a Hadoop Configuration.
   */
  public LakeCatMetastoreBasedLockProvider(final LockConfiguration lockConfiguration, final StorageConfiguration<?> conf) {
    this(lockConfiguration);
    try {
      // initialize hive client
      HiveConf hiveConf = new HiveConf();
      setLakeFormationLockConfigurations(hiveConf);
      hiveConf.addResource(conf.unwrapAs(Configuration.class));
      this.hiveClient = Hive.get(new HiveConf(hiveConf)).getMSC();
    } catch (MetaException | HiveException e) {
      throw new HoodieLockException("Failed to create HiveMetaStoreClient", e);
    }
  }

  /**
   * Validates and reads the properties but creates no client. It does create the executor, so each
   * provider owns one daemon thread until close.
   */
  LakeCatMetastoreBasedLockProvider(final LockConfiguration lockConfiguration) {
    checkRequiredProps(lockConfiguration);
    this.lockConfiguration = lockConfiguration;
    TypedProperties props = this.lockConfiguration.getConfig();
    this.lockType = props.getString("hoodie.write.lock.type");
    this.databaseName = props.getString("hoodie.write.lock.hivemetastore.database");
    this.tableName = props.getString("hoodie.write.lock.hivemetastore.table");
    // An empty default makes setLakeFormationLockConfigurations leave METASTOREURIS untouched.
    this.hiveMetastoreUris = props.getOrDefault("hoodie.write.lock.hivemetastore.uris", "").toString();

    this.lockTimeout = props.getLong("hoodie.write.lock.lease_duration_ms");
    this.heartbeatIntervalMs = props.getLong("hoodie.write.lock.heartbeat_interval_ms");
    this.heartbeatMaxRetries = props.getInteger("hoodie.write.lock.heartbeat.retry.times");
    this.heartbeatRetryInterval = props.getLong("hoodie.write.lock.heartbeat.retry.interval_ms");
    this.heartbeatMaxUnrefreshedTimeThreshold = props.getLong("hoodie.write.lock.heartbeat.max_unrefreshed_time");
    this.executorService = newDaemonSingleThreadScheduledExecutor("hudi-heartbeat-%d");
    this.shutdown = new AtomicBoolean(false);
    this.metaContextHelperImpl = MetaContextHelperFactory.getMetaContextHelperImpl();
    // Null when lock_key is unset, so the lock table name is the bare table name.
    this.lockKey = getLockKey(lockConfiguration);
  }

  /**
   * Builds the HiveConf the same way but uses the supplied client instead of asking Hive for one.
   */
  protected LakeCatMetastoreBasedLockProvider(final LockConfiguration lockConfiguration, final Configuration conf,
      IMetaStoreClient lakeCatMetaStoreClient) {
    this(lockConfiguration);
    HiveConf hiveConf = new HiveConf();
    setLakeFormationLockConfigurations(hiveConf);
    hiveConf.addResource(conf);
    this.hiveClient = lakeCatMetaStoreClient;
  }

  @Override
  public boolean tryLock(final long time, @NotNull final TimeUnit unit) {
    LOG.info(generateLogStatement(LockState.ACQUIRING, generateLogSuffixString()));
    acquireLock(time, unit);
    // True only if a response in ACQUIRED state survived acquireLockInternal; responses in any
    // other state are released and cleared there.
    return lock != null && lock.getState() == org.apache.hadoop.hive.metastore.api.LockState.ACQUIRED;
  }

  @Override
  public void unlock() {
    try {
      LOG.info(generateLogStatement(LockState.RELEASING, generateLogSuffixString()));

      // Releasing without a held lock does nothing beyond the log line.
      if (lock == null) {
        return;
      }

      long lockId = lock.getLockid();
      // The field is cleared and the heartbeat stopped before the metastore call, so a later
      // checkLock sees null or shutdown. If unlock throws, local state is already cleared.
      lock = null;
      stopHeartbeat();
      hiveClient.unlock(lockId);
      LOG.info(generateLogStatement(LockState.RELEASED, generateLogSuffixString()));
    } catch (TException e) {
      throw new HoodieLockException(generateLogStatement(LockState.FAILED_TO_RELEASE, generateLogSuffixString()), e);
    }
  }

  @Override
  public LockResponse getLock() {
    return lock;
  }

  @Override
  public void close() {
    try {
      // Set shutdown status
      shutdown.set(true);
      // Standard shutdown procedure for heartbeat
      stopHeartbeat();
      // Standard shutdown procedure for executorService
      if (executorService != null) {
        // shutdownNow also interrupts a task still running on the single thread, such as a pending
        // lock call or a heartbeat sleep.
        executorService.shutdownNow();
      }
      // Discard lock and unlock.
      if (lock != null) {
        long lockId = lock.getLockid();
        lock = null;
        // Any failure here is swallowed by the catch below; the heartbeat and executor are
        // already stopped.
        hiveClient.unlock(lockId);
      }
    } catch (Exception e) {
      // Ignore and log.
      LOG.warn("Ignore exception in closing LockProvider. ", e);
    }
  }

  public void acquireLock(final long time, final TimeUnit unit) {
    // Acquiring again while a response is held fails this check, with ALREADY_ACQUIRED as the
    // message.
    ValidationUtils.checkArgument(lock == null, LockState.ALREADY_ACQUIRED.name());
    // The component names the derived lock table, not the data table, so different lock keys and
    // compaction lock independently within the same database.
    LockComponent lockComponent = new LockComponent(LockType.EXCLUSIVE, LockLevel.TABLE, databaseName);
    String tempTableName = getTemporaryLockTableName();
    LOG.debug(String.format("Lock table Name: %s lock type: %s, lock key: %s", tempTableName, lockType, lockKey));
    lockComponent.setTablename(tempTableName);
    try {
      acquireLockInternal(time, unit, lockComponent);
    } catch (ExecutionException | InterruptedException | TimeoutException | TException e) {
      throw new HoodieLockException(generateLogStatement(LockState.FAILED_TO_ACQUIRE, generateLogSuffixString()), e);
    }
  }

  private void acquireLockInternal(final long time, final TimeUnit unit, final LockComponent component) throws InterruptedException, ExecutionException, TimeoutException, TException {
    LockRequestBuilder builder = new LockRequestBuilder(ENABLE_ACQUIRE_LOCK_WITHOUT_TABLE_EXISTS);
    LockRequest lockRequest = builder
        .addLockComponent(component)
        .setUser(System.getProperty("user.name"))
        .setTransactionId(0L)
        .build();
    // Marks the user and the zero transaction id as set in the Thrift request.
    lockRequest.setUserIsSet(true);
    lockRequest.setTxnidIsSet(true);
    //  try to acquire lock
    // Capture the caller's context data so the executor thread can restore it before calling the metastore.
    contextInfo = metaContextHelperImpl.getAllContextData();
    // Whichever side sets this first owns the response: the caller on giving up, or the task on success.
    final AtomicBoolean claimed = new AtomicBoolean(false);
    Future<LockResponse> future = null;
    try {
      // The task replays the caller's context and then blocks on hiveClient.lock on the executor's
      // only thread.
      future = executorService.submit(() -> {
        metaContextHelperImpl.clearAllContextData();
        for (Map.Entry<String, String> set : contextInfo.entrySet()) {
          metaContextHelperImpl.setContextData(set.getKey(), set.getValue());
        }
        LockResponse response = hiveClient.lock(lockRequest);
        if (!claimed.compareAndSet(false, true)) {
          // The caller stopped waiting; release the lock it will never track.
          hiveClient.unlock(response.getLockid());
          return null;
        }
        return response;
      });
      // Example with a 10 s wait: if the metastore answers after 12 s, get times out and the catch
      // claims the flag and rethrows. The late task then loses compareAndSet, unlocks the response
      // and returns null.
      lock = future.get(time, unit);
    } catch (InterruptedException | TimeoutException e) {
      // if interrupted or timeout, check the lock whether acquired.
      if (lock == null) {
        // If the task claimed first but get still timed out, this compareAndSet fails and
        // future.get() waits for the response the task is returning.
        if (future == null || claimed.compareAndSet(false, true)) {
          throw e;
        }
        // The task already owns a response and is returning it.
        lock = future.get();
      }
      // if lock is not acquired, check the lock again.
      if (lock.getState() != org.apache.hadoop.hive.metastore.api.LockState.ACQUIRED) {
        // A response that is not ACQUIRED, for example one still waiting, is checked once more. If
        // it is still not acquired, the original exception is rethrown and the finally block
        // releases it.
        LockResponse response = hiveClient.checkLock(lock.getLockid());
        if (response.getState() != org.apache.hadoop.hive.metastore.api.LockState.ACQUIRED) {
          throw e;
        }
        lock = response;
      }
    } finally {
      // if lock is acquired, start heartbeat, else release lock.
      if (lock != null) {
        if (lock.getState() == org.apache.hadoop.hive.metastore.api.LockState.ACQUIRED) {
          // The refresh time is set before scheduling so staleness counts from acquisition.
          // shutdown is reset because earlier stopHeartbeat or close calls set it true. The first
          // check fires one interval later.
          heartbeatLastRefreshedTime = Instant.now();
          // Set shutdown status
          shutdown.set(false);
          // Start heartbeat
          scheduledFuture = executorService.scheduleAtFixedRate(this::checkLock, heartbeatIntervalMs, heartbeatIntervalMs, TimeUnit.MILLISECONDS);
        } else {
          // release uncompleted acquire lock.
          hiveClient.unlock(lock.getLockid());
          // Also reached without an exception when the lock call returned a response that is not
          // ACQUIRED; tryLock then returns false.
          lock = null;
        }
      }
    }
  }

  /**
   * Runs up to heartbeatMaxRetries + 1 checks. With 2 retries it makes checks 0, 1 and 2 and
   * sleeps heartbeatRetryInterval before checks 1 and 2. An ACQUIRED result stores the response
   * and refreshes the time. Exhausting the retries only logs, leaving lock unchanged, and
   * isLockAcquired then detects staleness from the refresh time.
   */
  private void checkLock() {
    metaContextHelperImpl.clearAllContextData();
    for (Map.Entry<String, String> set : contextInfo.entrySet()) {
      metaContextHelperImpl.setContextData(set.getKey(), set.getValue());
    }

    if (lock == null) {
      LOG.info("Heartbeat is stopped since lock is null.");
      return;
    }

    int retryCount = 0;
    boolean exitRetry = false;
    while (retryCount <= heartbeatMaxRetries) {
      try {
        if (shutdown.get()) {
          LOG.info("heartbeat is stopped.");
          exitRetry = true;
          return;
        }

        if (retryCount > 0) {
          Thread.sleep(heartbeatRetryInterval);
          LOG.info(generateLogStatement(LockHeartbeatState.REFRESHING, generateLogSuffixString(),
                  String.format(" retry: %d/%d", retryCount, heartbeatMaxRetries)));
        } else {
          LOG.info(generateLogStatement(LockHeartbeatState.REFRESHING, generateLogSuffixString()));
        }

        // A result that is not ACQUIRED throws nothing; it falls through to the finally block and
        // the loop tries again.
        final LockResponse result = hiveClient.checkLock(lock.getLockid());
        if (result != null && result.getState() == org.apache.hadoop.hive.metastore.api.LockState.ACQUIRED) {
          // Lock state keep unchanged.
          heartbeatLastRefreshedTime = Instant.now();
          LOG.info(generateLogStatement(LockHeartbeatState.REFRESHED, generateLogSuffixString()));
          lock = result;
          exitRetry = true;
          return;
        }
      } catch (InterruptedException e) {
        LOG.warn("Heartbeat interrupted.", e);
        // Restores the interrupt flag; cancel(true) in stopHeartbeat reaches a sleeping heartbeat
        // this way.
        Thread.currentThread().interrupt();
        return;
      } catch (Throwable e) {
        LOG.warn("Failed during heartbeat.", e);
      } finally {
        retryCount++;
        // The finally block also runs on the return paths, so the error is logged for each attempt
        // that neither refreshed nor saw shutdown, including the interrupted one.
        if (!exitRetry) {
          LOG.error(generateLogStatement(LockHeartbeatState.FAILED_TO_FRESH, generateLogSuffixString()));
        }
      }
    }
  }

  private void stopHeartbeat() {
    shutdown.set(true);
    if (Objects.nonNull(scheduledFuture)) {
      // shutdown is set first so a run between attempts stops at its next check; cancel(true)
      // interrupts one that is mid-attempt.
      scheduledFuture.cancel(true);
      scheduledFuture = null;
    }
  }

  /**
   * False before the first acquisition. With a 60000 ms threshold and a refresh 70 s ago,
   * checkLock runs synchronously on the caller's thread, and the answer then depends only on
   * whether it refreshed the time, not on the lock state.
   */
  public boolean isLockAcquired() {
    if (heartbeatLastRefreshedTime == null) {
      // Not started
      return false;
    }
    if (isExceededMaxUnrefreshedTimeThreshold()) {
      // If last refresh time is over max unrefreshed time threshold, a new checkLock will be launched.
      checkLock();
      return !isExceededMaxUnrefreshedTimeThreshold();
    }
    return lock != null && lock.getState() == org.apache.hadoop.hive.metastore.api.LockState.ACQUIRED;
  }

  private boolean isExceededMaxUnrefreshedTimeThreshold() {
    // The comparison is >=, so an age exactly equal to the threshold counts as stale.
    final long currentLockMaxUnrefreshedTime = Instant.now().toEpochMilli() - heartbeatLastRefreshedTime.toEpochMilli();
    return currentLockMaxUnrefreshedTime >= heartbeatMaxUnrefreshedTimeThreshold;
  }

  private void checkRequiredProps(final LockConfiguration lockConfiguration) {
    final TypedProperties props = lockConfiguration.getConfig();
    // The database and table properties must both be present.
    ValidationUtils.checkArgument(props.getString("hoodie.write.lock.hivemetastore.database") != null);
    ValidationUtils.checkArgument(props.getString("hoodie.write.lock.hivemetastore.table") != null);
    final long timeout = props.getLong("hoodie.write.lock.lease_duration_ms");
    final long heartbeatInterval = props.getLong("hoodie.write.lock.heartbeat_interval_ms");
    final int heartbeatRetries = props.getInteger("hoodie.write.lock.heartbeat.retry.times");
    final long heartbeatRetryInterval = props.getLong("hoodie.write.lock.heartbeat.retry.interval_ms");

    // Any value other than 60000 only produces a warning.
    if (timeout != 60000L) {
      LOG.warn("During check {} is set, please confirm that this configuration only relevant with performance of hudi"
              + ", and should be aligned with LakeFormation Service.", "hoodie.write.lock.lease_duration_ms");
    }
    // Both minimums are inclusive: a 15000 ms lease and a 5000 ms interval pass.
    ValidationUtils.checkArgument(timeout >= MINIMUM_LOCK_LEASE_TIME_MS,
        String.format(Locale.ROOT, "%s should be bigger than %d (ms).", "hoodie.write.lock.lease_duration_ms",
            MINIMUM_LOCK_LEASE_TIME_MS));
    ValidationUtils.checkArgument(heartbeatInterval >= MINIMUM_HEARTBEAT_INTERVAL_TIME_MS,
        String.format(Locale.ROOT, "%s should be bigger than %d (ms).", "hoodie.write.lock.heartbeat_interval_ms",
            MINIMUM_HEARTBEAT_INTERVAL_TIME_MS));
    // Example: a 60000 ms lease allows a 20000 ms interval (40000 < 60000) but rejects 30000 ms,
    // since 60000 is not less than 60000.
    ValidationUtils.checkArgument(heartbeatInterval * 2 < timeout,
        String.format(Locale.ROOT, "%s must be set to less than half of the %s", "hoodie.write.lock.heartbeat_interval_ms",
            "hoodie.write.lock.lease_duration_ms"));
    ValidationUtils.checkArgument(heartbeatRetries >= 0);
    ValidationUtils.checkArgument(heartbeatRetryInterval >= 0);
  }

  /**
   * Relies on the base constructor having already set hiveMetastoreUris and lockConfiguration.
   * Every lock property whose key starts with "catalog" is copied into the HiveConf as is.
   */
  private void setLakeFormationLockConfigurations(HiveConf conf) {
    if (!StringUtils.isNullOrEmpty(hiveMetastoreUris)) {
      conf.setVar(HiveConf.ConfVars.METASTOREURIS, hiveMetastoreUris);
    }
    lockConfiguration.getConfig().forEach((key, value) -> {
      if (key.toString().startsWith("catalog")) {
        conf.set(key.toString(), value.toString());
      }
    });
  }

  private String generateLogSuffixString() {
    return StringUtils.join(
            " database ", databaseName,
            " and ", "table ", tableName,
            ", lock key: ", lockKey);
  }

  private String generateLogStatement(Enum<?> state, String suffix) {
    return StringUtils.join(state.name(), " ", lockType, " lock at", suffix);
  }

  private String generateLogStatement(Enum<?> state, String suffix, String message) {
    return StringUtils.join(state.name(), " lock at", suffix, message);
  }

  private String getTemporaryLockTableName() {
    if (Objects.equals(lockType, "COMPACTION")) {
      // Use a "t" marker instead of a "-" sign for negative hash values
      int hashValue = Murmur3.hash32(tableName.getBytes(StandardCharsets.UTF_8));
      // For a table "orders", a hash of -123 gives "orders_COMPACTION_t123" and a hash of 456
      // gives "orders_COMPACTION_456". The lock key is ignored on this branch.
      return tableName + "_COMPACTION_" + (hashValue < 0 ? "t" : "") + Math.abs(hashValue);
    }
    // With lock key "k" the name is "orders_k"; with a null or empty key it is just "orders".
    return StringUtils.isNullOrEmpty(lockKey) ? tableName : tableName + "_" + lockKey;
  }

  public String getLockKey(final LockConfiguration lockConfiguration) {
    // Null when the key is absent.
    return lockConfiguration.getConfig().getString("hoodie.write.lock.lock_key", null);
  }


  /** One daemon thread named from the format (its number 0): Hudi's ThreadUtils has no such helper. */
  private static ScheduledExecutorService newDaemonSingleThreadScheduledExecutor(String nameFormat) {
    // Because the pool has only one thread, a lock task and the heartbeat runs queue behind one
    // another instead of overlapping.
    return Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, String.format(nameFormat, 0)); t.setDaemon(true); return t; });
  }
}
