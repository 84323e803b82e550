/*
 * Sends GET, POST and PUT requests over pooled HTTP clients. Each request method first validates
 * the URL through getSafeUri. It then adds an optional "Negotiate" authorization header and the
 * caller's headers with tabs and line breaks stripped, and executes on a new client from
 * getHttpClient. Every client shares the one static connection manager, so pool limits and socket
 * factories apply across all callers.
 */
package org.apache.hudi.util;

import com.huawei.us.common.url.UsUriUtils;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class HttpUtils {
  /**
   * All three timeouts are in milliseconds, so 60 * 1000 gives one minute each.
   */
  private static final Integer DEFAULT_CONNECT_TIMEOUT = 60 * 1000;
  private static final Integer DEFAULT_SOCKET_TIMEOUT = 60 * 1000;
  private static final Integer DEFAULT_CONNECT_REQUEST_TIMEOUT = 60 * 1000;
  private static final List<String> SCHEMA_WHITE_LIST = Arrays.asList("http", "https");
  private static final String CONTENT_TYPE = "Content-type";
  private static final String JSON_TYPE = "application/json";
  /**
   * With 20 per route and 200 in total, a twenty-first simultaneous request to one host waits for
   * a free connection, up to the connection-request timeout.
   */
  private static final int MAX_TOTAL = 200;
  private static final int MAX_PER_ROUTE = 20;

  /**
   * Maps each accepted scheme to the socket factory the pooled manager uses to open its
   * connections.
   */
  private static final Registry<ConnectionSocketFactory> SOCKET_FACTORY_REGISTRY =
          RegistryBuilder.<ConnectionSocketFactory>create()
          .register("http", PlainConnectionSocketFactory.INSTANCE)
          .register("https", SSLSocketClient.getSSLConnectionSocketFactoryTrustServer())
          .build();

  private static final PoolingHttpClientConnectionManager CONN_MANAGER =
          new PoolingHttpClientConnectionManager(SOCKET_FACTORY_REGISTRY);

  static {
    CONN_MANAGER.setMaxTotal(MAX_TOTAL);
    CONN_MANAGER.setDefaultMaxPerRoute(MAX_PER_ROUTE);
  }

  private static URI getSafeUri(String url) {
    URI uri = URI.create(UsUriUtils.normalize(url));
    String schema = uri.getScheme();
    if (schema == null || schema.length() == 0
            || !SCHEMA_WHITE_LIST.contains(schema)) {
      throw new RuntimeException("only Support http or https url.");
    }
    return uri;
  }

  /**
   * Each call builds a new client, but all of them draw connections from CONN_MANAGER and so share
   * its limits.
   */
  public static CloseableHttpClient getHttpClient() {
    RequestConfig requestConfig = RequestConfig.custom()
            .setConnectionRequestTimeout(DEFAULT_CONNECT_REQUEST_TIMEOUT)
            .setConnectTimeout(DEFAULT_CONNECT_TIMEOUT)
            .setSocketTimeout(DEFAULT_SOCKET_TIMEOUT)
            .build();
    return HttpClients
            .custom()
            .setDefaultRequestConfig(requestConfig)
            .setConnectionManager(CONN_MANAGER)
            .setSSLSocketFactory(SSLSocketClient.getSSLConnectionSocketFactoryTrustServer())
            .build();
  }

  public static HttpResponse httpGet(String url, String token, Header[] heads) throws Exception {
    HttpGet httpGet = new HttpGet(getSafeUri(url));
    if (token != null) {
      httpGet.addHeader(HttpHeaders.AUTHORIZATION, "Negotiate " + token);
    }
    if (heads != null) {
      // Tabs, carriage returns and line feeds are removed so a caller's name or value cannot span
      // several header lines. A null name or value throws NullPointerException.
      for (Header header : heads) {
        httpGet.addHeader(header.getName().replaceAll("\t|\r|\n", ""),
            header.getValue().replaceAll("\t|\r|\n", ""));
      }
    }
    return getHttpClient().execute(httpGet);
  }

  public static CloseableHttpResponse httpPost(String url, String token, HttpEntity entity, Header[] heads) throws Exception {
    HttpPost httpPost = new HttpPost(getSafeUri(url));
    if (token != null) {
      httpPost.addHeader(HttpHeaders.AUTHORIZATION, "Negotiate " + token);
    }

    if (heads != null) {
      for (Header header : heads) {
        httpPost.addHeader(header.getName().replaceAll("\t|\r|\n", ""), header.getValue().
            replaceAll("\t|\r|\n", ""));
      }
    }

    if (entity != null) {
      httpPost.setEntity(entity);
    }
    // No content type header is added here, so only the entity's own content type, if it has one,
    // is sent.
    return getHttpClient().execute(httpPost);
  }

  public static HttpResponse httpPut(String url, String token, HttpEntity entity, Header[] heads) throws Exception {
    HttpPut httpPut = new HttpPut(getSafeUri(url));

    if (heads != null) {
      for (Header header : heads) {
        httpPut.addHeader(header.getName().replaceAll("\t|\r|\n", ""),
            header.getValue().replaceAll("\t|\r|\n", ""));
      }
    }

    if (token != null) {
      httpPut.addHeader(HttpHeaders.AUTHORIZATION, "Negotiate " + token);
    }

    // Content-type is always application/json here and is added after the caller headers, so a
    // caller's own Content-type is sent alongside it rather than replaced.
    httpPut.addHeader(CONTENT_TYPE, JSON_TYPE);
    httpPut.setEntity(entity);
    return getHttpClient().execute(httpPut);
  }

}
