/*
 * Extends the write statistics with three optional values, the Bloom filter bytes and the smallest
 * and largest record keys, each null until its setter stores a value.
 */
package org.apache.hudi.common.model;

import javax.annotation.Nullable;

public class HoodieMOWWriteStatus extends HoodieWriteStat {

  @Nullable
  private byte[] bloomFilterBytes;

  @Nullable
  private String maxRecordKey;

  @Nullable
  private String minRecordKey;


  @Nullable
  public byte[] getBloomFilterBytes() {
    return bloomFilterBytes;
  }

  public void setBloomFilterBytes(@Nullable byte[] bloomFilterBytes) {
    this.bloomFilterBytes = bloomFilterBytes;
  }

  @Nullable
  public String getMaxRecordKey() {
    return maxRecordKey;
  }

  public void setMaxRecordKey(@Nullable String maxRecordKey) {
    this.maxRecordKey = maxRecordKey;
  }

  @Nullable
  public String getMinRecordKey() {
    return minRecordKey;
  }

  public void setMinRecordKey(@Nullable String minRecordKey) {
    this.minRecordKey = minRecordKey;
  }
}
