/*
 * Prepares Parquet encryption settings held in string maps and resolves key material through
 * RangerKmsClient. On the write side, setUpEncryptionParameters takes a keyId:columns list,
 * fetches one encrypted key per distinct key id, and rewrites the column-keys setting to
 * ek:columns, saving the original list under a separate property. On the read side, the
 * getEncryptionMap and getEncryptionMapWithUgi overloads walk the saved key-id list and the
 * rewritten list side by side and store each key id's real key as JSON under its own property. The
 * overloads without a client build and init one from the configured host:port, then delegate to
 * the overload that takes a client.
 */
package org.apache.parquet.crypto.keytools;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hudi.common.util.CollectionUtils;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.kms.EncryptEk;
import org.apache.hudi.kms.KerberosEntity;
import org.apache.hudi.kms.KmsEntity;
import org.apache.hudi.kms.RangerKmsClient;

public class KmsHelper {

    /**
     * Property names and default class names used below. ENCRYPTION_COLUMN_KEYS holds
     * keyId:columns on input and ek:columns after setUpEncryptionParameters, which moves the input
     * value to ENCRYPTION_COLUMN_KEY_IDS.
     */
    public static final String CRYPTO_FACTORY_CLASS = "parquet.crypto.factory.class";
    public static final String DEFAULT_FACTORY_CLASS = "org.apache.parquet.crypto.keytools.HuaweiPropertiesDrivenCryptoFactory";
    public static final String ENCRYPTION_KMS_CLIENT_CLASS = "parquet.encryption.kms.client.class";
    public static final String DEFAULT_ENCRYPTION_KMS_CLIENT_CLASS = "org.apache.parquet.crypto.keytools.HuaweiKmsClient";
    public static final String ENCRYPTION_COLUMN_KEYS = "parquet.encryption.column.keys";
    public static final String ENCRYPTION_FOOTER_KEY = "parquet.encryption.footer.key";
    public static final String ENCRYPTION_FOOTER_VALUE = "footer";
    public static final String PARQUET_KMS_INSTANCE_URL = "parquet.kms.instance.url";
    public static final String ENCRYPTION_COLUMN_KEY_IDS = "parquet.encryption.key.ids";
    /**
     * Prefix for the read-side result entries: key id k is stored under this prefix followed
     * directly by k, with no separator.
     */
    public static final String PARQUET_KMS_AES_EKS = "parquet.kms.aes.eks";
    /**
     * Ends up holding a single entry that sets the encryption cache lifetime to 0 seconds.
     */
    public static final Map<String, String> KMS_CACHE_CLEAR = new HashMap<>();
    public static final List<String> ENCRYPTION_KEYS;

    static {
        KMS_CACHE_CLEAR.put("parquet.encryption.cache.lifetime.seconds", "0");
        KMS_CACHE_CLEAR.put("parquet.encryption.cache.lifetime.seconds", "0");

        // Immutable list of the property names and default class names above; it does not include
        // PARQUET_KMS_AES_EKS or the footer value.
        ENCRYPTION_KEYS = CollectionUtils.createImmutableList(
                CRYPTO_FACTORY_CLASS, DEFAULT_FACTORY_CLASS,
                ENCRYPTION_KMS_CLIENT_CLASS, DEFAULT_ENCRYPTION_KMS_CLIENT_CLASS,
                ENCRYPTION_COLUMN_KEYS, ENCRYPTION_FOOTER_KEY,
                PARQUET_KMS_INSTANCE_URL, ENCRYPTION_COLUMN_KEY_IDS);
    }

