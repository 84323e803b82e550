/*
 * Keeps a count split across threads. Each thread updates its own Counter held in a thread local,
 * while reads walk the recorded threads and pull each one's Counter out of that thread's internal
 * ThreadLocal map by reflection, then add the global adder. The lock, the global adder and the
 * thread set are handed to the thread local at construction, so they are shared with it. sum holds
 * the read lock and reset holds the write lock.
 */
package org.apache.hudi.org.apache.hadoop.hbase;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jdk.internal.misc.TerminatingThreadLocal;

import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread cache counter. Each thread can only update its own value. To read the values of
 * all threads, it uses reflection on the private map behind {@link java.lang.ThreadLocal}.
 */
@InterfaceAudience.Private
public class ThreadCacheCounter {

  private static final Logger LOG = LoggerFactory.getLogger(ThreadCacheCounter.class);

  // The per-thread counters.
  private CacheCounterThreadLocal counter;
  // This is the counts from threads that have died.
  private LongAdder globalCounter = new LongAdder();
  // This keeps us safe spanning the three members we access.
  private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  /**
   * Resolved once in the static block below; if the lookup fails, class initialization throws.
   */
  private static Method getMap = null;
  // The threads that hold a value of the counter.
  private final Set<Thread> referringThreads = ConcurrentHashMap.newKeySet();
  private static Method methodEntry;
  private static Method methodRemove;
  private static Field field;


  static {
    try {
      getMap = ThreadLocal.class.getDeclaredMethod("getMap", Thread.class);
    } catch (NoSuchMethodException e) {
      LOG.error("Exception while fetching the getMap method.", e);
      throw new RuntimeException(e);
    }
    getMap.setAccessible(true);
  }

  public ThreadCacheCounter() {
    // The thread local gets the same lock, adder and set that sum and reset read.
    counter = new CacheCounterThreadLocal(lock, globalCounter, referringThreads);
  }

  public void increment() {
    // get() returns the calling thread's own Counter, so updates never touch another thread's
    // value.
    counter.get().increment();
  }

  public void add(long count) {
    counter.get().add(count);
  }

  public void decrement() {
    counter.get().decrement();
  }

  /**
   * sum and reset each take the lock separately, not as one step.
   */
  public long sumThenReset() {
    long sum = sum();
    reset();
    return sum;
  }


  // Reads the given thread's value of the thread local from that thread's internal map.
  private Optional<Object> getValueForThread(ThreadLocal<?> threadLocal, Thread thread) {
    Object map = null;
    try {
      map = getMap.invoke(threadLocal, thread);
      if (null == map) {
        return Optional.empty();
      }

      // Looked up from the map's runtime class on first use and cached in a static field for every
      // later call.
      if (methodEntry == null) {
        Class<?> clazz = map.getClass();
        Method methodEntryLocal = clazz.getDeclaredMethod("getEntry", ThreadLocal.class);
        methodEntryLocal.setAccessible(true);
        methodEntry = methodEntryLocal;
      }
      Object entry = methodEntry.invoke(map, threadLocal);
      if (null == entry) {
        return Optional.empty();
      }

      if (null == field) {
        Field fieldLocal = entry.getClass().getDeclaredField("value");
        fieldLocal.setAccessible(true);
        field = fieldLocal;
      }

      return Optional.of(field.get(entry));
    } catch (IllegalAccessException | InvocationTargetException | NoSuchFieldException
        | NoSuchMethodException e) {
      // Reflection failures are logged at debug level and read as no value, so sum and reset skip
      // that thread.
      LOG.debug("Exception while fetching the value for thread:{}", thread, e);
      return Optional.empty();
    }
  }

  public long sum() {
    lock.readLock().lock();
    try {
      // AtomicLong only serves as a mutable holder the lambda can update. With a global value of 5
      // and two threads holding 3 and 4, the result is 12.
      AtomicLong sum = new AtomicLong(globalCounter.sum());
      referringThreads.forEach(thread -> {
        Counter valueForThread = getCounterValue(thread);
        if (valueForThread != null) {
          sum.getAndAdd(valueForThread.get());
        }
      });
      return sum.get();
    } finally {
      lock.readLock().unlock();
    }
  }

  private Counter getCounterValue(Thread thread) {
    Optional<Object> value = getValueForThread(counter, thread);
    return (Counter) value.orElse(null);
  }

  public void reset() {
    // The write lock excludes the read lock in sum, so a sum never sees a partly finished reset.
    lock.writeLock().lock();
    try {
      globalCounter.reset();
      referringThreads.forEach(thread -> {
        Counter valueForThread = getCounterValue(thread);
        if (valueForThread != null) {
          valueForThread.set(0L);
        }
      });
    } finally {
      lock.writeLock().unlock();
    }
  }

  public long longValue() {
    return sum();
  }

  public int intValue() {
    // The narrowing cast keeps the low 32 bits, so a sum of 2^32 + 1 becomes 1.
    return (int) sum();
  }

  public int getReferringThreadsSize() {
    return referringThreads.size();
  }

  @Override public String toString() {
    return String.valueOf(sum());
  }

  @Override public void finalize() throws Throwable {
    // Takes this counter out of each referring thread's TerminatingThreadLocal registry set, then
    // drops the thread set and the thread local.
    referringThreads.forEach(rt -> {
      Optional<Object> value = getValueForThread(
          TerminatingThreadLocal.REGISTRY, rt);
      if (value.isPresent()) {
        Object set = value.get();
        if (set instanceof Set) {
          ((Set) set).remove(counter);
        }
      }
    });
    referringThreads.clear();
    counter = null;
  }
}
