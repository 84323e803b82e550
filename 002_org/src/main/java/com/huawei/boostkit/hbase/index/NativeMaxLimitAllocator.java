/*
 * Accounts for memory against a fixed maximum. allocate validates the size, reserves it under a
 * lock and returns an AllocatedMemory whose callback subtracts the freed size. Data-block
 * reservations are also summed separately. init starts a daemon thread that logs max, used and
 * free sizes every five minutes.
 */
package com.huawei.boostkit.hbase.index;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.hudi.org.apache.hadoop.hbase.ThreadCacheCounter;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class NativeMaxLimitAllocator implements NativeMaxLimitAllocatorMBean {
  private static final Logger LOG = LoggerFactory.getLogger(NativeMaxLimitAllocator.class);
  private static final String[] UNITS = new String[]{"", "K", "M", "G", "T", "P", "E"};
  /**
   * Static, so allocations on all instances serialize against each other, while each instance
   * keeps its own counters.
   */
  private static final Object LOCK = new Object();
  private static final long BYTE_SIZE = 1024L;

  private final long maxMemorySize;
  private final AtomicLong memoryUsed = new AtomicLong();
  private final ThreadCacheCounter dataBlockSize = new ThreadCacheCounter();

  public NativeMaxLimitAllocator(long maxMemorySize) {
    this.maxMemorySize = maxMemorySize;
  }

  public NativeMaxLimitAllocator init() {
    new StatThread().start();
    return this;
  }

  private String humanReadableInt(long val) {
    long currVal = val;
    int unitIdx = 0;
    // Divides by 1024 until the value is below 1024 or the last unit is reached; integer division
    // truncates, so 1536 prints as "1 KB".
    for (; unitIdx < UNITS.length - 1 && currVal >= BYTE_SIZE; currVal /= BYTE_SIZE, unitIdx++) ;
    return currVal + " " + UNITS[unitIdx] + "B";
  }

  public AllocatedMemory allocate(int size) throws InsufficientMemoryException, IllegalMemoryRequestException {
    return allocate(size, false);
  }

  public AllocatedMemory allocate(int size, boolean isDataBlock) throws InsufficientMemoryException,
      IllegalMemoryRequestException {
    // Requests that could never fit, even into an empty allocator, are rejected before the lock is
    // taken.
    if (size > maxMemorySize || size < 0) {
      throw new IllegalMemoryRequestException(size);
    }

    synchronized (LOCK) {
      long currMemory = memoryUsed.get();
      // Written as a subtraction so size plus currMemory cannot overflow; with max 100, used 70
      // and a request of 40, the gap reported is 10.
      if (size > maxMemorySize - currMemory) {
        throw new InsufficientMemoryException(size - maxMemorySize + currMemory);
      }
      memoryUsed.addAndGet(size);
      if (isDataBlock) {
        dataBlockSize.add(size);
      }
    }

    // The callback runs without the lock, relying on the atomic counters; freeSize is supplied by
    // AllocatedMemory.
    return new AllocatedMemory(size, freeSize -> {
      memoryUsed.addAndGet(-freeSize);
      if (isDataBlock) {
        dataBlockSize.add(-freeSize);
      }
    });
  }

  @Override
  public long getMaxMemory() {
    return this.maxMemorySize;
  }

  @Override
  public long getMemoryUsed() {
    return this.memoryUsed.get();
  }

  public long getDataBlockSize() {
    return dataBlockSize.sum();
  }

  private class StatThread extends Thread {
    private StatThread() {
      super.setName("GCThread");
      setDaemon(true);
    }

    public void run() {
      while (true) {
        long used = getMemoryUsed();
        LOG.info("offheap cache max memory:{}, used:{}, free:{}",
            humanReadableInt(getMaxMemory()),
            humanReadableInt(used),
            humanReadableInt(getMaxMemory() - used));

        try {
          // Sleeps five minutes; an interrupt only logs a warning and the loop logs again at once.
          sleep(300000L);
        } catch (InterruptedException e) {
          LOG.warn("insufficient offheap cache space, curr size:{}, max size:{}",
              humanReadableInt(getMemoryUsed()), humanReadableInt(getMaxMemory()));
        }
      }
    }
  }
}
