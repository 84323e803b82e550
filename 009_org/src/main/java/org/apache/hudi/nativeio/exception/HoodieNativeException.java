/*
 * Unchecked exception raised when native IO setup or calls fail, with an optional cause.
 */
package org.apache.hudi.nativeio.exception;

public class HoodieNativeException extends RuntimeException {
  public HoodieNativeException(String message, Throwable cause) {
    super(message, cause);
  }

  public HoodieNativeException(String message) {
    super(message);
  }
}
