/*
 * Lazily creates one shared Arrow root allocator behind getInstance and closes it when the holder
 * is finalized, wrapping any close failure in HoodieNativeException.
 */
package org.apache.hudi.nativeio.arrow;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.hudi.nativeio.exception.HoodieNativeException;

public class ArrowMemoryBufferHolder {

  private static ArrowMemoryBufferHolder instance;
  private final BufferAllocator allocator;

  public BufferAllocator getAllocator() {
    return allocator;
  }

  private ArrowMemoryBufferHolder() {
    // Long.MAX_VALUE leaves the allocator with no practical memory limit.
    this.allocator = new RootAllocator(Long.MAX_VALUE);
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      allocator.close();
    } catch (Exception e) {
      throw new HoodieNativeException(e.getMessage(), e);
    }
  }

  public static ArrowMemoryBufferHolder getInstance() {
    if (instance != null) {
      return instance;
    }
    // The second null check under the lock stops two threads that both saw null from creating
    // separate allocators.
    synchronized (ArrowMemoryBufferHolder.class) {
      // Check again.
      if (instance != null) {
        return instance;
      } else {
        instance = new ArrowMemoryBufferHolder();
        return instance;
      }
    }
  }

}
