package org.apache.hudi.table.format.mow;

import org.apache.avro.generic.GenericRecord;
import org.apache.flink.table.data.RowData;
import org.apache.hudi.common.deletionvector.RoaringBitmapArray;

/**
 * The util for mow read.
 */
public class FlinkMergeOnWriteFormatUtil {

  /**
   * Get the record if its row index, parsed from the suffix of the commit seqno, is not marked in the dv.
   * @return currentRowData or null if we need to skip this row
   */
  public static <T> T getNextMowRecordBySeqNo(T rowData, int commitSeqNoRowPosition, RoaringBitmapArray dvArray) {
    if (dvArray == null || dvArray.isEmpty()) {
      return rowData;
    }
    String commitSeqnoString = getCommitString(rowData, commitSeqNoRowPosition);
    // The row position is the text after the last underscore of the commit seqno; a suffix that is
    // not a number, or is too big for an int, makes this throw NumberFormatException.
    int rowIndex = Integer.parseInt(commitSeqnoString.substring(commitSeqnoString.lastIndexOf("_") + 1));
    if (!dvArray.contains(rowIndex)) {
      return rowData;
    } else {
      return null;
    }
  }

  private static <T> String getCommitString(T rowData, int commitSeqNoRowPosition) {
    if (rowData instanceof RowData) {
      return ((RowData) rowData).getString(commitSeqNoRowPosition).toString();
    } else if (rowData instanceof GenericRecord) {
      return ((GenericRecord) rowData).get(commitSeqNoRowPosition).toString();
    }

    // A null row also ends up here and throws NullPointerException from getClass.
    throw new IllegalArgumentException("Unsupported row type: " + rowData.getClass());
  }

  /**
   * Get the record if the given row index is not marked in the dv.
   * @return currentRowData or null if we need to skip this row
   */
  public static <T> T getNextMowRecordByIndex(T rowData, long rowIndex, RoaringBitmapArray dvArray) {
    // A null or empty vector means nothing is deleted, so every row is kept without a lookup.
    if (dvArray == null || dvArray.isEmpty()) {
      return rowData;
    }
    if (!dvArray.contains(rowIndex)) {
      return rowData;
    } else {
      return null;
    }
  }
}
