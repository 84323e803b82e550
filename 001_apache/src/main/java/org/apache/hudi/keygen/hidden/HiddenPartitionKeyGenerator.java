/*
 * Adapts any KeyGenerator into a BuiltinKeyGenerator. The constructor takes the wrapped
 * generator's config for the superclass and builds a single HiddenPartitionAvroKeyGenerator around
 * it. Every key, key-field and partition-path call is then forwarded to that instance.
 */
package org.apache.hudi.keygen.hidden;

import java.util.List;

import org.apache.avro.generic.GenericRecord;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.keygen.BuiltinKeyGenerator;
import org.apache.hudi.keygen.KeyGenerator;

/**
 * Key generator that delegates to a HiddenPartitionAvroKeyGenerator.
 */
public final class HiddenPartitionKeyGenerator extends BuiltinKeyGenerator {

  private final HiddenPartitionAvroKeyGenerator hiddenPartitionAvroKeyGenerator;

  public HiddenPartitionKeyGenerator(final KeyGenerator keyGenerator) {
    // The superclass reads the wrapped generator's config, so both share the same properties.
    super(keyGenerator.getConfig());

    this.hiddenPartitionAvroKeyGenerator = new HiddenPartitionAvroKeyGenerator(keyGenerator);
  }

  @Override
  public List<String> getRecordKeyFields() {
    return hiddenPartitionAvroKeyGenerator.getRecordKeyFields();
  }

  @Override
  public List<String> getPartitionPathFields() {
    return hiddenPartitionAvroKeyGenerator.getPartitionPathFields();
  }

  @Override
  public HoodieKey getKey(GenericRecord record) {
    return hiddenPartitionAvroKeyGenerator.getKey(record);
  }

  public String getRecordKey(GenericRecord record) {
    return hiddenPartitionAvroKeyGenerator.getRecordKey(record);
  }

  public String getPartitionPath(GenericRecord record) {
    return hiddenPartitionAvroKeyGenerator.getPartitionPath(record);
  }
}
