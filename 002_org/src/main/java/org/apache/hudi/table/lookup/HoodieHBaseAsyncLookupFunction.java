/*
 * Creates an asynchronous HBase lookup for Hudi tables synced to HBase. The static factory
 * resolves the HBase table name, builds a row converter from the Hudi configuration, and derives
 * the HBase schema from the converter's data type. It then maps the Hudi lookup key positions to
 * row-key parts through the synchronous lookup's helper before constructing the function. open
 * starts the parent first and the converter after it.
 */
package org.apache.hudi.table.lookup;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.flink.connector.hbase.table.HBaseConnectorOptions;
import org.apache.flink.connector.hbase.table.HBaseConnectorOptionsUtil;
import org.apache.flink.connector.hbase.util.HBaseTableSchema;
import org.apache.flink.connector.hbase.util.RowKeyPart;
import org.apache.flink.connector.hbase.util.analysis.filter.FilterResult;
import org.apache.flink.connector.hbase2.source.HBaseRowDataAsyncLookupFunction;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.table.types.DataType;
import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.configuration.FlinkOptions;
import org.apache.hudi.sink.hbase.converter.HBaseRowConverter;

/**
 * Async lookup function for Hoodie rows stored in HBase.
 */
public class HoodieHBaseAsyncLookupFunction extends HBaseRowDataAsyncLookupFunction {

  /**
   * The converter built in the factory supplies the HBase schema and the row-key mapping, and it
   * is opened together with the function.
   */
  private final HBaseRowConverter hBaseRowConverter;

  private HoodieHBaseAsyncLookupFunction(Configuration configuration,
                                         String hTableName,
                                         HBaseTableSchema hbaseTableSchema,
                                         List<RowKeyPart> lookupKeys,
                                         FilterResult filterResult,
                                         String nullStringLiteral,
                                         HBaseRowConverter hBaseRowConverter,
                                         int maxRetryTimes) {
    super(configuration, hTableName, hbaseTableSchema, lookupKeys, filterResult, nullStringLiteral, maxRetryTimes);
    this.hBaseRowConverter = hBaseRowConverter;
  }

  @Override
  public void open(FunctionContext context) {
    super.open(context);
    this.hBaseRowConverter.open();
  }

  /**
   * Fails with IllegalStateException, through getLookupKeyParts, when a lookup key is not one of
   * the converter's HBase key fields.
   */
  public static HoodieHBaseAsyncLookupFunction instance(
      org.apache.flink.configuration.Configuration hoodieConf,
      DataType hoodieDataType,
      int[] hoodieKeys) {

    // Get table name.
    String hbaseTableName = hoodieConf.getOptional(FlinkOptions.HBASE_SYNC_TABLE_NAME)
        .orElse(hoodieConf.get(FlinkOptions.TABLE_NAME));

    // HBase row converter for table lookup operations, conversions between Flink and HBase format.
    HBaseRowConverter hBaseRowConverter =
        HBaseRowConverter.bySyncRowKeyMode(hoodieConf, hoodieDataType);
    // The HBase-side data type comes from the converter rather than from hoodieDataType, so the
    // schema below follows the converter's sync row-key mode.
    DataType hbaseRowType = hBaseRowConverter.getHbaseDataType();

    // Get HBase configuration parameters.
    org.apache.flink.configuration.Configuration hbaseConf = HBaseRowConverter.getHbaseTableConfiguration(hoodieConf);

    HBaseTableSchema hBaseTableSchema = HBaseTableSchema.fromDataType(hbaseRowType);

    // Map the lookup keys to the parts of the HBase row key.
    List<RowKeyPart> lookupKeyParts = HoodieHBaseLookupFunction.getLookupKeyParts(
        Arrays.stream(hoodieKeys).boxed().collect(Collectors.toList()),
        Arrays.stream(hBaseRowConverter.getHbaseKeyFieldsIndexes()).boxed().collect(Collectors.toList()),
        hBaseTableSchema,
        hBaseRowConverter);
    // Any adjustment the converter makes has to happen in place, because the same list is then
    // handed to the function.
    hBaseRowConverter.enhanceLookupRowKeyParts(lookupKeyParts);

    // The filter result is passed as null. The null-string literal and the retry limit come from
    // the HBase configuration derived from the Hudi options.
    return new HoodieHBaseAsyncLookupFunction(
        HBaseConnectorOptionsUtil.getHBaseConfiguration(hbaseConf),
        hbaseTableName,
        hBaseTableSchema,
        lookupKeyParts,
        null,
        hbaseConf.get(HBaseConnectorOptions.NULL_STRING_LITERAL),
        hBaseRowConverter,
        hbaseConf.get(HBaseConnectorOptions.LOOKUP_MAX_RETRIES));
  }
}
