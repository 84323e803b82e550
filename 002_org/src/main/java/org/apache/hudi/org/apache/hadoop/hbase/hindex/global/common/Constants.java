package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * Bytes of the index row layout: each index column value is written as VALUE_START_DELIMITER,
 * value, END_DELIMITER, and a null value as two zero bytes; the data row key follows the same
 * way. The verified marker cell of an index row holds VERIFIED or UNVERIFIED.
 */
@InterfaceAudience.Private
public final class Constants {
  public static final byte[] VALUE_START_DELIMITER_BYTES = new byte[] {1};
  public static final byte[] END_DELIMITER_BYTES = new byte[] {0};
  public static final byte[] VERIFIED_BYTES = new byte[] {1};
  public static final byte[] UNVERIFIED_BYTES = new byte[] {2};
  public static final byte[] EMPTY_VALUE = new byte[0];

  private Constants() {
  }
}
