/*
 * Unchecked exception for a request larger than the allocator's current free space; memoryGap
 * holds the shortfall.
 */
package com.huawei.boostkit.hbase.index;

import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class InsufficientMemoryException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  public final long memoryGap;

  public InsufficientMemoryException(long memoryGap) {
    this.memoryGap = memoryGap;
  }
}
