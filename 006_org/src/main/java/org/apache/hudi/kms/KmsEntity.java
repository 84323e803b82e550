/*
 * Holds the KMS host, port and key id as mutable strings, set in the constructor and changeable
 * through setters.
 */
package org.apache.hudi.kms;

/**
 * KMS实体类.
 */
public class KmsEntity {
  private String kmsIp;
  private String kmsPort;
  private String keyId;

  /**
   * Values are stored unchecked, so null or empty input passes straight to readers.
   */
  public KmsEntity(String kmsIp, String kmsPort, String keyId) {
    this.kmsIp = kmsIp;
    this.kmsPort = kmsPort;
    this.keyId = keyId;
  }

  public String getKmsIp() {
    return kmsIp;
  }

  public void setKmsIp(String kmsIp) {
    this.kmsIp = kmsIp;
  }

  public String getKmsPort() {
    return kmsPort;
  }

  public void setKmsPort(String kmsPort) {
    this.kmsPort = kmsPort;
  }

  public String getKeyId() {
    return keyId;
  }

  public void setKeyId(String keyId) {
    this.keyId = keyId;
  }
}
