/*
 * Builds and applies a two-way mapping between a Hudi row and an HBase row whose key fields come
 * first and whose remaining columns are nested in one column-family row. The constructor derives
 * the HBase schema and the key and family index arrays; subclasses then use these arrays with the
 * field getters to copy values in either direction. The reuse rows are transient, so open() must
 * run, after deserialization too, before any conversion. Static helpers pick a subclass from the
 * configured row key mode and extract the prefixed HBase options.
 */
package org.apache.hudi.sink.hbase.converter;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.connector.hbase.util.RowKeyPart;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.LookupKeys;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.hudi.configuration.FlinkOptions;

/**
 * The implementation of {@link HBaseRowConverter} converts the input Hudi data structure {@link RowData} to
 * the output HBase data structure {@link RowData}. Also provides a reverse HBase data structure
 * {@link GenericRowData} to output Hudi data structure {@link RowData}.
 */
public abstract class HBaseRowConverter implements Serializable {

  public static final String HBASE_OPTIONS_PREFIX = "hbase.";
  // Hudi
  protected final DataType hoodieDataType;
  protected final DataType hbaseDataType;
  /**
   * One getter per Hudi field, indexed by Hudi position, so getFieldOrNull yields null for null
   * fields instead of failing.
   */
  protected final RowData.FieldGetter[] fieldGetters;

  /**
   * Hudi positions of the HBase key fields in HBase key order, set inside createHBaseDataType
   * during construction.
   */
  protected int[] hbaseKeyFieldsIndexes;
  /**
   * Hudi positions of the columns nested in the family row, in Hudi schema order.
   */
  protected int[] hbaseFamilyColumnsIndexes;

  protected final Configuration hoodieConf;

  protected transient GenericRowData hbaseFamilyReuse;
  protected transient GenericRowData hbaseRowReuse;
  protected transient GenericRowData hoodieRowReuse;

  public HBaseRowConverter(Configuration hoodieConf, DataType hoodieDataType) {
    this.hoodieConf = hoodieConf;
    this.hoodieDataType = hoodieDataType;
    // Runs before fieldGetters is set and calls the subclass hook enhanceHbaseFields while the
    // subclass's own fields are still unset.
    this.hbaseDataType = createHBaseDataType();
    RowType hoodieRowType = (RowType) hoodieDataType.getLogicalType();
    this.fieldGetters = IntStream.range(0, hoodieRowType.getFieldCount())
        .mapToObj(i -> RowData.createFieldGetter(hoodieRowType.getTypeAt(i), i))
        .toArray(RowData.FieldGetter[]::new);
  }

  /**
   * Converts Hudi {@link RowData} to HBase {@link RowData}
   */
  public abstract RowData toHBaseRowData(RowData hoodieRow);

  /**
   * Converts HBase {@link GenericRowData} to Hudi {@link RowData}
   */
  public RowData toHoodieRowData(GenericRowData hbaseRow) {
    // Needs open() to have run, since the arity is read from hoodieRowReuse.
    return toHoodieRowData(hbaseRow, new GenericRowData(hoodieRowReuse.getArity()));
  }

  public RowData toReusedHoodieRowData(GenericRowData hbaseRow) {
    // The returned row is shared and is overwritten by the next call.
    return toHoodieRowData(hbaseRow, hoodieRowReuse);
  }

  /**
   * Converts HBase {@link GenericRowData} to Hudi {@link RowData}
   * @param hbaseRow received HBase row to convert
   * @param hoodieRow output Hudi row
   * @return return output Hudi row for chain calls
   */
  protected abstract RowData toHoodieRowData(GenericRowData hbaseRow, GenericRowData hoodieRow);

  public DataType getHbaseDataType() {
    return hbaseDataType;
  }

  public int[] getHbaseKeyFieldsIndexes() {
    return hbaseKeyFieldsIndexes;
  }

  public void open() {
    hbaseFamilyReuse = new GenericRowData(hbaseFamilyColumnsIndexes.length);
    // Key fields plus one trailing slot for the family row; with 2 key fields the arity is 3.
    hbaseRowReuse = new GenericRowData(hbaseKeyFieldsIndexes.length + 1);
    hoodieRowReuse = new GenericRowData(hoodieDataType.getChildren().size());
  }

  /**
   * Maps a key position to its HBase field position; the identity here, shifted by subclasses that
   * prepend fields.
   */
  public int transformHbaseKeyIndex(int i) {
    return i;
  }

  public void enhanceLookupRowKeyParts(List<RowKeyPart> lookupRowKeyParts) {
  }

  public Object[] enhanceLookupKeysValues(Object[] lookupKeysValues) {
    return lookupKeysValues;
  }

