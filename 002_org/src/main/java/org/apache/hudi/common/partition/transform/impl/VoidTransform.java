package org.apache.hudi.common.partition.transform.impl;

import org.apache.hudi.common.partition.transform.Transform;

/**
 * Dummy transform that always returns null
 */
public class VoidTransform implements Transform {

  /**
   * Ignores its inputs and always gives null, so the partition path falls back to the default
   * partition.
   */
  @Override
  public String transform(Object value, Object arg) {
    return null;
  }
}
