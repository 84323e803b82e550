/*
 * Builds partition paths for Flink rows under hidden partitioning, where each path segment is the
 * output of a configured transform applied to a partition column value. The factory parses the
 * partitioning rule into transform descriptors and hands them to the base key generator. Both
 * getPartitionPath overloads then funnel into one private routine that walks those transforms in
 * order.
 */
package org.apache.hudi.sink.bulk;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.RowType;
import org.apache.hudi.common.partition.transform.TransformInfo;
import org.apache.hudi.common.partition.utils.HiddenPartitionUtils;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.PartitionPathEncodeUtils;
import org.apache.hudi.configuration.FlinkOptions;
import org.apache.hudi.configuration.OptionsResolver;
import org.apache.hudi.keygen.ComplexAvroKeyGenerator;
import org.apache.hudi.keygen.constant.KeyGeneratorOptions;
import org.apache.hudi.keygen.constant.KeyGeneratorType;

/**
 * Key generator for {@link RowData} to support hidden partitioning
 */
public final class HiddenPartitionRowDataKeyGen extends RowDataKeyGen {
  private static final long serialVersionUID = 1L;

  /**
   * Parsed partitioning rule, one entry per path segment; its order fixes both the segment order
   * and which projected value each transform receives.
   */
  private final List<TransformInfo> transformInfos;

  private HiddenPartitionRowDataKeyGen(
      Option<String> recordKeyFields,
      String partitionFields,
      RowType rowType,
      boolean hiveStylePartitioning,
      boolean encodePartitionPath,
      boolean consistentLogicalTimestampEnabled,
      List<TransformInfo> transformInfos,
      boolean hasComplexRecordKey) {
    super(recordKeyFields, partitionFields, rowType, hiveStylePartitioning, encodePartitionPath, consistentLogicalTimestampEnabled,
        Option.empty(), hasComplexRecordKey);
    this.transformInfos = transformInfos;
  }

  /**
   * The Avro schema is ignored; the path depends only on the row and the stored transforms.
   */
  @Override
  public String getPartitionPath(RowData rowData, Schema schema) {
    return getPartitionPath(rowData);
  }

  @Override
  public String getPartitionPath(RowData rowData) {
    return getPartitionPath(rowData, this.transformInfos, true, this.hiveStylePartitioning, this.encodePartitionPath);
  }

  /**
   * Computes the partition path of a row based on the partitioning rules.
   * @param frmData  - Data record
   * @param transformInfos - List of transformation rules, each describing how to derive a partition column
   * @param shouldApply - Unused
   * @param hivePartition -
   * `true` meaning enables prefixing each partition path with `columnName=`.
   * `false` meaning only leaf values.
   * @param urlEncode - Whether to escape the transformed values
   * @return a partition string for the given record.
   */
  private String getPartitionPath(RowData frmData, List<TransformInfo> transformInfos, boolean shouldApply, boolean hivePartition,
                                  boolean urlEncode) {
    StringBuilder fullPartitionPath = new StringBuilder();
    // Projected partition values are consumed one per transform, in sequence, so the projection
    // must yield at least as many values as there are transforms or iter.next() throws
    // NoSuchElementException.
    Iterator<Object> iter = Arrays.stream(partitionPathProjection.projectAsJavaValues(frmData)).iterator();

    for (TransformInfo transformInfo : transformInfos) {
      // The separator goes only between segments, so the result has no leading or trailing slash
      // and is empty when the transform list is empty.
      if (fullPartitionPath.length() != 0) {
        fullPartitionPath.append('/');
      }

      String transformOut = transformInfo.transformToPath(iter.next());
      String fieldPrefix = "";
      if (hivePartition) {
        // In hive style the column name is always escaped, whatever urlEncode says.
        fieldPrefix = PartitionPathEncodeUtils.escapePathName(transformInfo.getColumnName()) + '=';
      }

      // A null or empty transform result maps to the default partition marker, which is appended
      // unescaped; e.g. hive style with columns a and b whose transforms give "7" and null yields
      // a=7/b=__HIVE_DEFAULT_PARTITION__.
      if (transformOut == null || transformOut.isEmpty()) {
        fullPartitionPath.append(fieldPrefix).append("__HIVE_DEFAULT_PARTITION__");
      } else {
        if (urlEncode) {
          transformOut = PartitionPathEncodeUtils.escapePathName(transformOut);
        }
        fullPartitionPath.append(fieldPrefix).append(transformOut);
      }
    }
    return fullPartitionPath.toString();
  }

  /**
   * Creates a {@link HiddenPartitionRowDataKeyGen} from the given configuration.
   */
  public static RowDataKeyGen instance(Configuration conf, RowType rowType) {
    boolean consistentLogicalTimestampEnabled = OptionsResolver.isConsistentLogicalTimestampEnabled(conf);
    List<TransformInfo> transformInfos = HiddenPartitionUtils.parsePartitionRule(conf.getString(FlinkOptions.HIDDEN_PARTITIONING_RULE));
    // The complex record key applies when either the key generator type or the key generator class
    // names the complex generator, and only while the legacy record key option is on, which
    // defaults to true when unset.
    boolean hasComplexRecordKey = (conf.get(FlinkOptions.KEYGEN_TYPE).equals(KeyGeneratorType.COMPLEX.name())
        || conf.get(FlinkOptions.KEYGEN_CLASS_NAME).equals(ComplexAvroKeyGenerator.class.getName()))
        && conf.getBoolean(KeyGeneratorOptions.USE_LEGACY_RECORD_KEY.key(), true);

    // Partition fields are the transform column names joined by commas in rule order, which keeps
    // them aligned with the order getPartitionPath walks the transforms.
    return new HiddenPartitionRowDataKeyGen(
        Option.of(conf.getString(FlinkOptions.RECORD_KEY_FIELD)),
        transformInfos.stream().map(TransformInfo::getColumnName).collect(Collectors.joining(",")),
        rowType,
        conf.getBoolean(FlinkOptions.HIVE_STYLE_PARTITIONING),
        conf.getBoolean(FlinkOptions.URL_ENCODE_PARTITIONING),
        consistentLogicalTimestampEnabled,
        transformInfos,
        hasComplexRecordKey);
  }
}