  public List<LookupKeys> enhanceLookupKeys(List<LookupKeys> lookupKeys) {
    return lookupKeys;
  }

  protected void enhanceHbaseFields(List<DataTypes.Field> hbaseFields) {
  }

  private DataType createHBaseDataType() {
    String hoodieKeyField = hoodieConf.get(FlinkOptions.RECORD_KEY_FIELD);
    String hoodiePartitionField = hoodieConf.getString(FlinkOptions.PARTITION_PATH_FIELD);
    // Empty entries are dropped, so an empty option gives an empty list and "a,,b" gives [a, b].
    List<String> keyFields = Arrays.stream(hoodieKeyField.split(","))
        .filter(field -> !field.isEmpty())
        .collect(Collectors.toList());
    List<String> partitionFields = Arrays.stream(hoodiePartitionField.split(","))
        .filter(field -> !field.isEmpty())
        .collect(Collectors.toList());

    RowType hoodieRowType = (RowType) hoodieDataType.getLogicalType();
    List<DataType> fieldTypes = hoodieDataType.getChildren();

    // Partition fields come first, then key fields, each in Hudi schema order. For fields (id,
    // name, dt, age) with key "id" and partition "dt": key fields [dt, id], indexes [2, 0].
    List<DataTypes.Field> hbaseFields = hoodieRowType.getFields().stream()
        .filter(field -> partitionFields.contains(field.getName()))
        .map(field -> DataTypes.FIELD(field.getName(), fieldTypes.get(hoodieRowType.getFieldIndex(field.getName()))))
        .collect(Collectors.toList());

    hoodieRowType.getFields().stream()
        .filter(field -> keyFields.contains(field.getName()))
        .map(field -> DataTypes.FIELD(field.getName(), fieldTypes.get(hoodieRowType.getFieldIndex(field.getName()))))
        .forEach(hbaseFields::add); // to ensure that key fields are in the row key

    // Taken before the hook so that any field it inserts has no Hudi index here.
    hbaseKeyFieldsIndexes = hbaseFields.stream()
        .mapToInt(field -> hoodieRowType.getFieldIndex(field.getName()))
        .toArray();

    enhanceHbaseFields(hbaseFields); // hook for subclasses, e.g. to insert the hash field

    // Every field that is neither key nor partition goes into the family; in the example, name and
    // age with indexes [1, 3].
    List<DataTypes.Field> hbaseFamilyColumns = hoodieRowType.getFields().stream()
        .filter(field -> !keyFields.contains(field.getName()) && !partitionFields.contains(field.getName()))
        .map(field -> DataTypes.FIELD(field.getName(), fieldTypes.get(hoodieRowType.getFieldIndex(field.getName()))))
        .collect(Collectors.toList());

    hbaseFamilyColumnsIndexes = hbaseFamilyColumns.stream()
        .mapToInt(field -> hoodieRowType.getFieldIndex(field.getName()))
        .toArray();
    String hbaseFamilyName = hoodieConf.get(FlinkOptions.HBASE_SYNC_FAMILY);

    // The family row is always last, giving ROW<dt, id, family ROW<name, age>> in the example.
    hbaseFields.add(DataTypes.FIELD(hbaseFamilyName, DataTypes.ROW(hbaseFamilyColumns)));

    return DataTypes.ROW(hbaseFields);
  }

  public static Configuration getHbaseTableConfiguration(Configuration conf) {
    Configuration hbaseConfiguration = new Configuration();
    Map<String, String> options = conf.toMap();
    // Keeps only keys with the "hbase." prefix and strips it, so "hbase.a.b" becomes "a.b".
    options.keySet().stream()
        .filter(key -> key.startsWith(HBASE_OPTIONS_PREFIX))
        .forEach(key -> {
          String value = options.get(key);
          String subKey = key.substring(HBASE_OPTIONS_PREFIX.length());
          hbaseConfiguration.setString(subKey, value);
        });
    return hbaseConfiguration;
  }

  public static HBaseRowConverter bySyncRowKeyMode(Configuration conf, DataType hoodieDataType) {
    // parse throws IllegalArgumentException for a title that matches no mode.
    HBaseSyncRowKeyMode rowKeyMode = HBaseSyncRowKeyMode.parse(conf.get(FlinkOptions.HBASE_SYNC_ROW_KEY));
    switch (rowKeyMode) {
      case SIMPLE:
        return new SimpleHBaseRowConverter(conf, hoodieDataType);
      case HASH:
        return new HashHBaseRowConverter(conf, hoodieDataType);
      default:
        throw new IllegalArgumentException("Unsupported Hbase sync row key mode - " + rowKeyMode);
    }
  }
}
