package org.apache.hudi.org.apache.hadoop.hbase.coprocessor;

import java.io.IOException;
import java.util.concurrent.ConcurrentMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hudi.org.apache.hadoop.hbase.RawCellBuilder;
import org.apache.hudi.org.apache.hadoop.hbase.ServerName;
import org.apache.hudi.org.apache.hadoop.hbase.client.Connection;
import org.apache.hudi.org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hudi.org.apache.hadoop.hbase.metrics.MetricRegistry;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.OnlineRegions;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.Region;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.RegionServerServices;
import org.apache.yetus.audience.InterfaceAudience;
import org.apache.yetus.audience.InterfaceStability;

/**
 * Coprocessor environment state for regions. Available to RegionCoprocessors
 * running in the context of a region server.
 */
@InterfaceAudience.LimitedPrivate("Coprocesssor")
@InterfaceStability.Evolving
public interface RegionCoprocessorEnvironment extends CoprocessorEnvironment<RegionCoprocessor> {

  /** @return the region associated with this coprocessor */
  Region getRegion();

  /** @return region information for the region this coprocessor is running on */
  RegionInfo getRegionInfo();

  /** @return the online regions of the region server */
  OnlineRegions getOnlineRegions();

  /**
   * Returns a map containing data shared between RegionObservers.
   */
  ConcurrentMap<String, Object> getSharedData();

  /** @return the region server name */
  ServerName getServerName();

  /** Returns an HBase Connection instance. */
  Connection getConnection();

  /** Returns an HBase Connection using the passed Configuration instance. */
  Connection createConnection(Configuration conf) throws IOException;

  /** Returns the MetricRegistry of the region server. */
  MetricRegistry getMetricRegistryForRegionServer();

  /**
   * Returns a CellBuilder for the Coprocessor to use constructing Cells during its work.
   * @return a CellBuilder instance
   */
  RawCellBuilder getCellBuilder();

  /**
   * @return An instance of RegionServerServices.
   */
  RegionServerServices getRSServices();
}
