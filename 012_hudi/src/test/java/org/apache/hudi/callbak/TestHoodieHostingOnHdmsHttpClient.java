/*
 * Starts one embedded ZooKeeper and one HostingServer for the whole class, then publishes the
 * service's URL config and its host:port under /hdms. It checks that HoodieHostingOnHdmsHttpClient
 * posts each message type to its URL, and that send returns false for a server whose certificate
 * the JVM does not trust. It also checks that ZKPropertiesConfiguration follows server and config
 * changes made in ZooKeeper. All tests share the server, the ZooKeeper and the JVM-wide trust
 * store properties set in startServices.
 */
package org.apache.hudi.callbak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetAddress;
import java.net.URI;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hudi.common.config.ZKPropertiesConfiguration;
import org.apache.hudi.common.model.Hoodie2HDMSMsg;
import org.apache.zookeeper.server.embedded.ZooKeeperServerEmbedded;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.hosting.HostingServer;

/**
 * The hosting-service client finds the service and its URLs in a real ZooKeeper and posts each
 * message over HTTPS to the hosting stand-in.
 */
public class TestHoodieHostingOnHdmsHttpClient {
  @TempDir
  static Path tempDir;

  /**
   * The config node's contents in properties form. The test expects each message to go to its base
   * URL plus the lower-case message type, so CREATE goes to /hosting/ddl/ + create.
   */
  private static final String URLS = "ddl.url=/hosting/ddl/\ncommit.url=/hosting/commit/\nplan.url=/hosting/plan/\n";
  private static ZooKeeperServerEmbedded zooKeeper;
  private static HostingServer hosting;

  @BeforeAll
  public static void startServices() throws Exception {
    Properties zkProps = new Properties();
    // Binding port 0 gets a free loopback port. The socket is closed at the end of the try, so
    // ZooKeeper can bind that port.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      zkProps.setProperty("clientPort", String.valueOf(socket.getLocalPort()));
    }
    // Keeps ZooKeeper on loopback, the same address the free port was taken on.
    zkProps.setProperty("clientPortAddress", "127.0.0.1");
    // Turns off ZooKeeper's admin server, so it opens no second port.
    zkProps.setProperty("admin.enableServer", "false");
    zooKeeper = ZooKeeperServerEmbedded.builder()
        .baseDir(Files.createDirectories(tempDir.resolve("zk"))).configuration(zkProps).build();
    zooKeeper.start();
    hosting = HostingServer.start();
    // the service's certificate is in the JVM's trust store
    System.setProperty("javax.net.ssl.trustStore", hosting.getKeyStore().getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", HostingServer.STORE_PASSWORD);
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

    // the hosting service registers itself and its URLs in ZooKeeper
    try (CuratorFramework curator = CuratorFrameworkFactory.newClient(zooKeeper.getConnectionString(), new RetryOneTime(100))) {
      curator.start();
      // creatingParentsIfNeeded also creates /hdms, so the server_0 node below needs no parent
      // flag.
      curator.create().creatingParentsIfNeeded().forPath("/hdms/config", URLS.getBytes(StandardCharsets.UTF_8));
      // The server registers as a child of /hdms carrying host:port text.
      // configFollowsZooKeeperChanges adds and removes server_1 in the same way.
      curator.create().forPath("/hdms/server_0", hosting.hostAndPort().getBytes(StandardCharsets.UTF_8));
    }
  }

  @AfterAll
  public static void stopServices() {
    // Stops the HTTPS server before ZooKeeper, reversing the start order.
    hosting.close();
    zooKeeper.close();
  }

  @Test
  public void messagesReachHostingService() throws Exception {
    Configuration conf = new Configuration();
    // The client finds ZooKeeper through this Hadoop key.
    conf.set("hadoop.registry.zk.quorum", zooKeeper.getConnectionString());
    HoodieHostingOnHdmsHttpClient client = new HoodieHostingOnHdmsHttpClient(FileSystem.newInstance(URI.create("file:///"), conf));

    // Three calls, one per message type. The assertions below expect the messages in this order.
    client.call(new Hoodie2HDMSMsg.Create("CREATE", "db1", "trips", "MERGE_ON_READ", "alice"));
    client.call(new Hoodie2HDMSMsg.Metric("METRIC", "db1", "trips"));
    client.call(new Hoodie2HDMSMsg.Plan("PLAN", "db1", "trips"));

    List<HostingServer.Message> messages = hosting.messages();
    // Exactly one request per call, so three in all, in call order.
    assertEquals(3, messages.size());
    assertEquals("/hosting/ddl/create", messages.get(0).getPath());
    assertEquals("/hosting/commit/metric", messages.get(1).getPath());
    assertEquals("/hosting/plan/plan", messages.get(2).getPath());
    assertEquals("hudi-kernal", messages.get(0).getHeader("X-Hudi-User"));
    // The CREATE body is JSON whose fields carry the values given to the Create message.
    JsonNode create = new ObjectMapper().readTree(messages.get(0).getBody());
    assertEquals("CREATE", create.get("msgType").asText());
    assertEquals("db1", create.get("dataBase").asText());
    assertEquals("trips", create.get("tableName").asText());
    assertEquals("MERGE_ON_READ", create.get("tableType").asText());
    assertEquals("alice", create.get("owner").asText());
  }

  @Test
  public void aServerWithAnUntrustedCertificateGetsNoMessage() throws Exception {
    // A second server with its own certificate, which the trust store set in startServices does
    // not contain.
    try (HostingServer untrusted = HostingServer.start()) {
      HoodieHostingOnHdmsHttpClient client = new HoodieHostingOnHdmsHttpClient(zooKeeper.getConnectionString());
      // A failed TLS handshake makes send return false rather than throw, and the server records
      // no message.
      assertFalse(client.send("{}", "https://" + untrusted.hostAndPort() + "/hosting/ddl/create"));
      assertTrue(untrusted.messages().isEmpty());
    }
  }

  @Test
  public void configFollowsZooKeeperChanges() throws Exception {
    ZKPropertiesConfiguration config = ZKPropertiesConfiguration.getInstance(zooKeeper.getConnectionString());
    try (CuratorFramework curator = CuratorFrameworkFactory.newClient(zooKeeper.getConnectionString(), new RetryOneTime(100))) {
      curator.start();
      // a second server registers and stops again: it is no longer handed out, and the URLs stay
      curator.create().forPath("/hdms/server_1", "127.0.0.1:1".getBytes(StandardCharsets.UTF_8));
      // Changes reach the config after the ZooKeeper write returns, so the test polls until the
      // new host appears.
      await(() -> config.getHdmsHosts().contains("127.0.0.1:1"));
      curator.delete().forPath("/hdms/server_1");
      await(() -> !config.getHdmsHosts().contains("127.0.0.1:1"));
      // Adding and removing a server leaves the URL map as it was.
      assertEquals("/hosting/ddl/", config.getDDLUrl());
      // the service turns hosting on in its config node
      curator.setData().forPath("/hdms/config", (URLS + "all.hosting.on=true\n").getBytes(StandardCharsets.UTF_8));
      await(config::hudiTableHostingOn);
    }
  }

  /**
   * Checks up to 100 times and sleeps 100 ms after each false result, so it waits about 10 seconds
   * at most. The final assert checks once more, so a condition that became true during the last
   * sleep still passes.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean());
  }
}
