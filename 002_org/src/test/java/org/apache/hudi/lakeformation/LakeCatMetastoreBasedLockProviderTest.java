/*
 * Runs LakeCatMetastoreBasedLockProvider against an embedded Hive metastore whose Derby database,
 * transaction tables and system properties are set up once for the class and shared by every test
 * through storageConf. The tests check that a write client fails while another provider holds the
 * table lock, and can lock again after committing. They also check that the lock key and lock type
 * keep locks apart, and that a lock granted after the caller gave up is not left held. Finally,
 * lease and heartbeat settings out of bounds fail at construction.
 */
package org.apache.hudi.lakeformation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.txn.TxnDbUtil;
import org.apache.hudi.client.HoodieJavaWriteClient;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.client.common.HoodieJavaEngineContext;
import org.apache.hudi.common.config.LockConfiguration;
import org.apache.hudi.common.model.HoodieAvroRecord;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.model.OverwriteWithLatestAvroPayload;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieLockException;
import org.apache.hudi.hadoop.fs.HadoopFSUtils;
import org.apache.hudi.storage.StorageConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A Hudi write under optimistic concurrency control, with the provider set by hoodie.write.lock.provider,
 * locks through a Hive metastore (embedded, on an in-memory Derby database) standing in for the catalog.
 */
class LakeCatMetastoreBasedLockProviderTest {

