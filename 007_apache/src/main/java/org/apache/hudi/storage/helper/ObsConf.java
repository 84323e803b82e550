/*
 * Holds the endpoint, access key, secret key, session token and bucket that StoragePathHelper
 * reads from the storage configuration or the path. The values are fixed once built, and any of
 * them may be null when its setting is absent.
 */
package org.apache.hudi.storage.helper;

/**
 * Where and as whom the native writer reaches an OBS path.
 */
public class ObsConf {
  private final String endpoint;
  private final String accessKey;
  private final String secretKey;
  private final String securityToken;
  private final String bucketName;

  public ObsConf(String endpoint, String accessKey, String secretKey, String securityToken, String bucketName) {
    this.endpoint = endpoint;
    this.accessKey = accessKey;
    this.secretKey = secretKey;
    this.securityToken = securityToken;
    this.bucketName = bucketName;
  }

  public String getEndpoint() {
    return endpoint;
  }

  public String getAccessKey() {
    return accessKey;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public String getSecurityToken() {
    return securityToken;
  }

  public String getBucketName() {
    return bucketName;
  }
}
