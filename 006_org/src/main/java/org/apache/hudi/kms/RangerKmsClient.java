/*
 * Talks to a key server over the Hadoop KMS REST interface and wraps keys locally with AES-GCM.
 * getEncryptEk asks the server to generate one encrypted data key for the entity's key id.
 * getRealEK, called directly or inside a user's doAs, sends that key back for decryption and
 * yields an AESEK. encrypt and decrypt then wrap and unwrap key bytes with that AESEK's material.
 * Every server request goes through call, which builds the URL from the entity's host and port and
 * names the current Hadoop user. With TLS on, init must run before any request, because call
 * refuses to connect without the socket factory init builds.
 */
package org.apache.hudi.kms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hudi.exception.HoodieEncryptionException;

/**
 * Client of a Ranger KMS (the Hadoop KMS REST protocol, /kms/v1): asks it for encrypted data keys of a
 * master key and has it decrypt them; wraps and unwraps Parquet keys locally (AES-GCM) with a decrypted
 * data key. Requests name the caller's Hadoop user.
 */
public class RangerKmsClient {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * Used for both the connect and the read timeout, so a server that accepts a connection but
   * never answers fails after one minute instead of blocking the writer.
   */
  private static final int TIMEOUT_MILLIS = 60_000;
  /**
   * decrypt also uses this length as the size of the prefix it strips, so changing it makes keys
   * wrapped earlier unreadable.
   */
  private static final int GCM_NONCE_LENGTH = 12;
  /**
   * The cipher appends a 16-byte tag, so a wrapped key is 12 + key length + 16 bytes before
   * Base64; for example a 16-byte key wraps to 44 bytes, which is 60 Base64 characters.
   */
  private static final int GCM_TAG_BITS = 128;
  /**
   * One generator for all instances, used only to draw nonces.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private final KmsEntity kmsEntity;
  private final KerberosEntity kerberosEntity;
  private final boolean useSsl;
  /**
   * Null until init runs with TLS on, and stays null when useSsl is false.
   */
  private SSLSocketFactory sslSocketFactory;

  /**
   * @param useSsl talk to the KMS over TLS, with the trust manager and protocol of the kerberos entity.
   */
  public RangerKmsClient(KmsEntity kmsEntity, KerberosEntity kerberosEntity, boolean useSsl) {
    this.kmsEntity = kmsEntity;
    this.kerberosEntity = kerberosEntity;
    this.useSsl = useSsl;
  }

  public void init() throws GeneralSecurityException {
    if (useSsl) {
      // The protocol name comes from the kerberos entity, so getInstance throws
      // NoSuchAlgorithmException if that name is not a protocol the JVM supports.
      SSLContext context = SSLContext.getInstance(kerberosEntity.getProtocol());
      // No key managers are given, so the client presents no certificate of its own and only the
      // entity's trust manager judges the server; the null randomness takes the default source.
      context.init(null, new TrustManager[] {kerberosEntity.getTrustManager()}, null);
      sslSocketFactory = context.getSocketFactory();
    }
  }

  public KmsEntity getKmsEntity() {
    return kmsEntity;
  }

  /**
   * A new data key of the entity's master key, encrypted by the KMS.
   */
  public EncryptEk getEncryptEk() throws IOException {
    // The key id is URL-encoded so that a name with special characters stays one path segment;
    // even with num_keys=1 the answer is a JSON array, hence the check below.
    JsonNode keys = call("GET", "key/" + encode(kmsEntity.getKeyId()) + "/_eek?eek_op=generate&num_keys=1", null);
    // Without this check an empty or non-array answer would fail later on a missing element or
    // field instead of naming the key id.
    if (!keys.isArray() || keys.size() == 0) {
      throw new HoodieEncryptionException("kms returned no encrypted key for " + kmsEntity.getKeyId());
    }
    JsonNode key = keys.get(0);
    // The iv and material stay the Base64 strings the server sent; getRealEK decodes them.
    return new EncryptEk(key.get("versionName").asText(), key.get("iv").asText(),
        key.get("encryptedKeyVersion").get("material").asText());
  }

  /**
   * The data key of an encrypted key, decrypted by the KMS with the entity's master key.
   */
  public AESEK getRealEK(EncryptEk encryptEk) throws IOException {
    Map<String, String> body = new HashMap<>();
    body.put("name", kmsEntity.getKeyId());
    body.put("iv", encryptEk.getIv());
    body.put("material", encryptEk.getMaterial());
    // The decrypt request is addressed by the version name, while the body repeats the key id
    // together with the encrypted iv and material.
    JsonNode key = call("POST", "keyversion/" + encode(encryptEk.getVersionName()) + "/_eek?eek_op=decrypt", body);
    // The URL-safe alphabet is used for both the iv and the returned material; the standard
    // decoder would reject '-' and '_'.
    Base64.Decoder decoder = Base64.getUrlDecoder();
    // The result pairs the encrypted key's version and decoded iv with the decrypted material.
    return new AESEK(encryptEk.getVersionName(), decoder.decode(encryptEk.getIv()),
        decoder.decode(key.get("material").asText()));
  }

