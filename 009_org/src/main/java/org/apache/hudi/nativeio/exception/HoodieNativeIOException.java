/*
 * Subtype of HoodieNativeException used where a native call reports an error message, so callers
 * can tell those failures apart.
 */
package org.apache.hudi.nativeio.exception;

public class HoodieNativeIOException extends HoodieNativeException {
  public HoodieNativeIOException(String message, Throwable cause) {
    super(message, cause);
  }

  public HoodieNativeIOException(String message) {
    super(message);
  }
}
