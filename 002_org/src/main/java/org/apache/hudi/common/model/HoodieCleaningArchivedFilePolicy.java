package org.apache.hudi.common.model;

/**
 * This enum describes cleaning policy for archived files.
 */
public enum HoodieCleaningArchivedFilePolicy {
  /**
   * Ways to decide which archived files are kept when cleaning.
   */
  KEEP_ARCHIVED_FILES_BY_DAYS,
  KEEP_ARCHIVED_FILES_BY_SIZE
}
