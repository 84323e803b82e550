package org.apache.hudi.org.apache.hadoop.hbase.regionserver;

import org.apache.hudi.org.apache.hadoop.hbase.util.ClassSize;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class ImmutableSegmentOnCCSMap extends ImmutableSegment {

  public static final long DEEP_OVERHEAD_CCSMAP = ClassSize.align(ImmutableSegment.DEEP_OVERHEAD
      + ClassSize.CELL_CCSMAP); // CCSMap overhead

  /**
   * Turns a mutable CCSMap segment into an immutable one and changes the accounted index overhead
   * to match.
   */
  public ImmutableSegmentOnCCSMap(Segment segment, MemStoreSizing memstoreSizing) {
    super(segment);
    // replace the mutable segment's index overhead with the immutable CCSMap one
    long indexOverhead = - MutableSegmentOnCCSMap.DEEP_OVERHEAD + DEEP_OVERHEAD_CCSMAP;
    // charge the overhead on or off heap depending on the MemStoreLAB
    boolean onHeap = getMemStoreLAB().isOnHeap();
    long heapIndexOverhead = onHeap ? indexOverhead : 0L;
    long offHeapIndexOverhead = onHeap ?  0L : indexOverhead;
    // mention that MSLAB is not counted here
    incMemStoreSize(0, heapIndexOverhead, offHeapIndexOverhead, 0);
    // note that this call adds metaoverhead of the new object to parameter memstoreSizing
    if (memstoreSizing != null) {
      // The same change goes into the caller's sizing, so the store-level total matches the
      // segment's own size.
      memstoreSizing.incMemStoreSize(0, heapIndexOverhead, offHeapIndexOverhead, 0);
    }
  }

  @Override
  protected long indexEntrySize() {
    // No size is charged per index entry; index cost is covered only by the fixed overhead above.
    return 0;
  }

  @Override
  protected boolean canBeFlattened() {
    // This segment type cannot be flattened, so it is left as it is.
    return false;
  }
}