    /**
     * Set up encryption parameters in option.
     * @param parameters option to set.
     * @return the parameters with encryption settings added.
     */
    public static Map<String, String> setUpEncryptionParameters(Map<String, String> parameters) {
        // Without a column-keys setting, the caller's map is returned as is, so no KMS address is
        // required for unencrypted tables.
        String encryptionKey = parameters.get(ENCRYPTION_COLUMN_KEYS);
        if (StringUtils.isNullOrEmpty(encryptionKey)) {
            return parameters;
        }
        // All later changes go to this copy, leaving the caller's map unmodified.
        Map<String, String> result = new HashMap<>();
        result.putAll(parameters);

        // Get kms parameter. It will be used for fetching ek.
        String rangerKmsAddress = result.get(PARQUET_KMS_INSTANCE_URL);
        if (StringUtils.isNullOrEmpty(rangerKmsAddress)) {
            // The kms url consists of IP and port. It can be set by user manually.
            throw new HoodieException("Kms address must be specified for encryption table");
        }

        // Entries are separated by ';' and each must be exactly keyId:columns after trimming. For
        // example, 'k1:a,b; k2:c' gives key id k1 for columns a,b and k2 for c. A part with no
        // colon, or with two or more, throws IllegalArgumentException.
        String[] keyColumns = encryptionKey.split(";");
        StringBuffer sb = new StringBuffer();
        // Caches one encrypted key per key id, so a key id repeated across entries costs only one
        // KMS lookup.
        Map<String, String> keyId2EK = new HashMap<String, String>();
        // Need to set footer key
        result.put(ENCRYPTION_FOOTER_KEY, ENCRYPTION_FOOTER_VALUE);
        // The footer key set just above always overwrites any footer key the caller supplied.
        for (int i = 0; i < keyColumns.length; i++) {
            String[] keyColumn = keyColumns[i].trim().split(":");
            if (keyColumn.length != 2) {
                throw new IllegalArgumentException("Key '" + keyColumns[i] + "' is not formatted correctly");
            }
            String keyId = keyColumn[0].trim();
            String column = keyColumn[1].trim();
            // Registering keyId and EK.
            if (!keyId2EK.containsKey(keyId)) {
                // Each new key id is fetched through its own freshly initialised client.
                String ek = getEk(rangerKmsAddress, keyId);
                keyId2EK.put(keyId, ek);
            }
            // Appends 'ek:column;' for each entry in input order. For example, 'k1:a; k2:b; k1:c'
            // becomes e1:a;e2:b;e1:c after the trailing ';' is removed below, where e1 and e2 are
            // the keys fetched for k1 and k2.
            sb.append(keyId2EK.get(keyId) + ":" + column + ";");
        }

        result.put(ENCRYPTION_COLUMN_KEY_IDS, encryptionKey);
        // Drops the ';' appended by the last loop pass.
        result.put(ENCRYPTION_COLUMN_KEYS, sb.substring(0, sb.length() - 1));

        // The factory and KMS client classes are only defaulted; values the caller gave are kept.
        if (!result.containsKey(CRYPTO_FACTORY_CLASS)) {
            result.put(CRYPTO_FACTORY_CLASS, DEFAULT_FACTORY_CLASS);
        }

        if (!result.containsKey(ENCRYPTION_KMS_CLIENT_CLASS)) {
            result.put(ENCRYPTION_KMS_CLIENT_CLASS, DEFAULT_ENCRYPTION_KMS_CLIENT_CLASS);
        }

        return result;
    }

    /**
     * Get encryption parameter for reading data in all columns without using ugi.
     */
    public static Map<String, String> getEncryptionMap(Map<String, String> configuration) throws Exception {
        // An empty required-column list makes the delegate resolve the real key for every key id.
        return getEncryptionMap(configuration, Collections.emptyList());
    }

    /**
     * Get encryption parameter for reading data in requiredColumns without using ugi.
     */
    public static Map<String, String> getEncryptionMap(
            Map<String, String> configuration, List<String> requiredColumns) throws Exception {
        Map<String, String> result = new HashMap<>();
        // Without a column-keys setting, an empty map is returned and no client is created.
        if (StringUtils.isNullOrEmpty(configuration.get(ENCRYPTION_COLUMN_KEYS))) {
            return result;
        }
        // Get EK from kms
        String rangerKmsAddress = configuration.get(PARQUET_KMS_INSTANCE_URL);
        if (StringUtils.isNullOrEmpty(rangerKmsAddress)) {
            throw new HoodieException("Kms address must be specified for encryption table");
        }
        // The address is split on ':' into host and port. The key id given to the client here is
        // overwritten per entry by the delegate through setKeyId before each lookup.
        String[] ipAndPort = rangerKmsAddress.split(":");
        KmsEntity kmsEntity = new KmsEntity(ipAndPort[0], ipAndPort[1], "fake");
        KerberosEntity kerberosEntity = new KerberosEntity();
        RangerKmsClient rangerKmsClient = new RangerKmsClient(kmsEntity, kerberosEntity, true);
        rangerKmsClient.init();

        return getEncryptionMap(configuration, requiredColumns, rangerKmsClient);
    }

