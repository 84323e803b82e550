package org.apache.hudi.keygen;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.avro.generic.GenericRecord;
import org.apache.hudi.common.partition.transform.TransformInfo;
import org.apache.hudi.common.partition.utils.HiddenPartitionUtils;
import org.apache.hudi.common.table.HoodieTableConfig;

/**
 * Handles hidden partitioning
 * When hiddenPartitioning is off this wraps the base keygen in order to access avro specific methods
 * When hiddenPartitioning is on this generates the partition path
 */
public final class HiddenPartitionAvroKeyGenerator extends BaseKeyGenerator {
  private final BaseKeyGenerator baseKeyGenerator;
  /**
   * The hidden-partition transforms parsed from HIDDEN_PARTITIONING_RULE. The list is empty when
   * that rule is unset.
   */
  private final List<TransformInfo> transformInfos;
  private final boolean hasTransforms;

  public HiddenPartitionAvroKeyGenerator(KeyGenerator keyGenerator) {
    super(keyGenerator.config);
    // Without a BaseKeyGenerator to delegate to, there are no record key fields.
    this.recordKeyFields = Collections.emptyList();
    // A generator that is not a BaseKeyGenerator is dropped. The key methods then return an empty
    // list or null, and the partition methods only what the transforms give.
    this.baseKeyGenerator = keyGenerator instanceof BaseKeyGenerator ? (BaseKeyGenerator) keyGenerator : null;
    String partitionRule = config.getProperty(HoodieTableConfig.HIDDEN_PARTITIONING_RULE.key());

    this.transformInfos = partitionRule != null
        ? HiddenPartitionUtils.parsePartitionRule(partitionRule)
        : Collections.emptyList();
    this.hasTransforms = !transformInfos.isEmpty();
    // With transforms present, the partition fields are the transformed source columns, not the
    // wrapped generator's fields.
    this.partitionPathFields = transformInfos.stream().map(TransformInfo::getColumnName).collect(Collectors.toList());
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
    // The Avro path always computes transforms in UTC.
    return getHiddenPartitionPath(record, true);
  }

  /**
   * Transforms apply with or without a base generator. Without either, the result is null.
   */
  public String getHiddenPartitionPath(GenericRecord record, boolean utcTimezone) {
    if (baseKeyGenerator != null || hasTransforms) {
      if (hasTransforms) {
        return HiddenPartitionUtils.getPartitionPath(
            record,
            transformInfos,
            utcTimezone,
            hiveStylePartitioning,
            encodePartitionPath);
      }
      return baseKeyGenerator.getPartitionPath(record);
    }
    return null;
  }
}
