package org.apache.hudi.util;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.SSLContexts;

/**
 * TLS sockets for calls to the platform's own services: a server's certificate must be one the
 * JVM trusts (its trust store, javax.net.ssl.trustStore). Host names are verified.
 */
public class SSLSocketClient {

  public static SSLConnectionSocketFactory getSSLConnectionSocketFactoryTrustServer() {
    try {
      SSLContext sslContext = SSLContexts.createDefault();
      return new SSLConnectionSocketFactory(sslContext);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to create the SSL socket factory", e);
    }
  }
}
