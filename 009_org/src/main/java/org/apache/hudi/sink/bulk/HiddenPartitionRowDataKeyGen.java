/*
 * Builds partition paths by applying configured transforms to partition column values instead of
 * using the raw values. instance parses the transform rule from configuration. It passes the
 * transform column names, joined by commas, to the parent as the partition fields, so the parent's
 * projection yields one value per transform, in the same order. getPartitionPath walks the
 * transforms and the projected values in step. Each transform produces one path segment,
 * optionally prefixed with the column name and escaped.
 */
package org.apache.hudi.sink.bulk;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.RowType;
import org.apache.hudi.common.partition.transform.TransformInfo;
import org.apache.hudi.common.partition.utils.HiddenPartitionUtils;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.PartitionPathEncodeUtils;
import org.apache.hudi.configuration.FlinkOptions;
import org.apache.hudi.configuration.OptionsResolver;
import org.apache.hudi.keygen.constant.KeyGeneratorType;

/**
 * This KeyGen is only use for hidden partition.
 */
public final class HiddenPartitionRowDataKeyGen extends RowDataKeyGen {

  private static final long serialVersionUID = 1L;
  private final List<TransformInfo> transformInfos;

  private HiddenPartitionRowDataKeyGen(
      Option<String> recordKeyFields,
      String partitionPathFields,
      RowType rowType,
      boolean hiveStylePartitioning,
      boolean encodePartitionPath,
      boolean consistentLogicalTimestampEnabled,
      List<TransformInfo> transformInfos,
      boolean isComplexKeyGen) {
    super(recordKeyFields, partitionPathFields, rowType, hiveStylePartitioning, encodePartitionPath, consistentLogicalTimestampEnabled, Option.empty(), isComplexKeyGen);
    this.transformInfos = transformInfos;
  }

  @Override
  public String getPartitionPath(RowData rowData) {
    return getPartitionPath(
        rowData, transformInfos, true, hiveStylePartitioning, encodePartitionPath);
  }

  /**
   * Return the partition path based on the row data and transform infos.
   * @param row row data
   * @param transformInfos transform infos
   * @param utcTimezone utc timezone
   * @param hiveStylePartitioning hive style partitioning
   * @param encodePartitionPath encode partition path
   */
  private String getPartitionPath(
      RowData row,
      List<TransformInfo> transformInfos,
      boolean utcTimezone,
      boolean hiveStylePartitioning,
      boolean encodePartitionPath) {
    StringBuilder partitionPathBuilder = new StringBuilder();
    // Values follow the partition field order built from the transforms, so each values.next()
    // pairs with the current transformInfo.
    Iterator<Object> values = Arrays.stream(partitionPathProjection.projectAsValues(row)).iterator();
    for (TransformInfo transformInfo : transformInfos) {
      // Segments are joined with '/', with none before the first.
      if (partitionPathBuilder.length() != 0) {
        partitionPathBuilder.append('/');
      }
      String partitionPathField = transformInfo.transformToPath(values.next());
      String prefix = "";
      if (hiveStylePartitioning) {
        // Hive style prefixes the escaped column name and '=': column region with result eu gives
        // region=eu, and two transforms give region=eu/bucket=3.
        prefix = PartitionPathEncodeUtils.escapePathName(transformInfo.getColumnName()) + '=';
      }

      // A null or empty transform result becomes the default partition name, still with the prefix
      // and never escaped.
      if (partitionPathField == null || partitionPathField.isEmpty()) {
        partitionPathBuilder = partitionPathBuilder.append(prefix).append("__HIVE_DEFAULT_PARTITION__");
      } else {
        // Transform results are escaped when encodePartitionPath is set.
        if (encodePartitionPath) {
          partitionPathField = PartitionPathEncodeUtils.escapePathName(partitionPathField);
        }
        partitionPathBuilder.append(prefix).append(partitionPathField);
      }
    }

    return partitionPathBuilder.toString();
  }

  /**
   * The instance of the {@link HiddenPartitionRowDataKeyGen}.
   * @param conf conf
   * @param rowType row type
   */
  public static RowDataKeyGen instance(Configuration conf, RowType rowType) {
      boolean consistentLogicalTimestampEnabled = OptionsResolver.isConsistentLogicalTimestampEnabled(conf);
      List<TransformInfo> transformInfos =
          HiddenPartitionUtils.parsePartitionRule(conf.getString(FlinkOptions.HIDDEN_PARTITIONING_RULE));
      // Complex key generation applies only when the configured type string equals COMPLEX
      // exactly.
      boolean isComplexKeyGen = conf.get(FlinkOptions.KEYGEN_TYPE).equals(KeyGeneratorType.COMPLEX.name());
      return new HiddenPartitionRowDataKeyGen(
          Option.of(conf.getString(FlinkOptions.RECORD_KEY_FIELD)),
          transformInfos.stream().map(TransformInfo::getColumnName).collect(Collectors.joining(",")),
          rowType,
          conf.getBoolean(FlinkOptions.HIVE_STYLE_PARTITIONING),
          conf.getBoolean(FlinkOptions.URL_ENCODE_PARTITIONING),
          consistentLogicalTimestampEnabled, transformInfos, isComplexKeyGen
      );
  }
}
