package org.apache.parquet.crypto.keytools;

/**
 * The crypto factory that KmsHelper names by default (parquet.crypto.factory.class): parquet's
 * properties-driven factory, which loads the KMS client named in parquet.encryption.kms.client.class.
 */
public class HuaweiPropertiesDrivenCryptoFactory extends PropertiesDrivenCryptoFactory {
}
