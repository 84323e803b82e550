package org.apache.hudi.sink.hbase.converter;

/**
 * Strategy of generating HBase row keys.
 */
public enum HBaseSyncRowKeyMode {
  /**
   * compute "HBase row key" as hash of "Hudi record key" and "partition path", followed by these fields.
   */
  HASH("hash"),
  /**
   * compute "HBase row key" from "partition path" and "Hudi record key" fields as they are.
   */
  SIMPLE("simple");

  private final String title;

  HBaseSyncRowKeyMode(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  /**
   * Matching is exact and case sensitive, so "Hash" or null is rejected with an
   * IllegalArgumentException.
   */
  public static HBaseSyncRowKeyMode parse(String title) {
    for (HBaseSyncRowKeyMode hBaseSyncRowKeyMode: HBaseSyncRowKeyMode.values()) {
      if (hBaseSyncRowKeyMode.title.equals(title)) {
        return hBaseSyncRowKeyMode;
      }
    }
    throw new IllegalArgumentException("Unknown HBaseSyncRowKeyMode " + title);
  }
}
