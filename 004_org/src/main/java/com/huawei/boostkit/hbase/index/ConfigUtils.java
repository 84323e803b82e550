/*
 * Keeps one process-wide flag for tries-index writes, read from a Hadoop Configuration. Either
 * init or initForBulkLoad sets the flag and the shared conf under the class lock, and
 * isTriesIndexEnabled then reads the flag. Until one of them runs, the flag stays false.
 */
package com.huawei.boostkit.hbase.index;

import org.apache.hadoop.conf.Configuration;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration utilities.
 */
@InterfaceAudience.Private
public class ConfigUtils {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigUtils.class);

    public static final String HBASE_BULKLOAD_WRITE_TRIES_ENABLED = "hbase"
            + ".bulkload.write.tries.enabled";

    /**
     * Starts false, so tries writes count as disabled until an init call sets it from a
     * configuration.
     */
    private static boolean isWriteTriesEnabled = false;
    private static Configuration conf;

    public static synchronized void init(Configuration conf) {
        isWriteTriesEnabled = conf.getBoolean("hbase.write.tries", false);
        // init always replaces the stored conf, whereas initForBulkLoad keeps one that is already
        // stored.
        ConfigUtils.conf = conf;
    }

    public static synchronized void initForBulkLoad(Configuration conf) {
        if (conf != null) {
            boolean isTriesEnabled = conf.getBoolean(HBASE_BULKLOAD_WRITE_TRIES_ENABLED, false);
            if (ConfigUtils.conf == null) {
                ConfigUtils.conf = conf;
            }
            isWriteTriesEnabled = isTriesEnabled;
            // The bulk-load key's value is copied into "hbase.write.tries" on both the stored conf
            // and the passed conf. Later readers of either one then see the same setting as the
            // flag.
            ConfigUtils.conf.setBoolean("hbase.write.tries", isTriesEnabled);
            conf.setBoolean("hbase.write.tries", isTriesEnabled);
        }
    }

    private static boolean checkInitialized() {
        if (conf == null) {
            LOG.debug("Configuration not initialized.");
            return false;
        }
        return true;
    }

    /**
     * Return if tries index is enabled.
     *
     * @return if tries index is enabled
     */
    public static boolean isTriesIndexEnabled() {
        // checkInitialized only logs at debug level here; the flag comes back in both branches and
        // is false if nothing was initialized.
        if (checkInitialized()) {
            return isWriteTriesEnabled;
        }
        return isWriteTriesEnabled;
    }
}
