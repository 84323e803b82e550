/*
 * Tags each record with a file location by range. The record key divided by a fixed width gives a
 * range id, which is looked up among the latest base files of the record's partition, since each
 * file id begins with a 20-digit range id. tagLocation may preload these per-partition maps on the
 * driver. Each task then copies the preloaded map and loads any missing partition on demand.
 * updateLocation and rollbackCommit do nothing.
 */
package org.apache.hudi.index.range;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.client.utils.LazyIterableIterator;
import org.apache.hudi.common.data.HoodieData;
import org.apache.hudi.common.engine.HoodieEngineContext;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieRecordLocation;
import org.apache.hudi.common.model.WriteOperationType;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieIOException;
import org.apache.hudi.exception.HoodieIndexException;
import org.apache.hudi.index.HoodieIndex;
import org.apache.hudi.index.HoodieIndexUtils;
import org.apache.hudi.keygen.constant.KeyGeneratorOptions;
import org.apache.hudi.table.HoodieTable;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Range index: maps each record key to a range id and finds the file whose file id starts with that range id.
 */
public class HoodieRangeIndex extends HoodieIndex<Object, Object> {

    private static final Logger LOG = LogManager.getLogger(HoodieRangeIndex.class);

    /**
     * Range width read from the write config; key k maps to range id |k| / range, so a zero width
     * makes every lookup throw ArithmeticException.
     */
    private final int range;

    public HoodieRangeIndex(HoodieWriteConfig config) {
        super(config);
        this.range = config.getRangeIndexRange();
        LOG.info("Use range index, range=" + this.range);
    }

    @Override
    public <R> HoodieData<HoodieRecord<R>> tagLocation(HoodieData<HoodieRecord<R>> records, HoodieEngineContext context,
                                                       HoodieTable hoodieTable) throws HoodieIndexException {
        // Maps partition path to (range id to (file id, commit time)), filled on the driver before
        // tagging; it stays empty when list-status preloading is off.
        Map<String, Map<Long, Pair<String, String>>> initPartitionPathFileIDList = new HashMap<>();
        String[] partitionFields = (String[]) hoodieTable.getMetaClient().getTableConfig().getPartitionFields().orElseGet(() -> new String[0]);
        boolean recordRDDPersist = false;
        if (config.getBooleanOrDefault(HoodieWriteConfig.INDEX_LISTSTATUS_OPTIMIZED)) {
            if (partitionFields.length == 0) {
                // A table with no partition fields keeps all its files under the empty partition
                // path, so one listing covers every record.
                initPartitionPathFileIDList.put("", loadPartitionRangeIdFileIdMapping(hoodieTable, ""));
            } else if (config.getBooleanOrDefault(HoodieWriteConfig.PARTITION_TABLE_INDEX_LISTSTATUS_OPTIMIZED)) {
                // persist recordRDD
                records.persist(config.getBasePath(), config.getString(HoodieWriteConfig.WRITE_STATUS_STORAGE_LEVEL_VALUE));
                recordRDDPersist = true;

                // Each task emits its distinct partition paths, and the driver list can still
                // repeat a path across tasks, so it is de-duplicated below. Records were persisted
                // because they are read here and again for tagging.
                List<String> partitionPaths = records.mapPartitions(iter -> {
                    Set<String> set = new HashSet<>();
                    while (iter.hasNext()) {
                        set.add(iter.next().getPartitionPath());
                    }
                    return set.iterator();
                }, true).collectAsList();

                for (String partitionPath : new HashSet<>(partitionPaths)) {
                    initPartitionPathFileIDList.put(partitionPath, loadPartitionRangeIdFileIdMapping(hoodieTable, partitionPath));
                }
            }
        }

        HoodieData<HoodieRecord<R>> taggedRecords = records.mapPartitions(recordIter -> {
            Map<String, Map<Long, Pair<String, String>>> partitionPathFileIDList = new HashMap<>();
            // Each task fills its own copy, so partitions it loads on demand stay local to that
            // task and the map captured from the driver is left unchanged.
            partitionPathFileIDList.putAll(initPartitionPathFileIDList);

            return new LazyIterableIterator<HoodieRecord<R>, HoodieRecord<R>>(recordIter) {
                @Override
                protected void start() {
                }

                @Override
                protected HoodieRecord computeNext() {
                    HoodieRecord record = recordIter.next();
                    long rangeId = RangeId.getRangeId(record,config.getString(KeyGeneratorOptions.RECORDKEY_FIELD_NAME), range);
                    String partitionPath = record.getPartitionPath();
                    // Partition was not preloaded: its latest base files are listed now, once per
                    // task, and the result is cached for later records.
                    if (!partitionPathFileIDList.containsKey(partitionPath)) {
                        partitionPathFileIDList.put(partitionPath, loadPartitionRangeIdFileIdMapping(hoodieTable, partitionPath));
                    }

                    if (partitionPathFileIDList.get(partitionPath).containsKey(rangeId)) {
                        Pair<String, String> fileInfo = partitionPathFileIDList.get(partitionPath).get(rangeId);
                        // A file already covers this range, so the location takes that file's
                        // commit time as the instant and its file id.
                        return HoodieIndexUtils.getTaggedRecord(record, Option.of(new HoodieRecordLocation(fileInfo.getRight(), fileInfo.getLeft())));
                    } else {
                        // No file covers this range yet, so the record is still given a location:
                        // instant "000" and the padded range id as file id, so range id 12 gives
                        // "00000000000000000012".
                        return HoodieIndexUtils.getTaggedRecord(record, Option.of(new HoodieRecordLocation("000", RangeId.prefixFromRangeId(rangeId))));
                    }
                }

                @Override
                protected void end() {
                }
            };
        }, true);

        // count forces the lazy tagging to run and fill the new cache while records is still
        // persisted, so unpersisting afterwards does not make tagging recompute its input.
        if (recordRDDPersist) {
            taggedRecords.persist(config.getBasePath(), config.getString(HoodieWriteConfig.WRITE_STATUS_STORAGE_LEVEL_VALUE));
            taggedRecords.count();
            records.unpersist();
        }

        return taggedRecords;
    }

