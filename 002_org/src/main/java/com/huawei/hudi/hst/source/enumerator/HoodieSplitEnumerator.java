/*
 * Hands out Hudi source splits to reader subtasks on request and keeps the Kafka offsets stored in
 * the table's last non-compaction commit. The constructor works out those offsets once, and
 * rejects a hybrid source that has splits but no offsets. Each request either takes one split from
 * the assigner or tells the subtask that no more are coming. Splits given back by readers return
 * to the assigner, whose remaining splits are also the checkpoint state.
 */
package com.huawei.hudi.hst.source.enumerator;

import com.huawei.hudi.hst.source.split.HoodieSourceSplit;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.flink.api.connector.source.SplitEnumerator;
import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.apache.flink.core.io.InputSplit;
import org.apache.flink.util.Preconditions;
import org.apache.hudi.common.model.HoodieCommitMetadata;
import org.apache.hudi.common.model.hst.MetaKafka;
import org.apache.hudi.common.util.Option;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HoodieSplitEnumerator<SplitT extends InputSplit> implements
    SplitEnumerator<HoodieSourceSplit<SplitT>, Collection<HoodieSourceSplit<SplitT>>> {
  private static final Logger log = LoggerFactory.getLogger(HoodieSplitEnumerator.class);
  private final SplitEnumeratorContext<HoodieSourceSplit<SplitT>> context;
  private final HoodieSplitAssigner<SplitT> splitAssigner;
  @Nullable
  private final MetaKafka lastCommitKafkaMetadata;

  public HoodieSplitEnumerator(
      SplitEnumeratorContext<HoodieSourceSplit<SplitT>> context,
      HoodieSplitAssigner<SplitT> splitAssigner,
      @Nullable List<HoodieCommitMetadata> commitsMetadata,
      boolean isHybridSource) {
    this.context = context;
    this.splitAssigner = splitAssigner;
    String metaKafkaStr = null;
    if (commitsMetadata != null) {
      // Reducing to the second argument keeps the last non-compacted commit in list order; for
      // example, for [c1, c2 (compacted)] c1 is picked. A non-null list with no such commit throws
      // IllegalArgumentException.
      HoodieCommitMetadata lastMetadata = commitsMetadata.stream()
          .filter(commitMeta -> !commitMeta.getCompacted())
          .reduce((com1, com2) -> com2)
          .orElseThrow(() -> new IllegalArgumentException("Non-compaction commits metadata must not be empty."));
      metaKafkaStr = lastMetadata.getExtraMetadata().get("commitKafkaMetadata");
    }
    if (metaKafkaStr == null) {
      // Non-hybrid sources, and hybrid sources with nothing to read, pass this check.
      Preconditions.checkState(!isHybridSource || splitAssigner.remainingSplits().isEmpty(),
          "If there are non-empty splits Hudi source in hybrid mode requires Kafka offsets information stored in the last commit metadata.");
      this.lastCommitKafkaMetadata = null;
    } else {
      this.lastCommitKafkaMetadata = MetaKafka.fromString(metaKafkaStr);
    }
  }

  @Override
  public void start() {
  }

  @Override
  public void handleSplitRequest(int subtaskId, @Nullable String requesterHostname) {
    if (!context.registeredReaders().containsKey(subtaskId)) {
      // reader failed between sending the request and now. skip this request.
      return;
    }

    if (log.isInfoEnabled()) {
      final String hostInfo =
          requesterHostname == null ? "(no host locality info)" : "(on host '" + requesterHostname + "')";
      log.info("Subtask {} {} is requesting a file source split", subtaskId, hostInfo);
    }

    // SimpleHoodieSplitAssigner, which HoodieSource supplies, ignores the hostname.
    final Option<HoodieSourceSplit<SplitT>> nextSplit = splitAssigner.getNext(requesterHostname);
    if (nextSplit.isPresent()) {
      HoodieSourceSplit<SplitT> split = nextSplit.get();
      context.assignSplit(split, subtaskId);
      log.info("Assigned split to subtask {} : {}", subtaskId, split);
    } else {
      context.signalNoMoreSplits(subtaskId);
      log.info("No more splits available for subtask {}", subtaskId);
    }
  }

  @Override
  public void addSplitsBack(List<HoodieSourceSplit<SplitT>> splits, int subtaskId) {
    log.debug("File Source Enumerator adds splits back: {}", splits);
    // SimpleHoodieSplitAssigner appends these splits, and because it takes from the end, they are
    // handed out before older ones.
    splitAssigner.addSplits(splits);
  }

  @Override
  public void addReader(int subtaskId) {
  }

  @Override
  public Collection<HoodieSourceSplit<SplitT>> snapshotState(long checkpointId) throws Exception {
    // This is the assigner's own collection, which for SimpleHoodieSplitAssigner is its live list;
    // the checkpoint serializer copies it into an array.
    return splitAssigner.remainingSplits();
  }

  @Override
  public void close() throws IOException {
  }

  @Nullable
  public MetaKafka getLastCommitKafkaMetadata() {
    return lastCommitKafkaMetadata;
  }
}
