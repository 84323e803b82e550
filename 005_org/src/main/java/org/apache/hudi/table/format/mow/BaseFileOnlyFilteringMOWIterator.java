/*
 * Reads base-file rows through the superclass's instant-range filtering and also drops any row
 * whose position is marked in the base file's deletion vector. The constructor loads that vector
 * once, and each row then passes through the overridden filter hook, which returns the row or
 * null.
 */
package org.apache.hudi.table.format.mow;

import java.io.IOException;

import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.RowType;
import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.common.deletionvector.DeletionVectorFileUtils;
import org.apache.hudi.common.deletionvector.RoaringBitmapArray;
import org.apache.hudi.common.table.log.InstantRange;
import org.apache.hudi.common.util.collection.ClosableIterator;
import org.apache.hudi.hadoop.fs.HadoopFSUtils;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.HoodieStorageUtils;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.table.format.mor.MergeOnReadInputFormat;

public class BaseFileOnlyFilteringMOWIterator extends MergeOnReadInputFormat.BaseFileOnlyFilteringIterator {

  /**
   * Deletion vector for the base file, loaded once in the constructor and checked for every row.
   */
  private RoaringBitmapArray dvArray;

  public BaseFileOnlyFilteringMOWIterator(
      InstantRange instantRange,
      RowType requiredRowType,
      int[] requiredPos,
      ClosableIterator<RowData> nested,
      String baseFilePath,
      Configuration hadoopConf) throws IOException {
    super(instantRange, requiredRowType, requiredPos, nested);
    HoodieStorage storage = HoodieStorageUtils.getStorage(baseFilePath, HadoopFSUtils.getStorageConf(hadoopConf));
    // The caller's range is rebuilt as a CLOSE_CLOSE range with nullable boundaries, keeping only
    // its start and end instants, so the vector reflects deletes made within those instants.
    this.dvArray = DeletionVectorFileUtils.getFinalDVForBaseFileInInstantRange(storage, new StoragePath(baseFilePath),
        InstantRange.builder()
            .rangeType(InstantRange.RangeType.CLOSE_CLOSE)
            .nullableBoundary(true)
            .startInstant(instantRange.getStartInstant())
            .endInstant(instantRange.getEndInstant()).build());
  }

  /**
   * Filter the current row with DV if needed.
   *
   * @param currentRecord The current row to be confirmed
   * @return currentRowData or null if we need to skip this row
   */
  @Override
  protected RowData filterCurrentRecordIfNeeded(RowData currentRecord, long currentIndex) {
    // A null or empty vector lets every row through unchanged.
    return FlinkMergeOnWriteFormatUtil.getNextMowRecordByIndex(currentRecord, currentIndex, dvArray);
  }
}
