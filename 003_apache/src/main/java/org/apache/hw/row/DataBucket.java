/*
 * Buffers one bucket's records through a SparkRowAppendHandle and tells the caller when the
 * handle's estimated buffer size has reached a byte limit. The constructor opens the handle for
 * the given partition, file id and latest file slice. add forwards each record and returns the
 * flush signal. close hands back the handle's write statuses. BucketMetric logs seconds elapsed
 * since construction.
 */
package org.apache.hw.row;

import java.util.List;

import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.common.model.FileSlice;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.table.HoodieTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataBucket {
  private static final Logger LOG = LoggerFactory.getLogger(DataBucket.class);
  private final SparkRowAppendHandle writeHandle;
  private final String bucketId;
  private static final int DENOMINATOR = 100;
  /**
   * Byte limit compared against the handle's buffer estimate; derived from the megabyte argument.
   */
  private final double maxBatchSizeBytes;
  private long recordsCount;
  HoodieTable table;
  BucketMetric metric;

  public DataBucket(
      String bucketId,
      Double maxBatchSizeMb,
      HoodieWriteConfig writeConfig,
      String instant,
      HoodieTable table,
      String partitionPath,
      String fileId,
      Option<FileSlice> latestFileSlice) {
    this.bucketId = bucketId;
    this.table = table;
    this.recordsCount = 0;
    // For example, 64.0 MB gives 64 × 1024 × 1024 = 67,108,864 bytes; a null argument fails here
    // on unboxing.
    this.maxBatchSizeBytes = maxBatchSizeMb * 1024.0 * 1024.0;
    this.writeHandle =
        new SparkRowAppendHandle(
            writeConfig,
            instant,
            table,
            partitionPath,
            fileId,
            table.getTaskContextSupplier(),
            latestFileSlice);

    this.metric = new BucketMetric(System.currentTimeMillis());
  }

  /**
   * Returns true only on every 100th call whose estimate is at or past the limit. For example,
   * call 250 never checks, while call 300 checks. The handle raises its estimate in steps, once
   * per 2000 buffered rows, so the signal appears only after such a step.
   */
  public boolean add(HoodieRecord record) {
    this.writeHandle.write(record, null, null);
    this.recordsCount++;
    // only check the estimated buffer size every DENOMINATOR records
    if (this.recordsCount % DENOMINATOR == 0
        && writeHandle.getBufferSize() >= maxBatchSizeBytes) {
      return true;
    } else {
      return false;
    }
  }

  public FileSlice getWriteFileSlice() {
    return writeHandle.getWriteFileSlice();
  }

  public List<WriteStatus> close() {
    LOG.info(
        String.format(
            "add record to bucket %s cost %s s", this.bucketId, this.metric.timeCost()));
    List<WriteStatus> writeStatuses = writeHandle.close();
    LOG.info(String.format("flush bucket %s cost %s s", this.bucketId, this.metric.timeCost()));
    return writeStatuses;
  }

  public long getTotalSize() {
    return writeHandle.getBufferSize();
  }

  public String getBucketId() {
    return this.bucketId;
  }

  /**
   * Counts calls to add, including records the handle marked failed or skipped rather than
   * buffered.
   */
  public boolean isEmpty() {
    return recordsCount == 0;
  }

  /**
   * Elapsed-time helper; the clock starts when the bucket is built unless setStartTime moves it.
   */
  class BucketMetric {
    private long startTime;

    public BucketMetric(long start) {
      this.startTime = start;
    }

    public void setStartTime(long time) {
      this.startTime = time;
    }

    public double timeCost() {
      return (System.currentTimeMillis() - startTime) / 1000.0;
    }
  }
}
