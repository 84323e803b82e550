/*
 * Filters single rows against a deletion-vector bitmap. Each method returns the row unchanged when
 * the bitmap is null or empty, or when it lacks the row's index, and returns null when the index
 * is marked. The seqno variant takes the index from the text after the last underscore in a commit
 * seqno field, which it reads from a Flink RowData or an Avro GenericRecord; the other variant
 * takes the index straight from the caller.
 */
package org.apache.hudi.table.format.mow;

import org.apache.flink.table.data.RowData;
import org.apache.hudi.common.deletionvector.RoaringBitmapArray;
import org.apache.avro.generic.GenericRecord;

public class FlinkMergeOnWriteFormatUtil {
  public static <T> T getNextMowRecordBySeqNo(T rowData, int commitSeqNoRowPosition, RoaringBitmapArray dvArray) {
    if (dvArray == null || dvArray.isEmpty()) {
      return rowData;
    } else {
      String commitSeqnoString = getCommitString(rowData, commitSeqNoRowPosition);
      // the row index is the part of the commit seqno after the last '_'
      int rowIndex = Integer.parseInt(commitSeqnoString.substring(commitSeqnoString.lastIndexOf("_") + 1));
      if (!dvArray.contains(rowIndex)) {
        return rowData;
      } else {
        return null;
      }
    }
  }

  private static <T> String getCommitString(T rowData, int commitSeqNoRowPosition) {
    if (rowData instanceof RowData) {
      return ((RowData) rowData).getString(commitSeqNoRowPosition).toString();
    } else if (rowData instanceof GenericRecord) {
      return ((GenericRecord) rowData).get(commitSeqNoRowPosition).toString();
    } else {
      // Only RowData and GenericRecord are read; any other row type fails here.
      throw new IllegalArgumentException("Unsupported row type: " + rowData.getClass());
    }
  }

  /**
   * The caller supplies the row's position. A null result means the position is set in the bitmap.
   */
  public static <T> T getNextMowRecordByIndex(T rowData, long rowIndex, RoaringBitmapArray dvArray) {
    if (dvArray == null || dvArray.isEmpty()) {
      return rowData;
    } else {
      if (!dvArray.contains(rowIndex)) {
        return rowData;
      } else {
        return null;
      }
    }
  }
}
