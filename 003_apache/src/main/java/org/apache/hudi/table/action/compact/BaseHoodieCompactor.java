/*
 * Runs a compaction plan. It picks an execution helper, either the default or one named by the
 * plan, moves the instant from requested to inflight, reloads the timeline, and sets the writer
 * schema from the table. It then asks the subclass to group the plan's operations. The groups are
 * distributed through the engine context, each is compacted by the handler-taking compact
 * overload, and the per-group lists are flattened into one collection of WriteStatus. The max
 * completed instant time and the instant range are computed once on the driver and shared by every
 * task.
 */
package org.apache.hudi.table.action.compact;

import java.io.Serializable;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.hudi.avro.model.HoodieCompactionPlan;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.common.data.HoodieData;
import org.apache.hudi.common.engine.HoodieEngineContext;
import org.apache.hudi.common.engine.TaskContextSupplier;
import org.apache.hudi.common.model.CompactionOperationGroup;
import org.apache.hudi.common.model.HoodieRecordPayload;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.table.TableSchemaResolver;
import org.apache.hudi.common.table.log.InstantRange;
import org.apache.hudi.common.table.timeline.HoodieTimeline;
import org.apache.hudi.common.util.CollectionUtils;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.ReflectionUtils;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.table.HoodieCompactionHandler;
import org.apache.hudi.table.HoodieTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseHoodieCompactor<T extends HoodieRecordPayload, I, K, O>
    implements HoodieCompactor<T, I, K, O>, Serializable {
  static final Logger LOG = LoggerFactory.getLogger(BaseHoodieCompactor.class);
  
  
  @Override
  public HoodieData<WriteStatus> compact(
      HoodieEngineContext context,
      HoodieCompactionPlan compactionPlan,
      HoodieTable table,
      HoodieWriteConfig writeConfig,
      String compactionInstantTime,
      HoodieCompactionHandler compactionHandler) {
    // A null or empty plan returns empty data before any state transition, so the instant stays
    // requested.
    if (compactionPlan == null || (compactionPlan.getOperations() == null)
        || (compactionPlan.getOperations().isEmpty())) {
      return context.emptyHoodieData();
    }

    CompactionExecutionHelper executionHelper = getCompactionExecutionStrategy(compactionPlan);
    executionHelper.transitionRequestedToInflight(table, compactionInstantTime);
    // The reload lets the meta client see the inflight instant just written; the later reads of
    // the max instant and the instant range depend on it.
    table.getMetaClient().reloadActiveTimeline();

    // Use the table schema as the reader schema unless an internal schema is configured
    HoodieTableMetaClient metaClient = table.getMetaClient();
    TableSchemaResolver schemaResolver = new TableSchemaResolver(metaClient);
    
    // Any exception while resolving the table schema is swallowed, leaving the configured schema
    // unchanged.
    try {
      // The writer config's schema is overwritten with the table schema only when no internal
      // schema is configured.
      if (StringUtils.isNullOrEmpty(writeConfig.getInternalSchema())) {
        Schema readerSchema = schemaResolver.getTableAvroSchema(false);
        writeConfig.setSchema(readerSchema.toString());
      }
    } catch (Exception e) {
      // failures resolving the table schema are ignored
    }

    // get the compaction operation groups to process
    List<CompactionOperationGroup> groupedOperations = getGroupedOperations(compactionPlan, writeConfig, metaClient);

    // This logs the list's string form, not a count of files.
    LOG.info("Compactor compacting " + groupedOperations + " files");

    String maxInstantTime = getMaxInstantTime(metaClient);

    context.setJobStatus(this.getClass().getSimpleName(), "Compacting file slices: " + writeConfig.getTableName());
    TaskContextSupplier taskContextSupplier = table.getTaskContextSupplier();
    Option<InstantRange> instantRange = CompactHelpers.getInstance().getInstantRange(metaClient);

    // Each group yields a list of statuses; flatMap concatenates those lists into a single
    // collection.
    return context.parallelize(groupedOperations).map(operationGroup -> compact(
        compactionHandler, metaClient, writeConfig, operationGroup, compactionInstantTime, maxInstantTime, instantRange,
        taskContextSupplier, executionHelper)).flatMap(List::iterator);
  }

  public String getMaxInstantTime(HoodieTableMetaClient metaClient) {
    // Relies on at least one completed commit, rollback or delta commit instant existing, and
    // returns the timestamp of the latest one.
    String maxInstantTime = metaClient.getActiveTimeline()
        .getTimelineOfActions(
            CollectionUtils.createSet(HoodieTimeline.COMMIT_ACTION, HoodieTimeline.ROLLBACK_ACTION,
                HoodieTimeline.DELTA_COMMIT_ACTION))
        .filterCompletedInstants().lastInstant().get().getTimestamp();
    return maxInstantTime;
  }

  public CompactionExecutionHelper getCompactionExecutionStrategy(HoodieCompactionPlan compactionPlan) {
    if (compactionPlan.getStrategy() != null && !StringUtils.isNullOrEmpty(compactionPlan.getStrategy().getCompactorClassName())) {
      // The class named in the plan's strategy is loaded reflectively and must be a
      // CompactionExecutionHelper, or the cast fails.
      return (CompactionExecutionHelper) ReflectionUtils.loadClass(compactionPlan.getStrategy().getCompactorClassName());
    }
    return new CompactionExecutionHelper();
  }

  /**
   * Get the list of compaction operations to be performed in this compaction iteration.
   */
  protected abstract List<CompactionOperationGroup> getGroupedOperations(HoodieCompactionPlan compactionPlan,
                                                                         HoodieWriteConfig writeConfig,
                                                                         HoodieTableMetaClient metaClient);
}
