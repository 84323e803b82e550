/*
 * Condition that holds when the actual value compares less than or equal to the stored value;
 * transformAndCopy keeps the column and maps the value.
 */
package org.apache.hudi.common.prune.condition;

import java.util.function.Function;

public final class LessThanOrEqualsCondition extends Condition {
  public LessThanOrEqualsCondition(String column, Object value) {
    super(column, value);
  }

  @Override
  public boolean evaluate(Comparable actual) {
    return actual.compareTo(value) <= 0;
  }

  @Override
  public Condition transformAndCopy(Function<Object, Object> f) {
    return new LessThanOrEqualsCondition(column, f.apply(value));
  }
}
