/*
 * Builds a reduced Avro read schema for merge-on-read log blocks written as Parquet, and
 * translates column positions between the full table schema and that reduced schema. The table
 * schema is parsed once in the constructor, and the pruned schema is derived from it there. The
 * position and row-type methods then match the two schemas by field name.
 */
package org.apache.hudi.table.format;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.hudi.avro.HoodieAvroUtils;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.common.config.HoodieStorageConfig;
import org.apache.avro.Schema;
import org.apache.hudi.table.format.mor.MergeOnReadTableState;

public class LogParquetBlockColumnPruneWrapper implements Serializable {

  private static final long serialVersionUID = 1L;
  private HoodieTableMetaClient metaClient;

  MergeOnReadTableState tableState;
  private Schema tableSchema;
  private Schema prunedSchema;

  public static Option<LogParquetBlockColumnPruneWrapper> getInstance(
      HoodieTableMetaClient metaClient,
      MergeOnReadTableState mergeOnReadTableState,
      boolean withOperationField) {
    // Tables with no log block format configured default to avro, so only an explicit parquet
    // setting, in any letter case, yields a wrapper.
    boolean supportColumnPruneForLog = metaClient.getTableConfig().getStringOrDefault(
        HoodieStorageConfig.LOGFILE_DATA_BLOCK_FORMAT,
        "avro").equalsIgnoreCase("parquet");
    return supportColumnPruneForLog
           ? Option.of(new LogParquetBlockColumnPruneWrapper(metaClient, mergeOnReadTableState, withOperationField))
           : Option.empty();
  }

  private LogParquetBlockColumnPruneWrapper(HoodieTableMetaClient metaClient,
      MergeOnReadTableState mergeOnReadTableState,
      boolean withOperationField) {
    this.metaClient = metaClient;
    this.tableState = mergeOnReadTableState;
    this.tableSchema =  new Schema.Parser().parse(this.tableState.getAvroSchema());
    this.prunedSchema = initPrunedSchema(tableSchema, withOperationField);
  }

  public Schema getPrunedSchema() {
    return prunedSchema;
  }

  private Schema initPrunedSchema(Schema tableSchema, boolean withOperationField) {
    // Metadata and precombine fields are always kept, ahead of the required fields.
    List<String> mandatoryFields = new ArrayList<>();
    mandatoryFields.add(HoodieRecord.COMMIT_TIME_METADATA_FIELD);
    mandatoryFields.add(HoodieRecord.PARTITION_PATH_METADATA_FIELD);
    mandatoryFields.add(HoodieRecord.RECORD_KEY_METADATA_FIELD);
    Map<String, Schema.Field> fieldMap = tableSchema.getFields().stream()
        .collect(Collectors.toMap(f -> f.name(), f -> f));
    if (withOperationField && fieldMap.containsKey(HoodieRecord.OPERATION_METADATA_FIELD)) {
      mandatoryFields.add(HoodieRecord.OPERATION_METADATA_FIELD);
    }
    if (!StringUtils.isNullOrEmpty(metaClient.getTableConfig().getPreCombineField())) {
      mandatoryFields.add(metaClient.getTableConfig().getPreCombineField());
    }
    // A nested precombine name is cut to its root field, and names already among the required
    // fields are dropped so that no column appears twice.
    Stream<String> mandatoryRootFields = mandatoryFields
        .stream()
        .map(HoodieAvroUtils::getRootLevelFieldName)
        .filter(f -> !tableState.getRequiredRowType().getFieldNames().contains(f));
    // Mandatory fields that are not already required come first, then the required fields in query
    // order. For example, required [id, ts] with precombine ts gives commit time, partition path,
    // record key, id, ts.
    List<Schema.Field> fields = Stream.concat(mandatoryRootFields, tableState.getRequiredRowType().getFieldNames().stream())
        .collect(Collectors.toList())
        .stream()
        .map(fieldMap::get)
        .map(f -> new Schema.Field(f.name(), f.schema(), f.doc(), f.defaultVal(), f.order()))
        .collect(Collectors.toList());
    // Each field was copied above because an Avro Field that already belongs to the table schema
    // cannot be added to another record. The new record keeps the table schema's name, doc and
    // namespace.
    return Schema.createRecord(
        tableSchema.getName(), tableSchema.getDoc(),
        tableSchema.getNamespace(), tableSchema.isError(), fields);
  }

  public RowType getPrunedRowType() {
    RowType rowType = tableState.getRowType();
    List<LogicalType> prunedRowType = new ArrayList<>();
    for (int i = 0; i < rowType.getFieldCount(); i++) {
      // Kept columns follow table row-type order, not pruned-schema order, and the result carries
      // only types, so RowType.of generates the field names.
      if (prunedSchema.getField(rowType.getFieldNames().get(i)) != null) {
        prunedRowType.add(rowType.getChildren().get(i));
      }
    }
    return RowType.of(prunedRowType.toArray(new LogicalType[]{}));
  }

  public int[] getPrunedPos(int[] requiredPos) {
    return Arrays.stream(requiredPos)
        .map(f -> {
          // Maps a table position to a pruned position by name. A table field missing from the
          // pruned schema yields null here and therefore -1. With table [a,b,c] and pruned [c,a],
          // input [0,2] gives [1,0].
          Schema.Field field = prunedSchema.getField(tableSchema.getFields().get(f).name());
          return prunedSchema.getFields().indexOf(field);
        }).toArray();
  }

  public int[] getParquetRequiredPos() {
    return IntStream.range(0, prunedSchema.getFields().size())
        .map(f -> {
          // Works in the inverse direction, giving the table position of each pruned column:
          // pruned [c,a] over table [a,b,c] gives [2,0].
          Schema.Field field = tableSchema.getField(prunedSchema.getFields().get(f).name());
          return tableSchema.getFields().indexOf(field);
        }).toArray();
  }
}
