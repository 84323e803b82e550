package org.apache.hudi.keygen;

import com.google.common.primitives.SignedBytes;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;

/**
 * Compares record keys by their UTF-8 bytes, skipping a leading column name prefix
 * up to the first ':' (position taken from the first key seen).
 */
public class FastRecordKeyComparator implements Comparator<String> {

  private final Comparator<byte[]> comparator;

  /**
   * Null until the first key is seen; then fixed for this instance, so all compared keys must
   * share the same prefix length.
   */
  private Integer separatorIndex;

  public FastRecordKeyComparator() {
    this.comparator = SignedBytes.lexicographicalComparator();
  }

  @Override
  public int compare(String recordKeyA, String recordKeyB) {
    return compareBytesWithoutColumnName(
        this.getRecordKeyBytes(recordKeyA), this.getRecordKeyBytes(recordKeyB));
  }

  public int compareBytesWithoutColumnName(byte[] recordKeyBytesA, byte[] recordKeyBytesB) {
    // Compares bytes as signed values, so UTF-8 bytes of 0x80 and above sort before ASCII.
    return comparator.compare(recordKeyBytesA, recordKeyBytesB);
  }

  public byte[] getRecordKeyBytes(String recordKey) {
    if (separatorIndex == null) {
      // dynamic initialize separatorIndex
      separatorIndex = recordKey.indexOf(":");
    }
    if (separatorIndex == -1) {
      // the input recordKey is without the column name
      return recordKey.getBytes(StandardCharsets.UTF_8);
    } else {
      // With separatorIndex 3, "id1:abc" yields the bytes of "abc"; shorter keys throw.
      return recordKey.substring(separatorIndex + 1).getBytes(StandardCharsets.UTF_8);
    }
  }
}
