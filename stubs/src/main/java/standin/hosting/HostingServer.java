/*
 * Stand-in for the hosting service that the program posts table events to (a server of the
 * platform that no registry serves). A small HTTPS server on loopback, with a self-signed
 * certificate made by the JDK's keytool at start into a PKCS12 store that clients name in
 * javax.net.ssl.trustStore, that answers every POST with 200 and keeps each message it receives:
 * the path, the request headers and the body.
 */
package standin.hosting;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HostingServer implements AutoCloseable {

  /** One message as it arrived. */
  public static final class Message {
    private final String path;
    private final Map<String, String> headers;
    private final String body;

    Message(String path, Map<String, String> headers, String body) {
      this.path = path;
      this.headers = headers;
      this.body = body;
    }

    public String getPath() {
      return path;
    }

    /** Header names are compared without regard to case. */
    public String getHeader(String name) {
      return headers.get(name);
    }

    public String getBody() {
      return body;
    }
  }

  public static final String STORE_PASSWORD = "hosting";
  private static final char[] PASSWORD = STORE_PASSWORD.toCharArray();

  private final HttpsServer server;
  private final File keyStore;
  private final List<Message> messages = Collections.synchronizedList(new ArrayList<>());

  private HostingServer(HttpsServer server, File keyStore) {
    this.server = server;
    this.keyStore = keyStore;
  }

  /** Starts the server on a free port of the loopback address. */
  public static HostingServer start() throws Exception {
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    File keyStoreFile = new File(Files.createTempDirectory("hosting-standin").toFile(), "server.p12");
    server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext(keyStoreFile)));
    HostingServer hosting = new HostingServer(server, keyStoreFile);
    server.createContext("/", hosting::handle);
    server.start();
    return hosting;
  }

  /** host:port, the form in which the service registers itself. */
  public String hostAndPort() {
    return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
  }

  /** The PKCS12 store holding the server's certificate, to trust it. */
  public File getKeyStore() {
    return keyStore;
  }

  public List<Message> messages() {
    synchronized (messages) {
      return new ArrayList<>(messages);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      if (!"POST".equals(exchange.getRequestMethod())) {
        exchange.sendResponseHeaders(405, -1);
        return;
      }
      Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, String.join(",", values)));
      String body;
      try (InputStream in = exchange.getRequestBody()) {
        body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      messages.add(new Message(exchange.getRequestURI().getPath(), headers, body));
      byte[] reply = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, reply.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(reply);
      }
    } finally {
      exchange.close();
    }
  }

  /** A key pair and self-signed certificate for localhost and 127.0.0.1, made with keytool. */
  private static SSLContext selfSignedContext(File keyStoreFile) throws Exception {
    String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
    Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
        "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
        "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
        "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
        .redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (process.waitFor() != 0) {
      throw new IOException("keytool failed: " + output);
    }
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStoreFile)) {
      keyStore.load(in, PASSWORD);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), null, null);
    return context;
  }
}
