/*
 * Makes the TLS connection to the KMS trust what the JVM's default trust manager trusts. The
 * constructor loads that trust manager once, and each of the three checks is passed straight to
 * it.
 */
package org.apache.hudi.kms;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.hudi.exception.HoodieEncryptionException;

/**
 * Trust manager for the TLS connection to the Ranger KMS: checks the server's certificate chain against
 * the JVM's trust store (javax.net.ssl.trustStore, else the JDK's cacerts).
 */
public class RangerX509TrustManager implements X509TrustManager {
  private final X509TrustManager delegate;

  public RangerX509TrustManager() {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null key store makes the factory load the default trust store, so the system trust-store
      // properties in force at construction decide what is trusted.
      factory.init((KeyStore) null);
      X509TrustManager found = null;
      // Takes the first X509 manager in the factory's list and ignores any that follow.
      for (TrustManager trustManager : factory.getTrustManagers()) {
        if (trustManager instanceof X509TrustManager) {
          found = (X509TrustManager) trustManager;
          break;
        }
      }
      if (found == null) {
        throw new HoodieEncryptionException("no X509 trust manager in the JVM");
      }
      this.delegate = found;
    } catch (GeneralSecurityException e) {
      throw new HoodieEncryptionException("failed to load the trust store", e);
    }
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    delegate.checkClientTrusted(chain, authType);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // A chain that does not lead to a trusted root throws CertificateException, and the TLS
    // handshake fails.
    delegate.checkServerTrusted(chain, authType);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return delegate.getAcceptedIssuers();
  }
}
