/*
 * Maps a date or timestamp to its calendar year, reading instants in UTC. Year partitions are
 * pruned by converting condition values to years before comparing them with the partition value.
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
 * Year transform for partitions.
 */
public class YearTransform implements Transform {

  /**
   * Year the Unix epoch starts from.
   */
  public static final long EPOCH_START_YEAR = 1970L;

  @Override
  public Long transform(Object value, @Nullable Object arg) {
    if (value instanceof LocalDate) {
      // The result is the year itself, e.g. 2021, not an offset from 1970; other input types, null
      // included, yield null.
      return (long) ((LocalDate) value).getYear();
    } else if (value instanceof Instant) {
      return (long) LocalDateTime.ofInstant((Instant) value, ZoneOffset.UTC).getYear();
    } else if (value instanceof LocalDateTime) {
      return (long) ((LocalDateTime) value).getYear();
    } else {
      // Value has unsupported type
      return null;
    }
  }

  @Override
  public boolean evaluateCondition(String value, Condition condition, @Nullable Integer arg) {
    if (condition instanceof NotEqualsCondition) {
      // Not-equals can't exclude a whole year, so the partition is kept.
      return true;
    } else if (condition instanceof GreaterThanCondition) {
      // Strict bounds become inclusive because the bound's year can still hold matching rows:
      // value < 2021-06-01 maps to 2021, and year 2021 must stay though 2021 < 2021 is false.
      condition = new GreaterThanOrEqualsCondition(condition.getColumnName(), condition.getValue());
    } else if (condition instanceof LessThanCondition) {
      condition = new LessThanOrEqualsCondition(condition.getColumnName(), condition.getValue());
    }
    return evaluateConditionInner(value, condition.transformAndCopy(v -> transform(v, null)));
  }
}
