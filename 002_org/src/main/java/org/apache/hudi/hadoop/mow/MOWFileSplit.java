package org.apache.hudi.hadoop.mow;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.mapred.FileSplit;
import org.apache.hudi.common.deletionvector.RoaringBitmapArray;
import org.apache.hudi.hadoop.InputSplitUtils;

/**
 * MOWFileSplit represents a split for MOW tables
 * with Deletion Vector (DV) support.
 *
 * Besides the file metadata (path, start, length, locations),
 * this split also carries the associated Deletion Vector
 * information for fine-grained row filtering.
 *
 * This enables the reader to skip logically deleted rows
 * during scanning phase.
 */
public class MOWFileSplit extends FileSplit {

  /*
   * Roaring bitmap representing deleted row indices within the file.
   *
   * The bitmap index values correspond to the rowIndex at the end of
   * _hoodie_commit_seqno, after the last "_".
   *
   * This allows reader to filter rows before returning them.
   */
  private RoaringBitmapArray dvBitmap;

  /*
   * Base path of the Hudi table.
   */
  private String basePath;

  /**
   * Needed for Hadoop deserialization; fields stay null until readFields runs.
   */
  public MOWFileSplit() {}

  /**
   * Path must be a PathWithDV, which MOWFileStatus.getPath supplies, so the base path and bitmap
   * travel with the file path into the split.
   */
  public MOWFileSplit(FileSplit baseSplit, PathWithDV path) throws IOException {
    this(baseSplit, path.getBasePath(), path.getDeletionVector());
  }

  public MOWFileSplit(FileSplit baseSplit, String basePath, RoaringBitmapArray dvBitmap) throws IOException {
    super(baseSplit.getPath(), baseSplit.getStart(), baseSplit.getLength(), baseSplit.getLocations());
    this.basePath = basePath;
    this.dvBitmap = dvBitmap;
  }

  public RoaringBitmapArray getDvBitmap() {
    return dvBitmap;
  }

  public void setDvBitmap(RoaringBitmapArray dvBitmap) {
    this.dvBitmap = dvBitmap;
  }

  public String getBasePath() {
    return basePath;
  }

  public void setBasePath(String basePath) {
    this.basePath = basePath;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    // Field order here must match readFields exactly: parent split fields, base path, bitmap
    // length, bitmap bytes.
    super.write(out);
    InputSplitUtils.writeString(getBasePath(), out);
    /*
     * Serialize Deletion Vector bitmap.
     *
     * Format:
     *   [ bitmapLength(long) ][ bitmapBytes ]
     *
     */
    out.writeLong(dvBitmap.serializedSizeInBytes());
    // The length written must equal the byte array size, since readFields reads exactly that many
    // bytes back.
    out.write(dvBitmap.serializeAsByteArray());
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    super.readFields(in);
    setBasePath(InputSplitUtils.readString(in));
    long len = in.readLong();
    // The long length is narrowed to int, so a bitmap is limited to what a Java byte array can
    // hold.
    byte[] bitmapBytes = new byte[(int)len];
    in.readFully(bitmapBytes);
    // A split always round-trips with a non-null bitmap, even if it is empty.
    setDvBitmap(RoaringBitmapArray.readFrom(bitmapBytes));
  }

  @Override
  public String toString() {
    return "MOWFileSplit{"
        + "dvBitmap="
        + dvBitmap
        + ", basePath='"
        + basePath
        + '\''
        + '}';
  }
}
