/*
 * Parquet KMS client that wraps and unwraps data keys through a RangerKmsClient. initialize must
 * run first. It reads the KMS address, a list of key ids and a parallel list of column keys from
 * the configuration. For each column key it caches the key id and the AES key that
 * KmsHelper.getEncryptionMap placed in the configuration. wrapKey and unwrapKey look the master
 * key name up in that cache, point the shared client at its key id, and then encrypt or decrypt.
 * All three methods are synchronized because they share the client and its mutable key id.
 */
package org.apache.parquet.crypto.keytools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.exception.HoodieEncryptionException;
import org.apache.hudi.exception.HoodieIOException;
import org.apache.hudi.kms.AESEK;
import org.apache.hudi.kms.KerberosEntity;
import org.apache.hudi.kms.KmsEntity;
import org.apache.hudi.kms.RangerKmsClient;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.parquet.crypto.KeyAccessDeniedException;
import org.apache.parquet.crypto.ParquetCryptoRuntimeException;

/**
 * Parquet kms client backed by a ranger kms client.
 */
public class HuaweiKmsClient implements KmsClient {
  private static final Logger LOG = LogManager.getLogger(HuaweiKmsClient.class);
  private String userName;
  private transient RangerKmsClient rangerKmsClient;
  /**
   * Filled by initialize and keyed by the column-key string, which is what Parquet passes as the
   * master key name.
   */
  private transient Map<String, Pair<String, AESEK>> masterKeyMap = new HashMap<>(); // (ek -> (keyId, aesek))
  /**
   * Used both for the "footer" master key and for any key whose AES config holds "dump", so these
   * share one fixed AESEK.
   */
  private static final AESEK AESEK_FOOTER = new AESEK("footer",
      new byte[16],
      new byte[32]);

  @Override
  public synchronized void initialize(Configuration configuration, String kmsInstanceID, String kmsInstanceURL, String accessToken)
      throws KeyAccessDeniedException {
    // The address must have the form host:port; the kmsInstanceURL argument is not used.
    String rangerKmsAddress = configuration.get(KmsHelper.PARQUET_KMS_INSTANCE_URL);
    String[] ipAndPort = rangerKmsAddress.split(":");
    try {
      userName = UserGroupInformation.getCurrentUser().getShortUserName();
    } catch (IOException ie) {
      throw new HoodieIOException("failed to get login user", ie);
    }
    // create ranger kms client
    KmsEntity kmsEntity = new KmsEntity(ipAndPort[0], ipAndPort[1], userName);
    KerberosEntity kerberosEntity = new KerberosEntity();
    rangerKmsClient = new RangerKmsClient(kmsEntity, kerberosEntity, true);

    // Both values are ";"-separated lists of "key:columns" entries. Entry i of one list must match
    // entry i of the other, as setUpEncryptionParameters writes them in the same order.
    String[] keyIdColumns = configuration.get(KmsHelper.ENCRYPTION_COLUMN_KEY_IDS).split(";");
    String[] ekColumns = configuration.get(KmsHelper.ENCRYPTION_COLUMN_KEYS).split(";");
    LOG.debug("current parquet: " + KmsHelper.ENCRYPTION_COLUMN_KEY_IDS + ":  "
        + configuration.get(KmsHelper.ENCRYPTION_COLUMN_KEY_IDS));
    LOG.debug("current parquet: " + KmsHelper.ENCRYPTION_COLUMN_KEYS + ":  "
        + configuration.get(KmsHelper.ENCRYPTION_COLUMN_KEYS));
    try {
      for (int i = 0; i < keyIdColumns.length; i++) {
        String[] keyIdColumn = keyIdColumns[i].trim().split(":");
        String[] ekColumn = ekColumns[i].trim().split(":");
        if (keyIdColumn.length != 2) {
          throw new IllegalArgumentException("Key '" + keyIdColumns[i] + "' is not formatted correctly");
        }
        if (ekColumn.length != 2) {
          throw new IllegalArgumentException("Key '" + ekColumns[i] + "' is not formatted correctly");
        }
        String keyId = keyIdColumn[0].trim();
        String ek = ekColumn[0].trim();

        // A column key that was seen before keeps its first mapping.
        if (!masterKeyMap.containsKey(ek)) {
          // get real aesek
          String aes = configuration.get(KmsHelper.PARQUET_KMS_AES_EKS + keyId);
          if (StringUtils.isNullOrEmpty(aes)) {
            throw new IllegalArgumentException("ase for column: '" + ekColumns[i] + "' aes key is not found in current env");
          }
          // The value "dump" marks a key whose columns were not required, and such a key gets the
          // footer AESEK instead of a parsed one.
          masterKeyMap.put(ek, Pair.of(keyId, aes.equals("dump") ? AESEK_FOOTER : (AESEK) AESEK.fromJsonString(configuration.get(KmsHelper.PARQUET_KMS_AES_EKS + keyId), AESEK.class)));
        }
      }
    } catch (Exception e) {
      // Every failure in the loop, including the format checks above, surfaces as
      // HoodieEncryptionException.
      throw new HoodieEncryptionException("failed to initialize Kms client", e);
    }
    LOG.info("init ranger kms client finished");
  }

  @Override
  public synchronized String wrapKey(byte[] bytes, String masterKeyName) throws KeyAccessDeniedException {
    Pair<String, AESEK> pair = null;
    // "footer" is the footer key name that setUpEncryptionParameters sets, so it skips the cache
    // lookup.
    if (masterKeyName.equals("footer")) {
      pair = Pair.of("dump", AESEK_FOOTER);
    } else {
      pair = masterKeyMap.get(masterKeyName);
    }
    if (null == pair) {
      throw new ParquetCryptoRuntimeException("Key not found: " + masterKeyName);
    } else {
      try {
        // The key id is set on the shared client before each call, and synchronization stops
        // another call from changing it in between.
        rangerKmsClient.getKmsEntity().setKeyId(pair.getLeft());
        return rangerKmsClient.encrypt(bytes, pair.getRight());
      } catch (Exception e) {
        throw new KeyAccessDeniedException(String.format("failed to encrypt eek for current user: %s", userName), e);
      }
    }
  }

  public synchronized byte[] unwrapKey(String encryptedKey, String masterKeyName) throws KeyAccessDeniedException {
    Pair<String, AESEK> pair = null;
    if (masterKeyName.equals("footer")) {
      pair = Pair.of("dump", AESEK_FOOTER);
    } else {
      pair = masterKeyMap.get(masterKeyName);
    }
    if (null == pair) {
      throw new ParquetCryptoRuntimeException("Key not found: " + masterKeyName);
    } else {
      try {
        rangerKmsClient.getKmsEntity().setKeyId(pair.getLeft());
        return rangerKmsClient.decrypt(encryptedKey, pair.getRight());
      } catch (Exception e) {
        throw new KeyAccessDeniedException(String.format("failed to encrypt eek for current user: %s", userName), e);
      }
    }
  }

}
