/*
 * Synchronous scanner that passes every setting to its parent and decides only two things: how the
 * scan moves to the next region, and how each region's callable is built. Both overrides change
 * the same Scan object, and each new callable then reads it. setNewStartKey moves the start row
 * forward to the end of the current region. createScannerCallable turns an exclusive start row
 * into an inclusive one before wrapping the scan.
 */
package org.apache.hudi.org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.client.metrics.ScanMetrics;
import org.apache.hudi.org.apache.hadoop.hbase.ipc.RpcControllerFactory;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * ClientSimpleScanner implements a sync scanner behaviour.  The
 * {@link #next()} method and its variants fetch data from hbase
 * only when the local cache is empty.
 */
@InterfaceAudience.Private
public class ClientSimpleScanner extends ClientScanner {
  /**
   * One immutable empty map is shared by every instance built through the second constructor, so
   * those scanners receive no per-region scanner info.
   */
  private static final Map<String, ScannerInfo> emptyRegionScannerInfoMap = Collections
      .emptyMap();

  public ClientSimpleScanner(Configuration configuration, Scan scan, Scan scanForMetrics,
      TableName name, ClusterConnection connection, RpcRetryingCallerFactory rpcCallerFactory,
      RpcControllerFactory rpcControllerFactory, ExecutorService pool, int
      replicaCallTimeoutMicroSecondScan)
      throws IOException {
    // Passes null scan metrics on to the next constructor, which adds the shared empty region info
    // map.
    this(configuration, scan, scanForMetrics, name, connection, rpcCallerFactory,
        rpcControllerFactory,
        pool, replicaCallTimeoutMicroSecondScan, null);
  }

  public ClientSimpleScanner(Configuration configuration, Scan scan, Scan scanForMetrics,
      TableName name, ClusterConnection connection, RpcRetryingCallerFactory rpcCallerFactory,
      RpcControllerFactory rpcControllerFactory, ExecutorService pool, int
      replicaCallTimeoutMicroSecondScan, ScanMetrics scanMetrics)
      throws IOException {
    super(configuration, scan, scanForMetrics, name, connection, rpcCallerFactory,
        rpcControllerFactory,
        pool, replicaCallTimeoutMicroSecondScan, scanMetrics, emptyRegionScannerInfoMap);
  }

  public ClientSimpleScanner(Configuration configuration, Scan scan, Scan scanForMetrics,
      TableName name, ClusterConnection connection, RpcRetryingCallerFactory rpcCallerFactory,
      RpcControllerFactory rpcControllerFactory, ExecutorService pool, int
      replicaCallTimeoutMicroSecondScan,
      ScanMetrics scanMetrics, Map<String, ScannerInfo> regionScannerInfoMap)
      throws IOException {
    super(configuration, scan, scanForMetrics, name, connection, rpcCallerFactory,
        rpcControllerFactory,
        pool, replicaCallTimeoutMicroSecondScan, scanMetrics, regionScannerInfoMap);
  }

  @Override
  protected boolean setNewStartKey() {
    // Returns false when ConnectionUtils reports that the scan has nothing left beyond the current
    // region, so no further start key is set.
    if (ConnectionUtils.noMoreResultsForScan(this.scan, currentRegion)) {
      return false;
    }
    // The next region starts at this region's end key, taken as inclusive, because a region's end
    // key is exclusive and that row belongs to the following region.
    this.scan.withStartRow(currentRegion.getEndKey(), true);
    return true;
  }

  @Override
  protected ScannerCallable createScannerCallable() {
    // An exclusive, non-empty start row is replaced by the closest row after it, now marked
    // inclusive; for example, an exclusive start at "abc" becomes an inclusive start just past
    // "abc". An empty start row means the start of the table, so it is left as it is.
    if (!this.scan.includeStartRow() && !ConnectionUtils.isEmptyStartRow(this.scan.getStartRow())) {
      this.scan.withStartRow(ConnectionUtils.createClosestRowAfter(this.scan.getStartRow()), true);
    }
    // The callable reads the scan as changed above, along with the region scanner info map held by
    // the parent.
    ScannerCallable scannerCallable = new ScannerCallable(getConnection(), getTable(), this.scan,
        this.scanMetrics, rpcControllerFactory, getScanReplicaId(),
        this.regionScannerInfoMap);
    return scannerCallable;
  }
}
