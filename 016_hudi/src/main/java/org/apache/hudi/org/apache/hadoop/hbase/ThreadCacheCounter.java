/*
 * Counts events per thread without contention: each thread bumps its own AtomicLong held in an
 * instance ThreadLocal, and sum or reset reach every registered thread's value by reflecting into
 * that thread's ThreadLocal map. A thread joins the static REFERRING_THREADS set on its first
 * access to any instance's counter. At thread termination its count is folded into globalCounter.
 * A read-write lock lets sum run under the read lock while reset and termination folding hold the
 * write lock. The set is static and shared by every instance, while globalCounter and the
 * ThreadLocal belong to one instance.
 */
package org.apache.hudi.org.apache.hadoop.hbase;

import com.google.errorprone.annotations.RestrictedApi;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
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

@InterfaceAudience.Private
public class ThreadCacheCounter {
  private static final Logger LOG = LoggerFactory.getLogger(ThreadCacheCounter.class);
  private final ThreadLocal<AtomicLong> counter = new TerminatingThreadLocal<AtomicLong>() {
    @Override
    protected void threadTerminated(AtomicLong counterVar) {
      //if thread is getting terminated clean relevant entry from REFERRING_THREADS list.
      if (null != counterVar) {
        // Folding and removing under the write lock keeps a concurrent sum from counting this
        // value twice or missing it.
        lock.writeLock().lock();
        try {
          Thread curThread = Thread.currentThread();
          globalCounter.add(counterVar.get());
          remove();
          // The thread leaves the shared set only when it has no terminating thread locals left
          // registered, since the set is shared by all instances.
          if (TerminatingThreadLocal.REGISTRY.get().isEmpty()) {
            removeHandlerThread(curThread);
          }
        } finally {
          lock.writeLock().unlock();
        }
      }
    }

    @Override
    protected AtomicLong initialValue() {
      // Registration happens on a thread's first get, so sum and reset can find its value
      // afterwards.
      addHandlerThread(Thread.currentThread());
      return new AtomicLong();
    }
  };
  private LongAdder globalCounter = new LongAdder();
  private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  private static Method getMap = null;

  private Map<ThreadLocal, Method> methodMap = new ConcurrentHashMap<>();

  static {
    try {
      // Looked up once at class load; if the method is absent, class initialisation fails with a
      // RuntimeException.
      getMap = ThreadLocal.class.getDeclaredMethod("getMap", Thread.class);
    } catch (NoSuchMethodException e) {
      LOG.error("Exception while fetching the getMap method.", e);
      throw new RuntimeException(e);
    }
    getMap.setAccessible(true);
  }

  /**
   * List of Threads which have values for this {@link ThreadLocal} counter.
   */
  private static final Set<Thread> REFERRING_THREADS = ConcurrentHashMap.newKeySet();

  private void addHandlerThread(Thread th) {
    REFERRING_THREADS.add(th);
  }

  private void removeHandlerThread(Thread thread) {
    REFERRING_THREADS.remove(thread);
  }

  public void increment() {
    counter.get().getAndIncrement();
  }

  public void add(long count) {
    counter.get().getAndAdd(count);
  }

  public void decrement() {
    counter.get().getAndDecrement();
  }

  /**
   * sum and reset take the lock separately, so adds landing between the two calls are zeroed
   * without being returned.
   */
  public long sumThenReset() {
    long sum = sum();
    reset();
    return sum;
  }

  /**
   * Walks getMap, then that map's getEntry, then the entry's value field; an empty Optional means
   * the thread has no map or entry, or reflection failed, which is logged at debug.
   */
  private Optional<Object> getValueForThread(ThreadLocal<?> threadLocal, Thread thread) {
    Object map = null;
    try {
      map = getMap.invoke(threadLocal, thread);
      if (null == map) {
        return Optional.empty();
      }
      Method methodEntry = methodMap.get(threadLocal);
      // The cache is keyed by ThreadLocal, not by thread, so the lookup runs once per counter
      // instance.
      if (methodEntry == null) { // do this once for every thread local
        Class<?> clazz = map.getClass();
        methodEntry = clazz.getDeclaredMethod("getEntry", ThreadLocal.class);
        methodEntry.setAccessible(true);
        methodMap.put(threadLocal, methodEntry);
      }
      Object entry = methodEntry.invoke(map, threadLocal);
      if (null == entry) {
        return Optional.empty();
      }
      Field value = entry.getClass().getDeclaredField("value");
      value.setAccessible(true);
      return Optional.of(value.get(entry));
    } catch (IllegalAccessException | InvocationTargetException | NoSuchFieldException |
         NoSuchMethodException e) {
      LOG.debug("Exception while fetching the value for thread:{}", thread, e);
      return Optional.empty();
    }
  }

  public long sum() {
    lock.readLock().lock();
    try {
      // Starts from terminated threads' totals, then adds each live value; e.g. globalCounter 5
      // plus threads holding 3 and 4 gives 12.
      AtomicLong sum = new AtomicLong(globalCounter.sum());
      REFERRING_THREADS.forEach(thread -> {
        AtomicLong valueForThread = getCounterValue(thread);
        if (valueForThread != null) {
          sum.getAndAdd(valueForThread.get());
        }
      });
      return sum.get();
    } finally {
      lock.readLock().unlock();
    }
  }

  private AtomicLong getCounterValue(Thread thread) {
    Optional<Object> value = getValueForThread(counter, thread);
    if (!value.isPresent()) {
      return null;
    }
    return (AtomicLong) value.get();
  }

  public void reset() {
    lock.writeLock().lock();
    try {
      globalCounter.reset();
      // Values are zeroed in place, but owner threads increment without the lock, so a concurrent
      // increment may survive or be lost.
      REFERRING_THREADS.forEach(thread -> {
        AtomicLong valueForThread = getCounterValue(thread);
        if (valueForThread != null) {
          valueForThread.set(0);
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
    // The cast keeps only the low 32 bits when the sum exceeds int range.
    return (int) sum();
  }

  public static int getReferringThreadsSize() {
    return REFERRING_THREADS.size();
  }

  @RestrictedApi(explanation = "Should only be called in tests", link = "",
      allowedOnPath = ".*(TestThreadCacheCounter|TestThreadCacheCounterWithThreadPool).java")
  static void clearReferringThreads() {
    REFERRING_THREADS.clear();
  }
}
