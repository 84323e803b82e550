package org.apache.hudi.common.partition.transform.impl;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hudi.common.partition.transform.HoodieTransformIllegalArgException;
import org.apache.hudi.common.partition.transform.Transform;
import org.apache.hudi.common.partition.utils.HiddenPartitionUtils;

/**
 * Date transform for partitions that use formatting for dates.
 */
public class DateTransform implements Transform {

  /**
   * Characters that can be used in {@link SimpleDateFormat} in format string, but it's not acceptable for the transform.
   */
  public static final char[] FORBIDDEN_SYMBOLS_FOR_DATE = new char[]{'H', 'h', 'm', 's', 'S', 'K', 'k', 'a', 'z', 'Z', 'X', 'G'};
  /**
   * Keyed by pattern. SimpleDateFormat is not thread-safe, so each shared instance is locked while
   * it formats.
   */
  private final Map<String, SimpleDateFormat> formattersCache = new ConcurrentHashMap<>();

  @Override
  public String transform(Object value, Object arg) {
    if (value == null) {
      return null;
    }
    // The argument must be a String pattern; any other type throws ClassCastException.
    String strArg = (String) arg;
    if (HiddenPartitionUtils.containsAny(strArg, FORBIDDEN_SYMBOLS_FOR_DATE)) {
      // Forbidden characters for the transform represent time-based values, so no value is produced.
      return null;
    }
    Date date;
    if (value instanceof LocalDate) {
      date = Date.valueOf((LocalDate) value);
    } else if (value instanceof Instant) {
      // Instants take their calendar day in UTC.
      date = Date.valueOf(LocalDateTime.ofInstant((Instant) value, ZoneOffset.UTC).toLocalDate());
    } else if (value instanceof LocalDateTime) {
      date = Date.valueOf(((LocalDateTime) value).toLocalDate());
    } else {
      // Value has unsupported type
      return null;
    }
    SimpleDateFormat formatter = formattersCache.computeIfAbsent(strArg, key -> new SimpleDateFormat(key, Locale.US));
    synchronized (formatter) {
      return formatter.format(date);
    }
  }

  @Override
  public Object normalizeArg(Object arg) {
    // Every backtick, comma and double quote becomes a single quote, which SimpleDateFormat uses
    // to quote literal text.
    return arg.toString().replaceAll("[`,\"]", "'");
  }

  /**
   * Check that argument for transform that uses date formatting is correct.
   *
   * @param arg Argument to check
   * @throws HoodieTransformIllegalArgException If argument has invalid format
   */
  @Override
  public void validateArg(Object arg) {
    if (arg == null) {
      throw new HoodieTransformIllegalArgException("Argument for date transform can't be null");
    }
    String strArg = (String) arg;
    if (HiddenPartitionUtils.containsAny(strArg, FORBIDDEN_SYMBOLS_FOR_DATE)) {
      throw new HoodieTransformIllegalArgException("Date transform pattern can't contain time-based symbols: " + strArg);
    }
    try {
      // An invalid pattern makes the constructor throw inside computeIfAbsent, so nothing is
      // cached for it and the error is wrapped below.
      SimpleDateFormat dateFormat = formattersCache.computeIfAbsent(strArg, key -> new SimpleDateFormat(key, Locale.US));
      // We check it to be sure that we don't get invalid pattern exception
      synchronized (dateFormat) {
        dateFormat.format(System.currentTimeMillis());
      }
    } catch (Exception e) {
      throw new HoodieTransformIllegalArgException("Can't parse format pattern " + strArg, e);
    }
  }
}
