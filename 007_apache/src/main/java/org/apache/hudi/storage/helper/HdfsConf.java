package org.apache.hudi.storage.helper;

/**
 * Where the native writer reaches an HDFS path: the file system's endpoint, scheme and authority.
 */
public class HdfsConf {
  private final String endpoint;

  public HdfsConf(String endpoint) {
    this.endpoint = endpoint;
  }

  public String getEndpoint() {
    return endpoint;
  }
}
