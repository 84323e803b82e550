/*
 * Lifecycle contract for a region server hotspot metric collector: startHotspotCollect starts
 * collection with the server and configuration, close ends it, and isRunning reports its state.
 */
package org.apache.hudi.org.apache.hadoop.hbase.regionserver.hotspot;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.HRegionServer;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * A common interface for hotspot metric collecting
 */
@InterfaceAudience.Private
public interface HotspotMetricCollector {
  void startHotspotCollect(HRegionServer server, Configuration conf);

  void close(boolean abort);

  boolean isRunning();

  /**
   * The default body does nothing, so implementations only override this when they have work to do
   * on refresh.
   */
  default void refreshMasterAddress() {
  }
}
