/*
 * Merge modes handed to the native builder's with_merge_type.
 */
package org.apache.hudi.nativeio.common;

public enum MergeType {
  Latest,
  PartialUpdate
}