  /**
   * As getRealEK, asked as the given user.
   */
  public AESEK getRealEKWithUgi(EncryptEk encryptEk, UserGroupInformation ugi) throws IOException, InterruptedException {
    // The request runs as ugi, so the getCurrentUser call inside call puts that user into
    // user.name.
    return ugi.doAs((PrivilegedExceptionAction<AESEK>) () -> getRealEK(encryptEk));
  }

  /**
   * Wraps a key with the data key: AES-GCM, a random nonce in front, Base64.
   */
  public String encrypt(byte[] keyBytes, AESEK aesek) throws GeneralSecurityException {
    byte[] nonce = new byte[GCM_NONCE_LENGTH];
    RANDOM.nextBytes(nonce);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The length of the material picks AES-128, -192 or -256; any other length makes init throw
    // InvalidKeyException.
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesek.getMaterial(), "AES"), new GCMParameterSpec(GCM_TAG_BITS, nonce));
    byte[] sealed = cipher.doFinal(keyBytes);
    // The layout is nonce followed by ciphertext and tag, which decrypt splits at
    // GCM_NONCE_LENGTH.
    byte[] wrapped = new byte[nonce.length + sealed.length];
    System.arraycopy(nonce, 0, wrapped, 0, nonce.length);
    System.arraycopy(sealed, 0, wrapped, nonce.length, sealed.length);
    return Base64.getEncoder().encodeToString(wrapped);
  }

  /**
   * Reverses encrypt: the first 12 bytes are the nonce and the rest is ciphertext with its tag; a
   * wrong data key or any altered byte makes doFinal throw AEADBadTagException.
   */
  public byte[] decrypt(String wrappedKey, AESEK aesek) throws GeneralSecurityException {
    // Uses the standard Base64 alphabet to match encrypt, not the URL-safe one used for the KMS
    // answers.
    byte[] wrapped = Base64.getDecoder().decode(wrappedKey);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesek.getMaterial(), "AES"),
        new GCMParameterSpec(GCM_TAG_BITS, wrapped, 0, GCM_NONCE_LENGTH));
    return cipher.doFinal(wrapped, GCM_NONCE_LENGTH, wrapped.length - GCM_NONCE_LENGTH);
  }

  private JsonNode call(String method, String path, Object body) throws IOException {
    // The user is read on every request, so a request made inside doAs names the doAs user.
    String user = UserGroupInformation.getCurrentUser().getShortUserName();
    // Adds user.name with '&' when the path already carries a query and with '?' otherwise; for
    // example generating a key for k1 as user u1 requests
    // /kms/v1/key/k1/_eek?eek_op=generate&num_keys=1&user.name=u1.
    URL url = new URL((useSsl ? "https" : "http") + "://" + kmsEntity.getKmsIp() + ":" + kmsEntity.getKmsPort()
        + "/kms/v1/" + path + (path.contains("?") ? "&" : "?") + "user.name=" + encode(user));
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    if (useSsl) {
      // Enforces the call order: with TLS on, init must have run first.
      if (sslSocketFactory == null) {
        throw new IllegalStateException("kms client is not initialized");
      }
      ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
    }
    connection.setConnectTimeout(TIMEOUT_MILLIS);
    connection.setReadTimeout(TIMEOUT_MILLIS);
    connection.setRequestMethod(method);
    connection.setRequestProperty("Accept", "application/json");
    try {
      if (body != null) {
        // Output is turned on only when there is a body, as for the decrypt POST; the GET requests
        // send nothing.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
          MAPPER.writeValue(out, body);
        }
      }
      int status = connection.getResponseCode();
      // Any status outside 2xx, including 404 for an unknown key, becomes a
      // HoodieEncryptionException carrying the method, the path, the status and the server's error
      // text.
      if (status < 200 || status >= 300) {
        InputStream error = connection.getErrorStream();
        // getErrorStream can be null when the server sent no body, and then the message stays
        // empty.
        String message = error == null ? "" : new String(readAll(error), StandardCharsets.UTF_8);
        throw new HoodieEncryptionException(String.format("kms %s %s failed with %d: %s", method,
            url.getPath(), status, message));
      }
      try (InputStream in = connection.getInputStream()) {
        return MAPPER.readTree(in);
      }
    } finally {
      // Runs on both success and failure, after the response has been read or the error thrown.
      connection.disconnect();
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    // Closes the stream after reading it, which here is the error stream.
    try (InputStream stream = in) {
      return stream.readAllBytes();
    }
  }

  /**
   * Uses form encoding in UTF-8, so a space becomes '+'; the same encoding serves both path
   * segments and the user name.
   */
  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }
}
