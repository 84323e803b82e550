/*
 * Rounds numeric partition values down to a multiple of a positive width and cuts strings to that
 * many leading characters. It also uses the same mapping to decide whether a partition can match a
 * filter. transform picks truncLong, truncDouble or truncDecimal by the value's runtime type.
 * evaluateCondition truncates the filter's value the same way before comparing it with the
 * partition value.
 */
package org.apache.hudi.common.partition.transform.impl;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.hudi.common.partition.transform.HoodieTransformIllegalArgException;
import org.apache.hudi.common.partition.transform.Transform;
import org.apache.hudi.common.prune.condition.Condition;
import org.apache.hudi.common.prune.condition.GreaterThanCondition;
import org.apache.hudi.common.prune.condition.GreaterThanOrEqualsCondition;
import org.apache.hudi.common.prune.condition.LessThanCondition;
import org.apache.hudi.common.prune.condition.LessThanOrEqualsCondition;
import org.apache.hudi.common.prune.condition.NotEqualsCondition;

/**
 * Truncate transform for partition value returns value truncated in bound of
 * arg. For example transforming value 12343 with arg 1000 will return
 * 12000. Transformation for string value will return first arg characters
 * for example transforming "scalatest" with arg 5 will transform to "scala"
 */
public class TruncateTransform implements Transform {
  @Override
  public Object transform(Object value, Object arg) {
    if (value == null) {
      return null;
    }
    // arg is cast without a check, so it must be an Integer; validateArg rejects only null and
    // values at or below zero.
    Integer argInt = (Integer) arg;
    if (value instanceof Integer) {
      return truncLong((long) (Integer) value, argInt);
    }
    if (value instanceof Long) {
      return truncLong((Long) value, argInt);
    }
    // Doubles and floats are floored first and come back as long, e.g. 12.9 with arg 10 floors to
    // 12 and gives 10.
    if (value instanceof Double) {
      return truncDouble((Double) value, argInt);
    }
    if (value instanceof Float) {
      return truncDouble((double) (Float) value, argInt);
    }
    if (value instanceof BigDecimal) {
      return truncDecimal((BigDecimal) value, argInt);
    }
    if (value instanceof String) {
      String valueStr = value.toString();
      if (valueStr.length() < argInt) {
        return valueStr;
      }
      return valueStr.substring(0, argInt);
    }
    return null;
  }

  @Override
  public void validateArg(Object arg) {
    if (arg == null) {
      throw new HoodieTransformIllegalArgException(
          "Argument for truncate transform can't be null.");
    }
    Integer intArg = (Integer) arg;
    if (intArg <= 0) {
      throw new HoodieTransformIllegalArgException("Invalid argument value " + arg
          + ". Argument for truncate transform must be more zero");
    }
  }

  private long truncDouble(double value, Integer arg) {
    return truncLong((long) Math.floor(value), arg);
  }

  /**
   * For -5 with arg 10: -5 % 10 is -5, plus 10 gives 5, and mod 10 gives 5, so the result is -10.
   */
  private long truncLong(long value, Integer arg) {
    // Rounds down to a multiple of arg, also for negative values
    return value - (((value % arg) + arg) % arg);
  }

  /**
   * Works on the unscaled integer so the scale is kept: 12.345 with arg 10 becomes 12345, minus
   * 12345 mod 10 = 5, giving 12.340; BigInteger.mod is never negative, so -12.345 becomes -12.350.
   */
  private BigDecimal truncDecimal(BigDecimal decimalValue, Integer arg) {
    BigInteger w = BigInteger.valueOf(arg);
    BigInteger value = decimalValue.multiply(BigDecimal.TEN.pow(decimalValue.scale()))
        .toBigIntegerExact();
    return new BigDecimal(
        value.subtract(
            value.mod(w)), decimalValue.scale());
  }

  @Override
  public boolean evaluateCondition(String value, Condition condition,
      Integer arg) {
    // The default partition can match only a condition whose value class is String.
    if ("__HIVE_DEFAULT_PARTITION__".equals(value)) {
      return condition.getValueClass() == String.class;
    }
    // One truncated value covers many raw values, so a not-equals filter can't exclude a
    // partition.
    if (condition instanceof NotEqualsCondition) {
      return true;
    }
    // Strict bounds are relaxed after truncation: x > 12343 with arg 1000 compares against 12000,
    // and partition 12000 still holds 12500, which a strict > would drop.
    if (condition instanceof GreaterThanCondition) {
      condition = new GreaterThanOrEqualsCondition(condition.getColumnName(),
          condition.getValue());
    } else if (condition instanceof LessThanCondition) {
      condition = new LessThanOrEqualsCondition(condition.getColumnName(),
          condition.getValue());
    }
    return evaluateConditionInner(value,
        condition.transformAndCopy(v -> transform(v, arg)));
  }
}
