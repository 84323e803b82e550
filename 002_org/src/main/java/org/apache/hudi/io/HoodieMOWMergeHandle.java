/*
 * A merge handle for merge-on-write tables that does not rewrite the old file. Instead it marks
 * replaced rows in per-file deletion-vector bitmaps and writes only merged records into a new
 * file. The old rows it merges against come from getRecordIterator, which streams the base files
 * named by the handle's record locations. Each of those files is filtered by its committed
 * deletion vectors, excluding any newer than the newest of those locations. write merges each old
 * row with the incoming record of the same key, writeUpdateRecord marks the old row's index under
 * the record's current location, and close writes those bitmaps before the base close.
 */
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
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.avro.Schema;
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
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.table.HoodieTable;
import org.jetbrains.annotations.NotNull;

import scala.collection.JavaConverters;

public class HoodieMOWMergeHandle<T, I, K, O> extends HoodieMergeHandle<T, I, K, O> {
  /**
   * Filled by writeUpdateRecord and flushed in close; maps each prior record location to a bitmap
   * of old row indexes.
   */
  protected Map<HoodieRecordLocation, RoaringBitmapArray> updateDVMap;

  public HoodieMOWMergeHandle(HoodieWriteConfig config, String instantTime, HoodieTable<T, I, K, O> hoodieTable,
                              Iterator<HoodieRecord<T>> recordItr, String partitionPath, String fileId,
                              TaskContextSupplier taskContextSupplier, Option<BaseKeyGenerator> keyGeneratorOpt) {
    super(config, instantTime, hoodieTable, recordItr, partitionPath, fileId, taskContextSupplier, keyGeneratorOpt);
    updateDVMap = new HashMap<>();
    // Only this iterator-based constructor checks the table type; any other type fails here with
    // an argument exception.
    ValidationUtils.checkArgument(isMOWTable(), "HoodieMOWHandle is used for MOW tables only");
  }

  public HoodieMOWMergeHandle(HoodieWriteConfig config, String instantTime, HoodieTable<T, I, K, O> hoodieTable,
                              Map<String, HoodieRecord<T>> keyToNewRecords, String partitionPath, String fileId,
                              HoodieBaseFile dataFileToBeMerged, TaskContextSupplier taskContextSupplier,
                              Option<BaseKeyGenerator> keyGeneratorOpt) {
    super(config, instantTime, hoodieTable, keyToNewRecords, partitionPath, fileId, dataFileToBeMerged,
        taskContextSupplier, keyGeneratorOpt);
    updateDVMap = new HashMap<>();
  }

  @Override
  protected boolean writeUpdateRecord(HoodieRecord<T> newRecord, HoodieRecord<T> oldRecord, Option<HoodieRecord> combineRecordOpt, Schema writerSchema)
      throws IOException {

    // A new record with no current location has no old row to hide, so only rows that already
    // existed get marked.
    if (newRecord.getCurrentLocation() != null) {
      addToDeletionVector(newRecord, oldRecord);
    }
    return super.writeUpdateRecord(newRecord, oldRecord, combineRecordOpt, writerSchema);
  }

  private boolean isMOWTable() {
    return config.getTableType().equals(HoodieTableType.MERGE_ON_WRITE);
  }

  private void addToDeletionVector(HoodieRecord<T> hoodieRecord, HoodieRecord<T> oldRecord) {
    // The row index comes from the old record through DeletionVectorFileUtils.getRowIndex, the
    // same index getRecordStreamFilteredByDV tests later. getOrDefault plus putIfAbsent stores a
    // bitmap on first use; after that, the stored bitmap is mutated in place.
    RoaringBitmapArray deletionVector = updateDVMap.getOrDefault(hoodieRecord.getCurrentLocation(), new RoaringBitmapArray());
    deletionVector.add(DeletionVectorFileUtils.getRowIndex(oldRecord));
    updateDVMap.putIfAbsent(hoodieRecord.getCurrentLocation(), deletionVector);
  }

  @Override
  public List<WriteStatus> close() {
    writeDeletionVectors(updateDVMap);
    return super.close();
  }

  @Override
  public void write(HoodieRecord<T> oldRecord) {
    Schema oldSchema = config.populateMetaFields() ? writeSchemaWithMetaFields : writeSchema;
    Schema newSchema = useWriterSchemaForCompaction ? writeSchemaWithMetaFields : writeSchema;
    String key = oldRecord.getRecordKey(oldSchema, keyGeneratorOpt);
    TypedProperties props = config.getPayloadConfig().getProps();
    // Old rows whose key has no incoming record are not written again by this override.
    if (keyToNewRecords.containsKey(key)) {
      // Make a copy of the record to be merged
      HoodieRecord<T> newRecord = keyToNewRecords.get(key).newInstance();
      try {
        Option<Pair<HoodieRecord, Schema>> mergeResult = recordMerger.merge(oldRecord, oldSchema, newRecord, newSchema, props);
        Schema combineRecordSchema = mergeResult.map(Pair::getRight).orElse(null);
        Option<HoodieRecord> combinedRecord = mergeResult.map(Pair::getLeft);

        // An ignored combined record is not written
        if (!combinedRecord.isPresent() || !combinedRecord.get().shouldIgnore(combineRecordSchema, props)) {
          writeUpdateRecord(newRecord, oldRecord, combinedRecord, combineRecordSchema);
        }
        // The key counts as handled whether or not anything was written, including the ignored
        // case.
        writtenRecordKeys.add(key);
      } catch (Exception e) {
        throw new HoodieUpsertException("Failed to combine/merge new record with old value in storage, for new record {"
            + keyToNewRecords.get(key) + "}, old value {" + oldRecord + "}", e);
      }
    }
  }