    /**
     * Get encryption parameter for reading data in requiredColumns without using ugi.
     */
    public static Map<String, String> getEncryptionMap(
            Map<String, String> configuration, List<String> requiredColumns,
            RangerKmsClient rangerKmsClient) throws Exception {
        Map<String, String> result = new HashMap<>();

        // keyId1:c1,c2;keyId2:c3....
        String[] keyIdColumns = configuration.get(ENCRYPTION_COLUMN_KEY_IDS).split(";");
        // ek1:c1,c2;ek2:c3......
        String[] ekColumns = configuration.get(ENCRYPTION_COLUMN_KEYS).split(";");
        try {
            // The two lists are paired by position, so the i-th key-id entry must correspond to
            // the i-th ek entry, as setUpEncryptionParameters writes them.
            for (int i = 0; i < keyIdColumns.length; i++) {
                String[] keyIdColumn = keyIdColumns[i].trim().split(":");
                String[] ekColumn = ekColumns[i].trim().split(":");
                if (keyIdColumn.length != 2) {
                    throw new IllegalArgumentException(
                            "Key '" + keyIdColumns[i] + "' is not formatted correctly");
                }
                if (ekColumn.length != 2) {
                    throw new IllegalArgumentException(
                            "Key '" + ekColumns[i] + "' is not formatted correctly");
                }
                String keyId = keyIdColumn[0].trim();
                String ek = ekColumn[0].trim();
                // Columns are split on commas with the surrounding spaces removed, so 'a , b'
                // gives a and b.
                String[] encryptionColumns = ekColumn[1].trim().split("\\s*,\\s*");
                // The shared client's key id is changed on every pass, so after the loop it holds
                // the last entry's key id.
                rangerKmsClient.getKmsEntity().setKeyId(keyId);
                // Each key id is resolved once. Later entries with the same key id are skipped
                // unless the key so far only holds "dump".
                if (!result.containsKey(PARQUET_KMS_AES_EKS + keyId)
                        || "dump".equals(result.get(PARQUET_KMS_AES_EKS + keyId))) {
                    // Example with required columns [b] and entries k1:a then k1:b: the first
                    // stores "dump" for k1 because a is not required, then the second finds "dump"
                    // and resolves the real key because b is required. A key id that already holds
                    // a real key is not looked up again.
                    if (requiredColumns.isEmpty()) {
                        result.put(PARQUET_KMS_AES_EKS + keyId,
                                rangerKmsClient.getRealEK(new EncryptEk(ek)).toJson());
                    } else {
                        result.put(PARQUET_KMS_AES_EKS + keyId,
                                Arrays.stream(encryptionColumns).anyMatch(f -> requiredColumns.contains(f))
                                        ? rangerKmsClient.getRealEK(new EncryptEk(ek)).toJson()
                                        : "dump");
                    }
                }
            }
            return result;
        } catch (Exception e) {
            // Every failure in the loop, including the format checks above, is rethrown wrapped in
            // HoodieException.
            throw new HoodieException("failed to get AESEK", e);
        }
    }

    /**
     * Builds and initialises a separate client for one key id and returns its encrypted key as a
     * string. Any failure, including an address without a ':' part, is wrapped in HoodieException.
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
     * Get encryption parameter for reading data in requiredColumns using ugi.
     */
    public static Map<String, String> getEncryptionMapWithUgi(
            Map<String, String> configuration, List<String> requiredColumns, UserGroupInformation ugi) throws Exception {
        // Same checks and client setup as the two-argument getEncryptionMap; only the delegate's
        // lookup differs.
        Map<String, String> result = new HashMap<>();
        if (StringUtils.isNullOrEmpty(configuration.get(ENCRYPTION_COLUMN_KEYS))) {
            return result;
        }
        // Get EK from kms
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
     * Get encryption parameter for reading data in requiredColumns using ugi.
     */
    public static Map<String, String> getEncryptionMapWithUgi(
            Map<String, String> configuration, List<String> requiredColumns,
            RangerKmsClient rangerKmsClient, UserGroupInformation ugi) throws Exception {
        // Runs the same loop as the three-argument getEncryptionMap, except each lookup goes
        // through getRealEKWithUgi with the given ugi.
        Map<String, String> result = new HashMap<>();

        // keyId1:c1,c2;keyId2:c3....
        String[] keyIdColumns = configuration.get(ENCRYPTION_COLUMN_KEY_IDS).split(";");
        // ek1:c1,c2;ek2:c3......
        String[] ekColumns = configuration.get(ENCRYPTION_COLUMN_KEYS).split(";");
        try {
            for (int i = 0; i < keyIdColumns.length; i++) {
                String[] keyIdColumn = keyIdColumns[i].trim().split(":");
                String[] ekColumn = ekColumns[i].trim().split(":");
                if (keyIdColumn.length != 2) {
                    throw new IllegalArgumentException(
                            "Key '" + keyIdColumns[i] + "' is not formatted correctly");
                }
                if (ekColumn.length != 2) {
                    throw new IllegalArgumentException(
                            "Key '" + ekColumns[i] + "' is not formatted correctly");
                }
                String keyId = keyIdColumn[0].trim();
                String ek = ekColumn[0].trim();
                String[] encryptionColumns = ekColumn[1].trim().split("\\s*,\\s*");
                rangerKmsClient.getKmsEntity().setKeyId(keyId);
                // Each key id is resolved once unless it only holds "dump", and keys for columns
                // that are not required get "dump", exactly as in getEncryptionMap.
                if (!result.containsKey(PARQUET_KMS_AES_EKS + keyId)
                        || "dump".equals(result.get(PARQUET_KMS_AES_EKS + keyId))) {
                    if (requiredColumns.isEmpty()) {
                        result.put(PARQUET_KMS_AES_EKS + keyId,
                                rangerKmsClient.getRealEKWithUgi(new EncryptEk(ek), ugi).toJson());
                    } else {
                        result.put(PARQUET_KMS_AES_EKS + keyId,
                                Arrays.stream(encryptionColumns).anyMatch(f -> requiredColumns.contains(f))
                                        ? rangerKmsClient.getRealEKWithUgi(new EncryptEk(ek), ugi).toJson()
                                        : "dump");
                    }
                }
            }
            return result;
        } catch (Exception e) {
            throw new HoodieException("failed to get AESEK", e);
        }
    }
}
