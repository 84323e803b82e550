package org.apache.hudi.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Spliterators;
import java.util.stream.StreamSupport;

import org.apache.hudi.avro.HoodieAvroUtils;
import org.apache.hudi.client.MergedRecordInfo;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.deletionvector.DeletionVectorFileUtils;
import org.apache.hudi.common.engine.TaskContextSupplier;
import org.apache.hudi.common.model.HoodieBaseFile;
import org.apache.hudi.common.model.HoodieOperation;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieRecordMerger;
import org.apache.hudi.common.util.ConfigUtils;
import org.apache.hudi.common.util.DefaultSizeEstimator;
import org.apache.hudi.common.util.HoodieRecordSizeEstimator;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.collection.ClosableIterator;
import org.apache.hudi.common.util.collection.ExternalSpillableMap;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieIOException;
import org.apache.hudi.exception.HoodieUpsertException;
import org.apache.hudi.io.storage.HoodieFileReader;
import org.apache.hudi.io.storage.HoodieIOFactory;
import org.apache.hudi.keygen.BaseKeyGenerator;
import org.apache.avro.Schema;
import org.apache.hudi.table.HoodieTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A HoodieMOWReadHandle which merges the records of an old base file with incoming records.
 */
public class HoodieMOWReadHandle<T, I, K, O> {
  private static final Logger LOG = LoggerFactory.getLogger(HoodieMOWReadHandle.class);
  /**
   * Collects every merge result in order of the old records; cleared to null in close().
   */
  private List<MergedRecordInfo<T>> mergedRecords = new ArrayList<>();
  // This is a map to store the incoming records in an in-memory map as it is needed for merging with the existing base file.
  private Map<String, HoodieRecord<T>> keyToNewRecords;
  private final HoodieWriteConfig config;
  private final HoodieTable<T, I, K, O> hoodieTable;
  private final TaskContextSupplier taskContextSupplier;
  private final HoodieBaseFile baseFile;
  private final Option<BaseKeyGenerator> keyGeneratorOpt;
  private final Schema writeSchema;
  private final Schema writeSchemaWithMetaFields;
  private final HoodieRecordMerger recordMerger;
  private boolean isClosed = false;
  private HoodieFileReader fileReader;

  public HoodieMOWReadHandle(HoodieWriteConfig config,
                             HoodieTable<T, I, K, O> hoodieTable, Iterator<HoodieRecord<T>> recordItr,
                             TaskContextSupplier taskContextSupplier, HoodieBaseFile baseFile, Option<BaseKeyGenerator> keyGeneratorOpt) {
    this.config = config;
    this.hoodieTable = hoodieTable;
    this.taskContextSupplier = taskContextSupplier;
    this.baseFile = baseFile;
    this.keyGeneratorOpt = keyGeneratorOpt;
    writeSchema = new Schema.Parser().parse(config.getWriteSchema());
    writeSchemaWithMetaFields = HoodieAvroUtils.addMetadataFields(writeSchema, config.allowOperationMetadataField());
    recordMerger = config.getRecordMerger();

    init(recordItr);
  }

  /**
   * Load the incoming records into a map keyed by record key.
   */
  protected void init(Iterator<HoodieRecord<T>> recordItr) {
    // Load the new records in a map
    initializeIncomingRecordsMap();
    // Duplicate incoming keys collapse to the last record seen.
    recordItr.forEachRemaining(rec -> keyToNewRecords.put(rec.getRecordKey(), rec));
  }

  public Schema getWriteSchemaWithMetaFields() {
    return writeSchemaWithMetaFields;
  }

  protected void initializeIncomingRecordsMap() {
    try {
      // Load the new records in a map
      long memoryForMerge = IOUtils.getMaxMemoryPerPartitionMerge(taskContextSupplier, config);
      LOG.info("MaxMemoryPerPartitionMerge => {}", memoryForMerge);
      // Spills to disk once memoryForMerge is exceeded, so large incoming batches do not overflow
      // the heap.
      this.keyToNewRecords = new ExternalSpillableMap<>(memoryForMerge, config.getSpillableMapBasePath(),
              new DefaultSizeEstimator(), new HoodieRecordSizeEstimator(writeSchema),
              config.getCommonConfig().getSpillableDiskMapType(),config.getCommonConfig().isBitCaskDiskMapCompressionEnabled());
    } catch (IOException io) {
      throw new HoodieIOException("Cannot instantiate an ExternalSpillableMap", io);
    }
  }

  public List<MergedRecordInfo<T>> getMergedRecords() {
    return mergedRecords;
  }

