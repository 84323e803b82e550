/*
 * Wraps a base-file row iterator and hides rows whose zero-based position is set in the file's
 * final deletion vector. hasNext pulls rows from the wrapped iterator, counting positions, until
 * one survives, and caches that row. next only returns the cached row without advancing, so each
 * next must follow exactly one true hasNext.
 */
package org.apache.hudi.table.format.mow;

import java.io.IOException;

import org.apache.flink.table.data.RowData;
import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.common.deletionvector.DeletionVectorFileUtils;
import org.apache.hudi.common.deletionvector.RoaringBitmapArray;
import org.apache.hudi.common.util.collection.ClosableIterator;
import org.apache.hudi.hadoop.fs.HadoopFSUtils;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.HoodieStorageUtils;
import org.apache.hudi.storage.StoragePath;

/**
 * The base file only iterator, it applies the deletion vector of the base
 * file at the rowData level.
 */
public class BaseFileOnlyMOWIterator implements ClosableIterator<RowData> {
  private final RoaringBitmapArray dvArray;
  private final ClosableIterator<RowData> nested;
  private RowData currentRecord;
  /**
   * Starts at -1 so the first row read gets position 0; it counts every row pulled, whether
   * deleted or not.
   */
  private long currentIndex = -1;

  public BaseFileOnlyMOWIterator(
      String baseFilePath,
      Configuration hadoopConf,
      ClosableIterator<RowData> nested) throws IOException {
    this.nested = nested;
    HoodieStorage storage = HoodieStorageUtils.getStorage(baseFilePath, HadoopFSUtils.getStorageConf(hadoopConf));
    this.dvArray = DeletionVectorFileUtils.getFinalDVForBaseFile(storage, new StoragePath(baseFilePath));
  }

  @Override
  public boolean hasNext() {
    while (nested.hasNext()) {
      currentIndex++;
      // For example, with position 1 deleted and rows r0, r1 and r2, the second hasNext drops r1
      // and returns true with r2 cached.
      currentRecord = FlinkMergeOnWriteFormatUtil.getNextMowRecordByIndex(nested.next(), currentIndex, dvArray);
      if (currentRecord != null) {
        return true;
      }
    }

    return false;
  }

  @Override
  public RowData next() {
    return currentRecord;
  }

  @Override
  public void close() {
    if (nested != null) {
      nested.close();
    }
  }
}
