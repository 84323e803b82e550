/*
 * Makes a Java-engine table that keeps copy-on-write behaviour but adds a merge-on-write path.
 * Updates to existing base files go through a merge-on-write merge handle. After a write, statuses
 * go through a merger obtained from getDVMerger, which builds a new one from the table's config
 * and storage on every call. Both clustering entry points throw, while compaction is reported as
 * supported. The compaction-sync path hands the status merge to the compactor as a deferred call
 * instead of running it directly.
 */
package org.apache.hudi.table;

import java.util.List;
import java.util.Map;

import org.apache.hudi.avro.model.HoodieClusteringPlan;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.client.utils.MOWDVMerger;
import org.apache.hudi.client.utils.MOWDVMergerList;
import org.apache.hudi.common.data.HoodieData;
import org.apache.hudi.common.engine.HoodieEngineContext;
import org.apache.hudi.common.model.HoodieBaseFile;
import org.apache.hudi.common.model.HoodieCommitMetadata;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieWriteStat;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.table.timeline.HoodieInstant;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieNotSupportedException;
import org.apache.hudi.io.HoodieMOWMergeHandle;
import org.apache.hudi.io.HoodieMergeHandle;
import org.apache.hudi.table.action.HoodieWriteMetadata;
import org.apache.hudi.table.action.commit.JavaUpsertCommitActionExecutor;
import org.apache.hudi.table.action.compact.MOWHoodieCompactor;

/**
 * All behaviour not overridden here comes from the copy-on-write parent, so changes there also
 * reach this table.
 */
public class HoodieJavaMergeOnWriteTable<T>
    extends HoodieJavaCopyOnWriteTable<T> {

  protected HoodieJavaMergeOnWriteTable(HoodieWriteConfig config,
                                        HoodieEngineContext context, HoodieTableMetaClient metaClient) {
    super(config, context, metaClient);
  }

  @Override
  public Option<HoodieClusteringPlan> scheduleClustering(HoodieEngineContext context, String instantTime, Option<Map<String, String>> extraMetadata) {
    // Clustering is refused at both steps, so no plan can be made here and a clustering instant
    // can never be run.
    throw new HoodieNotSupportedException("Clustering is not supported on a MergeOnWrite table");
  }

  @Override
  public HoodieWriteMetadata<List<WriteStatus>> cluster(HoodieEngineContext context, String clusteringInstantTime) {
    throw new HoodieNotSupportedException("Clustering is not supported on a MergeOnWrite table");
  }

  @Override
  public HoodieWriteMetadata<List<WriteStatus>> upsert(HoodieEngineContext context, String instantTime, List<HoodieRecord<T>> records) {
    // A new executor is built for each upsert, receiving this table, the instant time and the full
    // record list.
    return new JavaUpsertCommitActionExecutor<>(context, config, this, instantTime, records).execute();
  }

  @Override
  protected HoodieMergeHandle getUpdateHandle(String instantTime, String partitionPath, String fileId,
                                              Map<String, HoodieRecord<T>> keyToNewRecords, HoodieBaseFile dataFileToBeMerged) {
    // Existing files are merged with the merge-on-write handle instead of the parent's handle; the
    // final argument is passed as an empty Option.
    return new HoodieMOWMergeHandle<>(config, instantTime, this, keyToNewRecords, partitionPath, fileId, dataFileToBeMerged, taskContextSupplier, Option.empty());
  }

  @Override
  public void postProcessWriteStatuses(HoodieWriteMetadata<List<WriteStatus>> writeMetadata, String instantTime) {
    // Nothing is returned here, so any result of the list-based merge is not passed back to the
    // caller.
    getDVMerger().mergeDVByWriteStatus(
        this,
        writeMetadata,
        context,
        instantTime);
  }

  @Override
  public HoodieData<WriteStatus> postProcessWriteStatuses(HoodieData<WriteStatus> taggedRecordRDD, HoodieEngineContext context, Option<HoodieCommitMetadata> metadata,
                                                                    String instantTime, List<HoodieWriteStat> hoodieWriteStatList) {
    return getDVMerger().mergeDVByWriteStatus(
        this,
        taggedRecordRDD,
        context,
        metadata,
        instantTime,
        hoodieWriteStatList);
  }

  @Override
  public HoodieData<WriteStatus> postProcessWriteStatusesWithCompactionSync(
      String commitActionType, String instantTime, HoodieCommitMetadata metadata, List<HoodieWriteStat> hoodieWriteStatList, HoodieData<WriteStatus> writeStatusData, List<HoodieInstant> completedCompactHoodieInstantList) {
    // The status merge is wrapped in a lambda, so it runs only if and when
    // syncCompactionWithConcurrentUpdates invokes it, together with the completed compaction
    // instants.
    return MOWHoodieCompactor.syncCompactionWithConcurrentUpdates(this, completedCompactHoodieInstantList, instantTime, config, () ->
        postProcessWriteStatuses(writeStatusData, context, Option.of(metadata), instantTime, hoodieWriteStatList));
  }

  @Override
  public MOWDVMerger<List<WriteStatus>> getDVMerger() {
    // Nothing is cached: each call creates a fresh merger sharing this table's config and storage.
    return new MOWDVMergerList(this.config,this.getStorage());
  }

  @Override
  public boolean supportsCompaction() {
    // Compaction stays enabled even though clustering is rejected.
    return true;
  }

}
