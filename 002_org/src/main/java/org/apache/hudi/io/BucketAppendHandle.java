/*
 * Appends records to one bucket's file slice one record at a time. The caller creates the handle,
 * calls writeRecord for each record, and then calls close, which returns the write statuses. For
 * each record, writeRecord initializes state through the parent, lets the parent flush to disk if
 * required, and then buffers the record.
 */
package org.apache.hudi.io;

import java.util.Iterator;
import java.util.List;

import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.common.engine.TaskContextSupplier;
import org.apache.hudi.common.model.FileSlice;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieRecordPayload;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.table.HoodieTable;

/**
 * A {@link org.apache.hudi.io.HoodieAppendHandle} that supports APPEND operation for bucket index type table,
 * writing records one at a time through {@link #writeRecord(HoodieRecord)}.
 */
public class BucketAppendHandle<T extends HoodieRecordPayload, I, K, O> extends HoodieAppendHandle<T, I, K, O> {
  /**
   * True before construction finishes and again after close completes; isClosed reports it.
   */
  private boolean closed = true;
  private boolean flushRemain = false;

  public BucketAppendHandle(HoodieWriteConfig config, String instantTime, HoodieTable<T, I, K, O> hoodieTable,
                            String partitionPath, String fileId, Iterator<HoodieRecord<T>> recordItr,
                            TaskContextSupplier taskContextSupplier, Option<FileSlice> latestFileSlice) {
    super(config, instantTime, hoodieTable, partitionPath, fileId, recordItr, taskContextSupplier, latestFileSlice);
    // The handle counts as open from here until close finishes.
    closed = false;
  }

  public void writeRecord(HoodieRecord record) {
    super.init(record);
    flushToDiskIfRequired(record, false);
    writeToBuffer(record);
  }

  @Override
  public List<WriteStatus> close() {
    flushRemain = true;
    List<WriteStatus> statuses = super.close();
    // Set only after the parent close returns, so if that close throws, isClosed keeps reporting
    // false.
    closed = true;
    return statuses;
  }

  @Override
  public boolean isClosed() {
    return closed;
  }
}
