package org.apache.hudi.common.table.ttl.model;

/**
 * Strategies for triggering TTL policy actions.
 */
public enum TtlTriggerStrategy {
  /**
   * Trigger after a count of commits rather than elapsed time.
   */
  NUM_COMMITS,
  TIME_ELAPSED
}
