/*
 * Bundles a Kerberos principal, krbConf and keytab with a RangerX509TrustManager and a TLS
 * protocol name so they travel together. Every field can be replaced later through its setter.
 */
package org.apache.hudi.kms;

/**
 * kerberos实体类.
 */
public class KerberosEntity {
  private String principal;
  private String krbConf;
  private String keytab;
  private RangerX509TrustManager trustManager;
  private String protocol;

  /**
   * Defaults are empty strings, a fresh trust manager and "TLSv1.2", so getters return non-null
   * values until a setter or the other constructor supplies null.
   */
  public KerberosEntity() {
    this.principal = "";
    this.krbConf = "";
    this.keytab = "";
    this.trustManager = new RangerX509TrustManager();
    this.protocol = "TLSv1.2";
  }

  /**
   * Stores all five values exactly as given, with no checks.
   */
  public KerberosEntity(String principal, String krbConf, String keytab, RangerX509TrustManager trustManager, String protocol) {
    this.principal = principal;
    this.krbConf = krbConf;
    this.keytab = keytab;
    this.trustManager = trustManager;
    this.protocol = protocol;
  }

  public RangerX509TrustManager getTrustManager() {
    return trustManager;
  }

  public void setTrustManager(RangerX509TrustManager trustManager) {
    this.trustManager = trustManager;
  }

  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public String getPrincipal() {
    return principal;
  }

  public void setPrincipal(String principal) {
    this.principal = principal;
  }

  public String getKrbConf() {
    return krbConf;
  }

  public void setKrbConf(String krbConf) {
    this.krbConf = krbConf;
  }

  public String getKeytab() {
    return keytab;
  }

  public void setKeytab(String keytab) {
    this.keytab = keytab;
  }
}
