/*
 * Runs two scans of one table one after the other using the caller's own Scan. The constructor
 * tags that Scan as hot-only and opens a scanner. The first time next gets null, the same Scan is
 * tagged cold-only, its original row bounds are restored, and a second scanner is opened that is
 * given the first scanner's metrics. The bounds are saved in a ScanOptions snapshot at
 * construction, because inner scanners move the start row as they cross regions. A volatile flag,
 * checked again under a lock, makes the switch happen at most once. close, renewLease and
 * getScanMetrics always act on whichever scanner is current.
 */
package org.apache.hudi.org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.client.metrics.ScanMetrics;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.util.ScanUtil;
import org.apache.hudi.org.apache.hadoop.hbase.ipc.RpcControllerFactory;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Scans the hot store first and switches to the cold store once the hot results are exhausted.
 */
@InterfaceAudience.Private
public class ColdHotMergeClientScanner implements ResultScanner {

  private final Configuration conf;
  private final Scan scanOriginal;
  private final ScanOptions scanCopy;
  private final TableName tableName;
  private final ClusterConnection connection;
  private final RpcRetryingCallerFactory rpcFactory;
  private final RpcControllerFactory rpcControllerFactory;
  private final ExecutorService pool;
  private final int timeout;
  private final boolean async;
  private final Scan scanForMetrics;
  /**
   * The current delegate; it is replaced once, by the cold scanner or by the empty scanner.
   */
  private ResultScanner resultScanner;
  /**
   * Volatile so that the unlocked first check in createColdScanner sees a switch made by another
   * thread.
   */
  private volatile boolean isColdScannerNotCreated = true;
  private final Object lock = new Object();
  /**
   * A single mutable map handed to every reversed, async or simple scanner built here, so the hot
   * and cold passes share it.
   */
  private final Map<String, ScannerInfo> regionScannerInfoMap = new HashMap<>();
  private final boolean isIndexQuery;


  public ColdHotMergeClientScanner(Configuration conf, Scan scan, Scan scanForMetrics,
      TableName tableName, ClusterConnection connection, RpcRetryingCallerFactory rpcFactory,
      RpcControllerFactory rpcControllerFactory, ExecutorService pool, int timeout,
      boolean async, boolean isIndexQuery) throws IOException {
    this.conf = conf;
    this.scanOriginal = scan;
    this.scanForMetrics = scanForMetrics;
    // Snapshot taken before any scanner is opened, since scanners rewrite the start row of this
    // same Scan as they move between regions.
    this.scanCopy = new ScanOptions(scan);
    this.tableName = tableName;
    this.connection = connection;
    this.rpcFactory = rpcFactory;
    this.rpcControllerFactory = rpcControllerFactory;
    this.pool = pool;
    this.timeout = timeout;
    this.async = async;
    // Changes the caller's Scan object itself, not a copy.
    scan.setAttribute("_scanscope_", ScanScope.HOT_ONLY_SCAN.toBytes());
    this.isIndexQuery = isIndexQuery;
    // The hot scanner gets null metrics; the cold scanner is later given this scanner's metrics
    // object.
    this.resultScanner = getResultScanner(scan, scanForMetrics, null, isIndexQuery);

  }

  @Override
  public Result next() throws IOException {
    Result next = resultScanner.next();
    if (next == null) {
      // The first null from the hot scanner triggers the switch. After the switch, the cold
      // scanner is current, so a null here means both passes are finished.
      return createColdScanner().next();
    }
    return next;
  }

