package org.apache.hudi.io;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterators;
import java.util.stream.BaseStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.deletionvector.DeletionVectorFileUtils;
import org.apache.hudi.common.deletionvector.RoaringBitmapArray;
import org.apache.hudi.common.engine.TaskContextSupplier;
import org.apache.hudi.common.fs.FSUtils;
import org.apache.hudi.common.model.HoodieBaseFile;
import org.apache.hudi.common.model.HoodieFileGroup;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieRecordLocation;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.table.timeline.HoodieInstant;
import org.apache.hudi.common.util.ConfigUtils;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.common.util.ValidationUtils;
import org.apache.hudi.common.util.collection.ClosableIterator;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieIOException;
import org.apache.hudi.exception.HoodieUpsertException;
import org.apache.hudi.io.storage.HoodieFileReader;
import org.apache.hudi.io.storage.HoodieIOFactory;
import org.apache.hudi.keygen.BaseKeyGenerator;
import org.apache.avro.Schema;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.table.HoodieTable;
import org.jetbrains.annotations.NotNull;

import scala.collection.JavaConverters;

/**
 * A HoodieMergeHandle for MOW tables. Updated rows of old base files are recorded in deletion vectors, and the
 * records of old base files, filtered by their deletion vectors, are written into the new file group.
 */
public class HoodieMOWMergeHandle<T, I, K, O> extends HoodieMergeHandle<T, I, K, O> {
  /**
   * Keyed by the location of the superseded row, holding the row indexes of old base file rows
   * replaced in this merge; written once in close().
   */
  protected Map<HoodieRecordLocation, RoaringBitmapArray> updateDVMap = new HashMap<>();
  public HoodieMOWMergeHandle(HoodieWriteConfig config, String instantTime, HoodieTable<T, I, K, O> hoodieTable,
                              Iterator<HoodieRecord<T>> recordItr, String partitionPath, String fileId,
                              TaskContextSupplier taskContextSupplier, Option<BaseKeyGenerator> keyGeneratorOpt) {
    super(config, instantTime, hoodieTable, recordItr, partitionPath, fileId, taskContextSupplier, keyGeneratorOpt);
    // Only the iterator constructor checks the table type; the map-based constructor does not.
    ValidationUtils.checkArgument(isMOWTable(), "HoodieMOWHandle is used for MOW tables only");
  }

  public HoodieMOWMergeHandle(HoodieWriteConfig config, String instantTime, HoodieTable<T, I, K, O> hoodieTable,
                              Map<String, HoodieRecord<T>> keyToNewRecords, String partitionPath, String fileId,
                              HoodieBaseFile dataFileToBeMerged, TaskContextSupplier taskContextSupplier, Option<BaseKeyGenerator> keyGeneratorOpt) {
    super(config, instantTime, hoodieTable, keyToNewRecords, partitionPath, fileId, dataFileToBeMerged,
        taskContextSupplier, keyGeneratorOpt);
  }

  @Override
  protected boolean writeUpdateRecord(HoodieRecord<T> newRecord, HoodieRecord<T> oldRecord, Option<HoodieRecord> combineRecordOpt, Schema writerSchema) throws IOException {
    // A null current location marks an insert, which has no old row to mask.
    if (newRecord.getCurrentLocation() != null) { // if the new updated location exist, it is an update record
      addToDeletionVector(newRecord, oldRecord);
    }
    return super.writeUpdateRecord(newRecord, oldRecord, combineRecordOpt, writerSchema);
  }

  private boolean isMOWTable() {
    return config.getTableType().equals(HoodieTableType.MERGE_ON_WRITE);
  }

  private void addToDeletionVector(HoodieRecord<T> hoodieRecord, HoodieRecord<T> oldRecord) {
    // It is a base file record.
    RoaringBitmapArray deletionVector = updateDVMap.getOrDefault(hoodieRecord.getCurrentLocation(), new RoaringBitmapArray());
    deletionVector.add(DeletionVectorFileUtils.getRowIndex(oldRecord));
    updateDVMap.putIfAbsent(hoodieRecord.getCurrentLocation(), deletionVector);
  }

  /**
   * Write the deletion vector and call super close() to write the record vector.
   */
  @Override
  public List<WriteStatus> close() {
    // Deletion vectors are persisted before the parent closes the file and builds the write
    // status.
    writeDeletionVectors(updateDVMap);
    return super.close();
  }

