/*
 * Checked HBaseIOException subtype marking a WAL sync that timed out; its four constructors pass
 * their arguments unchanged to the matching superclass constructors.
 */
package org.apache.hudi.org.apache.hadoop.hbase.regionserver.wal;

import org.apache.hudi.org.apache.hadoop.hbase.HBaseIOException;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Thrown when sync wal timeout
 */
@InterfaceAudience.Private
public class WALSyncTimeoutIOException extends HBaseIOException {
  /**
   * Fixed so the serialized form stays the same across builds of this class.
   */
  private static final long serialVersionUID = 5067699288291906985L;

  public WALSyncTimeoutIOException() {
    super();
  }

  public WALSyncTimeoutIOException(String message, Throwable cause) {
    super(message, cause);
  }

  public WALSyncTimeoutIOException(String message) {
    super(message);
  }

  public WALSyncTimeoutIOException(Throwable cause) {
    super(cause);
  }
}
