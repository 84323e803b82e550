package org.apache.hudi.common.partition.transform;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import javax.annotation.Nullable;

import org.apache.hudi.common.prune.condition.Condition;

/**
 * Interface for transforms that can be applied to partitioning columns.
 */
public interface Transform {

  /**
   * Apply the transform to the given value with given arg and return a new transformed value.
   *
   * @param value Value to transform
   * @param arg   Optional argument that can be used by transforms
   * @return Transformed value or null if value of transformation is null
   */
  @Nullable
  Object transform(@Nullable Object value, @Nullable Object arg);

  /**
   * Apply the transform for value to creation of path.
   *
   * @param value Value to transform
   * @param arg   Optional argument that can be used by transforms
   * @return Transformed value as string or null if value of transformation is null
   */
  default String transformToPath(@Nullable Object value, @Nullable Object arg) {
    // A null from transform stays null here rather than becoming the string "null".
    Object result = transform(value, arg);
    if (result == null) {
      return null;
    }
    return result.toString();
  }

  /**
   * Normalize transform argument from its stored representation into the format usable in the code.
   * E.g. for {@link org.apache.hudi.common.partition.transform.impl.DateTransform} the code uses ' while the schema can contain " etc.
   */
  default Object normalizeArg(Object arg) {
    // The stored form is used as is unless a transform needs a different spelling of its argument.
    return arg;
  }

  /**
   * For transforms that require an argument, some checks can be applied on value of this arg from schema.
   *
   * @param arg Argument for transform
   * @throws HoodieTransformIllegalArgException If argument is illegal
   */
  default void validateArg(Object arg) {
    // nothing to check in general
  }

  /**
   * Apply this transform to value from condition to check if this transform will transform this condition to true.
   *
   * @param value     Value for partition that we check
   * @param condition Condition to check
   * @param arg       Optional argument for the transform
   * @return True if and only if partition value matches the condition
   */
  default boolean evaluateCondition(String value, Condition condition, @Nullable Integer arg) {
    // Returning true keeps the partition, so a transform that can't judge a condition never prunes
    // data away.
    return true;
  }

  /**
   * Get value of partition and convert it to value with type that condition use and then execute condition.
   *
   * @param value     String value for partition column to check
   * @param condition Condition to check on this value
   * @return True or false if condition is satisfied or not
   */
  default boolean evaluateConditionInner(String value, Condition condition) {
    // The partition value comes from a path string, so it is parsed into the condition's own value
    // type before comparing. Parse errors such as NumberFormatException or DateTimeParseException
    // propagate to the caller.
    Class<?> conditionValueClass = condition.getValueClass();
    Comparable<?> partitionValue;

    // Condition value can be one of next types
    if (conditionValueClass == Integer.class) {
      partitionValue = Integer.parseInt(value);
    } else if (conditionValueClass == Long.class) {
      partitionValue = Long.parseLong(value);
    } else if (conditionValueClass == Float.class) {
      partitionValue = Float.parseFloat(value);
    } else if (conditionValueClass == Double.class) {
      partitionValue = Double.parseDouble(value);
    } else if (conditionValueClass == String.class) {
      partitionValue = value;
    } else if (conditionValueClass == BigDecimal.class) {
      partitionValue = new BigDecimal(value);
    } else if (conditionValueClass == LocalDate.class) {
      // Date and time types expect ISO-8601 text, e.g. "2023-03-05" for LocalDate and
      // "2023-03-05T10:15:30Z" for Instant.
      partitionValue = LocalDate.parse(value);
    } else if (conditionValueClass == LocalTime.class) {
      partitionValue = LocalTime.parse(value);
    } else if (conditionValueClass == Instant.class) {
      partitionValue = Instant.parse(value);
    } else if (conditionValueClass == LocalDateTime.class) {
      partitionValue = LocalDateTime.parse(value);
    } else {
      // Other classes can't be parsed, so the partition is kept in the result anyway
      return true;
    }
    // Only reached when partitionValue has the same type as the condition value.
    return condition.evaluate(partitionValue);
  }
}
