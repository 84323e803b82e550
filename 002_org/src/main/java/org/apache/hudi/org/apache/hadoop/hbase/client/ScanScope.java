/*
 * Scan scopes with a one-byte wire form taken from declaration order.
 */
package org.apache.hudi.org.apache.hadoop.hbase.client;

import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public enum ScanScope {
  DEFAULT_SCAN(0, HBaseConstants.DEFAULT),
  HOT_ONLY_SCAN(1, HBaseConstants.HOT_ONLY),
  COLD_ONLY_SCAN(2, "COLD_ONLY");

  private final int id;
  private final String propertyKey;

  ScanScope(int id, String propertyKey) {
    this.id = id;
    this.propertyKey = propertyKey;
  }

  public byte [] toBytes() {
    return new byte [] {toByte()};
  }

  public byte toByte() {
    // This encodes the ordinal, not id, so the order of the constants fixes the wire value:
    // COLD_ONLY_SCAN becomes 2.
    return (byte) ordinal();
  }

  public static ScanScope fromBytes(byte [] bytes) {
    // Only the first byte is read; an empty array throws ArrayIndexOutOfBoundsException.
    return fromByte(bytes[0]);
  }

  public static ScanScope fromByte(byte vbyte) {
    // Byte 1 maps to values()[1], HOT_ONLY_SCAN. A byte outside 0 to 2 throws
    // ArrayIndexOutOfBoundsException.
    return ScanScope.values()[vbyte];
  }
}
