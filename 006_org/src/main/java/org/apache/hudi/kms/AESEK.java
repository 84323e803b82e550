package org.apache.hudi.kms;

import java.io.IOException;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A data key in the clear, as the KMS returns it for an encrypted key: its version name, its iv and its
 * key material. It travels between the driver and the writers as JSON (bytes in Base64).
 */
public class AESEK {
  private static final ObjectMapper MAPPER = new ObjectMapper()
      .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
      .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

  private String versionName;
  private byte[] iv;
  private byte[] material;

  private AESEK() {
  }

  public AESEK(String versionName, byte[] iv, byte[] material) {
    this.versionName = versionName;
    this.iv = iv;
    this.material = material;
  }

  public String getVersionName() {
    return versionName;
  }

  public byte[] getIv() {
    return iv;
  }

  public byte[] getMaterial() {
    return material;
  }

  public String toJson() throws JsonProcessingException {
    return MAPPER.writeValueAsString(this);
  }

  public static Object fromJsonString(String json, Class<?> clazz) throws IOException {
    return MAPPER.readValue(json, clazz);
  }
}
