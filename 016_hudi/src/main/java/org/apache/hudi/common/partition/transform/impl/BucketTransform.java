/*
 * Maps a value to a bucket number by hashing its string form. For pruning, equality and membership
 * conditions have their values mapped to buckets the same way before being compared with the
 * partition's bucket; validateArg guards the bucket count that transform divides by.
 */
package org.apache.hudi.common.partition.transform.impl;

import org.apache.commons.codec.digest.MurmurHash3;
import org.apache.hudi.common.partition.transform.HoodieTransformIllegalArgException;
import org.apache.hudi.common.partition.transform.Transform;
import org.apache.hudi.common.prune.condition.Condition;
import org.apache.hudi.common.prune.condition.EqualsCondition;
import org.apache.hudi.common.prune.condition.InCondition;

/**
 * Bucket transform for partitions.
 */
public class BucketTransform implements Transform {

  @Override
  public Integer transform(Object value, Object bucketsCount) {
    if (value == null) {
      return null;
    }
    // Clearing the sign bit keeps the hash non-negative, so the remainder falls in 0..count-1; a
    // hash of -5 becomes 2147483643, which modulo 4 gives bucket 3.
    return (MurmurHash3.hash32x86(value.toString().getBytes()) & Integer.MAX_VALUE) % (int) bucketsCount;
  }

  @Override
  public void validateArg(Object arg) {
    if (arg == null) {
      throw new HoodieTransformIllegalArgException("Argument for bucket transform can't be null.");
    }
    Integer intArg = (Integer) arg;
    if (intArg <= 0) {
      throw new HoodieTransformIllegalArgException("Invalid argument value " + arg + ". Argument for bucket transform must be more zero");
    }
  }

  @Override
  public boolean evaluateCondition(String value, Condition condition, Integer arg) {
    if ((condition instanceof EqualsCondition) || (condition instanceof InCondition)) {
      return condition.transformAndCopy(v -> transform(v, arg)).evaluate(Integer.parseInt(value));
    }
    return true;
  }
}
