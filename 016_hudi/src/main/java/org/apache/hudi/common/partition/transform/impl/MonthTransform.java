/*
 * Maps a date or timestamp to its month count since January 1970, reading instants in UTC. Month
 * partitions are pruned by converting condition values to month counts before comparing them with
 * the partition value.
 */
package org.apache.hudi.common.partition.transform.impl;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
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
 * Month transform for partitions.
 */
public class MonthTransform implements Transform {

  @Override
  public Long transform(Object value, @Nullable Object arg) {
    LocalDateTime ldValue;
    if (value instanceof LocalDate) {
      ldValue = LocalDateTime.of((LocalDate) value, LocalTime.MIDNIGHT);
    } else if (value instanceof Instant) {
      ldValue = LocalDateTime.ofInstant((Instant) value, ZoneOffset.UTC);
    } else if (value instanceof LocalDateTime) {
      ldValue = (LocalDateTime) value;
    } else {
      // Value has unsupported type
      return null;
    }
    // Example: 1971-03 gives 1 * 12 + 2 = 14, and 1969-12 gives -12 + 11 = -1.
    return (ldValue.getYear() - 1970L) * 12L + ldValue.getMonthValue() - 1L;
  }

  @Override
  public boolean evaluateCondition(String value, Condition condition, @Nullable Integer arg) {
    if (condition instanceof NotEqualsCondition) {
      // Not-equals can't exclude a whole month, so the partition is kept.
      return true;
    } else if (condition instanceof GreaterThanCondition) {
      // Strict bounds become inclusive because the bound's month still holds matching rows: value
      // > 1971-03-10 maps to 14, and month 14 must be kept though 14 > 14 is false.
      condition = new GreaterThanOrEqualsCondition(condition.getColumnName(), condition.getValue());
    } else if (condition instanceof LessThanCondition) {
      condition = new LessThanOrEqualsCondition(condition.getColumnName(), condition.getValue());
    }
    return evaluateConditionInner(value, condition.transformAndCopy(v -> transform(v, null)));
  }
}
