/*
 * Builds the callback config from empty properties and from a full set of authentication,
 * compression and serializer keys. For each, it checks the producer properties that
 * KafkaExtraConfigUtils derives.
 */
package org.apache.hudi.utilities.callback.kafka.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Properties;

import org.apache.hudi.utilities.callback.kafka.HoodieWriteCommitKafkaCallbackConfig;
import org.junit.jupiter.api.Test;

/**
 * The producer settings that the commit callback adds for compression and for a login to the
 * brokers.
 */
public class TestKafkaExtraConfigUtils {

  @Test
  public void loginSettingsOnlyWhenAuthenticationIsOn() {
    // With no keys set, the defaults apply: compression none, authenticate.enable false, and
    // neither sasl.jaas.config nor security.protocol.
    Properties plain = KafkaExtraConfigUtils.getKafkaExtraProperties(
        HoodieWriteCommitKafkaCallbackConfig.from(new Properties()));
    assertEquals("none", plain.get("compression.type"));
    assertEquals("false", plain.get("authenticate.enable"));
    assertFalse(plain.containsKey("sasl.jaas.config"));
    assertFalse(plain.containsKey("security.protocol"));

    Properties props = new Properties();
    props.setProperty("hoodie.write.commit.callback.kafka.compression.type", "gzip");
    props.setProperty("hoodie.write.commit.callback.kafka.authenticate.enable", "true");
    props.setProperty("hoodie.write.commit.callback.kafka.authenticate.username", "writer");
    props.setProperty("hoodie.write.commit.callback.kafka.authenticate.password", "secret");
    // The login module name is given with spaces around it. The expected JAAS text has it trimmed
    // and followed by required and the quoted user name and password.
    props.setProperty("hoodie.write.commit.callback.kafka.login.module", " org.example.LoginModule ");
    props.setProperty("hoodie.write.commit.callback.kafka.value.serializer.class", "org.example.ValueSerializer");
    Properties login = KafkaExtraConfigUtils.getKafkaExtraProperties(HoodieWriteCommitKafkaCallbackConfig.from(props));
    assertEquals("gzip", login.get("compression.type"));
    // SASL_PLAINTEXT with the PLAIN mechanism is expected only in the authenticated case.
    assertEquals("SASL_PLAINTEXT", login.get("security.protocol"));
    assertEquals("PLAIN", login.get("sasl.mechanism"));
    assertEquals("org.example.LoginModule required username=\"writer\" password=\"secret\";", login.get("sasl.jaas.config"));
    assertEquals("true", login.get("authenticate.enable"));
    // The configured value serializer appears as value.serializer, and no key.serializer is added
    // when none is configured.
    assertEquals("org.example.ValueSerializer", login.get("value.serializer"));
    assertFalse(login.containsKey("key.serializer"));
  }
}
