/*
 * Builds a Flink row type with a string key and a millisecond timestamp, and configures the
 * hidden-partitioning rule year(ts), bucket(id, 4) with Hive-style paths. For each of three rows
 * it checks that HiddenPartitionRowDataKeyGen derives the same partition path that
 * HiddenPartitionUtils computes from the equivalent Avro record. It also checks that path against
 * a fixed expectation.
 */
package org.apache.hudi.sink.bulk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.types.logical.RowType;
import org.apache.hudi.common.partition.transform.TransformInfo;
import org.apache.hudi.common.partition.utils.HiddenPartitionUtils;
import org.apache.hudi.configuration.FlinkOptions;
import org.apache.hudi.util.AvroSchemaConverter;
import org.junit.jupiter.api.Test;

class HiddenPartitionRowDataKeyGenTest {

  @Test
  void partitionPathsOfRowsFollowTheHiddenPartitioningRule() {
    RowType rowType = (RowType) DataTypes.ROW(DataTypes.FIELD("id", DataTypes.STRING().notNull()),
        DataTypes.FIELD("ts", DataTypes.TIMESTAMP(3).notNull())).notNull().getLogicalType();
    // The Avro schema is derived from the same row type, so the key generator and the Avro path
    // share field definitions.
    Schema schema = AvroSchemaConverter.convertToSchema(rowType);
    Configuration conf = new Configuration();
    conf.setString(FlinkOptions.SOURCE_AVRO_SCHEMA, schema.toString());
    conf.setString(FlinkOptions.RECORD_KEY_FIELD, "id");
    conf.setBoolean(FlinkOptions.HIVE_STYLE_PARTITIONING, true);
    conf.setString(HiddenPartitionUtils.HIDDEN_PARTITIONING_RULE.key(), "year(ts), bucket(id, 4)");
    RowDataKeyGen keyGen = HiddenPartitionRowDataKeyGen.instance(conf, rowType);
    List<TransformInfo> rule = HiddenPartitionUtils.parsePartitionRule("year(ts), bucket(id, 4)");
    // Each expected path joins the year of ts and the bucket of id in rule order, written as
    // field=value. For example, the first row, stamped in 2024, gives ts=2024.
    List<String> expected = Arrays.asList("ts=2024/id=2", "ts=2023/id=1", "ts=2021/id=0");
    String[][] rows = {{"k42", "2024-03-05T10:15:30Z"}, {"k3", "2023-07-01T12:00:00Z"}, {"k2", "2021-12-31T23:59:59Z"}};
    for (int i = 0; i < rows.length; i++) {
      Instant ts = Instant.parse(rows[i][1]);
      GenericRecord record = new GenericData.Record(schema);
      record.put("id", rows[i][0]);
      // The Avro record takes the timestamp as epoch milliseconds, while the row gets a
      // TimestampData built from the same Instant, so both sides see one moment.
      record.put("ts", ts.toEpochMilli());
      String path = keyGen.getPartitionPath(GenericRowData.of(StringData.fromString(rows[i][0]), TimestampData.fromInstant(ts)));
      assertEquals(HiddenPartitionUtils.getPartitionPath(record, rule, true, true, false), path);
      assertEquals(expected.get(i), path);
    }
  }
}