  /**
   * Returns empty when the old key has no incoming record, or when the merge result is ignored.
   */
  public Option<MergedRecordInfo<T>> mergeRecord(HoodieRecord<T> oldRecord) {
    Schema oldSchema = config.populateMetaFields() ? writeSchemaWithMetaFields : writeSchema;
    Schema newSchema = writeSchema;
    String key = oldRecord.getRecordKey(oldSchema, keyGeneratorOpt);
    TypedProperties props = config.getPayloadConfig().getProps();
    if (keyToNewRecords.containsKey(key)) {
      // If we have duplicate records that we are updating, then the hoodie record will be deflated after
      // writing the first record. So make a copy of the record to be merged
      HoodieRecord<T> newRecord = keyToNewRecords.get(key).newInstance();
      try {
        // The old row position is taken only for updates; for a record without a current location
        // it stays null and no deletion vector entry is made.
        Long oldPosition = newRecord.getCurrentLocation() == null ? null : DeletionVectorFileUtils.getRowIndex(oldRecord);
        Option<Pair<HoodieRecord, Schema>> mergeResult = recordMerger.merge(oldRecord, oldSchema, newRecord, newSchema, props);
        Schema combineRecordSchema = mergeResult.map(Pair::getRight).orElse(null);
        Option<HoodieRecord<T>> combinedRecord = mergeResult.map(Pair::getLeft);

        // If combinedRecord does not exist, need delete the old record.
        // If combinedRecord exists and is not an IGNORE_RECORD, need append the newRecord.
        if (!combinedRecord.isPresent()) {
          // A missing merge result means the merger chose delete, so the incoming record is
          // flagged deleted with the old position.
          MergedRecordInfo<T> mergedRecordInfo = new MergedRecordInfo<>(newRecord, true, newRecord.getKey(), oldPosition);
          mergedRecords.add(mergedRecordInfo);
          return Option.ofNullable(mergedRecordInfo);
        }

        if (!combinedRecord.get().shouldIgnore(combineRecordSchema, props)) {
          Schema schema = mergeResult.map(Pair::getRight).orElse(newSchema);
          HoodieRecord<T> recordToWrite = mergeResult.map(res -> res.getLeft().rewriteRecordWithNewSchema(schema, config.getProps(), newSchema)).orElse(newRecord);
          // A delete can be signalled by the operation field or by the payload itself; either
          // makes the record count as deleted.
          boolean isDeleted = HoodieOperation.isDelete(recordToWrite.getOperation()) || recordToWrite.isDelete(newSchema, config.getProps());
          // Without this the rewritten record could lose its location, and the create handle would
          // count it as an insert and skip its deletion vector entry.
          setLocationIfNeeded(newRecord, recordToWrite);
          MergedRecordInfo<T> mergedRecordInfo = new MergedRecordInfo<>(recordToWrite, isDeleted, newRecord.getKey(), oldPosition);
          mergedRecords.add(mergedRecordInfo);
          return Option.ofNullable(mergedRecordInfo);
        }
      } catch (Exception e) {
        throw new HoodieUpsertException("Failed to combine/merge new record with old value in storage, for new record {" + keyToNewRecords.get(key)
            + "}, old value {" + oldRecord + "}", e);
      }
    }
    return Option.empty();
  }

  /**
   * Copies the current location of the new record onto the combined record when the combined record has none.
   *
   * @param newRecord The newRecord.
   * @param combinedRecord The result record of merging old record and newRecord.
   */
  private void setLocationIfNeeded(HoodieRecord<T> newRecord, HoodieRecord<T> combinedRecord) {
    if (combinedRecord.getCurrentLocation() == null && newRecord.getCurrentLocation() != null) {
      // The record is unsealed only for this assignment and sealed again right away.
      combinedRecord.unseal();
      combinedRecord.setCurrentLocation(newRecord.getCurrentLocation());
      combinedRecord.seal();
    }
  }

  public void close() {
    // Closing twice is a no-op; the fields below are already null.
    if (isClosed) {
      return;
    }

    // Closing the spillable map releases any spilled disk files.
    if (keyToNewRecords instanceof ExternalSpillableMap) {
      ((ExternalSpillableMap) keyToNewRecords).close();
    }
    keyToNewRecords = null;
    mergedRecords = null;
    isClosed = true;
  }

  public HoodieFileReader getFileReader() {
    // The reader is created once and reused on later calls.
    if (fileReader != null) {
      return fileReader;
    }
    try {
      this.fileReader = HoodieIOFactory.getIOFactory(hoodieTable.getStorage())
          .getReaderFactory(config.getRecordMerger().getRecordType())
          .getFileReader(ConfigUtils.DEFAULT_HUDI_CONFIG_FOR_READER, baseFile.getStoragePath());
    } catch (IOException e) {
      throw new HoodieIOException("Unable to initialize file reader for base file " + baseFile.getStoragePath(), e);
    }
    return fileReader;
  }

  /**
   * Get old record iterator to get the old records.
   *
   * @return Iterator of old records.
   */
  public Iterator<HoodieRecord<T>> getOldRecordIterator() {
    Schema schema = getFileReader().getSchema();
    try {
      // The iterator stays open, as the returned iterator is lazy and only
      // read later.
      ClosableIterator<HoodieRecord<T>> recIter = getFileReader().getRecordIterator();
      return StreamSupport.stream(Spliterators.spliteratorUnknownSize(recIter, 16), false)
          .map(rec -> rec.setRecordKey(schema, HoodieRecord.RECORD_KEY_METADATA_FIELD)).iterator();
    } catch (IOException e) {
      throw new HoodieIOException("Unable to get record iterator for base file " + baseFile.getStoragePath(), e);
    }
  }
}
