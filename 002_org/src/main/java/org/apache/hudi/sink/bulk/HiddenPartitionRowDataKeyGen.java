/*
 * Key generator for Flink RowData whose partition path comes from hidden partition transforms
 * rather than raw field values: each row is converted to an Avro GenericRecord with the source
 * schema, and the parsed transform rules are applied to that record. Record key handling is
 * inherited from RowDataKeyGen. instance reads the record key, partition fields, hive-style and
 * URL-encoding flags, the timestamp option and the hidden partition rule from the Flink
 * configuration, and builds the converter once.
 */
package org.apache.hudi.sink.bulk;

import java.util.List;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.RowType;
import org.apache.hudi.common.partition.transform.TransformInfo;
import org.apache.hudi.common.partition.utils.HiddenPartitionUtils;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.configuration.FlinkOptions;
import org.apache.hudi.configuration.OptionsResolver;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.hudi.util.RowDataToAvroConverters;
import org.apache.hudi.util.StreamerUtil;

public final class HiddenPartitionRowDataKeyGen extends RowDataKeyGen {
  private static final long serialVersionUID = 1L;
  private final List<TransformInfo> transformInfos;
  private final Schema avroSchema;
  private final RowDataToAvroConverters.RowDataToAvroConverter converter;
  private final boolean hiveStylePartitioning;
  private final boolean encodePartitionPath;

  private HiddenPartitionRowDataKeyGen(
      Option<String> recordKeys,
      String partitionFields,
      RowType rowType,
      boolean hiveStylePartitioning,
      boolean encodePartitionPath,
      boolean consistentLogicalTimestampEnabled,
      List<TransformInfo> transformInfos,
      Schema avroSchema,
      RowDataToAvroConverters.RowDataToAvroConverter converter) {
    // The superclass gets an empty Option as its final argument. hiveStylePartitioning and
    // encodePartitionPath are also kept here because getPartitionPath passes them on directly.
    super(recordKeys, partitionFields, rowType, hiveStylePartitioning, encodePartitionPath, consistentLogicalTimestampEnabled, Option.empty());
    this.transformInfos = transformInfos;
    this.avroSchema = avroSchema;
    this.converter = converter;
    this.hiveStylePartitioning = hiveStylePartitioning;
    this.encodePartitionPath = encodePartitionPath;
  }

  @Override
  public String getPartitionPath(RowData rowData) {
    // A new Avro record is built for every row, so each call pays for a full row conversion. The
    // cast relies on the converter producing a GenericRecord for this row type.
    GenericRecord gr = (GenericRecord) this.converter.convert(avroSchema, rowData);
    return HiddenPartitionUtils.getPartitionPath(gr, transformInfos, true, this.hiveStylePartitioning, this.encodePartitionPath);
  }


  public static RowDataKeyGen instance(Configuration conf, RowType rowType) {
    Schema avroSchema = StreamerUtil.getSourceSchema(conf);
    RowDataToAvroConverters.RowDataToAvroConverter converter = RowDataToAvroConverters.createConverter(rowType);
    boolean consistentLogicalTimestampEnabled = OptionsResolver.isConsistentLogicalTimestampEnabled(conf);
    // The rule is read with a null default, so an unset option passes null to parsePartitionRule.
    List<TransformInfo> transformInfos = HiddenPartitionUtils.parsePartitionRule(conf.getString(HiddenPartitionUtils.HIDDEN_PARTITIONING_RULE.key(), null));

    return new HiddenPartitionRowDataKeyGen(Option.of(conf.getString(FlinkOptions.RECORD_KEY_FIELD)),
        conf.getString(FlinkOptions.PARTITION_PATH_FIELD), rowType,
        conf.getBoolean(FlinkOptions.HIVE_STYLE_PARTITIONING),
        conf.getBoolean(FlinkOptions.URL_ENCODE_PARTITIONING),
        consistentLogicalTimestampEnabled,
        transformInfos,
        avroSchema,
        converter);
  }
}
