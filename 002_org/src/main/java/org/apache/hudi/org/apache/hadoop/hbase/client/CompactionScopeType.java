package org.apache.hudi.org.apache.hadoop.hbase.client;

import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Public
public enum CompactionScopeType {
  /**
   * hot store
   */
  HOT(0),

  /**
   * cold store
   */
  COLD(1),

  /**
   * hot store and cold store
   */
  ALL(2);

  /**
   * The numeric value is accepted but not stored, so only the ordinal and name are available at
   * runtime.
   */
  CompactionScopeType(int value) {
  }
}
