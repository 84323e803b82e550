/*
 * Flink source that replays a fixed list of compaction plans, skipping any whose instant is no
 * longer pending on the table's timeline. Each remaining plan is emitted as partition-based
 * operation groups instead of single operations. Group size is bounded by a record count derived
 * from the write config of the table passed at construction.
 */
package org.apache.hudi.sink.compact;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.source.SourceFunction;
import org.apache.hudi.avro.model.HoodieCompactionPlan;
import org.apache.hudi.common.model.CompactionOperation;
import org.apache.hudi.common.model.CompactionOperationGroup;
import org.apache.hudi.common.table.timeline.HoodieTimeline;
import org.apache.hudi.common.util.CompactionUtils;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.table.HoodieFlinkTable;
import org.apache.hudi.util.StreamerUtil;

/**
 * Custom CompactionPlanSourceFunction, the main difference is it will emit compaction operations grouped by partition.
 */
public class MOWCompactionPlanSourceFunction extends CompactionPlanSourceFunction implements SourceFunction<CompactionPlanEvent> {

  private final HoodieFlinkTable<?> table;

  public MOWCompactionPlanSourceFunction(List<Pair<String, HoodieCompactionPlan>> compactionPlans, Configuration conf,
                                         HoodieFlinkTable<?> table) {
    super(compactionPlans, conf);
    this.table = table;
  }

  @Override
  public void run(SourceFunction.SourceContext sourceContext) throws Exception {
    // The timeline is read once per run, so every plan is checked against the same snapshot.
    HoodieTimeline pendingCompactionTimeline = StreamerUtil.createMetaClient(conf).getActiveTimeline().filterPendingCompactionTimeline();

    for (Pair<String, HoodieCompactionPlan> pair : compactionPlans) {
      // Plans whose instant is absent from the pending compactions, e.g. already completed, are
      // logged and skipped and produce no events.
      if (!pendingCompactionTimeline.containsInstant(pair.getLeft())) {
        LOG.warn(pair.getLeft() + " not found in pending compaction instants.");
        continue;
      }
      HoodieCompactionPlan compactionPlan = pair.getRight();
      List<CompactionOperation> operations = compactionPlan.getOperations().stream()
          .map(CompactionOperation::convertFromAvroRecordInstance).collect(Collectors.toList());
      LOG.info("CompactionPlanFunction compacting " + operations + " files");

      // Integer division of the max parquet file size by the per-record size estimate; e.g.
      // 125829120 / 1024 = 122880 records per group, and a zero estimate throws
      // ArithmeticException.
      long maxNumRecords = table.getConfig().getParquetMaxFileSize() / table.getConfig().getCopyOnWriteRecordSizeEstimate();
      List<CompactionOperationGroup> operationGroups = CompactionUtils.groupCompactionOperationsByPartition(
          compactionPlan, maxNumRecords, table.getConfig().getIndexType().toCompactionBucketType());

      for (CompactionOperationGroup operation : operationGroups) {
        // Each group becomes one event carrying the plan's instant time.
        sourceContext.collect(new CompactionPlanEvent(pair.getLeft(), operation));
      }
    }
  }
}
