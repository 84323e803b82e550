/*
 * Wraps SLF4J loggers and caches one wrapper per name, so repeated lookups for the same class or
 * name return the same instance. Each log method passes its arguments straight to the wrapped
 * logger.
 */
package org.apache.hudi.nativeio.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A light-weight logger wrapper as well as cache of SLF4j. Can be used as a Logger to call
 * log methods from SLF4j.
 */
@ThreadSafe
public class NativeLogger {

  /**
   * Keyed by the name passed to getLogger, before the package prefix is added.
   */
  private static final ConcurrentMap<String, NativeLogger> LOGGERS = new ConcurrentHashMap<>();

  private final Logger inner;

  public static NativeLogger getLogger(Class<?> clazz) {
    return getLogger(clazz.getName());
  }

  public static NativeLogger getLogger(String name) {
    // computeIfAbsent creates at most one wrapper per name even under concurrent lookups. The
    // SLF4J name gets a fixed prefix, so the name "x.Y" maps to the logger "org.apache.hudi.x.Y".
    return LOGGERS.computeIfAbsent(name,
        x -> new NativeLogger(LoggerFactory.getLogger("org.apache.hudi." + x)));
  }

  private NativeLogger(Logger inner) {
    this.inner = inner;
  }

  public void error(String msg) {
    inner.error(msg);
  }

  public void error(String format, Object... arguments) {
    inner.error(format, arguments);
  }

  public void warn(String msg) {
    inner.warn(msg);
  }

  public void info(String msg) {
    inner.info(msg);
  }

  public void info(String format, Object... arguments) {
    inner.info(format, arguments);
  }

  public void debug(String msg) {
    inner.debug(msg);
  }

  public void debug(String format, Object... arguments) {
    inner.debug(format, arguments);
  }

  public void trace(String msg) {
    inner.trace(msg);
  }
}
