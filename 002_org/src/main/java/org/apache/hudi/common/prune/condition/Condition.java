package org.apache.hudi.common.prune.condition;

import java.io.Serializable;
import java.util.function.Function;

/**
 * A condition on one column, such as {@code col >= 5}, that a partition value is checked against.
 */
public abstract class Condition implements Serializable {

  protected final String column;
  protected final Object value;

  protected Condition(String column, Object value) {
    this.column = column;
    this.value = value;
  }

  /**
   * Checks the given value, which has the class of {@link #getValueClass()}, against this condition.
   */
  public abstract boolean evaluate(Comparable actual);

  /**
   * Returns a condition of the same kind on the same column whose value is {@code f} applied to this value.
   */
  public abstract Condition transformAndCopy(Function<Object, Object> f);

  public String getColumnName() {
    return column;
  }

  public Object getValue() {
    return value;
  }

  public Class<?> getValueClass() {
    return value.getClass();
  }
}
