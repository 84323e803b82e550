package org.apache.hudi.common.partition.transform;

import org.apache.hudi.exception.HoodieException;

/**
 * Thrown when the argument of a partition transform in a partitioning rule is not valid for that transform.
 */
public class HoodieTransformIllegalArgException extends HoodieException {

  public HoodieTransformIllegalArgException(String msg) {
    super(msg);
  }

  public HoodieTransformIllegalArgException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