  private ResultScanner createColdScanner()
      throws IOException {
    if (isColdScannerNotCreated) {
      synchronized (lock) {
        if (isColdScannerNotCreated) {
          // When the original Scan's limit reads zero, no cold scan is opened. An empty scanner
          // takes over, so next keeps returning null while the hot pass's metrics stay readable.
          if (scanOriginal.getLimit() == 0) {
            ResultScanner newScanner = createEmptyResultScanner(resultScanner.getScanMetrics());
            resultScanner.close();
            resultScanner = newScanner;
            isColdScannerNotCreated = false;
            return resultScanner;
          }
          // Restores the bounds saved at construction, clears the read point the hot pass used,
          // and turns off block caching for the cold pass.
          scanOriginal.withStartRow(scanCopy.getStartRow(), scanCopy.includeStartRow())
              .withStopRow(scanCopy.getStopRow(), scanCopy.includeStopRow())
              .resetMvccReadPoint().setCacheBlocks(false);
          scanOriginal.setAttribute("_scanscope_",
              ScanScope.COLD_ONLY_SCAN.toBytes());
          ResultScanner newScanner =
              getResultScanner(scanOriginal, scanForMetrics, resultScanner.getScanMetrics(),
                  isIndexQuery);
          // The cold scanner is created before the hot one is closed, so a failure while creating
          // it leaves the hot scanner current and the flag unchanged, and the switch can be tried
          // again.
          resultScanner.close();
          resultScanner = newScanner;
          isColdScannerNotCreated = false;
        }
      }
    }
    return resultScanner;
  }

  @Override
  public void close() {
    resultScanner.close();
  }

  @Override
  public boolean renewLease() {
    return resultScanner.renewLease();
  }

  @Override
  public ScanMetrics getScanMetrics() {
    return resultScanner.getScanMetrics();
  }

  private ResultScanner createEmptyResultScanner(ScanMetrics scanMetrics) {
    return new ResultScanner() {
      @Override
      public Result next() throws IOException {
        return null;
      }

      @Override
      public void close() {

      }

      @Override
      public boolean renewLease() {
        return false;
      }

      @Override
      public ScanMetrics getScanMetrics() {
        return scanMetrics;
      }
    };
  }

  private ResultScanner getResultScanner(Scan scan, Scan scanForMetrics, ScanMetrics scanMetrics,
      boolean isIndexQuery) throws IOException {
    // A reversed scan always gets a ReversedClientScanner, without trying the index path or the
    // async choice.
    if (scan.isReversed()) {
      return new ReversedClientScanner(conf, scan, scanForMetrics, tableName, connection,
          rpcFactory, rpcControllerFactory,
          pool, timeout, scanMetrics, regionScannerInfoMap);
    }
    // For non-system tables outside index queries, ScanUtil may supply an index scanner; a null
    // result falls through to the plain scanners. That index path receives neither scanForMetrics,
    // the passed metrics nor the region info map.
    if (!tableName.isSystemTable() && !isIndexQuery) {
      ResultScanner indexClientScanner =
          ScanUtil.constructIndexClientScanner(
              scan, async, connection, tableName, conf, rpcFactory, rpcControllerFactory, pool);
      if (indexClientScanner != null) {
        return indexClientScanner;
      }
    }

    // async selects the prefetching scanner; otherwise the synchronous one is used.
    if (async) {
      return new ClientAsyncPrefetchScanner(conf, scan, scanForMetrics, tableName, connection,
          rpcFactory, rpcControllerFactory,
          pool, timeout, scanMetrics, regionScannerInfoMap);
    } else {
      return new ClientSimpleScanner(conf, scan, scanForMetrics, tableName, connection, rpcFactory,
          rpcControllerFactory,
          pool, timeout, scanMetrics, regionScannerInfoMap);
    }
  }

  /**
   * Fixed record of the four row-bound settings, read from the Scan at construction time.
   */
  static class ScanOptions {
    private final byte[] startRow;
    private final boolean includeStartRow;
    private final byte[] stopRow;
    private final boolean includeStopRow;

    public ScanOptions(Scan scan) {
      this.startRow = scan.getStartRow();
      this.includeStartRow = scan.includeStartRow();
      this.stopRow = scan.getStopRow();
      this.includeStopRow = scan.includeStopRow();
    }

    public byte[] getStartRow() {
      return startRow;
    }

    public boolean includeStartRow() {
      return includeStartRow;
    }

    public byte[] getStopRow() {
      return stopRow;
    }

    public boolean includeStopRow() {
      return includeStopRow;
    }
  }

}
