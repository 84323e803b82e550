/*
 * Java-engine table that keeps the copy-on-write write paths it inherits but builds merge-on-write
 * handles for updates, then merges deletion vectors once writes finish. Post-processing takes two
 * forms: a list-based hook over write metadata, and a HoodieData form that can be wrapped in a
 * sync step against listed compaction instants. Each merge step obtains a new merger, so no merge
 * state is carried between calls. Clustering, whether scheduling or running, always throws, while
 * compaction is reported as supported.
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
 * Java merge-on-write table: writes like HoodieJavaCopyOnWriteTable, using merge-on-write handles for updates
 * and merging deletion vectors after writes. Clustering is not supported.
 */
public class HoodieJavaMergeOnWriteTable<T>
    extends HoodieJavaCopyOnWriteTable<T> {

  /**
   * Adds no state of its own; config, context and meta client are kept by the parent.
   */
  protected HoodieJavaMergeOnWriteTable(HoodieWriteConfig config, HoodieEngineContext context, HoodieTableMetaClient metaClient) {
    super(config, context, metaClient);
  }

  /**
   * Clustering is not supported on this table type.
   *
   * @param context HoodieEngineContext
   * @param instantTime Instant Time for scheduling clustering
   * @param extraMetadata additional metadata to write into plan
   * @return never returns; always throws HoodieNotSupportedException.
   */
  @Override
  public Option<HoodieClusteringPlan> scheduleClustering(HoodieEngineContext context,
                                                         String instantTime,
                                                         Option<Map<String, String>> extraMetadata) {
    throw new HoodieNotSupportedException("Clustering is not supported on a MergeOnWrite table");
  }

  /**
   * Throws like scheduleClustering, so a clustering instant reaching this table cannot run either.
   */
  @Override
  public HoodieWriteMetadata<List<WriteStatus>> cluster(HoodieEngineContext context,
                                                         String clusteringInstantTime) {
    throw new HoodieNotSupportedException("Clustering is not supported on a MergeOnWrite table");
  }

  /**
   * Upsert in bulk to the table.
   *
   * @param context Java Engine Context Info.
   * @param instantTime Instant time for upsert commit.
   * @param records Records to upsert.
   * @return Write Metadata for Java Write Status.
   */
  @Override
  public HoodieWriteMetadata<List<WriteStatus>> upsert(HoodieEngineContext context, String instantTime, List<HoodieRecord<T>> records) {
    // Builds a new executor per call with this table as its target and returns its metadata once
    // execute completes.
    return new JavaUpsertCommitActionExecutor<>(context, config, this, instantTime, records).execute();
  }

  /**
   * Each call creates a fresh merge-on-write handle over the given base file, with the new records
   * keyed as passed in and the inherited task context supplier.
   */
  @Override
  protected HoodieMergeHandle getUpdateHandle(String instantTime, String partitionPath, String fileId, Map<String, HoodieRecord<T>> keyToNewRecords, HoodieBaseFile dataFileToBeMerged) {
    return new HoodieMOWMergeHandle(config, instantTime, this, keyToNewRecords, partitionPath, fileId,
        dataFileToBeMerged, taskContextSupplier, Option.empty());
  }

  /**
   * Uses the table's own context field rather than a caller-supplied one; nothing is returned to
   * the caller.
   */
  @Override
  public void postProcessWriteStatuses(HoodieWriteMetadata<List<WriteStatus>> writeResult, String instantTime) {
    this.getDVMerger().mergeDVByWriteStatus(this, writeResult, context, instantTime);
  }

  /**
   * Returns the merger's result for the given statuses; metadata may be empty when no commit
   * metadata is available.
   */
  public HoodieData<WriteStatus> postProcessWriteStatuses(HoodieData<WriteStatus> writeStatuses,
                                                          HoodieEngineContext context,
                                                          Option<HoodieCommitMetadata> metadata,
                                                          String commitTime, List<HoodieWriteStat> writeStats) {
    return this.getDVMerger().mergeDVByWriteStatus(this, writeStatuses, context, metadata, commitTime, writeStats);
  }

  /**
   * The merge is passed as a lambda, so the compactor sync decides when it runs; its result is
   * cast back to HoodieData, and metadata is always wrapped as present.
   */
  public HoodieData<WriteStatus> postProcessWriteStatusesWithCompactionSync(String commitActionType, String instantTime, HoodieCommitMetadata metadata, List<HoodieWriteStat> stats, HoodieData<WriteStatus> writeStatuses, List<HoodieInstant> compactionInstants) {
    return (HoodieData<WriteStatus>) MOWHoodieCompactor.syncCompactionWithConcurrentUpdates(
        this, compactionInstants, instantTime, config,
        () -> postProcessWriteStatuses(writeStatuses, context, Option.of(metadata), instantTime, stats));
  }

  /**
   * A new list merger is built on every call from config and storage, then cast from the raw type
   * to the typed interface.
   */
  public MOWDVMerger<List<WriteStatus>> getDVMerger() {
    return (MOWDVMerger) new MOWDVMergerList(config, getStorage());
  }

  /**
   * Reports compaction as supported, in contrast to clustering.
   */
  @Override
  public boolean supportsCompaction() {
    return true;
  }
}
