package org.apache.hudi.common.table.ttl.model;

/**
 * A rule to resolve TTL policies conflicts, e.g. if we have several conflicting TTL policies, should we apply the one with the max/min TTL.
 */
public enum TtlPoliciesConflictResolutionRule {
  /**
   * Picks the smallest TTL when policies conflict.
   */
  MIN_TTL,
  MAX_TTL
}
