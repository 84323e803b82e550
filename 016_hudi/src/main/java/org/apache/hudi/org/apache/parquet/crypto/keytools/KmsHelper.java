/*
 * Prepares and resolves Parquet column encryption settings kept in a string-to-string config map.
 * setUpEncryptionParameters takes the user's "keyId:col1,col2;..." column keys, fetches an
 * encrypted key for each distinct key id from the KMS, and rewrites the entries into encrypted-key
 * form. It keeps the original text under the key-ids property, forces the footer key and fills in
 * default factory and KMS client class names. The getEncryptionMap variants later read both lists
 * back by position and ask a KMS client for the real key of each key id, returning entries under
 * the aes-eks prefix. Both steps need the KMS address as host:port in the instance URL property.
 */
package org.apache.hudi.org.apache.parquet.crypto.keytools;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.util.CollectionUtils;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.exception.HoodieEncryptionException;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.kms.EncryptEk;
import org.apache.hudi.kms.KerberosEntity;
import org.apache.hudi.kms.KmsEntity;
import org.apache.hudi.kms.RangerKmsClient;

public class KmsHelper {
  public static final String CRYPTO_FACTORY_CLASS = "parquet.crypto.factory.class";
  public static final String DEFAULT_FACTORY_CLASS =
      "org.apache.hudi.org.apache.parquet.crypto.keytools.HuaweiPropertiesDrivenCryptoFactory";
  public static final String ENCRYPTION_KMS_CLIENT_CLASS = "parquet.encryption.kms.client.class";
  public static final String DEFAULT_ENCRYPTION_KMS_CLIENT_CLASS =
      "org.apache.hudi.org.apache.parquet.crypto.keytools.HuaweiKmsClient";
  public static final String ENCRYPTION_COLUMN_KEYS = "parquet.encryption.column.keys";
  public static final String ENCRYPTION_FOOTER_KEY = "parquet.encryption.footer.key";
  public static final String ENCRYPTION_FOOTER_VALUE = "footer";
  public static final String PARQUET_KMS_INSTANCE_URL = "parquet.kms.instance.url";
  public static final String ENCRYPTION_COLUMN_KEY_IDS = "parquet.encryption.key.ids";
  public static final String PARQUET_KMS_AES_EKS = "parquet.kms.aes.eks";
  /**
   * Holds one entry that sets the encryption cache lifetime property to 0 seconds.
   */
  public static final Map<String, String> KMS_CACHE_CLEAR = new HashMap<>();
  /**
   * Immutable list of the property names above, including the two default class names; it is
   * filled in the static block.
   */
  public static final List<String> ENCRYPTION_KEYS;

  static {
    KMS_CACHE_CLEAR.put("parquet.encryption.cache.lifetime.seconds", "0");
    KMS_CACHE_CLEAR.put("parquet.encryption.cache.lifetime.seconds", "0");
    ENCRYPTION_KEYS =
        CollectionUtils.createImmutableList(
            CRYPTO_FACTORY_CLASS,
            DEFAULT_FACTORY_CLASS,
            ENCRYPTION_KMS_CLIENT_CLASS,
            DEFAULT_ENCRYPTION_KMS_CLIENT_CLASS,
            ENCRYPTION_COLUMN_KEYS,
            ENCRYPTION_FOOTER_KEY,
            PARQUET_KMS_INSTANCE_URL,
            ENCRYPTION_COLUMN_KEY_IDS);
  }

  /**
   * Passes empty table-column and partition lists to the full overload.
   */
  public static Map<String, String> setUpEncryptionParameters(Map<String, String> parameters) {
    return setUpEncryptionParameters(parameters, Collections.emptyList(), Collections.emptyList());
  }

