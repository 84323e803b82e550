package com.huawei.boostkit.hbase.index;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * A block of direct memory granted by {@link NativeMaxLimitAllocator}. It starts with one
 * reference; when the last reference is released the size is handed back to the allocator through
 * the free callback, once.
 */
@InterfaceAudience.Private
public class AllocatedMemory {
  private final int size;
  private final IntConsumer freeCallback;
  private final AtomicInteger refCnt = new AtomicInteger(1);
  private final ByteBuffer buf;

  public AllocatedMemory(int size, IntConsumer freeCallback) {
    this.size = size;
    this.freeCallback = freeCallback;
    this.buf = ByteBuffer.allocateDirect(size);
  }

  public ByteBuffer getBuf() {
    return buf;
  }

  public int refCnt() {
    return refCnt.get();
  }

  public AllocatedMemory retain() {
    refCnt.incrementAndGet();
    return this;
  }

  public boolean release() {
    if (refCnt.decrementAndGet() == 0) {
      freeCallback.accept(size);
      return true;
    }
    return false;
  }
}
