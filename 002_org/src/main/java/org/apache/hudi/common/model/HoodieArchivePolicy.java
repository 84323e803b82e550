/*
 * Names two policies for keeping metadata files, by commits or by hours.
 */
package org.apache.hudi.common.model;

public enum HoodieArchivePolicy {
  KEEP_META_FILES_BY_COMMITS,
  KEEP_META_FILES_BY_HOURS,
}
