/*
 * Maps dates and timestamps to their calendar year as a long and uses that mapping to prune
 * partitions. evaluateCondition turns the filter's value into a year with transform and passes the
 * relaxed condition to evaluateConditionInner.
 */
package org.apache.hudi.common.partition.transform.impl;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import javax.annotation.Nullable;

import org.apache.hudi.common.partition.transform.Transform;
import org.apache.hudi.common.prune.condition.Condition;
import org.apache.hudi.common.prune.condition.GreaterThanCondition;
import org.apache.hudi.common.prune.condition.GreaterThanOrEqualsCondition;
import org.apache.hudi.common.prune.condition.LessThanCondition;
import org.apache.hudi.common.prune.condition.LessThanOrEqualsCondition;
import org.apache.hudi.common.prune.condition.NotEqualsCondition;

/**
 * Year transform for date/time data type
 */
public class YearTransform implements Transform {
  public static final long EPOCH_START_YEAR = 1970;

  @Override
  public Long transform(Object value, @Nullable Object arg) {
    // LocalDate and LocalDateTime give their own year, and an Instant is read in UTC, so
    // 2020-12-31T23:30Z is 2020; any other type, including null, gives null, and arg is ignored.
    if (value instanceof LocalDate) {
      return (long) ((LocalDate) value).getYear();
    }
    if (value instanceof Instant) {
      return (long) LocalDateTime.ofInstant((Instant) value, ZoneOffset.UTC).getYear();
    }
    if (value instanceof LocalDateTime) {
      return (long) ((LocalDateTime) value).getYear();
    }
    return null;
  }

  @Override
  public boolean evaluateCondition(String value, Condition condition,
      @Nullable Integer arg) {
    // A year filter never selects the default partition.
    if ("__HIVE_DEFAULT_PARTITION__".equals(value)) {
      return false;
    }
    // Many timestamps share one year, so a not-equals filter can't exclude a partition.
    if (condition instanceof NotEqualsCondition) {
      return true;
    }
    // ts > 2021-06-01 becomes year >= 2021, so partition 2021, which holds later dates of that
    // year, is kept.
    if (condition instanceof GreaterThanCondition) {
      condition = new GreaterThanOrEqualsCondition(condition.getColumnName(),
          condition.getValue());
    } else if (condition instanceof LessThanCondition) {
      condition = new LessThanOrEqualsCondition(condition.getColumnName(),
          condition.getValue());
    }
    return evaluateConditionInner(value,
        condition.transformAndCopy(v -> transform(v, null)));
  }
}
