/*
 * Keeps one embedded ZooKeeper and one single-broker Kafka cluster for the test JVM. get() creates
 * them on first use and registers a shutdown hook that stops them. The constructor starts
 * ZooKeeper first because the broker connects to it through zookeeper.connect. The broker listens
 * on a port the OS picks, which is read back after startup into bootstrapServers. Each read()
 * consumes a topic from its start under a new consumer group.
 */
package org.apache.hudi.utilities.callback;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.server.embedded.ZooKeeperServerEmbedded;
import scala.Option;

/**
 * One ZooKeeper and one Kafka broker on loopback for the whole test run, started on first use and
 * stopped when the test JVM ends.
 */
public final class LocalKafka {
  /**
   * Null until the first get(), and only set under get()'s lock.
   */
  private static LocalKafka instance;

  private final ZooKeeperServerEmbedded zooKeeper;
  private final KafkaServer broker;
  private final String bootstrapServers;

  private LocalKafka() throws Exception {
    // Each instance gets its own temporary directory, holding the ZooKeeper data and the Kafka
    // logs side by side.
    File dir = Files.createTempDirectory("local-kafka").toFile();
    Properties zkProps = new Properties();
    zkProps.setProperty("clientPort", String.valueOf(freePort()));
    zkProps.setProperty("clientPortAddress", "127.0.0.1");
    zkProps.setProperty("admin.enableServer", "false");
    zooKeeper = ZooKeeperServerEmbedded.builder().baseDir(Files.createDirectories(new File(dir, "zk").toPath())).configuration(zkProps).build();
    zooKeeper.start();

    Properties props = new Properties();
    props.setProperty("broker.id", "0");
    props.setProperty("zookeeper.connect", zooKeeper.getConnectionString());
    // Port 0 lets the OS choose the listener port; boundPort reads it after startup.
    props.setProperty("listeners", "PLAINTEXT://127.0.0.1:0");
    props.setProperty("log.dirs", new File(dir, "kafka").getPath());
    // With a single broker, the internal offsets and transaction topics cannot have more than one
    // replica, so their replication factor and minimum ISR are set to 1.
    props.setProperty("offsets.topic.replication.factor", "1");
    props.setProperty("offsets.topic.num.partitions", "1");
    props.setProperty("transaction.state.log.replication.factor", "1");
    props.setProperty("transaction.state.log.min.isr", "1");
    // A delay of 0 lets a new consumer group get its partitions without the default wait before
    // the first rebalance.
    props.setProperty("group.initial.rebalance.delay.ms", "0");
    props.setProperty("num.partitions", "1");
    // The tests' topics, such as commit-metrics, are created when first used.
    props.setProperty("auto.create.topics.enable", "true");
    broker = new KafkaServer(new KafkaConfig(props), Time.SYSTEM, Option.empty(), false);
    broker.startup();
    // Read after startup, once the listener is bound.
    bootstrapServers = "127.0.0.1:" + broker.boundPort(ListenerName.normalised("PLAINTEXT"));
  }

  /**
   * Synchronized, so concurrent first calls still create only one instance and one hook.
   */
  public static synchronized LocalKafka get() throws Exception {
    if (instance == null) {
      instance = new LocalKafka();
      Runtime.getRuntime().addShutdownHook(new Thread(instance::stop));
    }
    return instance;
  }

  public String bootstrapServers() {
    return bootstrapServers;
  }

  /** The values on the topic, read from the start until {@code count} arrived or the time is up. */
  public List<String> read(String topic, int count, Duration timeout) {
    Properties props = new Properties();
    props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
    // A random group has no committed offsets, so "earliest" applies and every read starts from
    // the beginning of the topic, seeing earlier records again.
    props.put(ConsumerConfig.GROUP_ID_CONFIG, UUID.randomUUID().toString());
    props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
    props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
    List<String> values = new ArrayList<>();
    long end = System.currentTimeMillis() + timeout.toMillis();
    try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props)) {
      consumer.subscribe(Collections.singletonList(topic));
      // Stops once count values have arrived or the deadline has passed. One poll can add several
      // records, so the list may hold more than count. A poll can block up to 200 ms, so the loop
      // may run slightly past the deadline. On timeout, fewer values are returned and the caller's
      // assertion reports it.
      while (values.size() < count && System.currentTimeMillis() < end) {
        for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(200))) {
          values.add(record.value());
        }
      }
    }
    return values;
  }

  /**
   * Stops the broker and waits for it before closing the ZooKeeper it is registered in.
   */
  private void stop() {
    broker.shutdown();
    broker.awaitShutdown();
    zooKeeper.close();
  }

  /**
   * Returns a loopback port that was free while the socket held it; the socket is closed before
   * the caller binds the port.
   */
  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }
}
