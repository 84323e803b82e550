/*
 * Checks the merge-on-write row filter against a deletion vector. A row survives unless its index
 * is in the vector, whether that index comes from the commit seqno suffix or is passed in
 * directly. A null or empty vector keeps every row.
 */
package org.apache.hudi.table.format.mow;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.hudi.common.deletionvector.RoaringBitmapArray;
import org.junit.jupiter.api.Test;

class TestFlinkMergeOnWriteFormatUtil {

  /**
   * Field 0 holds a commit time and field 1 the commit seqno, which is why the seqno calls below
   * pass position 1.
   */
  private static RowData row(String commitSeqNo) {
    return GenericRowData.of(StringData.fromString("20240101000000"), StringData.fromString(commitSeqNo));
  }

  @Test
  void dropsRowsWhoseIndexIsInTheDeletionVector() {
    RoaringBitmapArray dv = new RoaringBitmapArray();
    dv.add(3L);
    // Suffix 2 is not in the vector {3}, so this row is kept; the next row's suffix 3 is dropped.
    RowData kept = row("20240101000000_0_2");
    RowData deleted = row("20240101000000_0_3");
    // the row index is the commit seqno's suffix after the last '_'
    assertSame(kept, FlinkMergeOnWriteFormatUtil.getNextMowRecordBySeqNo(kept, 1, dv));
    assertNull(FlinkMergeOnWriteFormatUtil.getNextMowRecordBySeqNo(deleted, 1, dv));
    // the caller-given position takes the same rule
    assertNull(FlinkMergeOnWriteFormatUtil.getNextMowRecordByIndex(kept, 3L, dv));
    // no vector, or an empty one, keeps every row
    assertSame(deleted, FlinkMergeOnWriteFormatUtil.getNextMowRecordBySeqNo(deleted, 1, new RoaringBitmapArray()));
    assertSame(deleted, FlinkMergeOnWriteFormatUtil.getNextMowRecordByIndex(deleted, 3L, null));
    // An argument that is not a RowData is refused with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
        () -> FlinkMergeOnWriteFormatUtil.getNextMowRecordBySeqNo("not a row", 1, dv));
  }
}
