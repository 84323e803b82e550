package com.huawei.boostkit.hbase.index;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * The allocator's limit and usage, as read by monitoring.
 */
@InterfaceAudience.Private
public interface NativeMaxLimitAllocatorMBean {
  long getMaxMemory();

  long getMemoryUsed();
}
