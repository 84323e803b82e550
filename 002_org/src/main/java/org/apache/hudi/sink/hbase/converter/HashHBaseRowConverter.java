package org.apache.hudi.sink.hbase.converter;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.connector.hbase.util.HBaseTypeUtils;
import org.apache.flink.connector.hbase.util.RowKeyPart;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.LookupKeys;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.util.MathUtils;

/**
 * The implementation of {@link HBaseRowConverter} converts the input Hudi data structure {@link RowData} to
 * the output HBase data structure {@link RowData} with row key prefixed by a hash of the partition fields and
 * original Hudi key fields. Also provides a reverse HBase data structure {@link GenericRowData} to output Hudi
 * data structure {@link RowData}.
 */
public class HashHBaseRowConverter extends HBaseRowConverter {
  private static final String HBASE_HASH_FIELD_NAME = "$__hash";

  private List<RowKeyPart> lookupRowKeyParts;

  private transient GenericRowData keyFieldsRow;

  public HashHBaseRowConverter(Configuration hoodieConf, DataType hoodieDataType) {
    super(hoodieConf, hoodieDataType);
  }

  @Override
  public void open() {
    hbaseFamilyReuse = new GenericRowData(hbaseFamilyColumnsIndexes.length);
    // Two slots beyond the key fields: the hash at position 0 and the family row at the end.
    hbaseRowReuse = new GenericRowData(hbaseKeyFieldsIndexes.length + 2);
    hoodieRowReuse = new GenericRowData(hoodieDataType.getChildren().size());
    // Holds only the key values so the hash is computed over them alone, independent of the hash
    // and family slots.
    keyFieldsRow = new GenericRowData(hbaseKeyFieldsIndexes.length);
  }

  @Override
  public int transformHbaseKeyIndex(int i) {
    return i + 1;
  }

  @Override
  public void enhanceLookupRowKeyParts(List<RowKeyPart> lookupRowKeyParts) {
    RowKeyPart hashRowKeyPart = HBaseTypeUtils.keyPart(HBASE_HASH_FIELD_NAME, DataTypes.INT());
    hashRowKeyPart.setRowKeyIndex(0);
    hashRowKeyPart.setSchemaIndex(0);
    hashRowKeyPart.setOffset(0);

    // The hash part goes first so lookups build the row key in the same order as writes.
    lookupRowKeyParts.add(0, hashRowKeyPart);

    // Stored for enhanceLookupKeysValues, so this must be called before any lookup value
    // enhancement.
    this.lookupRowKeyParts = lookupRowKeyParts;
  }

  @Override
  public Object[] enhanceLookupKeysValues(Object[] lookupKeysValues) {
    // Starts at 1 to skip the hash part; lookup values hold no hash, so value i - 1 belongs to
    // part i and lands at rowKeyIndex - 1 in the key row.
    for (int i = 1; i < lookupRowKeyParts.size(); i++) {
      RowKeyPart keyPart = lookupRowKeyParts.get(i);
      keyFieldsRow.setField(keyPart.getRowKeyIndex() - 1, lookupKeysValues[i - 1]);
    }
    // Must give the same result as the write path, so keyFieldsRow has to hold the same values in
    // the same order as toHBaseRowData puts there.
    int hash = computeHash(keyFieldsRow);

    // The result is one longer, with the hash first; for values [k1, k2] it is [hash, k1, k2].
    Object[] enhancedKeyValues = new Object[lookupKeysValues.length + 1];
    enhancedKeyValues[0] = hash;
    System.arraycopy(lookupKeysValues, 0, enhancedKeyValues, 1, lookupKeysValues.length);
    return enhancedKeyValues;
  }

  @Override
  public List<LookupKeys> enhanceLookupKeys(List<LookupKeys> lookupKeys) {
    return lookupKeys.stream()
        .map(lookupKey -> {
          Object[] enhancedKeys = enhanceLookupKeysValues(lookupKey.getKeys());
          return new LookupKeys(lookupKey.getInput(), enhancedKeys);
        })
        .collect(Collectors.toList());
  }

  @Override
  protected void enhanceHbaseFields(List<DataTypes.Field> hbaseFields) {
    // Inserted after the key indexes were recorded, so it shifts HBase positions by one without
    // entering hbaseKeyFieldsIndexes.
    hbaseFields.add(0, DataTypes.FIELD(HBASE_HASH_FIELD_NAME, DataTypes.INT()));
  }

  @Override
  public RowData toHBaseRowData(RowData hoodieRow) {
    for (int i = 0; i < hbaseKeyFieldsIndexes.length; i++) {
      int ind = hbaseKeyFieldsIndexes[i];
      Object fieldValue = fieldGetters[ind].getFieldOrNull(hoodieRow);
      keyFieldsRow.setField(i, fieldValue);
      hbaseRowReuse.setField(i + 1, fieldValue);
    }
    // Derived from the key and partition values only, so equal keys always map to the same prefix.
    int hashValue = computeHash(keyFieldsRow);
    hbaseRowReuse.setField(0, hashValue);
    for (int i = 0; i < hbaseFamilyColumnsIndexes.length; i++) {
      int ind = hbaseFamilyColumnsIndexes[i];
      hbaseFamilyReuse.setField(i, fieldGetters[ind].getFieldOrNull(hoodieRow));
    }
    // Family row goes after the hash and all key fields, in the last slot.
    hbaseRowReuse.setField(hbaseKeyFieldsIndexes.length + 1, hbaseFamilyReuse);
    return hbaseRowReuse;
  }

  @Override
  protected RowData toHoodieRowData(GenericRowData hbaseRow, GenericRowData hoodieRow) {
    // Skips the hash slot; the hash is not written back to the Hudi row.
    GenericRowData hbaseFamilyRow = (GenericRowData) hbaseRow.getRow(hbaseKeyFieldsIndexes.length + 1, hbaseFamilyColumnsIndexes.length);
    for (int i = 0; i < hbaseKeyFieldsIndexes.length; i++) {
      int hoodieInd = hbaseKeyFieldsIndexes[i];
      hoodieRow.setField(hoodieInd, hbaseRow.getField(i + 1));
    }
    for (int i = 0; i < hbaseFamilyColumnsIndexes.length; i++) {
      int hoodieInd = hbaseFamilyColumnsIndexes[i];
      hoodieRow.setField(hoodieInd, hbaseFamilyRow.getField(i));
    }
    return hoodieRow;
  }

  /**
   * Computes the hash of row keys
   */
  private int computeHash(GenericRowData keyRow) {
    // Mixes a hash of the field values only (not the row kind) so nearby keys spread over the key
    // space; arrays such as binary keys are hashed by content, so equal values hash alike.
    Object[] keyFields = new Object[keyRow.getArity()];
    for (int i = 0; i < keyFields.length; i++) {
      keyFields[i] = keyRow.getField(i);
    }
    return MathUtils.murmurHash(Arrays.deepHashCode(keyFields));
  }
}