  @Override
  public void write(HoodieRecord<T> oldRecord) {
    // Old rows carry meta fields only when the table populates them, so the key must be read with
    // the matching schema.
    Schema oldSchema = config.populateMetaFields() ? writeSchemaWithMetaFields : writeSchema;
    Schema newSchema = useWriterSchemaForCompaction ? writeSchemaWithMetaFields : writeSchema;
    String key = oldRecord.getRecordKey(oldSchema, keyGeneratorOpt);
    TypedProperties props = config.getPayloadConfig().getProps();
    // Old records with no incoming key are not copied here; the unchanged rows come from
    // getRecordIterator, filtered by deletion vectors.
    if (keyToNewRecords.containsKey(key)) {
      // If we have duplicate records that we are updating, then the hoodie record will be deflated after
      // writing the first record. So make a copy of the record to be merged
      HoodieRecord<T> newRecord = keyToNewRecords.get(key).newInstance();
      try {
        Option<Pair<HoodieRecord, Schema>> mergeResult = recordMerger.merge(oldRecord, oldSchema, newRecord, newSchema, props);
        Schema combineRecordSchema = mergeResult.map(Pair::getRight).orElse(null);
        Option<HoodieRecord> combinedRecord = mergeResult.map(Pair::getLeft);

        // An ignored merge result writes nothing, but the key is still added to writtenRecordKeys
        // so it is not written again as an insert.
        if (combinedRecord.isPresent() && combinedRecord.get().shouldIgnore(combineRecordSchema, props)) {
          // If it is an IGNORE_RECORD, just copy the old record, and do not update the new record.
        } else {
          writeUpdateRecord(newRecord, oldRecord, combinedRecord, combineRecordSchema);
        }
        writtenRecordKeys.add(key);
      } catch (Exception e) {
        throw new HoodieUpsertException("Failed to combine/merge new record with old value in storage, for new record {" + keyToNewRecords.get(key)
            + "}, old value {" + oldRecord + "}", e);
      }
    }
  }

  @Override
  protected boolean isPreserveMetadata(HoodieWriteConfig config) {
    // Metadata is never preserved, so rewritten records get fresh commit meta fields.
    return false;
  }

  @Override
  protected FileIdProvider getFileIdProvider() {
    // The incoming file id is ignored; every handle gets a fresh prefix with suffix 0, so a new
    // file group is always created.
    return fileId -> String.format("%s-%d", FSUtils.createNewFileIdPfx(), 0);
  }

  /**
   * Builds, for each base file of the partition, the union of its deletion vectors from completed commits
   * that are not newer than the records' max instant time.
   *
   * @return Map from base file to its merged deletion vector.
   */
  @NotNull
  private Map<HoodieBaseFile, RoaringBitmapArray> getBaseFileToFinalDVMap() {
    // Instant times are compared as strings. With no locations the max is null, and filterFutureDV
    // then drops every deletion vector.
    String maxInstantTime = getRecordLocations().stream().map(HoodieRecordLocation::getInstantTime).max(String::compareTo).orElse(null);
    return hoodieTable.getHoodieView()
        .getAllFileGroupsStateless(getPartitionPath()).flatMap(HoodieFileGroup::getAllFileSlices)
        .filter(slice -> slice.getBaseFile().isPresent())
        .collect(Collectors.toMap(slice -> slice.getBaseFile().get(), slice -> {
          Map<String, RoaringBitmapArray> bitmaps = new HashMap<>();
          if (slice.getDvFile().isPresent()) {
            // Only deletion vectors from completed commits count, so vectors left by failed or
            // in-flight writers never hide rows.
            Set<String> completedCommits = hoodieTable.getMetaClient()
                .getActiveTimeline().filterCompletedInstants().getInstantsAsStream()
                .map(HoodieInstant::getTimestamp).collect(Collectors.toSet());
            bitmaps.putAll(JavaConverters.mapAsJavaMap(DeletionVectorFileUtils.filterDVsByCompletedCommits(slice.getDvFile().get().path(), storage, completedCommits)));
          }
          // All remaining vectors of a slice are unioned into one bitmap; a slice without a DV
          // file maps to an empty bitmap.
          return bitmaps.entrySet().stream()
              .filter(dv -> filterFutureDV(maxInstantTime, dv.getKey()))
              .reduce(new RoaringBitmapArray(), (bm, dv) -> RoaringBitmapArray.mergeBitmaps(bm, dv.getValue()), RoaringBitmapArray::mergeBitmaps);
        }));
  }

