/*
 * Enumerates the two levels a TTL policy can target: partition or record.
 */
package org.apache.hudi.common.table.ttl.model;

public enum TtlPolicyLevel {
  PARTITION,
  RECORD
}
