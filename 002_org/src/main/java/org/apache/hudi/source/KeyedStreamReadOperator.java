/*
 * A stream read operator that also tracks each incoming split in keyed map state, keyed by the
 * split's file id and its split number. Queued splits are read in mini-batches only while their
 * entry is still in that state. A split's entry is removed once the split is fully read. A nested
 * factory builds the operator with the task's processing-time service and mailbox executor.
 */
package org.apache.hudi.source;

import org.apache.flink.api.common.state.ListStateDescriptor;
import org.apache.flink.api.common.state.MapState;
import org.apache.flink.api.common.state.MapStateDescriptor;
import org.apache.flink.api.common.typeutils.base.IntSerializer;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.state.JavaSerializer;
import org.apache.flink.runtime.state.StateInitializationContext;
import org.apache.flink.runtime.state.StateSnapshotContext;
import org.apache.flink.streaming.api.operators.OneInputStreamOperatorFactory;
import org.apache.flink.streaming.api.operators.StreamOperator;
import org.apache.flink.streaming.api.operators.StreamOperatorParameters;
import org.apache.flink.streaming.runtime.streamrecord.StreamRecord;
import org.apache.flink.streaming.runtime.tasks.ProcessingTimeService;
import org.apache.flink.table.data.RowData;
import org.apache.hudi.adapter.AbstractStreamOperatorFactoryAdapter;
import org.apache.hudi.adapter.MailboxExecutorAdapter;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.table.format.mor.MergeOnReadInputFormat;
import org.apache.hudi.table.format.mor.MergeOnReadInputSplit;

public class KeyedStreamReadOperator extends StreamReadOperator {

  /**
   * Scoped to the current key, which is a file id, and maps split number to split. While an entry
   * exists, its split is still pending.
   */
  private MapState<Integer, MergeOnReadInputSplit> keyedState;

  public KeyedStreamReadOperator(
      MergeOnReadInputFormat format,
      ProcessingTimeService timeService,
      MailboxExecutorAdapter mailboxExecutor,
      Configuration configuration) {
    super(format, timeService, mailboxExecutor, configuration);
  }

  @Override
  public void open() throws Exception {
    super.open();
  }

  @Override
  public void initializeState(StateInitializationContext context) throws Exception {
    this.inputSplitsState = context.getOperatorStateStore().getUnionListState(
        new ListStateDescriptor<>("splits", new JavaSerializer<>()));
    keyedState = context.getKeyedStateStore().getMapState(
        new MapStateDescriptor<>("mapState", IntSerializer.INSTANCE, new JavaSerializer<>())
    );
    super.preSet(context);
  }

  @Override
  public void snapshotState(StateSnapshotContext context) throws Exception {
    super.snapshotState(context);
  }

  @Override
  public void processElement(StreamRecord<MergeOnReadInputSplit> element) throws Exception {
    super.processElement(element);
    // The key must be set before the put so that the entry is stored under this split's file id.
    setCurrentKey(element.getValue().getFileId());
    keyedState.put(element.getValue().getSplitNumber(), element.getValue());
  }

  @Override
  protected void processSplits() throws Exception {
    if (asyncException != null) {
      throw asyncException;
    }
    // The split is peeked, not polled, so it stays at the head across repeated mini-batch passes
    // until it is fully read.
    MergeOnReadInputSplit split = splits.peek();
    if (split != null) {
      // The keyed-state lookup only sees entries for the current key, so the key is set before
      // calling contains.
      setCurrentKey(split.getFileId());
      if (keyedState.contains(split.getSplitNumber())) {
        // When process returns true, the method returns without reading the split or scheduling
        // another pass.
        if (process(split)) {
          return;
        }
        timer.markStart();
        try {
          if (rateLimiter != null) {
            consumeAsMiniBatchWithLimit(split);
          } else {
            consumeAsMiniBatch(split);
          }
        } finally {
          // The state goes back to IDLE even if reading throws.
          currentSplitState = SplitState.IDLE;
        }
        timer.markEnd();
        // Re-schedule to process the next split.
        enqueueProcessSplits();
      } else {
        // the split is not tracked in the keyed state, drop it from the queue
        splits.poll();
        onSplitQueueModified();
      }
    } else {
      // With an empty queue, no further pass is scheduled.
      currentSplitState = SplitState.IDLE;
    }
  }