  /**
   * Returns the input map itself when no column keys are set. Otherwise it returns a new map with
   * the rewritten settings and leaves the input unchanged.
   */
  public static Map<String, String> setUpEncryptionParameters(
      Map<String, String> parameters, List<String> cols, List<String> partitions) {
    String encryptionKey = parameters.get(ENCRYPTION_COLUMN_KEYS);
    if (StringUtils.isNullOrEmpty(encryptionKey)) {
      return parameters;
    }
    Map<String, String> result = new HashMap<>();
    result.putAll(parameters);
    String rangerKmsAddress = result.get(PARQUET_KMS_INSTANCE_URL);
    // The address is later split on ':' into host and port, so it must have the form host:port.
    if (StringUtils.isNullOrEmpty(rangerKmsAddress)) {
      throw new HoodieException("Kms address must be specified for encryption table");
    }
    // Example: "k1:a,b; k2:c" splits into two entries. Each entry is trimmed and must split on ':'
    // into exactly a key id and a column list.
    String[] keyColumns = encryptionKey.split(";");
    StringBuffer sb = new StringBuffer();
    Map<String, String> keyId2EK = new HashMap<>();
    // The footer key is always set to the literal footer value, overriding any value the caller
    // supplied.
    result.put(ENCRYPTION_FOOTER_KEY, ENCRYPTION_FOOTER_VALUE);
    for (int i = 0; i < keyColumns.length; i++) {
      String[] keyColumn = keyColumns[i].trim().split(":");
      if (keyColumn.length != 2) {
        throw new IllegalArgumentException(
            "Key '" + keyColumns[i] + "' is not formatted correctly");
      }
      String keyId = keyColumn[0].trim();
      String columns = keyColumn[1].trim();
      // Column names are split on ',' without trimming each one, so a space after a comma becomes
      // part of the name. Each name must be a table column and must be neither a partition column
      // nor a hoodie meta column.
      Arrays.stream(columns.split(",")).forEach(column -> {
        if (!cols.contains(column)) {
          throw new HoodieEncryptionException(String.format("encryption column %s should exists in hudi table", column));
        }
        if (partitions.contains(column) || HoodieRecord.HOODIE_META_COLUMNS.contains(column)) {
          throw new HoodieEncryptionException(String.format("partition column or hoodie meta column not support encryption"));
        }
      });
      // keyId2EK limits this call to one KMS round trip per distinct key id, so a key id used in
      // two entries is fetched once.
      if (!keyId2EK.containsKey(keyId)) {
        String ek = getEk(rangerKmsAddress, keyId);
        keyId2EK.put(keyId, ek);
      }
      // Example: if k1 resolves to E1 and k2 to E2, the builder ends as "E1:a,b;E2:c;". The EK
      // string must not contain ':' because getEncryptionMap splits each entry on ':' into exactly
      // two parts.
      sb.append(keyId2EK.get(keyId) + ":" + columns + ";");
    }
    // The raw key-id form is kept so getEncryptionMap can pair each key id with its EK entry by
    // index.
    result.put(ENCRYPTION_COLUMN_KEY_IDS, encryptionKey);
    // Drops the trailing ';' that the loop appends after the last entry.
    result.put(ENCRYPTION_COLUMN_KEYS, sb.substring(0, sb.length() - 1));
    // Defaults are added only when the property is absent, so classes chosen by the caller are
    // kept.
    if (!result.containsKey(CRYPTO_FACTORY_CLASS)) {
      result.put(CRYPTO_FACTORY_CLASS, DEFAULT_FACTORY_CLASS);
    }
    if (!result.containsKey(ENCRYPTION_KMS_CLIENT_CLASS)) {
      result.put(ENCRYPTION_KMS_CLIENT_CLASS, DEFAULT_ENCRYPTION_KMS_CLIENT_CLASS);
    }
    return result;
  }

  /**
   * Uses an empty required-column list, so every key id is resolved.
   */
  public static Map<String, String> getEncryptionMap(Map<String, String> configuration) throws Exception {
    return getEncryptionMap(configuration, Collections.emptyList());
  }

  /**
   * Returns an empty map when no column keys are set. The client is built with the key id "fake",
   * and the three-argument overload replaces it with each entry's key id before calling the KMS.
   */
  public static Map<String, String> getEncryptionMap(Map<String, String> configuration, List<String> requiredColumns) throws Exception {
    Map<String, String> result = new HashMap<>();
    if (StringUtils.isNullOrEmpty(configuration.get(ENCRYPTION_COLUMN_KEYS))) {
      return result;
    }
    String rangerKmsAddress = configuration.get(PARQUET_KMS_INSTANCE_URL);
    if (StringUtils.isNullOrEmpty(rangerKmsAddress)) {
      throw new HoodieException("Kms address must be specified for encryption table");
    }
    String[] ipAndPort = rangerKmsAddress.split(":");
    KmsEntity kmsEntity = new KmsEntity(ipAndPort[0], ipAndPort[1], "fake");
    KerberosEntity kerberosEntity = new KerberosEntity();
    RangerKmsClient rangerKmsClient = new RangerKmsClient(kmsEntity, kerberosEntity, true);
    rangerKmsClient.init();
    return getEncryptionMap(configuration, requiredColumns, rangerKmsClient);
  }

