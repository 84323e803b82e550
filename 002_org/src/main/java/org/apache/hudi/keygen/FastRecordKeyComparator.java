package org.apache.hudi.keygen;

import com.google.common.primitives.SignedBytes;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;

/**
 * A Comparator that treats all record keys as strings and does not compare the column names in the record keys.
 */
public class FastRecordKeyComparator implements Comparator<String> {

  /**
   * Bytes compare as signed values, so UTF-8 bytes of non-ASCII characters (0x80 and above) sort
   * before ASCII ones; changing to an unsigned comparator would reorder keys.
   */
  Comparator<byte[]> comparator = SignedBytes.lexicographicalComparator();

  @Override
  public int compare(final String recordKeyA, final String recordKeyB) {
    // Extract the values from the record keys for comparison
    final byte[] recordKeyBytesA = getRecordKeyBytes(recordKeyA);
    final byte[] recordKeyBytesB = getRecordKeyBytes(recordKeyB);
    return compareBytesWithoutColumnName(recordKeyBytesA, recordKeyBytesB);
  }

  /**
   * Lexicographical comparison of byte arrays made of the UTF-8 byte sequences of the record keys with column names
   * stripped, but values preserved.
   * @param recordKeyBytesA byte array of record key with column names stripped
   * @param recordKeyBytesB byte array of record key with column names stripped
   * @return a negative value if recordKeyBytesA is lexicographically less than recordKeyBytesB,
   *         0 if both are equal and
   *         a positive value if recordKeyBytesA is lexicographically greater than recordKeyBytesB
   */
  public int compareBytesWithoutColumnName(final byte[] recordKeyBytesA, final byte[] recordKeyBytesB) {
    return comparator.compare(recordKeyBytesA, recordKeyBytesB);
  }

  /**
   * Extracts the values from the record key, dropping the column names, and joins them.
   * @param recordKey Original record key with column names and values
   * @return UTF-8 byte array of the joined values
   */
  public byte[] getRecordKeyBytes(final String recordKey) {
    // Values are joined with no separator, so keys "ab"+"c" and "a"+"bc" yield equal bytes and
    // compare as 0.
    return String.join("", KeyGenUtils.extractRecordKeys(recordKey)).getBytes(StandardCharsets.UTF_8);
  }
}
