/*
 * Condition that holds when the actual value compares equal to the stored value; transformAndCopy
 * keeps the column and maps the value.
 */
package org.apache.hudi.common.prune.condition;

import java.util.function.Function;

public final class EqualsCondition extends Condition {

  public EqualsCondition(String column, Object value) {
    super(column, value);
  }

  @Override
  public boolean evaluate(Comparable actual) {
    return actual.compareTo(value) == 0;
  }

  @Override
  public Condition transformAndCopy(Function<Object, Object> f) {
    return new EqualsCondition(column, f.apply(value));
  }
}
