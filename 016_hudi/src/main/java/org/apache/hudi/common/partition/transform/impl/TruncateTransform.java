/*
 * Rounds numbers down to a multiple of a positive width and cuts strings to their first width
 * characters. Partitions are pruned by truncating condition values with the same width;
 * validateArg rejects null and non-positive widths, which the modulo and substring depend on.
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
 * This transform is to truncate partition column to given width, def: V - V % W.
 */
public class TruncateTransform implements Transform {

  @Override
  public Object transform(Object value, Object arg) {
    if (value == null) {
      return null;
    }
    Integer argInt = (Integer) arg;

    if (value instanceof Integer) {
      // Integers widen to long, so Integer and Long input both give a Long.
      return truncLong((Integer) value, argInt);
    }
    if (value instanceof Long) {
      return truncLong((Long) value, argInt);
    }
    if (value instanceof Double) {
      return truncDouble((Double) value, argInt);
    }
    if (value instanceof Float) {
      return truncDouble((Float) value, argInt);
    }
    if (value instanceof BigDecimal) {
      return truncDecimal((BigDecimal) value, argInt);
    }
    if (value instanceof String) {
      String valueStr = value.toString();
      // A string shorter than the width is kept whole; "abcdef" with width 3 gives "abc".
      if (valueStr.length() < argInt) {
        return valueStr;
      }
      return valueStr.substring(0, argInt);
    }
    // We can't truncate this type
    return null;
  }

  @Override
  public void validateArg(Object arg) {
    if (arg == null) {
      throw new HoodieTransformIllegalArgException("Argument for truncate transform can't be null.");
    }
    Integer intArg = (Integer) arg;
    if (intArg <= 0) {
      throw new HoodieTransformIllegalArgException("Invalid argument value " + arg + ". Argument for truncate transform must be more zero");
    }
  }

  /**
   * Truncate double v to floor(v) - floor(v) % W.
   */
  private long truncDouble(double value, Integer arg) {
    // Flooring first keeps negatives rounding down: -2.5 with width 5 floors to -3 and truncates
    // to -5.
    return truncLong((long) Math.floor(value), arg);
  }

  /**
   * Truncate long v to v - v % W.
   */
  private long truncLong(long value, Integer arg) {
    // Adding the width before the second modulo turns Java's sign-following remainder into a
    // non-negative one: -7 with width 5 gives -2, then 3, so the result is -10, while 7 gives 5.
    return value - (value % arg + arg) % arg;
  }

  /**
   * Truncate v to v - (unscaled v) % W.
   */
  private BigDecimal truncDecimal(BigDecimal decimalValue, Integer arg) {
    BigInteger w = BigInteger.valueOf(arg);
    // Scaling by 10^scale gives the unscaled integer exactly, and BigInteger.mod is never
    // negative: 12.34 with width 10 becomes 1230, then 12.30, and -12.34 becomes -12.40.
    BigInteger value = decimalValue.multiply(BigDecimal.TEN.pow(decimalValue.scale())).toBigIntegerExact();
    return new BigDecimal(value.subtract(value.mod(w)), decimalValue.scale());
  }

  @Override
  public boolean evaluateCondition(String value, Condition condition, Integer arg) {
    if (condition instanceof NotEqualsCondition) {
      return true;
    } else if (condition instanceof GreaterThanCondition) {
      // Truncation keeps order, so strict bounds become inclusive: v > 12 with width 10 maps to
      // 10, and partition 10 can hold 13.
      condition = new GreaterThanOrEqualsCondition(condition.getColumnName(), condition.getValue());
    } else if (condition instanceof LessThanCondition) {
      condition = new LessThanOrEqualsCondition(condition.getColumnName(), condition.getValue());
    }
    return evaluateConditionInner(value, condition.transformAndCopy(v -> transform(v, arg)));
  }
}
