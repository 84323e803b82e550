/*
 * A mutable holder that pairs a cold scanner id with a flag saying whether a cold scan is
 * required; both can be changed after construction.
 */
package org.apache.hudi.org.apache.hadoop.hbase.client;

import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class ScannerInfo {
  /**
   * A boxed Long, so it may be null when no cold scanner id has been set.
   */
  private Long coldScannerId;
  private boolean coldScanRequired;

  public ScannerInfo(Long coldScannerId, boolean isColdScanRequired) {
    this.coldScannerId = coldScannerId;
    this.coldScanRequired = isColdScanRequired;
  }

  public Long getColdScannerId() {
    return coldScannerId;
  }

  public void setColdScannerId(Long coldScannerId) {
    this.coldScannerId = coldScannerId;
  }

  public boolean isColdScanRequired() {
    return coldScanRequired;
  }

  public void setColdScanRequired(boolean coldScanRequired) {
    this.coldScanRequired = coldScanRequired;
  }
}
