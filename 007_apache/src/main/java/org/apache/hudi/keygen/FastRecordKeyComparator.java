/*
 * Orders record keys by the signed lexicographic order of the UTF-8 bytes after the first ':'. For
 * example, "id:42" compares as "42".
 */
package org.apache.hudi.keygen;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;

import com.google.common.primitives.SignedBytes;

public class FastRecordKeyComparator implements Comparator<String> {
  private final Comparator<byte[]> comparator = SignedBytes.lexicographicalComparator();

  private Integer separatorIndex;

  @Override
  public int compare(String recordKeyA, String recordKeyB) {
    return compareBytesWithoutColumnName(getRecordKeyBytes(recordKeyA), getRecordKeyBytes(recordKeyB));
  }

  public int compareBytesWithoutColumnName(byte[] a, byte[] b) {
    return comparator.compare(a, b);
  }

  public byte[] getRecordKeyBytes(String recordKey) {
    if (separatorIndex == null) {
      // Cached from the first key seen and reused for every later key, so all keys are expected to
      // share that prefix length. A value of -1 means whole keys are compared.
      separatorIndex = recordKey.indexOf(":");
    }
    if (separatorIndex == -1) {
      return recordKey.getBytes(StandardCharsets.UTF_8);
    }
    return recordKey.substring(separatorIndex + 1).getBytes(StandardCharsets.UTF_8);
  }
}
