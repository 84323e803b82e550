/*
 * String names for scan modes: default, hot-only and cold-hot merge; ScanScope uses the first two
 * as property keys.
 */
package org.apache.hudi.org.apache.hadoop.hbase.client;

import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Public
public final class HBaseConstants {
  public static final String DEFAULT = "DEFAULT";

  public static final String HOT_ONLY = "HOT_ONLY";

  public static final String COLD_HOT_MERGE = "COLD_HOT_MERGE";
}
