/*
 * Stand-in for Hudi's Kafka commit callback settings (hudi-utilities, which no registry serves).
 * Only the settings that the program's callback classes read, plus the broker and topic that the
 * producer needs; unset settings fall back to the defaults below.
 */
package org.apache.hudi.utilities.callback.kafka;

import java.util.Properties;

import org.apache.hudi.common.config.ConfigProperty;
import org.apache.hudi.common.config.HoodieConfig;

/**
 * Hudi's own class also has a partition setting under the same prefix. It is absent here, so no
 * code that reads it can run against this stub.
 */
public class HoodieWriteCommitKafkaCallbackConfig extends HoodieConfig {

  public static final String CALLBACK_PREFIX = "hoodie.write.commit.callback.kafka.";

  public static final ConfigProperty<String> BOOTSTRAP_SERVERS = ConfigProperty
      .key(CALLBACK_PREFIX + "bootstrap.servers")
      .noDefaultValue()
      .withDocumentation("Kafka brokers that the commit callback sends to.");

  public static final ConfigProperty<String> TOPIC = ConfigProperty
      .key(CALLBACK_PREFIX + "topic")
      .noDefaultValue()
      .withDocumentation("Kafka topic that the commit callback sends to.");

  public static final ConfigProperty<String> ACKS = ConfigProperty
      .key(CALLBACK_PREFIX + "acks")
      .defaultValue("all")
      .withDocumentation("Producer acks.");

  public static final ConfigProperty<Integer> RETRIES = ConfigProperty
      .key(CALLBACK_PREFIX + "retries")
      .defaultValue(3)
      .withDocumentation("Producer retries.");

  public static final ConfigProperty<Integer> METRIC_CACHE_CAPACITY = ConfigProperty
      .key(CALLBACK_PREFIX + "metric.cache.capacity")
      .defaultValue(1000)
      .withDocumentation("How many monitor metrics wait in the local queue before the oldest is dropped.");

  public static final ConfigProperty<String> COMPRESSION_TYPE = ConfigProperty
      .key(CALLBACK_PREFIX + "compression.type")
      .defaultValue("none")
      .withDocumentation("Producer compression type.");

  public static final ConfigProperty<Boolean> AUTHENTICATE_ENABLE = ConfigProperty
      .key(CALLBACK_PREFIX + "authenticate.enable")
      .defaultValue(false)
      .withDocumentation("Whether the producer logs in to the brokers.");

  public static final ConfigProperty<String> SECURITY_PROTOCOL = ConfigProperty
      .key(CALLBACK_PREFIX + "security.protocol")
      .defaultValue("SASL_PLAINTEXT")
      .withDocumentation("Security protocol used when authentication is on.");

  public static final ConfigProperty<String> SASL_MECHANISM = ConfigProperty
      .key(CALLBACK_PREFIX + "sasl.mechanism")
      .defaultValue("PLAIN")
      .withDocumentation("SASL mechanism used when authentication is on.");

  public static final ConfigProperty<String> KAFKA_LOGIN_MODULE = ConfigProperty
      .key(CALLBACK_PREFIX + "login.module")
      .defaultValue("org.apache.kafka.common.security.plain.PlainLoginModule")
      .withDocumentation("JAAS login module used when authentication is on.");

  public static final ConfigProperty<String> AUTHENTICATE_USERNAME = ConfigProperty
      .key(CALLBACK_PREFIX + "authenticate.username")
      .noDefaultValue()
      .withDocumentation("User name for the login.");

  public static final ConfigProperty<String> AUTHENTICATE_PWD = ConfigProperty
      .key(CALLBACK_PREFIX + "authenticate.password")
      .noDefaultValue()
      .withDocumentation("Password for the login.");

  public static final ConfigProperty<String> KAFKA_KEY_SERIALIZER_CLASS = ConfigProperty
      .key(CALLBACK_PREFIX + "key.serializer.class")
      .noDefaultValue()
      .withDocumentation("Key serializer that replaces the string serializer when authentication is on.");

  public static final ConfigProperty<String> KAFKA_VALUE_SERIALIZER_CLASS = ConfigProperty
      .key(CALLBACK_PREFIX + "value.serializer.class")
      .noDefaultValue()
      .withDocumentation("Value serializer that replaces the string serializer when authentication is on.");

  private HoodieWriteCommitKafkaCallbackConfig(Properties props) {
    super(props);
  }

  /**
   * The given settings with the defaults above filled in where they are unset.
   */
  public static HoodieWriteCommitKafkaCallbackConfig from(Properties props) {
    Properties copy = new Properties();
    copy.putAll(props);
    HoodieWriteCommitKafkaCallbackConfig config = new HoodieWriteCommitKafkaCallbackConfig(copy);
    config.setDefaults(HoodieWriteCommitKafkaCallbackConfig.class.getName());
    return config;
  }
}
