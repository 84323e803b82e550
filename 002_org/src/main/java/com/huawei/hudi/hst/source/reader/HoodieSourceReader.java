/*
 * Keeps a queue of assigned splits and at most one open split, emitting one row per pollNext call.
 * start asks the enumerator for a split, and another request goes out when a split ends with
 * nothing queued and more may come. The availability future completes on addSplits or
 * notifyNoMoreSplits. pollNext replaces it once it is consumed, so isAvailable then waits for the
 * next event.
 */
package com.huawei.hudi.hst.source.reader;

import com.huawei.hudi.hst.source.split.HoodieSourceSplit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import org.apache.flink.api.connector.source.ReaderOutput;
import org.apache.flink.api.connector.source.SourceReader;
import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.core.io.InputSplit;
import org.apache.flink.core.io.InputStatus;
import org.apache.flink.table.data.RowData;
import org.apache.hudi.table.format.HoodieInputFormat;

/**
 * Reads the splits assigned by the enumerator one after the other through the table's input format, asking
 * for the next split when one is done. A reader of a source without input format reads nothing.
 */
public class HoodieSourceReader<SplitT extends InputSplit> implements SourceReader<RowData, HoodieSourceSplit<SplitT>> {
  @Nullable
  private final HoodieInputFormat<SplitT> inputFormat;
  private final SourceReaderContext context;
  /**
   * Splits assigned but not yet opened, read in arrival order.
   */
  private final ArrayDeque<HoodieSourceSplit<SplitT>> pendingSplits = new ArrayDeque<>();

  @Nullable
  private HoodieSourceSplit<SplitT> currentSplit;
  private boolean noMoreSplits;
  /**
   * Completed when splits or the end signal arrive; handed to Flink by isAvailable.
   */
  private CompletableFuture<Void> availability = new CompletableFuture<>();

  public HoodieSourceReader(@Nullable HoodieInputFormat<SplitT> inputFormat, SourceReaderContext context) {
    this.inputFormat = inputFormat;
    this.context = context;
  }

  @Override
  public void start() {
    // Only one split is requested; the next request follows when this split is done.
    context.sendSplitRequest();
  }

  @Override
  public InputStatus pollNext(ReaderOutput<RowData> output) throws Exception {
    if (currentSplit != null) {
      if (!inputFormat.reachedEnd()) {
        // A null row is not emitted, but the reader still reports MORE_AVAILABLE so that it is
        // polled again.
        RowData row = inputFormat.nextRecord(null);
        if (row != null) {
          output.collect(row);
        }
        return InputStatus.MORE_AVAILABLE;
      }
      inputFormat.close();
      currentSplit = null;
      // No request goes out when the enumerator has signalled the end, or when splits are already
      // queued.
      if (pendingSplits.isEmpty() && !noMoreSplits) {
        context.sendSplitRequest();
      }
    }
    if (!pendingSplits.isEmpty()) {
      currentSplit = pendingSplits.poll();
      // Opening the next split returns at once; its first row comes on the next poll.
      inputFormat.open(currentSplit.getInputSplit());
      return InputStatus.MORE_AVAILABLE;
    }
    if (noMoreSplits) {
      // A fresh, incomplete future is set once input has ended.
      availability = new CompletableFuture<>();
      return InputStatus.END_OF_INPUT;
    }
    // A completed future is replaced so that Flink waits for the next addSplits or
    // notifyNoMoreSplits instead of polling again at once.
    if (availability.isDone()) {
      availability = new CompletableFuture<>();
    }
    return InputStatus.NOTHING_AVAILABLE;
  }

  /**
   * The split being read is given back whole, so after a restore it is read again from its start.
   */
  @Override
  public List<HoodieSourceSplit<SplitT>> snapshotState(long checkpointId) {
    List<HoodieSourceSplit<SplitT>> splits = new ArrayList<>();
    if (currentSplit != null) {
      splits.add(currentSplit);
    }
    splits.addAll(pendingSplits);
    return splits;
  }

  @Override
  public CompletableFuture<Void> isAvailable() {
    return availability;
  }

  @Override
  public void addSplits(List<HoodieSourceSplit<SplitT>> splits) {
    // A reader without an input format accepts only an empty list of splits.
    if (inputFormat == null && !splits.isEmpty()) {
      throw new IllegalStateException("A Hudi source without input format cannot read splits " + splits);
    }
    pendingSplits.addAll(splits);
    availability.complete(null);
  }

  @Override
  public void notifyNoMoreSplits() {
    noMoreSplits = true;
    availability.complete(null);
  }

  @Override
  public void close() throws Exception {
    // Only an open split holds the input format open.
    if (currentSplit != null) {
      inputFormat.close();
      currentSplit = null;
    }
  }
}
