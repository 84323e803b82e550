/*
 * Merges incoming records into a file for merge-on-write tables, marking replaced rows in deletion
 * vectors instead of rewriting the old files. write looks up each old record's key among the new
 * records and merges the two. When the new record already has a location, writeUpdateRecord adds
 * the old row's index to a bitmap kept per location. On close, each bitmap is written to its own
 * deletion vector file and added to the write status before the parent closes. getRecordIterator
 * reads the old base files referenced by the record locations, dropping rows found in deletion
 * vectors from completed commits.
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

import org.apache.hadoop.fs.Path;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.deletionvector.DeletionVectorFileUtils;
import org.apache.hudi.common.deletionvector.DeletionVectorStore;
import org.apache.hudi.common.deletionvector.DeletionVectorStoreUtils;
import org.apache.hudi.common.deletionvector.RoaringBitmapArray;
import org.apache.hudi.common.engine.TaskContextSupplier;
import org.apache.hudi.common.fs.FSUtils;
import org.apache.hudi.common.model.HoodieBaseFile;
import org.apache.hudi.common.model.HoodieFileGroup;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieRecordLocation;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.table.timeline.HoodieActiveTimeline;
import org.apache.hudi.common.table.timeline.HoodieInstant;
import org.apache.hudi.common.util.ConfigUtils;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.PathWithFileSystem;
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
 * Merge handle for MOW (deletion vector based) tables.
 */
public class HoodieMOWHandle<T, I, K, O> extends HoodieMergeHandle<T, I, K, O> {

  /**
   * Holds the row indexes of replaced old rows, keyed by location; writeUpdateRecord fills it and
   * writeDeletionVectors empties it.
   */
  protected Map<HoodieRecordLocation, RoaringBitmapArray> updateDVMap = new HashMap<>();

  public HoodieMOWHandle(HoodieWriteConfig config,
      String instantTime, 
      HoodieTable<T, I, K, O> hoodieTable,
      Iterator<HoodieRecord<T>> recordItr, 
      String partitionPath, 
      String fileId, 
      TaskContextSupplier taskContextSupplier,
      Option<BaseKeyGenerator> keyGeneratorOpt) {

    super(config, instantTime, hoodieTable, recordItr, partitionPath, fileId, taskContextSupplier, keyGeneratorOpt);
    // Construction fails unless the configured table type is MERGE_ON_WRITE.
    ValidationUtils.checkArgument(isMOWTable(), "HoodieMOWHandle is used for MOW tables only");
  }

  public HoodieMOWHandle(HoodieWriteConfig config,
    String instantTime, HoodieTable<T, I, K, O> hoodieTable,
    Map<String, HoodieRecord<T>> keyToNewRecords,
    String partitionPath,
    String fileId,
    HoodieBaseFile dataFileToBeMerged,
    TaskContextSupplier taskContextSupplier,
    Option<BaseKeyGenerator> keyGeneratorOpt) {

    super(config,
        instantTime,
        hoodieTable,
        keyToNewRecords,
        partitionPath,
        fileId,
        dataFileToBeMerged,
        taskContextSupplier,
        keyGeneratorOpt);
  }

  @Override
  protected boolean writeUpdateRecord(HoodieRecord<T> newRecord, HoodieRecord<T> oldRecord, Option<HoodieRecord> combineRecordOpt, Schema writerSchema) throws IOException {
    // Only a new record that carries a current location marks the old row as deleted; the parent
    // writes the update in every case.
    if (newRecord.getCurrentLocation() != null) {
      addToDeletionVector(newRecord, oldRecord);
    }
    return super.writeUpdateRecord(newRecord, oldRecord, combineRecordOpt, writerSchema);
  }

  private boolean isMOWTable() {
    return config.getTableType().equals(HoodieTableType.MERGE_ON_WRITE);
  }

  private void addToDeletionVector(HoodieRecord<T> hoodieRecord, HoodieRecord<T> oldRecord) {
    // getOrDefault with putIfAbsent stores a bitmap only for a location's first row, and later
    // rows add to that stored bitmap. For example, rows 3 and 7 at the same location leave one
    // bitmap {3, 7}.
    RoaringBitmapArray deletionVector = updateDVMap.getOrDefault(hoodieRecord.getCurrentLocation(), new RoaringBitmapArray());
    deletionVector.add(DeletionVectorFileUtils.getRowIndex(oldRecord));
    updateDVMap.putIfAbsent(hoodieRecord.getCurrentLocation(), deletionVector);
  }

  @Override
  public List<WriteStatus> close() {
    // Deletion vectors are written first so their stats are in writeStatus when the parent close
    // returns it.
    writeDeletionVectors();
    return super.close();
  }

