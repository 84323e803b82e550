/*
 * Wraps a native merge-iterator pointer so Java code can pass it around as one value.
 */
package org.apache.hudi.nativeio.arrow;

import jnr.ffi.Pointer;

public class ArrowRecord {
  private final Pointer mergeIteratorPointer;

  public ArrowRecord(Pointer mergeIteratorPointer) {
    this.mergeIteratorPointer = mergeIteratorPointer;
  }


  public Pointer getMergeIteratorPointer() {
    return mergeIteratorPointer;
  }
}
