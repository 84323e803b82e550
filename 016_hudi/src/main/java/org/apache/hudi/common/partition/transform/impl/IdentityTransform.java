/*
 * Passes values through unchanged, ignoring any argument, so partition values are compared with
 * condition values directly.
 */
package org.apache.hudi.common.partition.transform.impl;

import javax.annotation.Nullable;

import org.apache.hudi.common.partition.transform.Transform;
import org.apache.hudi.common.prune.condition.Condition;
import org.apache.hudi.common.prune.condition.EqualsCondition;
import org.apache.hudi.common.prune.condition.InCondition;
import org.apache.hudi.common.prune.condition.NotEqualsCondition;

/**
 * Identity transform for partitions. Don't transform input even if there is an argument.
 */
public class IdentityTransform implements Transform {

  @Override
  @Nullable
  public Object transform(Object value, Object arg) {
    return value;
  }

  @Override
  public boolean evaluateCondition(String value, Condition condition, @Nullable Integer arg) {
    Class<?> conditionValueClass = condition.getValueClass();
    // Boolean conditions are evaluated here because evaluateConditionInner has no Boolean case and
    // would keep every partition; Boolean.parseBoolean reads anything but "true", ignoring case,
    // as false.
    if ((conditionValueClass == Boolean.class)
        && ((condition instanceof InCondition) || (condition instanceof EqualsCondition) || condition instanceof NotEqualsCondition)) {
      return condition.evaluate(Boolean.parseBoolean(value));
    }
    // Values are stored exactly, so no bound needs widening.
    return evaluateConditionInner(value, condition);
  }
}
