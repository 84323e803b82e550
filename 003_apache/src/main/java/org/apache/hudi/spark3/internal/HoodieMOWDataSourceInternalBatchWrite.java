/*
 * Handles the batch write for merge-on-write tables. As each task's commit message arrives, it
 * merges the per-file Bloom filters carried in the write stats into one driver-side filter. At job
 * commit it computes deletion vectors against existing data, attaches them to the write stats, and
 * then delegates to the parent commit. onDataWriterCommit must have run for every message before
 * commit, or the merged filter is incomplete. Deletion vectors are skipped when the insert mode is
 * non-strict or when the table has no completed writes.
 */
package org.apache.hudi.spark3.internal;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hudi.DataSourceWriteOptions;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.common.deletionvector.DeletionVectorWriteStat;
import org.apache.hudi.common.model.HoodieMOWWriteStatus;
import org.apache.hudi.common.model.HoodieWriteStat;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.sql.InsertMode;
import org.apache.hudi.storage.StorageConfiguration;
import org.apache.spark.sql.MowUpsertExec;
import org.apache.spark.sql.MowUpsertExec$;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.connector.write.WriterCommitMessage;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.util.sketch.BloomFilter;
import org.apache.spark.util.sketch.IncompatibleMergeException;

import scala.collection.JavaConverters;

public class HoodieMOWDataSourceInternalBatchWrite extends HoodieDataSourceInternalBatchWrite {

  private final SparkSession spark;
  private final HoodieWriteConfig writeConfig;
  private final StructType structType;
  private final MowUpsertExec mowUpsertExec;
  /**
   * Stays null until the first stat carrying filter bytes arrives; every later filter is merged
   * into it in place.
   */
  private BloomFilter filter = null;
  /**
   * Once an incompatible merge sets this, it stays true, and produceDVs then passes null instead
   * of a partially merged filter.
   */
  private boolean forceDisableBloomFilter = false;

  public HoodieMOWDataSourceInternalBatchWrite(
          String instantTime,
          HoodieWriteConfig writeConfig,
          StructType structType,
          SparkSession jss,
          StorageConfiguration<?> storageConf,
          Map<String, String> properties,
          boolean populateMetaFields,
          boolean arePartitionRecordsSorted) {
    super(instantTime, writeConfig, structType, jss, storageConf, properties, populateMetaFields, arePartitionRecordsSorted);
    this.writeConfig = writeConfig;
    this.spark = jss;
    this.structType = structType;
    this.mowUpsertExec = MowUpsertExec.createMowUpsertExec(spark, structType, writeConfig, false, instantTime, storageConf);
  }

  @Override
  public void commit(WriterCommitMessage[] messages) {

    // The cast assumes every message came from this writer's tasks; a message of any other type
    // throws ClassCastException.
    List<WriteStatus> writeStatuses = Arrays.stream(messages).map(m -> (HoodieWriterCommitMessage) m).flatMap(m -> m.getWriteStatuses().stream()).collect(Collectors.toList());

    // write deletion vector to write status
    if (!spark.sessionState().conf().getConfString(DataSourceWriteOptions.SQL_INSERT_MODE().key(), "").equals(InsertMode.NON_STRICT.value())) {
      Map<String, List<DeletionVectorWriteStat>> dvWriteStats = produceDVs(writeStatuses);
      if (!dvWriteStats.isEmpty()) {
        // A partition's deletion vectors are attached only to the first write stat seen in that
        // partition: with two files in partition p, the list is recorded once, not twice.
        Set<String> processedPartitions = new HashSet<>();
        writeStatuses.forEach(ws -> {
          HoodieWriteStat stat = ws.getStat();
          List<DeletionVectorWriteStat> dvStat = dvWriteStats.get(stat.getPartitionPath());
          if (dvStat != null && !processedPartitions.contains(stat.getPartitionPath())) {
            dvStat.forEach(st -> stat.addDV(st.dvFileName(), st.dvSize()));
            processedPartitions.add(stat.getPartitionPath());
          }
        });
      }
    }

    // The parent commit runs last, so the stats it persists already carry the deletion vector
    // entries.
    super.commit(messages);
  }

  @Override
  public void onDataWriterCommit(WriterCommitMessage message) {
    HoodieWriterCommitMessage hoodieWriterCommitMessage = (HoodieWriterCommitMessage) message;
    // Stats that are null or not HoodieMOWWriteStatus do not contribute to the filter.
    hoodieWriterCommitMessage.getWriteStatuses().stream()
            .filter(f -> f.getStat() != null && f.getStat() instanceof HoodieMOWWriteStatus)
            .forEach(f -> {
              HoodieMOWWriteStatus mowStat = (HoodieMOWWriteStatus) f.getStat();
              if (mowStat.getBloomFilterBytes() != null) {
                if (this.filter == null) {
                  this.filter = MowUpsertExec$.MODULE$.deserializeBloomFilter(mowStat.getBloomFilterBytes());
                } else {
                  try {
                    this.filter.mergeInPlace(MowUpsertExec$.MODULE$.deserializeBloomFilter(mowStat.getBloomFilterBytes()));
                  } catch (IncompatibleMergeException e) {
                    forceDisableBloomFilter = true;
                  }
                }
                // The bytes are cleared once merged, so the serialized filters are not carried on
                // into the commit.
                mowStat.setBloomFilterBytes(null);
              }
            });
    super.onDataWriterCommit(message);
  }

  private Map<String, List<DeletionVectorWriteStat>> produceDVs(List<WriteStatus> writeStatuses) {
    // With no completed write instant there is no existing data to delete from, so an empty map is
    // returned.
    boolean emptyTable = dataSourceInternalWriterHelper.getHoodieTable()
            .getMetaClient().getActiveTimeline().getWriteTimeline().filterCompletedInstants().getInstants().isEmpty();
    if (!emptyTable) {
      Option<String[]> pars = dataSourceInternalWriterHelper.getHoodieTable()
              .getMetaClient().getTableConfig().getPartitionFields();

      // Tables without partition fields pass an empty list, and the merged filter is withheld if
      // any merge failed.
      return mowUpsertExec.persistDeleteVector(JavaConverters.asScalaBuffer(writeStatuses).toSeq(),
              JavaConverters.asScalaBuffer((List) pars.map(Arrays::asList).orElse(Collections.emptyList())), forceDisableBloomFilter ? null : filter);
    } else {
      return Collections.EMPTY_MAP;
    }
  }

}
