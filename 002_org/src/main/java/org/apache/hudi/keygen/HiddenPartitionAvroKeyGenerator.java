package org.apache.hudi.keygen;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.partition.transform.TransformInfo;
import org.apache.hudi.common.partition.utils.HiddenPartitionUtils;
import org.apache.hudi.keygen.factory.HoodieAvroKeyGeneratorFactory;
import org.apache.avro.generic.GenericRecord;

/**
 * Key generator implementation that delegates the actual partition path generation to transformation logic.
 */
public final class HiddenPartitionAvroKeyGenerator extends BaseKeyGenerator {

  /**
   * Null when the wrapped generator is not a BaseKeyGenerator; every getter then falls back to
   * this class's own fields, the transforms or null.
   */
  private final BaseKeyGenerator baseKeyGenerator;
  private final List<TransformInfo> transformInfos;
  private final boolean hasTransforms;

  public HiddenPartitionAvroKeyGenerator(KeyGenerator keyGenerator) {
    super(keyGenerator.config);
    this.recordKeyFields = Collections.emptyList();
    this.baseKeyGenerator = keyGenerator instanceof BaseKeyGenerator ? (BaseKeyGenerator)keyGenerator : null;
    String partitionRule = config.getProperty(HiddenPartitionUtils.HIDDEN_PARTITIONING_RULE.key());
    // With no rule configured, the list is empty, hasTransforms is false and partitionPathFields
    // becomes empty.
    this.transformInfos = partitionRule != null ? HiddenPartitionUtils.parsePartitionRule(partitionRule) : Collections.emptyList();
    this.hasTransforms = !transformInfos.isEmpty();
    // Partition fields are the transform source columns, one per rule entry in rule order.
    this.partitionPathFields = transformInfos.stream().map(TransformInfo::getColumnName).collect(Collectors.toList());
  }

  /**
   * Used when Hudi loads this class from hoodie.datasource.write.keygenerator.class: the record key
   * comes from the generator of hoodie.datasource.write.keygenerator.type (SIMPLE when unset).
   */
  public HiddenPartitionAvroKeyGenerator(TypedProperties props) throws IOException {
    this(HoodieAvroKeyGeneratorFactory.createAvroKeyGeneratorByType(props));
  }

  @Override
  public List<String> getRecordKeyFieldNames() {
    if (baseKeyGenerator == null) {
      return recordKeyFields;
    }
    return baseKeyGenerator.getRecordKeyFieldNames();
  }

  @Override
  public List<String> getPartitionPathFields() {
    // Without transforms the wrapped generator's fields win; with transforms the transform columns
    // win even if the wrapped generator has its own.
    if (baseKeyGenerator != null && !hasTransforms) {
      return baseKeyGenerator.getPartitionPathFields();
    }
    return partitionPathFields;
  }

  @Override
  public String getRecordKey(GenericRecord record) {
    if (baseKeyGenerator != null) {
      return baseKeyGenerator.getRecordKey(record);
    }
    return null;
  }

  @Override
  public String getPartitionPath(GenericRecord record) {
    // For Avro records, we assume UTC timezone for timestamp transforms
    return getHiddenPartitionPath(record, true);
  }

  /**
   * Transforms apply with or without a wrapped BaseKeyGenerator; with neither the path is null.
   */
  public String getHiddenPartitionPath(GenericRecord record, boolean utcTimezone) {
    if (baseKeyGenerator != null || hasTransforms) {
      if (hasTransforms) {
        return HiddenPartitionUtils.getPartitionPath(
          record, transformInfos, utcTimezone, hiveStylePartitioning, encodePartitionPath);
      } else {
        return baseKeyGenerator.getPartitionPath(record);
      }
    }
    return null;
  }
}