  /**
   * Both column-key lists are read by the same index, so they must have the same number of entries
   * in matching order, as setUpEncryptionParameters writes them. Each key id gets one result entry
   * under the aes-eks prefix; entries that repeat a key id keep the first result unless it is the
   * "dump" placeholder.
   */
  public static Map<String, String> getEncryptionMap(
      Map<String, String> configuration,
      List<String> requiredColumns,
      RangerKmsClient rangerKmsClient) throws Exception {
    Map<String, String> result = new HashMap<>();
    // Both lists come from setUpEncryptionParameters, e.g. "k1:a,b;k2:c" and "E1:a,b;E2:c". Only
    // the key id is taken from the first list; the EK and its columns come from the second.
    String[] keyIdColumns = configuration.get(ENCRYPTION_COLUMN_KEY_IDS).split(";");
    String[] ekColumns = configuration.get(ENCRYPTION_COLUMN_KEYS).split(";");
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
        String[] encryptionColumns = ekColumn[1].split(",");
        // The one client is retargeted at this key id before its KMS call, so its key id always
        // matches the entry being processed.
        rangerKmsClient.getKmsEntity().setKeyId(keyId);
        if (!result.containsKey(PARQUET_KMS_AES_EKS + keyId) || "dump".equals(result.get(PARQUET_KMS_AES_EKS + keyId))) {
          if (requiredColumns.isEmpty()) {
            result.put(PARQUET_KMS_AES_EKS + keyId, rangerKmsClient.getRealEK(new EncryptEk(ek)).toJson());
          } else {
            // Example: with required columns [c], k1 (columns a,b) gets "dump" and k2 (column c)
            // gets the real key as JSON under "parquet.kms.aes.eksk2".
            result.put(PARQUET_KMS_AES_EKS + keyId,
                Arrays.stream(encryptionColumns).anyMatch(f -> requiredColumns.contains(f)) ? rangerKmsClient.getRealEK(new EncryptEk(ek)).toJson()
                    : "dump");
          }
        }
      }
    } catch (Exception e) {
      // Any failure, including the format errors above and KMS errors, surfaces as a
      // HoodieException with the cause attached.
      throw new HoodieException("failed to get AESEK", e);
    }
    return result;
  }

  /**
   * Opens a new client bound to the given key id on each call and returns the string form of its
   * encrypted key. Any failure is wrapped in a HoodieException.
   */
  private static String getEk(String rangerKmsAddress, String keyId) {
    try {
      String[] ipAndPort = rangerKmsAddress.split(":");
      KmsEntity kmsEntity = new KmsEntity(ipAndPort[0], ipAndPort[1], keyId);
      KerberosEntity kerberosEntity = new KerberosEntity();
      RangerKmsClient rangerKmsClient = new RangerKmsClient(kmsEntity, kerberosEntity, true);
      rangerKmsClient.init();
      return rangerKmsClient.getEncryptEk().toString();
    } catch (Exception e) {
      throw new HoodieException(e);
    }
  }

  /**
   * Same checks and client setup as getEncryptionMap, but key retrieval later runs with the given
   * UserGroupInformation.
   */
  public static Map<String, String> getEncryptionMapWithUgi(Map<String, String> configuration, List<String> requiredColumns, UserGroupInformation ugi) throws Exception {
    Map<String, String> result = new HashMap<>();
    if (StringUtils.isNullOrEmpty(configuration.get(ENCRYPTION_COLUMN_KEYS))) {
      return result;
    }
    String rangerKmsAddress = configuration.get(PARQUET_KMS_INSTANCE_URL);
    if (StringUtils.isNullOrEmpty(rangerKmsAddress)) {
      throw new HoodieException("Kms address must be specified for encryption table");
    }
    String[] ipAndPort = rangerKmsAddress.split(":");
    KmsEntity kmsEntity = new KmsEntity(ipAndPort[0], ipAndPort[1], "fake");
    KerberosEntity kerberosEntity = new KerberosEntity();
    RangerKmsClient rangerKmsClient = new RangerKmsClient(kmsEntity, kerberosEntity, true);
    rangerKmsClient.init();
    return getEncryptionMapWithUgi(configuration, requiredColumns, rangerKmsClient, ugi);
  }

  /**
   * Follows the three-argument getEncryptionMap step for step, with the same result keys, "dump"
   * placeholder and error wrapping. It differs only in calling getRealEKWithUgi with the supplied
   * ugi, so keep both loops in step when changing either.
   */
  public static Map<String, String> getEncryptionMapWithUgi(
      Map<String, String> configuration,
      List<String> requiredColumns,
      RangerKmsClient rangerKmsClient,
      UserGroupInformation ugi) throws Exception {
    Map<String, String> result = new HashMap<>();
    String[] keyIdColumns = configuration.get(ENCRYPTION_COLUMN_KEY_IDS).split(";");
    String[] ekColumns = configuration.get(ENCRYPTION_COLUMN_KEYS).split(";");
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
        String[] encryptionColumns = ekColumn[1].split(",");
        rangerKmsClient.getKmsEntity().setKeyId(keyId);
        if (!result.containsKey(PARQUET_KMS_AES_EKS + keyId) || "dump".equals(result.get(PARQUET_KMS_AES_EKS + keyId))) {
          if (requiredColumns.isEmpty()) {
            result.put(PARQUET_KMS_AES_EKS + keyId, rangerKmsClient.getRealEKWithUgi(new EncryptEk(ek), ugi).toJson());
          } else {
            result.put(PARQUET_KMS_AES_EKS + keyId,
                    Arrays.stream(encryptionColumns).anyMatch(f -> requiredColumns.contains(f)) ? rangerKmsClient.getRealEKWithUgi(new EncryptEk(ek), ugi).toJson()
                         : "dump");
          }
        }
      }
    } catch (Exception e) {
      throw new HoodieException("failed to get AESEK", e);
    }
    return result;
  }
}
