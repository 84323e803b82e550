/*
 * Serves two calls of the Hadoop KMS REST form over TLS on loopback: generating an encrypted data
 * key and decrypting one. Master keys live in memory under the key name with "@0" appended. main
 * builds the server, which starts listening at once, and createKey then adds each named key.
 * Unlike the KMS it imitates, each name has only one key version, and every generate answers with
 * one encrypted key.
 */
package standin.kms;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the Ranger KMS server, which cannot be had: a small HTTPS server on loopback that does the
 * two key operations the project's RangerKmsClient calls, in the Hadoop KMS REST form (/kms/v1):
 * generate an encrypted data key of a master key, and decrypt one. Master keys (AES-256) live in memory;
 * a data key is encrypted with its master key by AES/CTR. The TLS certificate is self-signed, made with
 * the JDK's keytool into a PKCS12 trust/key store that clients name in javax.net.ssl.trustStore.
 *
 * Run: java -cp stubs.jar standin.kms.KmsServer PORT KEYSTORE_DIR KEY_NAME...
 */
public class KmsServer implements AutoCloseable {
  public static final String STORE_PASSWORD = "changeit";
  private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");

  private final Map<String, byte[]> masterKeys = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();
  private final HttpsServer server;
  private final File keyStore;

  public KmsServer(int port, File keyStoreDir) throws IOException, GeneralSecurityException, InterruptedException {
    this.keyStore = new File(keyStoreDir, "kms-standin.p12");
    if (!keyStore.exists()) {
      makeKeyStore(keyStore);
    }
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStore)) {
      store.load(in, STORE_PASSWORD.toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(store, STORE_PASSWORD.toCharArray());
    SSLContext context = SSLContext.getInstance("TLSv1.2");
    context.init(keyManagers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/kms/v1/", this::handle);
    server.start();
  }

  /** The PKCS12 file holding the server's self-signed certificate (usable as a trust store). */
  public File getKeyStore() {
    return keyStore;
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** Creates a master key (version 0) with new random AES-256 material. */
  public void createKey(String name) {
    byte[] material = new byte[32];
    random.nextBytes(material);
    // Creating an existing name again replaces its material rather than failing or adding a
    // version as the KMS does. Data keys encrypted under the old material then no longer decrypt
    // to the same key.
    masterKeys.put(name + "@0", material);
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      URI uri = exchange.getRequestURI();
      String[] path = uri.getPath().substring("/kms/v1/".length()).split("/");
      String query = uri.getQuery() == null ? "" : uri.getQuery();
      if (path.length == 3 && path[0].equals("key") && path[2].equals("_eek")
          && query.contains("eek_op=generate") && exchange.getRequestMethod().equals("GET")) {
        generate(exchange, path[1]);
      } else if (path.length == 3 && path[0].equals("keyversion") && path[2].equals("_eek")
          && query.contains("eek_op=decrypt") && exchange.getRequestMethod().equals("POST")) {
        decrypt(exchange, path[1]);
      } else {
        reply(exchange, 400, error("unsupported request " + exchange.getRequestMethod() + " " + uri.getPath()));
      }
    } catch (GeneralSecurityException | RuntimeException e) {
      reply(exchange, 500, error(e.toString()));
    } finally {
      exchange.close();
    }
  }

  private void generate(HttpExchange exchange, String keyName) throws IOException, GeneralSecurityException {
    String versionName = keyName + "@0";
    byte[] master = masterKeys.get(versionName);
    if (master == null) {
      reply(exchange, 404, error("key " + keyName + " not found"));
      return;
    }
    byte[] dataKey = new byte[master.length];
    random.nextBytes(dataKey);
    byte[] iv = new byte[16];
    random.nextBytes(iv);
    byte[] encrypted = ctr(Cipher.ENCRYPT_MODE, master, iv, dataKey);
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    reply(exchange, 200, "[{\"versionName\":\"" + versionName + "\",\"iv\":\"" + encoder.encodeToString(iv)
        + "\",\"encryptedKeyVersion\":{\"versionName\":\"EEK\",\"material\":\""
        + encoder.encodeToString(encrypted) + "\"}}]");
  }

  private void decrypt(HttpExchange exchange, String versionName) throws IOException, GeneralSecurityException {
    Map<String, String> body = new ConcurrentHashMap<>();
    Matcher matcher = FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    while (matcher.find()) {
      body.put(matcher.group(1), matcher.group(2));
    }
    byte[] master = masterKeys.get(versionName);
    // Only string fields of the body are read. A request is refused when the body's name plus "@0"
    // does not equal the version in the path.
    if (master == null || !versionName.equals(body.get("name") + "@0")) {
      reply(exchange, 404, error("key version " + versionName + " of key " + body.get("name") + " not found"));
      return;
    }
    if (!body.containsKey("iv") || !body.containsKey("material")) {
      reply(exchange, 400, error("iv and material are required"));
      return;
    }
    Base64.Decoder decoder = Base64.getUrlDecoder();
    byte[] dataKey = ctr(Cipher.DECRYPT_MODE, master, decoder.decode(body.get("iv")), decoder.decode(body.get("material")));
    reply(exchange, 200, "{\"name\":\"EK\",\"material\":\""
        + Base64.getUrlEncoder().withoutPadding().encodeToString(dataKey) + "\"}");
  }

  private static byte[] ctr(int mode, byte[] key, byte[] iv, byte[] input) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
    cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    return cipher.doFinal(input);
  }

  private static String error(String message) {
    return "{\"RemoteException\":{\"message\":\"" + message.replace("\"", "'") + "\"}}";
  }

  private static void reply(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static void makeKeyStore(File file) throws IOException, InterruptedException {
    Files.createDirectories(file.getParentFile().toPath());
    Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
        "-genkeypair", "-alias", "kms", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
        "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
        "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
        .redirectErrorStream(true).start();
    String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (keytool.waitFor() != 0) {
      throw new IOException("keytool failed: " + output);
    }
  }

  public static void main(String[] args) throws Exception {
    KmsServer server = new KmsServer(Integer.parseInt(args[0]), new File(args[1]));
    for (int i = 2; i < args.length; i++) {
      server.createKey(args[i]);
    }
    System.out.println("KMS stand-in on 127.0.0.1:" + server.getPort() + ", trust store " + server.getKeyStore());
  }
}
