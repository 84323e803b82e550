/*
 * Wraps one SparkRowAppendHandle for a single bucket's file group, feeding it records and
 * reporting when its buffered data has reached the configured write size. The caller adds records
 * with add, flushes when add returns true or when input ends, and calls close to have the handle
 * write its buffered blocks and return write statuses. An inner timer started at construction
 * supplies the elapsed times logged in close.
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

  // check writeSize every DENOMINATOR record
  private static final int DENOMINATOR = 1000;

  /**
   * Byte threshold compared with the handle's buffered size.
   */
  private final Long writeSize;
  private long recordsCount;

  HoodieTable table;

  BucketMetric metric;

  public DataBucket(String bucketId, HoodieWriteConfig writeConfig, String instant,
                    HoodieTable table, String partitionPath, String fileId, Option<FileSlice> latestFileSlice) {
    this.bucketId = bucketId;
    this.table = table;
    // The threshold is read from the table's config, not from the writeConfig argument handed to
    // the handle.
    this.writeSize = table.getConfig().getLongOrDefault(HoodieWriteConfig.LSM_SPARK_PARQUET_WRITE_SIZE);
    this.recordsCount = 0;
    this.writeHandle = new SparkRowAppendHandle<>(
            writeConfig, instant, table, partitionPath,
            fileId, table.getTaskContextSupplier(), latestFileSlice);
    metric = new BucketMetric(System.currentTimeMillis());
  }

  /**
   * Writes through the handle and checks the size only on every 1000th record: records 1 to 999
   * return false, record 1000 returns true if the buffer has reached writeSize. The handle reports
   * -1 before its first measurement, which is below any non-negative threshold.
   */
  public boolean add(HoodieRecord record) {
    writeHandle.write(record, null, null);
    recordsCount += 1;
    if (recordsCount % DENOMINATOR == 0) {
      return writeHandle.getBufferSize() >= writeSize;
    }
    return false;
  }

  public FileSlice getWriteFileSlice() {
    return writeHandle.getWriteFileSlice();
  }

  /**
   * Both log lines show seconds since construction, so the flush figure includes the add figure;
   * the returned statuses are those from the handle's close.
   */
  public List<WriteStatus> close() {
    LOG.info("add record to bucket {} cost {} s", bucketId, metric.timeCost());
    List<WriteStatus> writeStatuses = writeHandle.close();
    LOG.info("flush bucket {} cost {} s", bucketId, metric.timeCost());
    return writeStatuses;
  }

  public String getBucketId() {
    return bucketId;
  }

  /**
   * recordsCount counts every add call, including records the handle marks failed, so this is true
   * only before the first add.
   */
  public boolean isEmpty() {
    return recordsCount == 0;
  }

  class BucketMetric {
    private long startTime;

    public BucketMetric(long startTime) {
      this.startTime = startTime;
    }

    public void setStartTime(long startTime) {
      this.startTime = startTime;
    }

    /**
     * Elapsed milliseconds since startTime divided by 1000.0, e.g. 2500 ms gives 2.5 seconds.
     */
    public double timeCost() {
      return (System.currentTimeMillis() - startTime) / 1000.0; // in seconds
    }
  }
}
