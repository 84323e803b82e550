package org.apache.hudi.keygen;

import java.io.IOException;
import java.util.List;

import org.apache.avro.generic.GenericRecord;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.keygen.factory.HoodieAvroKeyGeneratorFactory;

/**
 * Built-in key generator that delegates to {@link HiddenPartitionAvroKeyGenerator},
 * computing hidden partition paths without the UTC timezone.
 */
public final class HiddenPartitionKeyGenerator extends BuiltinKeyGenerator {
  /**
   * All logic is delegated. This class only picks the timezone flag passed to
   * getHiddenPartitionPath.
   */
  private final HiddenPartitionAvroKeyGenerator hpAvroKeyGenerator;

  public HiddenPartitionKeyGenerator(KeyGenerator keyGenerator) {
    super(keyGenerator.config);
    this.hpAvroKeyGenerator = new HiddenPartitionAvroKeyGenerator(keyGenerator);
  }

  /**
   * Used when Hudi loads this class from hoodie.datasource.write.keygenerator.class: the record key
   * comes from the generator of hoodie.datasource.write.keygenerator.type (SIMPLE when unset).
   */
  public HiddenPartitionKeyGenerator(TypedProperties props) throws IOException {
    this(HoodieAvroKeyGeneratorFactory.createAvroKeyGeneratorByType(props));
  }

  @Override
  public List<String> getRecordKeyFieldNames() {
    return hpAvroKeyGenerator.getRecordKeyFieldNames();
  }

  @Override
  public List<String> getPartitionPathFields() {
    return hpAvroKeyGenerator.getPartitionPathFields();
  }

  @Override
  public String getRecordKey(GenericRecord record) {
    return hpAvroKeyGenerator.getRecordKey(record);
  }

  @Override
  public String getPartitionPath(GenericRecord record) {
    // False is passed here, so transforms are not computed in UTC. This is unlike the Avro
    // generator's getPartitionPath.
    return hpAvroKeyGenerator.getHiddenPartitionPath(record, false);
  }
}
