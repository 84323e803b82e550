package org.apache.hudi.util;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.ssl.SSLContexts;

/**
 * TLS sockets for calls to the platform's own services: besides the certificates the JVM trusts,
 * a server's self-signed certificate is trusted. Host names are still verified.
 */
public class SSLSocketClient {

  public static SSLConnectionSocketFactory getSSLConnectionSocketFactoryTrustServer() {
    try {
      SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, TrustSelfSignedStrategy.INSTANCE).build();
      return new SSLConnectionSocketFactory(sslContext);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to create the SSL socket factory", e);
    }
  }
}
