/*
 * Unchecked exception carrying the requested size, thrown by the allocator when a request is
 * negative or larger than its whole capacity.
 */
package com.huawei.boostkit.hbase.index;

import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class IllegalMemoryRequestException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  public final long requestMemorySize;

  public IllegalMemoryRequestException(long requestMemorySize) {
    this.requestMemorySize = requestMemorySize;
  }
}
