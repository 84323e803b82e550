/*
 * Synchronous HBase lookup for Hudi tables synced to HBase, which converts each HBase result row
 * back to Hudi row form before emitting it. The factory resolves the table name, builds a row
 * converter, and derives the HBase schema from the converter's data type. It maps lookup key
 * positions to row-key parts with getLookupKeyParts, which the async variant also uses. open
 * starts the parent before the converter.
 */
package org.apache.hudi.table.lookup;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.flink.connector.hbase.source.HBaseRowDataLookupFunction;
import org.apache.flink.connector.hbase.table.HBaseConnectorOptions;
import org.apache.flink.connector.hbase.table.HBaseConnectorOptionsUtil;
import org.apache.flink.connector.hbase.util.HBaseTableSchema;
import org.apache.flink.connector.hbase.util.RowKeyInfo;
import org.apache.flink.connector.hbase.util.RowKeyPart;
import org.apache.flink.connector.hbase.util.analysis.filter.FilterResult;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.table.types.DataType;
import org.apache.flink.util.Preconditions;
import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.configuration.FlinkOptions;
import org.apache.hudi.sink.hbase.converter.HBaseRowConverter;

/**
 * Lookup function for Hoodie rows stored in HBase.
 */
public class HoodieHBaseLookupFunction extends HBaseRowDataLookupFunction {

  private final HBaseRowConverter hBaseRowConverter;
  /**
   * True only when neither caching nor batching is enabled. Only then are rows built with
   * toReusedHoodieRowData; otherwise each result goes through toHoodieRowData.
   */
  private final boolean reuseHoodieRow;

  private HoodieHBaseLookupFunction(Configuration configuration,
                                    String hTableName,
                                    HBaseTableSchema hTableSchema,
                                    List<RowKeyPart> lookupKeys,
                                    FilterResult filterResult,
                                    String nullStringLiteral,
                                    HBaseRowConverter hBaseRowConverter,
                                    boolean isCachingEnabled,
                                    boolean isBatchingEnabled,
                                    int maxRetryTimes) {
    super(configuration, hTableName, hTableSchema, lookupKeys, filterResult, nullStringLiteral, maxRetryTimes, true);
    this.reuseHoodieRow = !isCachingEnabled && !isBatchingEnabled;
    this.hBaseRowConverter = hBaseRowConverter;
  }

  @Override
  public void open(FunctionContext context) throws Exception {
    super.open(context);
    this.hBaseRowConverter.open();
  }

  @Override
  protected void collect(RowData resultRow) {
    // Every row the parent emits passes through the converter first. The parent's rows must be
    // GenericRowData, or the cast fails.
    super.collect(convertToHoodieRow(resultRow));
  }

  private RowData convertToHoodieRow(RowData hbaseRow) {
    return this.reuseHoodieRow
        ? this.hBaseRowConverter.toReusedHoodieRowData((GenericRowData) hbaseRow)
        : this.hBaseRowConverter.toHoodieRowData((GenericRowData) hbaseRow);
  }

  /**
   * The caching and batching flags only decide how result rows are converted. The HBase connection
   * settings come from getHbaseTableConfiguration.
   */
  public static HoodieHBaseLookupFunction instance(
      org.apache.flink.configuration.Configuration hoodieConf,
      DataType hoodieDataType,
      int[] hoodieKeys,
      boolean isCachingEnabled,
      boolean isBatchingEnabled) {

    // Get table name.
    String hbaseTableName = hoodieConf.getOptional(FlinkOptions.HBASE_SYNC_TABLE_NAME)
        .orElse(hoodieConf.get(FlinkOptions.TABLE_NAME));

    // HBase row converter for table lookup operations, conversions between Flink and HBase format.
    HBaseRowConverter hBaseRowConverter =
        HBaseRowConverter.bySyncRowKeyMode(hoodieConf, hoodieDataType);
    // The schema follows the converter's HBase data type rather than hoodieDataType.
    DataType hbaseRowType = hBaseRowConverter.getHbaseDataType();

    // Get HBase configuration parameters.
    org.apache.flink.configuration.Configuration hbaseConf = HBaseRowConverter.getHbaseTableConfiguration(hoodieConf);

    HBaseTableSchema hBaseTableSchema = HBaseTableSchema.fromDataType(hbaseRowType);

    // Map the lookup keys to the parts of the HBase row key.
    List<RowKeyPart> lookupKeyParts = getLookupKeyParts(
        Arrays.stream(hoodieKeys).boxed().collect(Collectors.toList()),
        Arrays.stream(hBaseRowConverter.getHbaseKeyFieldsIndexes()).boxed().collect(Collectors.toList()),
        hBaseTableSchema,
        hBaseRowConverter);
    hBaseRowConverter.enhanceLookupRowKeyParts(lookupKeyParts);

    // A null filter result is passed. The null-string literal and the retry limit are read from
    // the HBase configuration built from the Hudi options.
    return new HoodieHBaseLookupFunction(
        HBaseConnectorOptionsUtil.getHBaseConfiguration(hbaseConf),
        hbaseTableName,
        hBaseTableSchema,
        lookupKeyParts,
        null,
        hbaseConf.get(HBaseConnectorOptions.NULL_STRING_LITERAL),
        hBaseRowConverter,
        isCachingEnabled,
        isBatchingEnabled,
        hbaseConf.get(HBaseConnectorOptions.LOOKUP_MAX_RETRIES));
  }

  /**
   * Maps each Hudi lookup field index to the HBase row-key part that holds it, keeping the order
   * of hoodieLookupKeys. An empty key list yields an empty list.
   */
  public static List<RowKeyPart> getLookupKeyParts(List<Integer> hoodieLookupKeys,
                                                   List<Integer> hbaseKeyToHoodieFieldsMapping,
                                                   HBaseTableSchema hBaseTableSchema,
                                                   HBaseRowConverter rowConverter) {
    RowKeyInfo rowKeyInfo = hBaseTableSchema.getRowKeyInfo();

    // hbase key to hoodie lookup keys: allow only key fields lookups and partition fields lookups.
    Preconditions.checkState(hbaseKeyToHoodieFieldsMapping.containsAll(hoodieLookupKeys),
        "Hoodie lookup via HBase can be performed only on key fields and partition fields.");

    // For lookup field i, the code finds the position of i in the mapping list, taking any match
    // if i is repeated. The precondition guarantees that a match exists. For example, lookup keys
    // [3] with mapping [0, 3] give position 1, which the converter then translates to an HBase
    // schema index.
    return hoodieLookupKeys.stream()
        .mapToInt(i -> i).map(
            i -> IntStream.range(0, hbaseKeyToHoodieFieldsMapping.size())
                .filter(ind -> hbaseKeyToHoodieFieldsMapping.get(ind) == i).findAny()
                .orElseThrow(IllegalStateException::new))
        .mapToObj(ind -> {
          RowKeyPart keyPart = rowKeyInfo.findBySchemaIndex(
              rowConverter.transformHbaseKeyIndex(ind));
          // A translated index with no row-key part in the HBase schema aborts setup. The message
          // reports the position in the mapping list, not the translated index.
          if (keyPart == null) {
            throw new IllegalStateException(
                String.format("Key index %d doesn't exist in HBase connector table schema.", ind));
          }
          return keyPart;
        })
        .collect(Collectors.toList());

  }
}
