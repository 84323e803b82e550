/*
 * Contract for recording row key requests against regions, keeping two concurrent maps of
 * per-region metrics keyed by String: one for all requests and one for writes. Each map has its
 * own clear method, and start, isRunning and stop control the recorder's lifecycle.
 */
package org.apache.hudi.org.apache.hadoop.hbase.regionserver.hotspot;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.apache.hudi.org.apache.hadoop.hbase.client.Mutation;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public interface RowkeyMetrics {

  void addRequest(byte[] rowkey, HRegion hRegion);

  void addWriteRequest(Mutation mutation, HRegion hRegion);

  /**
   * Batch form of the single-mutation write overload, taking a list of mutations for one region.
   */
  void addWriteRequest(List<Mutation> mutations, HRegion hRegion);

  /**
   * Returns a ConcurrentMap, so callers may read it while other threads are still adding requests.
   */
  ConcurrentMap<String, RegionRowkeyMetric> getRegionAllReqMap();

  void clearRegionAllReqMap();

  ConcurrentMap<String, RegionRowkeyMetric> getRegionWriteMap();

  void clearRegionWriteMap();

  void start();

  boolean isRunning();

  void stop();
}
