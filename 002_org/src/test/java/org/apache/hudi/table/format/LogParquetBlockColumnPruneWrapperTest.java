/*
 * Creates a merge-on-read table with precombine field ts, and a read state whose full row is the
 * metadata fields plus id, name and ts, with only name required. No
 * LogParquetBlockColumnPruneWrapper is offered until the log block format is parquet. Once it is,
 * the pruned schema keeps three metadata fields, the precombine field and the required column. The
 * wrapper also maps positions between the full and pruned layouts.
 */
package org.apache.hudi.table.format;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.flink.table.types.logical.BigIntType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.VarCharType;
import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.avro.HoodieAvroUtils;
import org.apache.hudi.common.config.HoodieStorageConfig;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.hadoop.fs.HadoopFSUtils;
import org.apache.hudi.table.format.mor.MergeOnReadTableState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogParquetBlockColumnPruneWrapperTest {

  @TempDir
  Path dir;

  @Test
  void prunesToTheMetaAndPrecombineFieldsAndTheRequiredColumnsOnlyForParquetLogBlocks() throws Exception {
    HoodieTableMetaClient metaClient = HoodieTableMetaClient.withPropertyBuilder().setTableType(HoodieTableType.MERGE_ON_READ)
        .setTableName("t").setPreCombineField("ts").initTable(HadoopFSUtils.getStorageConf(new Configuration()), dir.toString());
    // addMetadataFields puts the five Hudi metadata fields first: commit time, seqno, record key,
    // partition path and file name take positions 0 to 4. id, name and ts follow at 5, 6 and 7.
    Schema schema = HoodieAvroUtils.addMetadataFields(new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"r\",\"fields\":["
        + "{\"name\":\"id\",\"type\":\"string\"},{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"ts\",\"type\":\"long\"}]}"));
    // Every field maps to VARCHAR except ts, which maps to BIGINT, so the row type matches the
    // Avro schema field by field.
    LogicalType[] types = schema.getFields().stream()
        .map(f -> f.name().equals("ts") ? new BigIntType() : new VarCharType(VarCharType.MAX_LENGTH)).toArray(LogicalType[]::new);
    RowType rowType = RowType.of(types, schema.getFields().stream().map(Schema.Field::name).toArray(String[]::new));
    RowType required = RowType.of(new LogicalType[] {new VarCharType(VarCharType.MAX_LENGTH)}, new String[] {"name"});
    MergeOnReadTableState state = new MergeOnReadTableState(rowType, required, schema.toString(), schema.toString(),
        Collections.emptyList(), new String[] {"id"});

    assertFalse(LogParquetBlockColumnPruneWrapper.getInstance(metaClient, state, false).isPresent());
    metaClient.getTableConfig().setValue(HoodieStorageConfig.LOGFILE_DATA_BLOCK_FORMAT, "parquet");
    LogParquetBlockColumnPruneWrapper wrapper = LogParquetBlockColumnPruneWrapper.getInstance(metaClient, state, false).get();
    assertEquals(Arrays.asList("_hoodie_commit_time", "_hoodie_partition_path", "_hoodie_record_key", "ts", "name"),
        wrapper.getPrunedSchema().getFields().stream().map(Schema.Field::name).collect(Collectors.toList()));
    int name = schema.getField("name").pos();
    // name sits at position 6 in the full schema and at 4 in the pruned one.
    assertArrayEquals(new int[] {4}, wrapper.getPrunedPos(new int[] {name}));
    // Gives each pruned field's position in the full schema: commit time 0, partition path 3,
    // record key 2, then ts at 7 and name at 6.
    assertArrayEquals(new int[] {0, 3, 2, schema.getField("ts").pos(), name}, wrapper.getParquetRequiredPos());
    assertEquals(5, wrapper.getPrunedRowType().getFieldCount());
  }
}
