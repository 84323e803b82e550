/*
 * Per-region contract that takes one request row key at a time and later returns pairs of row keys
 * with Long values, plus a sequential-write check.
 */
package org.apache.hudi.org.apache.hadoop.hbase.regionserver.hotspot;

import java.util.List;

import org.apache.hudi.org.apache.hadoop.hbase.util.Pair;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * A utility for region rowkey metric
 */

@InterfaceAudience.Private
public interface RegionRowkeyMetric {
  void addRowKeyRequest(byte[] row);

  List<Pair<byte[], Long>> calTopRowkeys();

  boolean isSequentialWrite();
}
