package org.apache.hudi.exception;

/**
 * Thrown when the hidden-partition settings or metadata of a table can't be read or written.
 */
public class HoodieHiddenPartitionException extends HoodieException {

  public HoodieHiddenPartitionException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
