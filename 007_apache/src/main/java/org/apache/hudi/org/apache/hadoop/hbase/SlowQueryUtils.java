package org.apache.hudi.org.apache.hadoop.hbase;

import java.net.InetAddress;

import org.apache.hudi.org.apache.hadoop.hbase.client.ConnectionUtils;
import org.apache.hudi.org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hudi.org.apache.hadoop.hbase.client.Scan;
import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.ClientProtos;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for slow query.
 */
@InterfaceAudience.Private
public final class SlowQueryUtils {
  private static final Logger LOG = LoggerFactory.getLogger(SlowQueryUtils.class);

  /**
   * Prepares a scan for slow query tracking: gives it a fresh global query id and the client
   * address, and clears the start time.
   */
  public static void setSlowQueryAttributes(Scan scan) {
    // set queryId for scan request
    scan.setAttribute(SlowQueryConstants.ATTR_GLOBAL_QUERY_ID,
      Bytes.toBytes(GlobalQueryIdGenerator.nextId()));
    // A failure to resolve the local address is only logged, so the scan still carries its query
    // id without a client address.
    try {
      final String ip = InetAddress.getLocalHost().getHostAddress();
      scan.setAttribute(SlowQueryConstants.ATTR_CLIENT_ADDRESS, Bytes.toBytes(ip));
    } catch (Exception e) {
      LOG.warn("Unable to resolve local client IP", e);
    }

    // Clear any query start time so it is taken from the first scan response.
    scan.setAttribute(SlowQueryConstants.ATTR_QUERY_START_TIME, null);
  }

  /**
   * Sets the query start time from the scan response if it is not set yet,
   * so that every scan request of a query can have query start time set.
   */
  public static void setQueryStartTime(ClientProtos.ScanResponse response, Scan scan) {
    // Only the first response that carries a start time is used; later responses never overwrite
    // it.
    if (scan.getAttribute(SlowQueryConstants.ATTR_QUERY_START_TIME) == null
        && response.hasQueryStartTime()) {
      scan.setAttribute(SlowQueryConstants.ATTR_QUERY_START_TIME,
        Bytes.toBytes(response.getQueryStartTime()));
    }
  }

  /**
   * If a slow query is identified on the RS-side, mark the query as slow.
   */
  public static void checkAndUpdateScanAttr(ClientProtos.ScanResponse response, Scan scan) {
    // The flag is only ever set, never cleared, so once any response marks the query as slow,
    // later requests keep the mark.
    if (response.getSlowQueryIdentified()) {
      scan.setAttribute(SlowQueryConstants.SLOW_QUERY_IDENTIFIED, Bytes.toBytes(true));
    }
  }

  /**
   * Returns a rebuilt copy of the request whose last-region flag tells the server whether this
   * region ends the scan.
   */
  public static ClientProtos.ScanRequest checkAndSetLastRegionSwitch(Scan scan, RegionInfo info,
      ClientProtos.ScanRequest request) {
    ClientProtos.ScanRequest.Builder builder = ClientProtos.ScanRequest.newBuilder(request);
    boolean isLastRegion;
    // Reversed scans end at the start of the key range, so the end-of-results check differs by
    // direction.
    if (!scan.isReversed()) {
      isLastRegion = ConnectionUtils.noMoreResultsForScan(scan, info);
    } else {
      isLastRegion = ConnectionUtils.noMoreResultsForReverseScan(scan, info);
    }
    builder.setLastRegion(isLastRegion);
    request = builder.build();
    return request;
  }
}