  @Override
  protected void consumeAsMiniBatchWithLimit(MergeOnReadInputSplit split) throws Exception {
    // Each call reads at most miniBatchSize records. With a size of 100 and a 250-record split,
    // the third call reads 50 records, then finds the end and removes the split.
    for (int i = 0; i < miniBatchSize; i++) {
      if (!format.reachedEnd()) {
        // One permit is taken per emitted record.
        rateLimiter.acquire();
        sourceContext.collect(format.nextRecord(null));
        split.consume();
        if (!StringUtils.isNullOrEmpty(split.getLatestCommit())) {
          // The latest commit must be numeric, because Long.valueOf throws NumberFormatException
          // on anything else.
          this.readCommitTime = Long.valueOf(split.getLatestCommit());
        }
      } else {
        // close the current file input format.
        format.close();
        // remove the consumed split from the queue and the keyed state.
        splits.poll();
        onSplitQueueModified();
        // This counter increases once per finished split, not once per record.
        consumedRecords.inc();
        // The key is set again so that the removal targets the entry stored under this split's
        // file id.
        setCurrentKey(split.getFileId());
        keyedState.remove(split.getSplitNumber());
        break;
      }
    }
  }

  @Override
  protected void consumeAsMiniBatch(MergeOnReadInputSplit split) throws Exception {
    // This is the same mini-batch loop as the rate-limited version, but without acquiring permits.
    for (int i = 0; i < miniBatchSize; i++) {
      if (!format.reachedEnd()) {
        sourceContext.collect(format.nextRecord(null));
        split.consume();
        if (!StringUtils.isNullOrEmpty(split.getLatestCommit())) {
          this.readCommitTime = Long.valueOf(split.getLatestCommit());
        }
      } else {
        // close the current file input format.
        format.close();
        // remove the consumed split from the queue and the keyed state.
        splits.poll();
        onSplitQueueModified();
        consumedRecords.inc();
        setCurrentKey(split.getFileId());
        keyedState.remove(split.getSplitNumber());
        break;
      }
    }
  }

  /**
   * Create the operator factory.
   * @param format the input format
   * @param conf the flink configuration
   */
  public static OneInputStreamOperatorFactory<MergeOnReadInputSplit, RowData> factory(
      MergeOnReadInputFormat format, Configuration conf) {
    return new KeyedOperatorFactory(format, conf);
  }

  private static class KeyedOperatorFactory extends AbstractStreamOperatorFactoryAdapter<RowData>
      implements OneInputStreamOperatorFactory<MergeOnReadInputSplit, RowData> {
    private final MergeOnReadInputFormat format;
    private final Configuration conf;

    private KeyedOperatorFactory(MergeOnReadInputFormat format, Configuration conf) {
      this.format = format;
      this.conf = conf;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <O extends StreamOperator<RowData>> O createStreamOperator(StreamOperatorParameters<RowData> parameters) {
      // The operator is built with the factory's processing-time service and mailbox executor,
      // then set up with the task, stream config and output.
      StreamReadOperator operator = new KeyedStreamReadOperator(format, processingTimeService, getMailboxExecutorAdapter(), conf);
      operator.setup(parameters.getContainingTask(), parameters.getStreamConfig(), parameters.getOutput());
      return (O) operator;
    }

    @Override
    public Class<? extends StreamOperator> getStreamOperatorClass(ClassLoader classLoader) {
      // Reports the StreamReadOperator class, even though the created instance is the keyed
      // subclass.
      return StreamReadOperator.class;
    }
  }
}
