/*
 * Maps an instant or local date-time to its hour count since 1970-01-01T00:00, reading instants in
 * UTC. Hour partitions are pruned by converting condition values to hour counts before comparing
 * them with the partition value.
 */
package org.apache.hudi.common.partition.transform.impl;

import java.time.Instant;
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
 * Hour transform for partitions.
 */
public class HourTransform implements Transform {

  @Override
  public Long transform(Object value, @Nullable Object arg) {
    LocalDateTime ldValue;
    if (value instanceof Instant) {
      ldValue = LocalDateTime.ofInstant((Instant) value, ZoneOffset.UTC);
    } else if (value instanceof LocalDateTime) {
      ldValue = (LocalDateTime) value;
    } else {
      // Value has unsupported type
      return null;
    }
    // Example: 1970-01-02T03:30 gives 1 * 24 + 3 = 27, and 1969-12-31T23:00 gives -24 + 23 = -1,
    // so counts stay continuous before 1970. Plain dates yield null.
    return ldValue.toLocalDate().toEpochDay() * 24 + ldValue.getHour();
  }

  @Override
  public boolean evaluateCondition(String value, Condition condition, @Nullable Integer arg) {
    if (condition instanceof NotEqualsCondition) {
      // A not-equals condition can't exclude a whole hour, so the partition is kept
      return true;
    } else if (condition instanceof GreaterThanCondition) {
      // Strict bounds become inclusive since the bound's hour can still hold matching rows: ts <
      // 1970-01-01T03:30 maps to hour 3, which must stay.
      condition = new GreaterThanOrEqualsCondition(condition.getColumnName(), condition.getValue());
    } else if (condition instanceof LessThanCondition) {
      condition = new LessThanOrEqualsCondition(condition.getColumnName(), condition.getValue());
    }
    return evaluateConditionInner(value, condition.transformAndCopy(v -> transform(v, null)));
  }
}
