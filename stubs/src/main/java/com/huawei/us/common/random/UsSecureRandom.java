/*
 * Stand-in for an outside security library's random source (not served by any registry): hands
 * out the JDK's DRBG secure random generator.
 */
package com.huawei.us.common.random;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class UsSecureRandom {

  private UsSecureRandom() {
  }

  public static SecureRandom getInstance() throws NoSuchAlgorithmException {
    return SecureRandom.getInstance("DRBG");
  }
}
