/*
 * Condition holding a list of values that passes when the actual value compares equal to any of
 * them; transformAndCopy maps each element.
 */
package org.apache.hudi.common.prune.condition;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class InCondition extends Condition {

  public InCondition(String column, List<Object> value) {
    super(column, value);
  }

  @Override
  public boolean evaluate(Comparable actual) {
    return ((List<Object>) value).stream().anyMatch(value ->
        actual.compareTo(value) == 0);
  }

  @Override
  public Condition transformAndCopy(Function<Object, Object> f) {
    return new InCondition(column,
        ((List<Object>) value).stream()
            .map(f)
            .collect(Collectors.toList()));
  }

  /**
   * Reads the class of the first element, so the list must be non-empty.
   */
  @Override
  public Class<?> getValueClass() {
    return ((List<Object>) value).get(0).getClass();
  }

}
