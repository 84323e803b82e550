/*
 * Builds the extra Kafka client properties for the commit callback from Hudi config. Compression
 * type is set in every case, and the rest depends on the authentication flag. When that flag is
 * true, it copies the security protocol and SASL mechanism, builds a JAAS login line if a
 * mechanism is given, and sets the key and value serializer classes when they are present. An
 * "authenticate.enable" marker is "true" when the JAAS line is set and "false" when authentication
 * is off or unset. When authentication is on but no mechanism is given, the marker is absent.
 */
package org.apache.hudi.utilities.callback.kafka.utils;

import java.util.Properties;

import org.apache.hudi.common.config.HoodieConfig;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.utilities.callback.kafka.HoodieWriteCommitKafkaCallbackConfig;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.config.SaslConfigs;

public class KafkaExtraConfigUtils {
    /**
     * get kafka extra properties
     *
     * @param hoodieConfig hoodie config
     * @return kafka extra properties
     */
    public static Properties getKafkaExtraProperties(HoodieConfig hoodieConfig) {
        Properties properties = new Properties();
        properties.put(ProducerConfig.COMPRESSION_TYPE_CONFIG,
            hoodieConfig.getString(HoodieWriteCommitKafkaCallbackConfig.COMPRESSION_TYPE));

        // authentication enabled
        if (hoodieConfig.getBoolean(HoodieWriteCommitKafkaCallbackConfig.AUTHENTICATE_ENABLE) != null
                && hoodieConfig.getBoolean(HoodieWriteCommitKafkaCallbackConfig.AUTHENTICATE_ENABLE)) {
            // setting security protocol
            properties.put(AdminClientConfig.SECURITY_PROTOCOL_CONFIG,
                    hoodieConfig.getString(HoodieWriteCommitKafkaCallbackConfig.SECURITY_PROTOCOL));
            // setting sasl mechanism
            String saslMechanism = hoodieConfig.getString(HoodieWriteCommitKafkaCallbackConfig.SASL_MECHANISM);
            properties.put(SaslConfigs.SASL_MECHANISM, saslMechanism);
            String userName = hoodieConfig.getString(HoodieWriteCommitKafkaCallbackConfig.AUTHENTICATE_USERNAME);
            String pwd = hoodieConfig.getString(HoodieWriteCommitKafkaCallbackConfig.AUTHENTICATE_PWD);
            if (!StringUtils.isNullOrEmpty(saslMechanism)) {
                String kafkaLoginModule = hoodieConfig.getString(HoodieWriteCommitKafkaCallbackConfig.KAFKA_LOGIN_MODULE);
                // Example: a login module " M " with user u and password p gives M required
                // username="u" password="p"; with the spaces around the module name trimmed.
                String configStr = String.format(kafkaLoginModule.trim() + " required username=\"%s\" password=\"%s\";",
                        userName,
                        pwd);
                properties.put(SaslConfigs.SASL_JAAS_CONFIG, configStr);
                properties.setProperty("authenticate.enable", "true");
            }

            String kafkaKeySerializerClass = hoodieConfig.getString(HoodieWriteCommitKafkaCallbackConfig.KAFKA_KEY_SERIALIZER_CLASS);
            String kafkaValueSerializerClass = hoodieConfig.getString(HoodieWriteCommitKafkaCallbackConfig.KAFKA_VALUE_SERIALIZER_CLASS);
            // The serializer classes are read only when authentication is on, and each is set only
            // when non-empty; otherwise these keys stay absent from the result.
            if (!StringUtils.isNullOrEmpty(kafkaKeySerializerClass)) {
                properties.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, kafkaKeySerializerClass);
            }

            if (!StringUtils.isNullOrEmpty(kafkaValueSerializerClass)) {
                properties.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, kafkaValueSerializerClass);
            }

        } else {
            // A missing flag counts as false, because of the null check above.
            properties.setProperty("authenticate.enable", "false");
        }
        return properties;
    }
}