  @Override
  protected boolean isPreserveMetadata(HoodieWriteConfig config) {
    // Returns false for every config; the argument is not read.
    return false;
  }

  @Override
  protected FileIdProvider getFileIdProvider() {
    // The incoming file id is ignored; each call yields a fresh prefix followed by "-0", so prefix
    // P becomes "P-0".
    return fileId -> String.format("%s-%d", FSUtils.createNewFileIdPfx(), 0);
  }

  @NotNull
  private Map<HoodieBaseFile, RoaringBitmapArray> getBaseFileToFinalDVMap() {
    String maxInstantTime = getRecordLocations().stream()
        .map(HoodieRecordLocation::getInstantTime)
        .max(String::compareTo).orElse(null);
    return hoodieTable.getHoodieView().getAllFileGroupsStateless(getPartitionPath())
        .flatMap(HoodieFileGroup::getAllFileSlices)
        .filter(slice -> slice.getBaseFile().isPresent())
        .collect(Collectors.toMap(slice -> slice.getBaseFile().get(), slice -> {
          Map<String, RoaringBitmapArray> bitmaps = new HashMap<>();
          if (slice.getDvFile().isPresent()) {
            Set<String> completedCommits = hoodieTable.getMetaClient().getActiveTimeline().filterCompletedInstants()
                .getInstantsAsStream()
                .map(HoodieInstant::getTimestamp)
                .collect(Collectors.toSet());
            bitmaps.putAll(JavaConverters.mapAsJavaMap(DeletionVectorFileUtils.filterDVsByCompletedCommits(
                slice.getDvFile().get().path(),
                storage, completedCommits)));
          }
          return bitmaps.entrySet().stream()
              .filter(dv -> filterFutureDV(maxInstantTime, dv.getKey()))
              .reduce(new RoaringBitmapArray(), (bm, dv) -> RoaringBitmapArray.mergeBitmaps(bm, dv.getValue()), RoaringBitmapArray::mergeBitmaps);
        }));
  }

  private boolean filterFutureDV(String maxInstantTime, String dv) {
    // With no record locations there is no maximum, so every entry is rejected and every base file
    // gets an empty bitmap.
    if (maxInstantTime == null) {
      return false;
    }
    return maxInstantTime.compareTo(dv) >= 0;
  }

  @NotNull
  public static <T> Stream<HoodieRecord<T>> getRecordStreamFilteredByDV(
      HoodieStorage storage,
      HoodieBaseFile baseFile,
      RoaringBitmapArray dv,
      HoodieWriteConfig config) {
    // A deletion vector that covers every row returns early, without opening a reader.
    if (DeletionVectorFileUtils.isDVFullForBaseFile(storage, baseFile.getStoragePath(), dv)) {
      return Stream.empty();
    }
    try {
      HoodieFileReader oldRecordReader = HoodieIOFactory.getIOFactory(storage).getReaderFactory(config.getRecordMerger().getRecordType())
          .getFileReader(ConfigUtils.DEFAULT_HUDI_CONFIG_FOR_READER, new StoragePath(baseFile.getPath()));
      // The iterator and the reader are closed when the returned stream is closed.
      ClosableIterator<HoodieRecord<T>> iter = oldRecordReader.getRecordIterator();
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iter, Spliterator.ORDERED), false)
            .onClose(() -> {
              iter.close();
              oldRecordReader.close();
            })
            .filter(rec -> {
              // A null bitmap, as for a base file missing from the map, keeps every row.
              if (dv != null) {
                long rowIndex = DeletionVectorFileUtils.getRowIndex(rec);
                return !dv.contains(rowIndex);
              }
              return true;
            });
    } catch (IOException e) {
      throw new HoodieIOException("Unable to initialize file reader for table path " + baseFile.getPath(), e);
    }
  }

  @Override
  public ClosableIterator<HoodieRecord> getRecordIterator(HoodieFileReader fileReader, Schema readSchema) throws IOException {
    Map<HoodieBaseFile, RoaringBitmapArray> baseFileToFinalDVMap = getBaseFileToFinalDVMap();
    Stream<HoodieRecord> records = getRecordLocations().stream()
        .filter(loc -> !Objects.equals(loc.getInstantTime(), "I")
            && !Objects.equals(loc.getNewFileId(), loc.getFileId()))
        .sorted(Comparator.comparing(HoodieRecordLocation::getInstantTime))
        .map(location -> {
          String partitionPath = getPartitionPath();
          // An empty partition path resolves base files directly under the table base path.
          StoragePath path = StringUtils.isNullOrEmpty(partitionPath) ? hoodieTable.getMetaClient().getBasePathV2()
              : new StoragePath(hoodieTable.getMetaClient().getBasePathV2(), partitionPath);
          HoodieBaseFile oldBaseFile = FSUtils.getBaseFileByLocation(storage, location, path);
          RoaringBitmapArray dv = baseFileToFinalDVMap.get(oldBaseFile);
          return getRecordStreamFilteredByDV(storage, oldBaseFile, dv, getConfig()).map(r -> ((HoodieRecord)r));
        }).reduce(Stream::concat).orElse(Stream.empty());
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
        // Closing this iterator is what releases the readers opened for each base file, so callers
        // must close it.
        records.close();
      }
    };
  }
}