  /**
   * Filter the base file with future DV. Current instant writing file group should not considered the
   * DV file written in the current instant. This step is used to filter out those DeVs.
   *
   * @param maxInstantTime Max instant time.
   * @param dv             Instant time of the deletion vector.
   * @return True if needed, false if not.
   */
  private boolean filterFutureDV(String maxInstantTime, String dv) {
    // With no reference instant every deletion vector is treated as from the future and excluded.
    if (maxInstantTime == null) {
      return false;
    }
    // A vector with the same instant as the max is kept; only strictly later ones are dropped.
    // Example: max "002" keeps "001" and "002" but drops "003".
    return maxInstantTime.compareTo(dv) >= 0;
  }

  /**
   * Iterator to get the remaining record.
   *
   * @return Iterator of remaining records.
   */
  @Override
  public ClosableIterator<HoodieRecord> getRecordIterator(HoodieFileReader fileReader, Schema readSchema) throws IOException {
    Map<HoodieBaseFile, RoaringBitmapArray> baseFileToFinalDVMap = getBaseFileToFinalDVMap();
    // Locations marked "I" are inserts with no old file, and locations whose new file id equals
    // the old one were written in this commit, so neither is re-read.
    Stream<HoodieRecord> records = getRecordLocations().stream().filter(
            // skip inserts
            loc -> !(Objects.equals(loc.getInstantTime(), "I")
                // filter out the file group written in this commit
                || Objects.equals(loc.getNewFileId(), loc.getFileId()))
        ).sorted(Comparator.comparing(HoodieRecordLocation::getInstantTime))
        .map(location -> {
          String partitionPath = getPartitionPath();
          StoragePath path = StringUtils.isNullOrEmpty(partitionPath) ? hoodieTable.getMetaClient().getBasePathV2() :
              new StoragePath(hoodieTable.getMetaClient().getBasePathV2(), partitionPath);
          HoodieBaseFile oldBaseFile = FSUtils.getBaseFileByLocation(storage, location, path);
          // May be null when the base file has no entry in the map; getRecordStreamFilteredByDV
          // then keeps every row.
          RoaringBitmapArray dv = baseFileToFinalDVMap.get(oldBaseFile);
          return getRecordStreamFilteredByDV(storage, oldBaseFile, dv, getConfig()).map(r -> (HoodieRecord) r);
        }).reduce(Stream::concat)
        .orElse(Stream.empty());
    Iterator<HoodieRecord> recordIterator = records.iterator();
    return new ClosableIterator<HoodieRecord>() {
      @Override
      public boolean hasNext() {
        return recordIterator.hasNext();
      }

      @Override
      public HoodieRecord next() {
        return recordIterator.next();
      }

      @Override
      public void close() {
        records.close();
      }
    };
  }

  @NotNull
  public static <T> Stream<HoodieRecord<T>> getRecordStreamFilteredByDV(HoodieStorage storage,
                                                                        HoodieBaseFile baseFile,
                                                                        RoaringBitmapArray dv,
                                                                        HoodieWriteConfig config) {
    // A fully deleted base file is skipped without being opened.
    if (DeletionVectorFileUtils.isDVFullForBaseFile(storage, baseFile.getStoragePath(), dv)) {
      return Stream.empty();
    } else {
      // Read the input record
      HoodieFileReader oldRecordReader;
      try {
        oldRecordReader =
            HoodieIOFactory.getIOFactory(storage)
                .getReaderFactory(config.getRecordMerger().getRecordType())
                .getFileReader(
                    ConfigUtils.DEFAULT_HUDI_CONFIG_FOR_READER,
                    new StoragePath(baseFile.getPath()));
        // The iterator and the reader are closed when the returned stream is closed.
        ClosableIterator<HoodieRecord<T>> iter = oldRecordReader.getRecordIterator();
        {
          return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iter, 16), false)
              .filter(rec -> {
                if (dv != null) {
                  long rowIndex = DeletionVectorFileUtils.getRowIndex(rec);
                  return !dv.contains(rowIndex);
                } else {
                  return true;
                }
              })
              .onClose(() -> {
                iter.close();
                oldRecordReader.close();
              });
        }
      } catch (IOException e) {
        throw new HoodieIOException(
            "Unable to initialize file reader for table path " + baseFile.getPath(), e);
      }
    }
  }
}
