package org.apache.hudi.sink.hbase.converter;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;

/**
 * The implementation of {@link HBaseRowConverter} converts the input Hudi data structure {@link RowData}
 * to the output HBase data structure {@link RowData}. Also provides a reverse HBase data structure
 * {@link GenericRowData} to output Hudi data structure {@link RowData}.
 * This implementation uses the partition fields followed by the original Hudi key fields as the HBase row key.
 * For a row key prefixed by a hash of these fields please use {@link HashHBaseRowConverter}.
 */
public class SimpleHBaseRowConverter extends HBaseRowConverter {

  public SimpleHBaseRowConverter(Configuration hoodieConf, DataType hoodieDataType) {
    super(hoodieConf, hoodieDataType);
  }

  @Override
  public RowData toHBaseRowData(RowData hoodieRow) {
    // Returns the shared reuse row; callers must consume it before the next call.
    for (int i = 0; i < hbaseKeyFieldsIndexes.length; i++) {
      int hoodieInd = hbaseKeyFieldsIndexes[i];
      hbaseRowReuse.setField(i, fieldGetters[hoodieInd].getFieldOrNull(hoodieRow));
    }
    for (int i = 0; i < hbaseFamilyColumnsIndexes.length; i++) {
      int hoodieInd = hbaseFamilyColumnsIndexes[i];
      hbaseFamilyReuse.setField(i, fieldGetters[hoodieInd].getFieldOrNull(hoodieRow));
    }
    // The family row occupies the slot right after the key fields.
    hbaseRowReuse.setField(hbaseKeyFieldsIndexes.length, hbaseFamilyReuse);
    return hbaseRowReuse;
  }

  @Override
  protected RowData toHoodieRowData(GenericRowData hbaseRow, GenericRowData hoodieRow) {
    // Key fields fill positions 0 to n - 1 and the family row sits at n, mirroring toHBaseRowData.
    GenericRowData hbaseFamilyRow = (GenericRowData) hbaseRow.getRow(hbaseKeyFieldsIndexes.length, hbaseFamilyColumnsIndexes.length);
    for (int i = 0; i < hbaseKeyFieldsIndexes.length; i++) {
      int hoodieInd = hbaseKeyFieldsIndexes[i];
      hoodieRow.setField(hoodieInd, hbaseRow.getField(i));
    }
    for (int i = 0; i < hbaseFamilyColumnsIndexes.length; i++) {
      int hoodieInd = hbaseFamilyColumnsIndexes[i];
      hoodieRow.setField(hoodieInd, hbaseFamilyRow.getField(i));
    }
    return hoodieRow;
  }
}
