package org.apache.hudi.hadoop.mow;

import java.io.IOException;

import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hudi.common.deletionvector.RoaringBitmapArray;
import org.apache.hudi.common.model.HoodieRecord;

/**
 * A record reader that filters records based on a Deletion Vector (DV) bitmap.
 *
 * In Hudi MOW DV tables, a DV identifies rows that have been deleted by index.
 * This reader skips those rows before passing them to the upper layer.
 *
 * This reader wraps the real parquet record reader and checks each record's
 * {@code _hoodie_commit_seqno} against the deletion vector.
 *
 * _hoodie_commit_seqno ends with:
 *   "_" + rowIndex
 */

public class FilteredParquetRecordReader implements RecordReader<NullWritable, ArrayWritable> {

  // ---------------------------------------------------------------------------
  // Wrapped parquet reader
  // ---------------------------------------------------------------------------
  private final RecordReader<NullWritable, ArrayWritable> parquetReader;

  // ---------------------------------------------------------------------------
  // Deletion Vector bitmap
  // ---------------------------------------------------------------------------
  private final RoaringBitmapArray dvBitmap;

  /**
   * Constructor
   *
   * @param split contains the Deletion Vector bitmap
   * @param realReader underlying parquet reader
   */
  public FilteredParquetRecordReader(
      MOWFileSplit split,
      RecordReader<NullWritable, ArrayWritable> realReader) {

    // The bitmap is read once here; later changes to the split's bitmap are not seen by this
    // reader.
    this.parquetReader = realReader;
    this.dvBitmap = split.getDvBitmap();
  }

  /**
   * MOW record filtering based on deletion vector.
   *
   * Behavior:
   * - If no DV is present (null or empty), all records are returned as-is.
   * - If DV is present, records whose rowIndex is marked as deleted in the
   *   bitmap are skipped, and only non-deleted records are returned to caller.
   */
  @Override
  public boolean next(
      NullWritable key,
      ArrayWritable arrayWritable) throws IOException {

    /*
     * After skipping a deleted record,
     * we must loop again to load the next actual row.
     */

    while (parquetReader.next(key, arrayWritable)) {
      // With no bitmap or an empty one, every row passes and the commit seqno is never parsed, so
      // rows without a numeric suffix are only a problem when a deletion vector is present.
      if (dvBitmap == null || dvBitmap.isEmpty()) {
        return true;
      }

      // The seqno column is located by the metadata field's ordinal, so the projected row must
      // keep the Hudi metadata columns in their standard order.
      String commitSeqnoString =
          arrayWritable.get()[
                  HoodieRecord.HoodieMetadataField.COMMIT_SEQNO_METADATA_FIELD.ordinal()]
              .toString();

      /*

      e.g. "..._3"
      -> 3

       */
      int rowIndex =
          Integer.parseInt(
              commitSeqnoString.substring(
                  commitSeqnoString.lastIndexOf("_") + 1));


      /*

      Check whether this row is deleted by deletion vector.
      Non-deleted rows are returned to the upper layer,
      deleted rows are skipped.

       */
      if (!dvBitmap.contains(rowIndex)) {
        // The same key and value objects are refilled by each next call, so a skipped row's
        // contents are overwritten by the following one.
        return true;
      }
    }
    /*
        Parquet file has no more readable rows.
     */
    return false;
  }

  @Override
  public NullWritable createKey() {
    return parquetReader.createKey();
  }

  @Override
  public ArrayWritable createValue() {
    return parquetReader.createValue();
  }

  @Override
  public long getPos() throws IOException {
    // Position and progress come from the wrapped reader and include skipped rows, e.g. 10 rows
    // read with 3 deleted still reports the position after row 10.
    return parquetReader.getPos();
  }

  @Override
  public void close() throws IOException {
    parquetReader.close();
  }

  @Override
  public float getProgress() throws IOException {
    return parquetReader.getProgress();
  }
}
