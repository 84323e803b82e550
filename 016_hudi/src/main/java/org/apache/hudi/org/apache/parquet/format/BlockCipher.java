/*
 * Declares the block encrypt and decrypt contracts, each taking AAD bytes; decryption reads from a
 * byte array or an input stream.
 */
package org.apache.hudi.org.apache.parquet.format;

import java.io.IOException;
import java.io.InputStream;

public interface BlockCipher {
  interface Decryptor {
    byte[] decrypt(byte[] lengthAndCiphertext, byte[] AAD);
    byte[] decrypt(InputStream from, byte[] AAD) throws IOException;
  }

  interface Encryptor {
    byte[] encrypt(byte[] plainText, byte[] AAD);
  }
}