  protected void writeDeletionVectors() {
    
    // A null or empty partition path means the base path itself is the directory to scan.
    StoragePath basePathWithPartition = StringUtils.isNullOrEmpty(getPartitionPath()) ? hoodieTable.getMetaClient().getBasePathV2() :
        new StoragePath(hoodieTable.getMetaClient().getBasePathV2(), getPartitionPath());
    // File id to base file path for that directory; each location is resolved to its old base file
    // through this map.
    Map<String, Path> baseFilesMap = FSUtils.getMapFileIdToBaseFilePath(storage, basePathWithPartition);

    updateDVMap.forEach((location, value) -> {
      StoragePath oldBaseFilePath = new StoragePath(baseFilesMap.get(location.getFileId()).toUri());
      DeletionVectorStore dvStore = DeletionVectorStore.createInstance(storage);
      // Each bitmap gets its own temp file, named from the old base file, a fresh instant time and
      // a write token. A marker for that file name is created before the write.
      StoragePath newDV = DeletionVectorFileUtils.getTempDVFileNameForBaseFile(oldBaseFilePath, HoodieActiveTimeline.createNewInstantTime(), FSUtils.makeWriteToken(taskContextSupplier));
      createMarkerFile(getPartitionPath(), newDV.getName());
      PathWithFileSystem pathWithFileSystem = new PathWithFileSystem(new StoragePath(newDV.toUri()), hoodieTable.getStorage());

      // tryWithResource closes the writer after the block runs; the stat records the range path
      // and the serialized byte length.
      org.apache.hudi.common.util.IOUtils.tryWithResource(() -> dvStore.createWriter(pathWithFileSystem, false), writer -> {
        byte[] data = value.serializeAsByteArray();
        DeletionVectorStoreUtils.DVRangeDescriptor dvRange = writer.write(value.cardinality(), data, instantTime);
        writeStatus.getStat().addDV(dvRange.path(), data.length);
        return dvRange;
      });
    });
    // Cleared so that a later call does not write the same bitmaps again.
    updateDVMap.clear();
  }

  @Override
  public void write(HoodieRecord<T> oldRecord) {
    // Old records include meta fields only when the config populates them; the new record's schema
    // depends on useWriterSchemaForCompaction.
    Schema oldSchema = config.populateMetaFields() ? writeSchemaWithMetaFields : writeSchema;
    Schema newSchema = useWriterSchemaForCompaction ? writeSchemaWithMetaFields : writeSchema;

    String key = oldRecord.getRecordKey(oldSchema, keyGeneratorOpt);
    TypedProperties props = config.getPayloadConfig().getProps();

    // An old record with no matching new key is neither written nor tracked by this override.
    if (keyToNewRecords.containsKey(key)) {
      // If we have duplicate records that we are updating,of different partition path than the partition path of the 
      // previous records, then need to clone to get unique instances. Else the duplicates will override each other.
      HoodieRecord<T> newRecord = keyToNewRecords.get(key).newInstance();
      try {
        Option<Pair<HoodieRecord, Schema>> mergeResult = recordMerger.merge(oldRecord, oldSchema, newRecord, newSchema, props);
        Schema combineRecordSchema = mergeResult.map(Pair::getRight).orElse(null);
        Option<HoodieRecord> combinedRecord = mergeResult.map(Pair::getLeft);

        // A merge result flagged as ignorable writes nothing, but the key is still added to
        // writtenRecordKeys.
        if (combinedRecord.isPresent() && combinedRecord.get().shouldIgnore(combineRecordSchema, props)) {
          // If it is an IGNORE_RECORD, do not write the update.
        } else {
          writeUpdateRecord(newRecord, oldRecord, combinedRecord, combineRecordSchema);
        }
        writtenRecordKeys.add(key);

      } catch (Exception e) {
        // Any failure during the merge or write is wrapped together with both records for context.
        throw new HoodieUpsertException("Failed to combine/merge new record with old value in storage, for new record {"
            + keyToNewRecords.get(key) + "}, old value {" + oldRecord + "}", e);
      }
    }
  }

  @Override
  protected FileIdProvider getFileIdProvider() {
    // The incoming file id is ignored; each call returns a fresh prefix with the suffix 0, such as
    // "<prefix>-0".
    return fileId -> String.format("%s-%d", FSUtils.createNewFileIdPfx(), 0);
  }

  @NotNull
  private Map<HoodieBaseFile, RoaringBitmapArray> getBaseFileToFinalDVMap() {

    // The latest instant time among this handle's record locations, compared as strings; null when
    // there are no locations.
    String maxInstantTime = getRecordLocations().stream()
        .map(HoodieRecordLocation::getInstantTime)
        .max(String::compareTo)
        .orElse(null);

    // Maps every base file in the partition to one merged bitmap. Collectors.toMap throws if the
    // same base file key appears twice.
    return hoodieTable.getHoodieView()
        .getAllFileGroupsStateless(getPartitionPath())
        .flatMap(HoodieFileGroup::getAllFileSlices)
        .filter(slice -> slice.getBaseFile().isPresent())
        .collect(Collectors.toMap(
            slice -> slice.getBaseFile().get(),
            slice -> {
              Map<String, RoaringBitmapArray> bitmaps = new HashMap<>();
              if (slice.getDvFile().isPresent()) {
                // Computed separately for each slice that has a DV file; only DVs from these
                // completed instants are loaded.
                Set<String> completedCommits = hoodieTable.getMetaClient().getActiveTimeline()
                    .filterCompletedInstants()
                    .getInstantsAsStream()
                    .map(HoodieInstant::getTimestamp)
                    .collect(Collectors.toSet());

                bitmaps.putAll(JavaConverters.mapAsJavaMap(DeletionVectorFileUtils.filterDVsByCompletedCommits(slice.getDvFile().get().path(), storage, completedCommits)));
              }

              // Folds the kept DVs into one bitmap, starting from an empty one. A slice without a
              // DV file maps to an empty bitmap.
              return bitmaps.entrySet()
                  .stream()
                  .filter(dv -> filterFutureDV(maxInstantTime, dv.getKey()))
                  .reduce(new RoaringBitmapArray(), (bm, dv) -> RoaringBitmapArray.mergeBitmaps(bm, dv.getValue()), (bm1, bm2) -> RoaringBitmapArray.mergeBitmaps(bm1, bm2));
            }
        ));
  }

