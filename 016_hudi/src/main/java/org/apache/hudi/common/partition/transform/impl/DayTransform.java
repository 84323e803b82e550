/*
 * Maps a date or timestamp to its day count since 1970-01-01, reading instants in UTC. Day
 * partitions are pruned by converting condition values to day counts before comparing them with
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
 * Day transform for partitions.
 */
public class DayTransform implements Transform {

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
    // Example: 1970-01-03T05:00 gives day 2; any other input type, null included, yields null.
    return ldValue.toLocalDate().toEpochDay();
  }

  @Override
  public boolean evaluateCondition(String value, Condition condition, @Nullable Integer arg) {
    Class<?> conditionValueClass = condition.getValueClass();
    // Date conditions map to days one to one, so strict comparisons and not-equals keep their
    // meaning unchanged.
    if (conditionValueClass == LocalDate.class) {
      // Date values map to days exactly, the condition is used as is
    } else if (condition instanceof NotEqualsCondition) {
      // A not-equals condition can't exclude a whole day, so the partition is kept
      return true;
    } else if (condition instanceof GreaterThanCondition) {
      // A timestamp comparison is widened to inclusive because the bound's day still holds later
      // rows: ts > 1970-01-03T05:00 maps to day 2, and day 2 must be kept though 2 > 2 is false.
      condition = new GreaterThanOrEqualsCondition(condition.getColumnName(), condition.getValue());
    } else if (condition instanceof LessThanCondition) {
      condition = new LessThanOrEqualsCondition(condition.getColumnName(), condition.getValue());
    }
    return evaluateConditionInner(value, condition.transformAndCopy(v -> transform(v, null)));
  }
}
