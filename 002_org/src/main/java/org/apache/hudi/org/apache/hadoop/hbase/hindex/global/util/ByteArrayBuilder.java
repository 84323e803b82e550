package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.util;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * Builds a byte array piece by piece, optionally growing it when more room is needed.
 */
@InterfaceAudience.Private
public class ByteArrayBuilder {
  /**
   * Cursor for the next write; stored as a short, so it is cast from int whenever it is set.
   */
  private short pos;
  private byte[] store;
  private boolean isGrowJustIfNeeded = false;

  public ByteArrayBuilder(int size) {
    this(size, false);
  }

  public ByteArrayBuilder(int size, boolean isGrowJustIfNeeded) {
    store = new byte[size];
    pos = 0;
    this.isGrowJustIfNeeded = isGrowJustIfNeeded;
  }

  public void put(byte[] src, int offset, int length) {
    // Without growth enabled, a write past the capacity throws and leaves the array and position
    // unchanged.
    if (pos + length > store.length) {
      if (!isGrowJustIfNeeded) {
        throw new ArrayIndexOutOfBoundsException();
      }
      // Array need be grown. Grow just to the required size
      byte[] storeTemp = new byte[pos + length];
      // Copy the bits from the older array
      System.arraycopy(store, 0, storeTemp, 0, pos);
      // Now the passed new bits
      System.arraycopy(src, offset, storeTemp, pos, length);
      store = storeTemp;
      // The grown array is exactly full, so the position equals its length. Example: pos 4 plus 3
      // bytes on capacity 5 gives a 7-byte array with pos 7.
      pos = (short) storeTemp.length;
    } else {
      System.arraycopy(src, offset, store, pos, length);
      pos += length;
    }
  }
  
  public void put(byte[] src) {
    put(src, 0, src.length);
  }

  public static ByteArrayBuilder allocate(int size) {
    return allocate(size, false);
  }

  public static ByteArrayBuilder allocate(int size, boolean isGrowJustIfNeeded) {
    return new ByteArrayBuilder(size, isGrowJustIfNeeded);
  }

  /**
   * @return The current pos in the byte[]
   */
  public short position() {
    return pos;
  }

  /**
   * Set the position to read/write the byte[]
   * 
   * @param newPosition
   *          the position to set
   */
  public void position(int newPosition) {
    if (newPosition > store.length) {
      if (!isGrowJustIfNeeded) {
        throw new ArrayIndexOutOfBoundsException();
      }
      // Array need be grown. Grow just to the required size
      byte[] storeTemp = new byte[newPosition];
      // Copy the bits from the older array
      System.arraycopy(store, 0, storeTemp, 0, pos);
      store = storeTemp;
      pos = (short) storeTemp.length;
    } else {
      // Moving the cursor back does not clear bytes, so later puts overwrite what was written
      // there.
      pos = (short) newPosition;
    }
  }

  public byte[] array() {
    // Returns the backing array itself, including any unwritten bytes past position().
    return this.store;
  }

  public byte[] array(int offset, int length) {
    byte[] subArray = new byte[length];
    System.arraycopy(store, offset, subArray, 0, length);
    return subArray;
  }
}