  // Keeps only DVs written at or before the latest referenced instant
  private boolean filterFutureDV(String maxInstantTime, String dv) {
    // With no record locations nothing is in range, so every DV is dropped and each slice gets an
    // empty bitmap.
    if (maxInstantTime == null) {
      return false;
    }
    
    // Plain string order. With maxInstantTime "005", DVs keyed "003" and "005" stay and "007" is
    // dropped.
    return maxInstantTime.compareTo(dv) >= 0;
  }

  @NotNull
  public static <T> Stream<HoodieRecord<T>> getRecordStreamFilteredByDV(HoodieStorage storage,
                                                                  HoodieBaseFile baseFile, 
                                                                  RoaringBitmapArray dv,
                                                                  HoodieWriteConfig config) {
    try {
      // The reader type follows the configured record merger's record type.
      HoodieFileReader oldRecordReader = HoodieIOFactory.getIOFactory(storage)
          .getReaderFactory(config.getRecordMerger().getRecordType())
          .getFileReader(
              ConfigUtils.DEFAULT_HUDI_CONFIG_FOR_READER,
              new StoragePath(baseFile.getPath()));

      ClosableIterator<HoodieRecord<T>> iter = oldRecordReader.getRecordIterator();
        // The stream is lazy and sequential. Closing it closes the iterator and then the reader,
        // so callers must close the stream to release the file.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iter, Spliterator.ORDERED), false)
            .onClose(() -> {
              iter.close();
              oldRecordReader.close();
            })
            .filter(rec -> {
              // A null bitmap keeps every row. Otherwise a row is dropped when its row index is in
              // the bitmap; for example, the row with index 2 is dropped if the bitmap holds 2.
              if (dv != null) {
                long rowIndex = DeletionVectorFileUtils.getRowIndex(rec);
                return !dv.contains(rowIndex);
              } else {
                return true;
              }
            });
    } catch (IOException e) {
      // A reader that cannot be opened is reported with the base file path.
      throw new HoodieIOException("Unable to initialize file reader for table path " + baseFile.getPath(), e);
    }
  }

  @Override
  public ClosableIterator<HoodieRecord> getRecordIterator(HoodieFileReader fileReader, Schema readSchema) throws IOException {
    // Computed once per call and shared by every location below.
    Map<HoodieBaseFile, RoaringBitmapArray> baseFileToFinalDVMap = getBaseFileToFinalDVMap();

    // Drops locations whose instant time is "I" and locations whose new file id equals their file
    // id.
    Stream records = (Stream) getRecordLocations().stream()
        .filter(loc -> !Objects.equals(loc.getInstantTime(), "I") && !Objects.equals(loc.getNewFileId(), loc.getFileId()))
        .sorted(Comparator.comparing(HoodieRecordLocation::getInstantTime)) // Start iterating from the oldest commit ref
        .map(location -> {
          String partitionPath = getPartitionPath();
          StoragePath path = StringUtils.isNullOrEmpty(partitionPath) ? hoodieTable.getMetaClient().getBasePathV2() :
              new StoragePath(hoodieTable.getMetaClient().getBasePathV2(), partitionPath);
          // The base file is resolved under the partition directory. If it is missing from the DV
          // map, dv is null and all of its rows are kept.
          HoodieBaseFile oldBaseFile = FSUtils.getBaseFileByLocation(storage, location, path);
          RoaringBitmapArray dv = baseFileToFinalDVMap.get(oldBaseFile);
          
          // The identity map only widens the element type so the per-file streams can be
          // concatenated.
          return getRecordStreamFilteredByDV(storage, oldBaseFile, dv, getConfig()).map(r -> r);
        })
        .reduce(Stream::concat)
        .orElse(Stream.empty());
    // Because the streams are joined with Stream.concat, closing records runs every per-file close
    // handler. With no locations, records is an empty stream.
    Iterator recordIterator = records.iterator();
    return new ClosableIterator<HoodieRecord>() {
      @Override
      public boolean hasNext() {
        return recordIterator.hasNext();
      }

      @Override
      public HoodieRecord next() {
        return (HoodieRecord) recordIterator.next();
      }

      @Override
      public void close() {
        // Closes every base file reader opened for the concatenated streams.
        records.close();
      }
    };
  }
}
