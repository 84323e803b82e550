package org.apache.hudi.org.apache.hadoop.hbase.regionserver;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.Cell;
import org.apache.hudi.org.apache.hadoop.hbase.CellComparator;
import org.apache.hudi.org.apache.hadoop.hbase.MemoryCompactionPolicy;
import org.apache.hudi.org.apache.hadoop.hbase.MetaCellComparator;
import org.apache.hudi.org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A memstore whose active and snapshot segments are CCSMap based segments.
 */
@InterfaceAudience.Private
public class CCSMapMemStore extends DefaultMemStore {
  private final static Logger LOG = LoggerFactory.getLogger(CCSMapMemStore.class);

  public CCSMapMemStore(Configuration conf, CellComparator c,
      RegionServicesForStores regionServices) {
    super(conf, c, regionServices);
    LOG.debug("CCSMapMemStore, Comparator type={}; isMeta={}", conf.get(
        "hbase.hregion.memstore.ccsmap.comparator", "buffer-comparator"),
        c instanceof MetaCellComparator);
  }

  @Override protected MutableSegment createActive(Configuration conf,
      CellComparator comparator, MemStoreSizing memstoreAccounting) {
    // The last argument tells the segment whether this is a meta store.
    return SegmentFactory.instance().createMutableSegmentCCSMap(conf,
        comparator, memstoreAccounting, (comparator instanceof MetaCellComparator));
  }

  /********************
   * Snapshot methods *
   ********************/

  /**
   * Creates a snapshot of the current memstore. Snapshot must be cleared by call to
   * {@link #clearSnapshot(long)}.
   * @return {@link MemStoreSnapshot}
   */
  @Override public MemStoreSnapshot snapshot() {
    // A snapshot that has not been cleared is kept as is and returned again with its old id, so a
    // retried flush sees the same data instead of merging new edits into it.
    if (!this.snapshot.isEmpty()) {
      LOG.warn("Snapshot called again without clearing previous. Doing nothing. Another ongoing"
          + " flush or did we fail last attempt?");
    } else {
      // The id is taken even when the active segment is empty, so an empty snapshot still carries
      // a fresh id.
      this.snapshotId = EnvironmentEdgeManager.currentTime();
      if (!getActive().isEmpty()) {
        MemStoreSizing memstoreAccounting = new NonThreadSafeMemStoreSizing();
        // The immutable segment is built from the active segment's contents. Its size delta is
        // collected into a local, non-thread-safe sizing object, because no other thread sees this
        // object yet.
        ImmutableSegment immutableSegment = SegmentFactory.instance()
            .createImmutableSegmentCCSMap(getActive(), memstoreAccounting);
        // The region-level totals are updated only when region services exist, so a store without
        // them skips the accounting.
        if (this.regionServices != null) {
          this.regionServices.addMemStoreSize(memstoreAccounting.getDataSize(),
              memstoreAccounting.getHeapSize(), memstoreAccounting.getOffHeapSize(),
              memstoreAccounting.getCellsCount());
        }
        this.snapshot = immutableSegment;
        LOG.info("[Snapshot-CCSMap] {}", this.snapshot.getMemStoreSize());
        // The active segment is reset only after the snapshot reference is set, so the cells are
        // always reachable from one of the two.
        resetActive();
        resetTimeOfOldestEdit();
      }
    }
    return new MemStoreSnapshot(this.snapshotId, this.snapshot);
  }

  /***********************
   * Write/update methods *
   ***********************/

  /*
   * Add a cell to the active segment
   * @param memstoreSize The size delta incurred by the addition of the Cell
   */
  @Override
  protected void doAdd(MutableSegment currentActive, final Cell cell, MemStoreSizing memstoreSize) {
    // The flag is read once and passed down, so the segment knows whether the caller has already
    // added this cell's size.
    boolean sizeAddedPreOperation = sizeAddedPreOperation();
    currentActive.add(cell, true, memstoreSize, sizeAddedPreOperation);
    setOldestEditTimeToNow();
  }

  /*
   * Upsert a cell into the active segment
   * @param memstoreSize The size delta incurred by the upsert of the Cell
   */
  @Override
  protected void doUpsert(MutableSegment currentActive, final Cell cell, long readpoint,
      MemStoreSizing memstoreSize) {
    boolean sizeAddedPreOperation = sizeAddedPreOperation();
    currentActive.upsert(cell, readpoint, memstoreSize, sizeAddedPreOperation);
    setOldestEditTimeToNow();
  }

  /**
   * This is true only when in-memory compaction is NONE and the configured memstore class is
   * exactly this class. valueOf throws on an unknown policy name.
   */
  public static boolean isEnabled(Configuration conf) {
    String className = conf.get(HStore.MEMSTORE_CLASS_NAME, HStore.DEFAULT_MEMSTORE_CLASS_NAME);
    MemoryCompactionPolicy inMemoryCompaction = MemoryCompactionPolicy.valueOf(
        conf.get(CompactingMemStore.COMPACTING_MEMSTORE_TYPE_KEY,
            CompactingMemStore.COMPACTING_MEMSTORE_TYPE_DEFAULT));
    return inMemoryCompaction.equals(MemoryCompactionPolicy.NONE) &&
        className.equals(CCSMapMemStore.class.getName());
  }
}
