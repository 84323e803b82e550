/*
 * Hands out Hudi source splits to Flink readers on request, leaving the choice of split to a
 * HoodieSplitAssigner that holds the pending splits. Splits that readers give back return to the
 * same assigner, and a checkpoint stores whatever the assigner still holds. At construction it
 * also reads the Kafka offsets recorded in the last non-compaction commit, which a hybrid source
 * needs in order to continue from Kafka; getLastCommitKafkaMetadata exposes them.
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

    private static final Logger LOG = LoggerFactory.getLogger(HoodieSplitEnumerator.class);

    private final SplitEnumeratorContext<HoodieSourceSplit<SplitT>> context;

    private final HoodieSplitAssigner<SplitT> splitAssigner;

    @Nullable
    private final MetaKafka lastCommitKafkaMetadata;

    public HoodieSplitEnumerator(SplitEnumeratorContext<HoodieSourceSplit<SplitT>> context,
                                  HoodieSplitAssigner<SplitT> splitAssigner,
                                  @Nullable List<HoodieCommitMetadata> commitsMetadata, boolean isHybridSource) {
        this.context = context;
        this.splitAssigner = splitAssigner;

        String metaKafkaStr = null;
        if (commitsMetadata != null) {
            // The reduce keeps the later element each time, so it yields the last non-compacted
            // commit in list order: for [c1, c2 compacted, c3] it picks c3. A non-null list that
            // is empty or holds only compacted commits throws.
            HoodieCommitMetadata lastMetadata = commitsMetadata.stream()
                .filter(commitMeta -> !commitMeta.getCompacted()).reduce((com1, com2) -> com2)
                .orElseThrow(
                    () -> new IllegalArgumentException("Non-compaction commits metadata must not be empty."));
            metaKafkaStr = lastMetadata.getExtraMetadata().get("commitKafkaMetadata");
        }

        // Missing offsets are accepted unless this is a hybrid source with splits still to read,
        // so a hybrid source with nothing left to read may also start without them.
        if (metaKafkaStr == null) {
            Preconditions.checkState(!isHybridSource || splitAssigner.remainingSplits().isEmpty(),
                "If there are non-empty splits Hudi source in hybrid mode requires "
                    + "Kafka offsets information stored in the last commit metadata.");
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

        if (LOG.isInfoEnabled()) {
            final String hostInfo =
                requesterHostname == null ? "(no host locality info)" : "(on host '" + requesterHostname + "')";
            LOG.info("Subtask {} {} is requesting a file source split", subtaskId, hostInfo);
        }

        // The assigner may use the requester's host for locality, and an empty result tells that
        // subtask that no further split will follow.
        final Option<HoodieSourceSplit<SplitT>> nextSplit = splitAssigner.getNext(requesterHostname);
        if (nextSplit.isPresent()) {
            HoodieSourceSplit<SplitT> split = nextSplit.get();
            context.assignSplit(split, subtaskId);
            LOG.info("Assigned split to subtask {} : {}", subtaskId, split);
        } else {
            context.signalNoMoreSplits(subtaskId);
            LOG.info("No more splits available for subtask {}", subtaskId);
        }
    }

    @Override
    public void addSplitsBack(List<HoodieSourceSplit<SplitT>> splits, int subtaskId) {
        LOG.debug("File Source Enumerator adds splits back: {}", splits);
        // Returned splits, for example those of a failed reader, go back into the assigner so that
        // a later request can hand them out again.
        splitAssigner.addSplits(splits);
    }

    @Override
    public void addReader(int subtaskId) {
    }

    @Override
    public Collection<HoodieSourceSplit<SplitT>> snapshotState(long checkpointId) throws Exception {
        // The checkpoint state is the assigner's remaining splits, the same collection the
        // constructor checks for emptiness in hybrid mode.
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
