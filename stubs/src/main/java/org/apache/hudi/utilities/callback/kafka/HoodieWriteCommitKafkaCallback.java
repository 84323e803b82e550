/*
 * Stand-in for Hudi's Kafka commit callback base (hudi-utilities, which no registry serves): only
 * the members that the program calls. It builds a real Kafka producer from the callback settings
 * and the records that go to the configured topic.
 */
package org.apache.hudi.utilities.callback.kafka;

import java.lang.reflect.Method;
import java.util.Properties;

import org.apache.hudi.common.config.HoodieConfig;
import org.apache.hudi.exception.HoodieException;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

public class HoodieWriteCommitKafkaCallback {

  /**
   * The program's utility that adds compression and login settings to the producer; it ships in
   * the program, which builds after this module, so it is found by name.
   */
  private static final String EXTRA_CONFIG_UTILS =
      "org.apache.hudi.utilities.callback.kafka.utils.KafkaExtraConfigUtils";

  private static final String TABLE_NAME = "hoodie.table.name";

  private final HoodieWriteCommitKafkaCallbackConfig kafkaConfig;

  public HoodieWriteCommitKafkaCallback(HoodieConfig config) {
    this.kafkaConfig = HoodieWriteCommitKafkaCallbackConfig.from(config.getProps());
    kafkaConfig.getStringOrThrow(HoodieWriteCommitKafkaCallbackConfig.BOOTSTRAP_SERVERS,
        HoodieWriteCommitKafkaCallbackConfig.BOOTSTRAP_SERVERS.key() + " is not set");
    kafkaConfig.getStringOrThrow(HoodieWriteCommitKafkaCallbackConfig.TOPIC,
        HoodieWriteCommitKafkaCallbackConfig.TOPIC.key() + " is not set");
  }

  public KafkaProducer<String, String> createProducer(HoodieConfig config) {
    HoodieWriteCommitKafkaCallbackConfig producerConfig = HoodieWriteCommitKafkaCallbackConfig.from(config.getProps());
    Properties props = new Properties();
    props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG,
        producerConfig.getString(HoodieWriteCommitKafkaCallbackConfig.BOOTSTRAP_SERVERS));
    props.put(ProducerConfig.ACKS_CONFIG, producerConfig.getString(HoodieWriteCommitKafkaCallbackConfig.ACKS));
    props.put(ProducerConfig.RETRIES_CONFIG, producerConfig.getInt(HoodieWriteCommitKafkaCallbackConfig.RETRIES));
    props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    props.putAll(extraProperties(producerConfig));
    return new KafkaProducer<>(props);
  }

  /**
   * A record for the configured topic, keyed by the table name.
   */
  public ProducerRecord<String, String> buildProducerRecord(HoodieConfig config, String message) {
    return new ProducerRecord<>(kafkaConfig.getString(HoodieWriteCommitKafkaCallbackConfig.TOPIC),
        config.getString(TABLE_NAME), message);
  }

  private static Properties extraProperties(HoodieConfig config) {
    try {
      Method method = Class.forName(EXTRA_CONFIG_UTILS).getMethod("getKafkaExtraProperties", HoodieConfig.class);
      return (Properties) method.invoke(null, config);
    } catch (ReflectiveOperationException e) {
      throw new HoodieException("Cannot build the extra Kafka producer settings", e);
    }
  }
}
