/*
 * Exposes the current record's key as a byte array.
 */
package org.apache.hudi.common.table.log.lsm;

public interface RecordKeyBytesProvider {
  byte[] getKeyBytes();
}