    /**
     * Builds one partition's map from range id to (file id, commit time) using its latest base
     * files; a file id starting with 00000000000000000042 is stored under range id 42.
     */
    private Map<Long, Pair<String, String>> loadPartitionRangeIdFileIdMapping(HoodieTable hoodieTable,
                                                                              String partition) {
        Map<Long, Pair<String, String>> fileIdList = new HashMap<>();
        HoodieIndexUtils.getLatestBaseFilesForPartition(partition, hoodieTable).forEach(file -> {
            String fileId = file.getFileId();
            String commitTime = file.getCommitTime();
            long rangeId = RangeId.rangeIdFromFileId(fileId);
            if (!fileIdList.containsKey(rangeId)) {
                fileIdList.put(rangeId, Pair.of(fileId, commitTime));
            } else {
                throw new HoodieIOException("Find multiple files at partition path=" + partition
                        + " belongs to the same range id = " + rangeId);
            }
        });
        return fileIdList;
    }

    @Override
    public HoodieData<WriteStatus> updateLocation(HoodieData<WriteStatus> writeStatuses, HoodieEngineContext context,
                                                  HoodieTable hoodieTable) throws HoodieIndexException {
        // Locations are read from file ids on storage, so nothing needs recording after a write.
        return writeStatuses;
    }

    @Override
    public boolean rollbackCommit(String instantTime) {
        return true;
    }

    /**
     * Lookups are scoped to the record's partition.
     */
    @Override
    public boolean isGlobal() {
        return false;
    }

    /**
     * Only base files are indexed, not log files.
     */
    @Override
    public boolean canIndexLogFiles() {
        return false;
    }

    @Override
    public boolean isImplicitWithStorage() {
        // The mapping is rebuilt from storage on each tagging call.
        return true;
    }

    @Override
    public boolean requiresTagging(WriteOperationType operationType) {
        // Only these three operations are tagged; every other operation type returns false.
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