  private static final Schema SCHEMA = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"rec\",\"fields\":["
      + "{\"name\":\"key\",\"type\":\"string\"},{\"name\":\"part\",\"type\":\"string\"},{\"name\":\"ts\",\"type\":\"long\"}]}");

  /**
   * A temp directory URI; since the directory exists, its URI ends with a slash, so appending a
   * name yields a child path.
   */
  private static String warehouse;
  /**
   * Carries the metastore connection settings, so every provider and write client built from it
   * reaches the same embedded metastore.
   */
  private static StorageConfiguration<?> storageConf;

  @BeforeAll
  static void embeddedMetastore() throws Exception {
    // HiveConf turns auto-creation off while schema verification is on, before any resource is added
    System.setProperty("hive.metastore.schema.verification", "false");
    // Lets DataNucleus create the metastore's schema tables on first use of the empty database.
    System.setProperty("datanucleus.schema.autoCreateAll", "true");
    java.nio.file.Path dir = Files.createTempDirectory("lakecat-lock");
    warehouse = dir.toUri().toString();
    // Keeps Derby's log file in the temp directory.
    System.setProperty("derby.stream.error.file", dir.resolve("derby.log").toString());
    Configuration hadoopConf = new Configuration();
    // A named in-memory Derby database, created on first connect and kept for the life of the JVM.
    hadoopConf.set("javax.jdo.option.ConnectionURL", "jdbc:derby:memory:lakecat_lock;create=true");
    // Limits the metastore's always-running background tasks to this one event cleaner.
    hadoopConf.set("metastore.task.threads.always", "org.apache.hadoop.hive.metastore.events.EventCleanerTask");
    hadoopConf.set("metastore.warehouse.dir", warehouse + "warehouse");
    // the metastore's transaction tables, which hold the locks
    TxnDbUtil.prepDb(hadoopConf);
    storageConf = HadoopFSUtils.getStorageConfWithCopy(hadoopConf);
  }

  /**
   * Lock settings shared by the providers here: the 60000 ms lease is twelve heartbeat intervals
   * of 5000 ms, with one heartbeat retry after 100 ms.
   */
  private static Properties lockProps(String table, String lockType) {
    Properties props = new Properties();
    props.setProperty("hoodie.write.lock.type", lockType);
    props.setProperty("hoodie.write.lock.hivemetastore.database", "default");
    props.setProperty("hoodie.write.lock.hivemetastore.table", table);
    props.setProperty("hoodie.write.lock.lease_duration_ms", "60000");
    props.setProperty("hoodie.write.lock.heartbeat_interval_ms", "5000");
    props.setProperty("hoodie.write.lock.heartbeat.retry.times", "1");
    props.setProperty("hoodie.write.lock.heartbeat.retry.interval_ms", "100");
    props.setProperty("hoodie.write.lock.heartbeat.max_unrefreshed_time", "60000");
    return props;
  }

  /**
   * Clears the JVM-wide properties so later test classes don't inherit them.
   */
  @AfterAll
  static void clearProperties() {
    System.clearProperty("hive.metastore.schema.verification");
    System.clearProperty("datanucleus.schema.autoCreateAll");
    System.clearProperty("derby.stream.error.file");
  }

  @Test
  void writeWaitsForTheMetastoreLockAndReleasesIt() throws Exception {
    String basePath = warehouse + "t";
    HoodieTableMetaClient.withPropertyBuilder().setTableType(HoodieTableType.COPY_ON_WRITE).setTableName("t")
        .setPayloadClassName(OverwriteWithLatestAvroPayload.class.getName())
        .setRecordKeyFields("key").setPartitionFields("part").initTable(storageConf, basePath);

    Properties props = lockProps("t", "WRITE");
    // Under optimistic concurrency the write client locks through the configured provider.
    props.setProperty("hoodie.write.concurrency.mode", "optimistic_concurrency_control");
    props.setProperty("hoodie.clean.failed.writes.policy", "LAZY");
    props.setProperty("hoodie.write.lock.provider", LakeCatMetastoreBasedLockProvider.class.getName());
    // One retry and short waits, so a blocked attempt fails within seconds.
    props.setProperty("hoodie.write.lock.wait_time_ms", "2000");
    props.setProperty("hoodie.write.lock.num_retries", "1");
    props.setProperty("hoodie.write.lock.client.num_retries", "1");
    props.setProperty("hoodie.write.lock.wait_time_ms_between_retry", "100");
    props.setProperty("hoodie.write.lock.client.wait_time_ms_between_retry", "100");
    // The commit is made explicitly below, after insert returns.
    props.setProperty("hoodie.auto.commit", "false");
    props.setProperty("hoodie.metadata.enable", "false");
    props.setProperty("hoodie.embed.timeline.server", "false");
    HoodieWriteConfig config = HoodieWriteConfig.newBuilder().withPath(basePath).forTable("t")
        .withSchema(SCHEMA.toString()).withProps(props).build();

    // a second writer holding the same table's lock, made the way Hudi makes the provider
    LakeCatMetastoreBasedLockProvider other = new LakeCatMetastoreBasedLockProvider(
        new LockConfiguration(config.getProps()), storageConf);
    try (HoodieJavaWriteClient<OverwriteWithLatestAvroPayload> client =
             new HoodieJavaWriteClient<>(new HoodieJavaEngineContext(storageConf), config)) {
      GenericRecord rec = new GenericData.Record(SCHEMA);
      rec.put("key", "k1");
      rec.put("part", "p1");
      rec.put("ts", 1L);
      List<HoodieRecord<OverwriteWithLatestAvroPayload>> records = Collections.singletonList(
          new HoodieAvroRecord<>(new HoodieKey("k1", "p1"), new OverwriteWithLatestAvroPayload(rec, 1L)));

      // The other provider takes the table's write lock first.
      assertTrue(other.tryLock(5, TimeUnit.SECONDS));
      // Both startCommit and insert run inside the assertion, so the lock failure may come from
      // either.
      assertThrows(HoodieLockException.class, () -> client.insert(records, client.startCommit()));
      other.unlock();

      String instant = client.startCommit();
      List<WriteStatus> statuses = client.insert(records, instant);
      // The commit must finish and release the lock, as the next lines check.
      assertTrue(client.commit(instant, statuses));
      // the writer released its lock: the other one gets it again at once
      assertTrue(other.tryLock(5, TimeUnit.SECONDS));
      other.unlock();
    } finally {
      // The second provider is closed even when an assertion fails.
      other.close();
    }
    HoodieTableMetaClient metaClient = HoodieTableMetaClient.builder().setConf(storageConf).setBasePath(basePath).build();
    // Only the second attempt completed; the blocked one left no completed commit.
    assertEquals(1, metaClient.getActiveTimeline().getCommitsTimeline().filterCompletedInstants().countInstants());
  }

  @Test
  void otherLockKeysAndCompactionLocksDoNotBlockAWriteLock() throws Exception {
    // Only otherKey gets the k2 lock key; write and sameKey use fresh, keyless settings.
    Properties keyed = lockProps("t2", "WRITE");
    keyed.setProperty("hoodie.write.lock.lock_key", "k2");
    LakeCatMetastoreBasedLockProvider write = new LakeCatMetastoreBasedLockProvider(
        new LockConfiguration(lockProps("t2", "WRITE")), storageConf);
    LakeCatMetastoreBasedLockProvider sameKey = new LakeCatMetastoreBasedLockProvider(
        new LockConfiguration(lockProps("t2", "WRITE")), storageConf);
    LakeCatMetastoreBasedLockProvider otherKey = new LakeCatMetastoreBasedLockProvider(new LockConfiguration(keyed), storageConf);
    LakeCatMetastoreBasedLockProvider compaction = new LakeCatMetastoreBasedLockProvider(
        new LockConfiguration(lockProps("t2", "COMPACTION")), storageConf);
    try {
      assertTrue(write.tryLock(5, TimeUnit.SECONDS));
      assertTrue(write.isLockAcquired());
      // Same table, type and key: refused within one second while write holds the lock.
      assertFalse(sameKey.tryLock(1, TimeUnit.SECONDS));
      // A different lock key on the same table is granted.
      assertTrue(otherKey.tryLock(5, TimeUnit.SECONDS));
      // A compaction lock is granted while the write lock is held.
      assertTrue(compaction.tryLock(5, TimeUnit.SECONDS));
      write.unlock();
      // Once write unlocks, the same key is free again.
      assertTrue(sameKey.tryLock(5, TimeUnit.SECONDS));
    } finally {
      // Each provider is closed, including ones still holding a lock.
      for (LakeCatMetastoreBasedLockProvider provider : new LakeCatMetastoreBasedLockProvider[] {write, sameKey, otherKey, compaction}) {
        provider.close();
      }
    }
  }

  @Test
  void aLockGrantedAfterTheWaitEndedIsReleased() throws Exception {
    // The HiveConf takes the shared configuration as a resource, so this client reaches the same
    // embedded metastore.
    HiveConf hiveConf = new HiveConf();
    hiveConf.addResource(storageConf.unwrapAs(Configuration.class));
    IMetaStoreClient metastore = new HiveMetaStoreClient(hiveConf);
    // a metastore that grants the lock only after the writer stopped waiting for it
    IMetaStoreClient slow = (IMetaStoreClient) Proxy.newProxyInstance(IMetaStoreClient.class.getClassLoader(),
        new Class<?>[] {IMetaStoreClient.class}, (proxy, method, args) -> {
          // Only lock calls are slowed, by 1500 ms, three times the 500 ms that late waits below.
          if (method.getName().equals("lock")) {
            Thread.sleep(1500);
          }
          try {
            return method.invoke(metastore, args);
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
        });
    LockConfiguration lockConf = new LockConfiguration(lockProps("t4", "WRITE"));
    // Only late talks to the metastore through the slowed client; both providers use table t4's
    // write lock settings.
    LakeCatMetastoreBasedLockProvider late = new LakeCatMetastoreBasedLockProvider(lockConf, new Configuration(), slow);
    LakeCatMetastoreBasedLockProvider next = new LakeCatMetastoreBasedLockProvider(lockConf, storageConf);
    try {
      // late stops waiting after 500 ms while its lock request is still delayed.
      assertThrows(HoodieLockException.class, () -> late.tryLock(500, TimeUnit.MILLISECONDS));
      // Two seconds outlast the 1500 ms delay, so the late request has been granted by now; next
      // can lock only if that grant was released.
      Thread.sleep(2000);
      assertTrue(next.tryLock(5, TimeUnit.SECONDS));
    } finally {
      late.close();
      next.close();
    }
  }

  @Test
  void leaseAndHeartbeatOutsideTheirBoundsAreRefused() {
    // A 30000 ms heartbeat against the 60000 ms lease is half the lease and is refused.
    Properties halfLease = lockProps("t3", "WRITE");
    halfLease.setProperty("hoodie.write.lock.heartbeat_interval_ms", "30000");
    assertThrows(IllegalArgumentException.class, () -> new LakeCatMetastoreBasedLockProvider(new LockConfiguration(halfLease)));
    Properties shortLease = lockProps("t3", "WRITE");
    // A 10000 ms lease with a 5000 ms heartbeat is again half and is refused; both checks run in
    // the constructor.
    shortLease.setProperty("hoodie.write.lock.lease_duration_ms", "10000");
    shortLease.setProperty("hoodie.write.lock.heartbeat_interval_ms", "5000");
    assertThrows(IllegalArgumentException.class, () -> new LakeCatMetastoreBasedLockProvider(new LockConfiguration(shortLease)));
  }
}
