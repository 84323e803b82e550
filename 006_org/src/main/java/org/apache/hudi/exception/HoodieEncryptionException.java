/*
 * Signals failures during encryption or decryption, offering the same four constructor forms as
 * HoodieException.
 */
package org.apache.hudi.exception;

/**
 * 加解密过程抛出的异常.
 * HoodieEncryptionException <br>
 */
public class HoodieEncryptionException extends HoodieException {

  public HoodieEncryptionException() {
    super();
  }

  public HoodieEncryptionException(String message) {
    super(message);
  }

  public HoodieEncryptionException(String message, Throwable t) {
    super(message, t);
  }

  public HoodieEncryptionException(Throwable t) {
    super(t);
  }
}
