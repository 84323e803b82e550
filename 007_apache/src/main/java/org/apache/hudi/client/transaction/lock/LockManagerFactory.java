/*
 * Builds a LockManager for a caller-chosen lock: it resolves the common lock settings through
 * TransactionManager and defaults the provider class to the named constant. It takes the ZooKeeper
 * URL from the Hadoop configuration when one is present, then derives a lock key from the table
 * base path plus the caller's suffix. The caller's lock path becomes the ZooKeeper base path.
 */
package org.apache.hudi.client.transaction.lock;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hudi.client.transaction.TransactionManager;
import org.apache.hudi.config.HoodieLockConfig;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.storage.HoodieStorage;

public class LockManagerFactory {

  private static final String PROVIDER_CLASS_DEFAULT_NAME = "org.apache.hudi.client.transaction.lock.ZookeeperBasedLockProvider";

  private static final String ZK_URL_KEY = "hadoop.registry.zk.quorum";

  public static LockManager createLockManager(HoodieWriteConfig config, HoodieStorage storage, String lockPath, String lockKeySuffix) {
    FileSystem fs = (FileSystem) storage.getFileSystem();
    HoodieWriteConfig compLockConfig = TransactionManager.setLockCommonConfig(config, fs);
    compLockConfig.setValue(HoodieLockConfig.LOCK_PROVIDER_CLASS_NAME,
            compLockConfig.getStringOrDefault(HoodieLockConfig.LOCK_PROVIDER_CLASS_NAME, PROVIDER_CLASS_DEFAULT_NAME));
    String zkUrl = fs.getConf().get(ZK_URL_KEY);
    // An already configured ZK_CONNECT_URL is kept; the quorum key only fills it in when unset.
    if (zkUrl != null) {
      compLockConfig.setValue(HoodieLockConfig.ZK_CONNECT_URL,
              compLockConfig.getStringOrDefault(HoodieLockConfig.ZK_CONNECT_URL, zkUrl));
    }
    String basePath = TransactionManager.getBasePath(compLockConfig, fs);
    if (basePath.startsWith("hoodie-")) {
      basePath = basePath.substring("hoodie-".length());
    }
    String lockKey = basePath.replaceAll("/|:", "_") + lockKeySuffix;
    compLockConfig.setValue(HoodieLockConfig.LOCK_KEY, lockKey);
    compLockConfig.setValue(HoodieLockConfig.ZK_BASE_PATH, lockPath);
    return new LockManager(compLockConfig, fs);
  }
}
