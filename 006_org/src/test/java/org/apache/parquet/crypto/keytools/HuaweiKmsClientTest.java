/*
 * Starts an HTTPS key server on a free loopback port with key k1 and points the JVM trust store at
 * the server's key store, so the client's default trust manager accepts it. Each test builds
 * options with KmsHelper.setUpEncryptionParameters, fetches key material with getEncryptionMap,
 * and copies both into a Hadoop Configuration. The first test writes and reads a Parquet file with
 * an encrypted column and footer, then checks that readers without the right keys fail. The second
 * checks that a key id shared by two columns is replaced by one common value, and that unknown
 * keys and reserved columns are rejected.
 */
package org.apache.parquet.crypto.keytools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hudi.exception.HoodieEncryptionException;
import org.apache.hudi.exception.HoodieException;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.kms.KmsServer;

/**
 * KmsHelper trades key ids for encrypted keys at the KMS stand-in (HTTPS on loopback) and resolves them
 * back; the crypto factory it names (parquet's properties-driven one) then loads HuaweiKmsClient by class
 * name to wrap and unwrap the file's keys.
 */
public class HuaweiKmsClientTest {
  private static final MessageType SCHEMA =
      MessageTypeParser.parseMessageType("message t { required int32 id; required binary secret (UTF8); }");

  @TempDir
  static File dir;
  private static KmsServer kms;

  @BeforeAll
  static void startKms() throws Exception {
    // Port 0 lets the server pick a free port, which userOptions reads back through getPort.
    kms = new KmsServer(0, dir);
    kms.createKey("k1");
    // These properties are set before any TLS connection, so the default trust store loaded for
    // the client holds the server's certificate.
    System.setProperty("javax.net.ssl.trustStore", kms.getKeyStore().getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", KmsServer.STORE_PASSWORD);
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
  }

  @AfterAll
  static void stopKms() {
    kms.close();
  }

  private static Map<String, String> userOptions(String columnKeys) {
    Map<String, String> options = new HashMap<>();
    options.put(KmsHelper.ENCRYPTION_COLUMN_KEYS, columnKeys);
    // The instance URL is host and port only, without a scheme.
    options.put(KmsHelper.PARQUET_KMS_INSTANCE_URL, "127.0.0.1:" + kms.getPort());
    return options;
  }

  private static Configuration conf(Map<String, String> options) {
    // Passing false skips the default resources, so only the options given here are set.
    Configuration conf = new Configuration(false);
    options.forEach(conf::set);
    KmsHelper.KMS_CACHE_CLEAR.forEach(conf::set);
    return conf;
  }

  private static List<String> read(Path file, Configuration conf) throws Exception {
    List<String> rows = new ArrayList<>();
    try (ParquetReader<Group> reader = ParquetReader.builder(new GroupReadSupport(), file).withConf(conf).build()) {
      // Reads until null, collecting id=secret for each row, so reading fails whenever the secret
      // column cannot be decrypted.
      for (Group g = reader.read(); g != null; g = reader.read()) {
        rows.add(g.getInteger("id", 0) + "=" + g.getString("secret", 0));
      }
    }
    return rows;
  }

  @Test
  void writesAndReadsAnEncryptedParquetFile() throws Exception {
    // The spec k1:secret means key k1 encrypts column secret; id is listed among the columns but
    // gets no key.
    Map<String, String> options = KmsHelper.setUpEncryptionParameters(
        userOptions("k1:secret"), Arrays.asList("id", "secret"), Collections.emptyList());
    assertEquals(HuaweiPropertiesDrivenCryptoFactory.class.getName(), options.get(KmsHelper.CRYPTO_FACTORY_CLASS));
    assertEquals(HuaweiKmsClient.class.getName(), options.get(KmsHelper.ENCRYPTION_KMS_CLIENT_CLASS));
    assertEquals("k1:secret", options.get(KmsHelper.ENCRYPTION_COLUMN_KEY_IDS));
    // The options only name key ids; getEncryptionMap adds the key-material entries, which must go
    // into the same configuration the writer uses.
    Map<String, String> keys = KmsHelper.getEncryptionMap(options);
    Map<String, String> all = new HashMap<>(options);
    all.putAll(keys);
    Configuration conf = conf(all);

    Path file = new Path(new File(dir, "encrypted.parquet").toURI());
    SimpleGroupFactory groups = new SimpleGroupFactory(SCHEMA);
    try (ParquetWriter<Group> writer = ExampleParquetWriter.builder(file).withConf(conf).withType(SCHEMA).build()) {
      writer.write(groups.newGroup().append("id", 1).append("secret", "alpha"));
      writer.write(groups.newGroup().append("id", 2).append("secret", "beta"));
    }
    // Reading back with the same configuration returns both rows in write order.
    assertEquals(Arrays.asList("1=alpha", "2=beta"), read(file, conf));

    // an encrypted footer: the file ends with the magic "PARE", and without the keys it cannot be read at all
    byte[] bytes = java.nio.file.Files.readAllBytes(new File(dir, "encrypted.parquet").toPath());
    assertEquals("PARE", new String(bytes, bytes.length - 4, 4, java.nio.charset.StandardCharsets.US_ASCII));
    // A bare configuration names no crypto factory, so even the footer cannot be opened.
    assertThrows(Exception.class, () -> read(file, new Configuration(false)));
    // a reader that only needs "id" gets no data key for "secret", so its column stays closed
    Map<String, String> idOnly = new HashMap<>(options);
    // Only id is requested, and k1 covers only secret, so k1's entry holds "dump" instead of key
    // material.
    idOnly.putAll(KmsHelper.getEncryptionMap(options, Collections.singletonList("id")));
    assertEquals("dump", idOnly.get(KmsHelper.PARQUET_KMS_AES_EKS + "k1"));
    // Reading fails as a whole, because read also fetches the secret column, whose key is missing.
    assertThrows(Exception.class, () -> read(file, conf(idOnly)));
  }

  @Test
  void eachKeyIdIsAskedOnceAndUnknownKeysFail() throws Exception {
    Map<String, String> options = KmsHelper.setUpEncryptionParameters(
        userOptions("k1:a;k1:b"), Arrays.asList("a", "b"), Collections.emptyList());
    String[] entries = options.get(KmsHelper.ENCRYPTION_COLUMN_KEYS).split(";");
    assertEquals(entries[0].split(":")[0], entries[1].split(":")[0]);
    // In the column keys, k1 is replaced by another id, and both entries get the same one.
    assertNotEquals("k1", entries[0].split(":")[0]);
    // a reader that needs only "b" gets k1's data key, though k1's first entry covers only "a"
    assertNotEquals("dump", KmsHelper.getEncryptionMap(options, Collections.singletonList("b"))
        .get(KmsHelper.PARQUET_KMS_AES_EKS + "k1"));

    // The server has no key named nokey; setUpEncryptionParameters wraps the failure in a
    // HoodieException whose cause carries the server's 404 status.
    HoodieException unknown = assertThrows(HoodieException.class, () -> KmsHelper.setUpEncryptionParameters(
        userOptions("nokey:a"), Collections.singletonList("a"), Collections.emptyList()));
    assertTrue(unknown.getCause().getMessage().contains("404"), unknown.getCause().getMessage());
    // A key for the record-key column _hoodie_record_key is rejected with
    // HoodieEncryptionException.
    assertThrows(HoodieEncryptionException.class, () -> KmsHelper.setUpEncryptionParameters(
        userOptions("k1:_hoodie_record_key"), Collections.singletonList("_hoodie_record_key"), Collections.emptyList()));
  }
}
