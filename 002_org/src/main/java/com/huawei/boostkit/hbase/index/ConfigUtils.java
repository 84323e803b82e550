/*
 * Keeps one process-wide flag saying whether write tries are enabled, read from a Hadoop
 * Configuration. init always replaces the stored configuration and reads "hbase.write.tries".
 * initForBulkLoad reads the bulk-load key instead, stores the configuration only if none is held
 * yet, and writes the flag back under "hbase.write.tries".
 */
package com.huawei.boostkit.hbase.index;

import org.apache.hadoop.conf.Configuration;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class ConfigUtils {
  private static final Logger LOG = LoggerFactory.getLogger(ConfigUtils.class);
  public static final String HBASE_BULKLOAD_WRITE_TRIES_ENABLED =
      "hbase.bulkload.write.tries.enabled";

  /**
   * Volatile so isTriesIndexEnabled can read it without taking the lock held by the synchronized
   * setters.
   */
  private static volatile boolean isWriteTriesEnabled = false;
  private static Configuration conf;

  public synchronized static void init(Configuration conf) {
    ConfigUtils.conf = conf;
    if (conf != null) {
      isWriteTriesEnabled = conf.getBoolean("hbase.write.tries", false);
    }
  }

  public synchronized static void initForBulkLoad(Configuration conf) {
    if (conf != null) {
      isWriteTriesEnabled = conf.getBoolean(HBASE_BULKLOAD_WRITE_TRIES_ENABLED, false);
      if (ConfigUtils.conf == null) {
        ConfigUtils.conf = conf;
      }
      conf.setBoolean("hbase.write.tries", isWriteTriesEnabled);
    }
  }


  public static boolean isTriesIndexEnabled() {
    return isWriteTriesEnabled;
  }

}
