/*
 * Assigns each incoming record to a base file by a numeric range id derived from its record key,
 * so the index lives only in the file ids of stored base files. tagLocation walks each Spark
 * partition lazily, computes the record's range id, and looks it up in a per-partition-path map
 * from range id to (file id, commit time) built from the latest base files. A record whose range
 * already has a file gets that file's location; otherwise it gets a location whose file id is
 * derived from the range id. No index state is written or rolled back, so those hooks do nothing.
 */
package org.apache.hudi.index.range;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.client.utils.LazyIterableIterator;
import org.apache.hudi.common.engine.HoodieEngineContext;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieRecordLocation;
import org.apache.hudi.common.model.HoodieRecordPayload;
import org.apache.hudi.common.model.WriteOperationType;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieIOException;
import org.apache.hudi.exception.HoodieIndexException;
import org.apache.hudi.index.HoodieIndexUtils;
import org.apache.hudi.index.SparkHoodieIndex;
import org.apache.hudi.keygen.constant.KeyGeneratorOptions;
import org.apache.hudi.table.HoodieTable;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaRDD;

/**
 * Mapping FileId with range.
 *
 * @param <T>
 */
public class SparkRangeIndex<T extends HoodieRecordPayload<T>> extends SparkHoodieIndex<T> {
  private static final Logger LOG = LogManager.getLogger(SparkRangeIndex.class);

  /**
   * Width parameter passed to RangeId when computing a record's range id; read once from the write
   * config's properties.
   */
  private final int range;

  public SparkRangeIndex(HoodieWriteConfig config) {
    super(config);
    range = config.getProps().getInteger("hoodie.range.index.range");
    LOG.info("Use range index, range=" + range);
  }

  @Override
  public JavaRDD<WriteStatus> updateLocation(JavaRDD<WriteStatus> writeStatusRDD,
                                             HoodieEngineContext context,
                                             HoodieTable hoodieTable)
      throws HoodieIndexException {
    // Records are returned unchanged because nothing but the base files' ids holds the mapping.
    return writeStatusRDD;
  }

  @Override
  public JavaRDD<HoodieRecord<T>> tagLocation(JavaRDD<HoodieRecord<T>> recordRDD,
                                              HoodieEngineContext context,
                                              HoodieTable hoodieTable)
      throws HoodieIndexException {

    // tag each record with the file of its range id, loading the range mapping once per partition path
    JavaRDD<HoodieRecord<T>> taggedRecords = recordRDD.mapPartitions(recordIterObj -> {
      Iterator<HoodieRecord<T>> recordIter = (Iterator<HoodieRecord<T>>) recordIterObj;

      // Cache local to one Spark partition's iterator, so each partition path is listed at most
      // once per Spark partition rather than once per record.
      Map<String, Map<Long, Pair<String, String>>> partitionPathFileIDList = new HashMap<>();

      return new LazyIterableIterator<HoodieRecord<T>, HoodieRecord<T>>(recordIter) {
        @Override
        protected void start() {
        }

        @Override
        protected HoodieRecord<T> computeNext() {
          HoodieRecord record = recordIter.next();

          // Range id comes from the configured record key field and the range width; records with
          // equal range ids in the same partition path share one file.
          long rangeId = RangeId.getRangeId(record, config.getString(KeyGeneratorOptions.RECORDKEY_FIELD_NAME), range);

          String partitionPath = record.getPartitionPath();
          // Mapping is loaded lazily the first time a partition path appears in this iterator.
          if (!partitionPathFileIDList.containsKey(partitionPath)) {
            partitionPathFileIDList.put(partitionPath, loadPartitionRangeIdFileIdMapping(hoodieTable, partitionPath));
          }
          // An existing base file for the range is reused, with its commit time as the instant and
          // its file id as the target.
          if (partitionPathFileIDList.get(partitionPath).containsKey(rangeId)) {
            Pair fileInfo = partitionPathFileIDList.get(partitionPath).get(rangeId);
            return HoodieIndexUtils.tagAsNewRecordIfNeeded(record,
                    Option.of(
                        new HoodieRecordLocation((String) fileInfo.getRight(), (String) fileInfo.getLeft())
                            )
                    );
          }

          // With no base file for the range yet, the file id is built from the range id so later
          // lookups map the new file back to the same range.
          return HoodieIndexUtils.tagAsNewRecordIfNeeded(record, Option.of(
                  new HoodieRecordLocation("000" /* only tag location */, RangeId.prefixFromRangeId(rangeId))
              ));
        }

        @Override
        protected void end() {
        }
      };
    }, true);

    return taggedRecords;
  }

  /**
   * Get FileId mapping Ranges in this partition.
   */
  private Map<Long, Pair<String, String>> loadPartitionRangeIdFileIdMapping(HoodieTable<T, JavaRDD<HoodieRecord<T>>, JavaRDD<HoodieKey>, JavaRDD<WriteStatus>> hoodieTable,
                                                                             String partition) {
    Map<Long, Pair<String, String>> fileIdList = new HashMap<>();
    // Each latest base file must decode to a distinct range id; a second file with the same id
    // aborts tagging with an exception rather than picking one.
    HoodieIndexUtils.getLatestBaseFilesForPartition(partition, hoodieTable).forEach(file -> {
      String fileId = file.getFileId();
      String commitTime = file.getCommitTime();
      long rangeId = RangeId.rangeIdFromFileId(fileId);
      if (!fileIdList.containsKey(rangeId)) {
        // Stored as (file id, commit time), which is why tagLocation reads commit time from the
        // right and file id from the left.
        Pair fileIdPair = Pair.of(fileId, commitTime);
        fileIdList.put(rangeId, fileIdPair);
        return;
      }
      throw new HoodieIOException("Find multiple files at partition path="
          + partition + " belongs to the same range id = " + rangeId);
    });

    return fileIdList;
  }


  /**
   * Rollback index.
   */
  @Override
  public boolean rollbackCommit(String instantTime) {
    // Reports success without work, since rollback has no index entries to undo.
    return true;
  }

  /**
   * Global index is not supported currently.
   */
  @Override
  public boolean isGlobal() {
    return false;
  }

  /**
   * RangeIndex does not support indexing log files currently.
   */
  @Override
  public boolean canIndexLogFiles() {
    return false;
  }

  /**
   * Index is implicit in the file ids of the stored base files.
   */
  @Override
  public boolean isImplicitWithStorage() {
    return true;
  }

  @Override
  public boolean requiresTagging(WriteOperationType operationType) {
    // Only INSERT, INSERT_OVERWRITE and UPSERT ask for tagging; every other operation type returns
    // false.
    switch (operationType) {
      case INSERT:
      case INSERT_OVERWRITE:
      case UPSERT:
        return true;
      default:
        return false;
    }
  }
}
