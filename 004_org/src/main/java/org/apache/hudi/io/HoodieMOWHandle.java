/*
 * Merges incoming records into a merge-on-write file group without rewriting old base files: each
 * replaced old row is marked by its row index in a bitmap kept per current record location. Calls
 * to writeUpdateRecord fill updateDVMap, and close then writes one deletion-vector file per map
 * entry, records it in the write stats and clears the map before the base handle closes. Old
 * records are read back through getRecordIterator, which visits the handle's record locations in
 * instant order, drops rows marked in the merged deletion vectors of each base file, and chains
 * the results into one closable stream. New data goes to a freshly named file group.
 */
package org.apache.hudi.io;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Spliterators;
import java.util.stream.BaseStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.avro.Schema;
import org.apache.hadoop.fs.Path;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.deletionvector.DeletionVectorFileItem;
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
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.table.HoodieTable;
import org.jetbrains.annotations.NotNull;

/**
 * This class is responsible for handling the merge and creation of DVs
 * for a MOW table, by extending {@link HoodieMergeHandle}.
 * On close, the final DV is written to disk and the relevant {@link WriteStatus}
 * is generated.
 */
public class HoodieMOWHandle<T, I, K, O> extends HoodieMergeHandle<T, I, K, O> {

  /**
   * Maps an incoming record's current location to the row indexes of old rows that the update
   * replaces; addToDeletionVector fills it and writeDeletionVectors drains and clears it.
   */
  protected Map<HoodieRecordLocation, RoaringBitmapArray> updateDVMap;

  public HoodieMOWHandle(HoodieWriteConfig config, String instantTime, HoodieTable<T, I, K, O> hoodieTable,
                         Iterator<HoodieRecord<T>> recordItr, String partitionPath, String fileId,
                         TaskContextSupplier taskContextSupplier, Option<BaseKeyGenerator> keyGeneratorOpt) {
    super(config, instantTime, hoodieTable, recordItr, partitionPath, fileId, taskContextSupplier, keyGeneratorOpt);
    updateDVMap = new HashMap<>();
    // Only this constructor checks the table type, and it runs after the base handle has been set
    // up.
    ValidationUtils.checkArgument(isMOWTable(), "HoodieMOWHandle is used for MOW tables only");
  }

  public HoodieMOWHandle(HoodieWriteConfig config, String instantTime, HoodieTable<T, I, K, O> hoodieTable,
                         Map<String, HoodieRecord<T>> keyToNewRecords, String partitionPath, String fileId,
                         HoodieBaseFile dataFileToBeMerged, TaskContextSupplier taskContextSupplier,
                         Option<BaseKeyGenerator> keyGeneratorOpt) {
    super(config, instantTime, hoodieTable, keyToNewRecords, partitionPath, fileId,
        dataFileToBeMerged, taskContextSupplier, keyGeneratorOpt);
    updateDVMap = new HashMap<>();
  }

  @Override
  protected boolean writeUpdateRecord(HoodieRecord<T> newRecord, HoodieRecord<T> oldRecord, Option<HoodieRecord> combineRecordOpt, Schema schema) throws IOException {
    // Only records that carry a current location mark an old row as deleted; the merged record is
    // passed to the base handle in either case.
    if (newRecord.getCurrentLocation() != null) {
      // location to be replaced, so we add to DV and proceed
      addToDeletionVector(newRecord, oldRecord);
    }
    return super.writeUpdateRecord(newRecord, oldRecord, combineRecordOpt, schema);
  }

  private boolean isMOWTable() {
    return config.getTableType().equals(HoodieTableType.MERGE_ON_WRITE);
  }

  /**
   * Adds the row index of the old record to the DV of the incoming record's current location.
   *
   * @param hoodieRecord incoming record.
   */
  private void addToDeletionVector(HoodieRecord<T> hoodieRecord, HoodieRecord<T> oldRecord) {
    // getOrDefault hands back a new bitmap when the location is absent, and putIfAbsent stores it
    // only on that first call; later calls change the stored bitmap in place. Example: updates
    // hitting old rows 3 and then 7 at one location leave a single bitmap {3, 7}.
    RoaringBitmapArray deletionVector = updateDVMap.getOrDefault(hoodieRecord.getCurrentLocation(),
        new RoaringBitmapArray());
    deletionVector.add(DeletionVectorFileUtils.getRowIndex(oldRecord));
    updateDVMap.putIfAbsent(hoodieRecord.getCurrentLocation(), deletionVector);
  }

  @Override
  public List<WriteStatus> close() {
    // Deletion vectors are written first, so their entries are already in writeStatus when the
    // base close builds the returned statuses.
    writeDeletionVectors();
    return super.close();
  }

  protected void writeDeletionVectors() {
    // An empty partition path means the base files sit directly under the table base path.
    StoragePath basePathWithPartition = StringUtils.isNullOrEmpty(getPartitionPath()) ?
        hoodieTable.getMetaClient().getBasePathV2() : new StoragePath(hoodieTable.getMetaClient().getBasePathV2(), getPartitionPath());
    // File id to base file path, listed once for the partition and reused for every map entry
    // below.
    Map<String, Path> baseFilesMap = FSUtils.getMapFileIdToBaseFilePath(storage, basePathWithPartition);
    // fileId to DV.
    updateDVMap.forEach((location, value) -> {

      // base files are looked up within the handle's partition only.
      StoragePath oldBaseFilePath = new StoragePath(baseFilesMap.get(location.getFileId()).toUri());

      // making a deletion vector file per base file.
      DeletionVectorStore dvStore = DeletionVectorStore.createInstance(storage);

      // The temporary DV file name is derived from the old base file path, the instant time and a
      // write token from the task context.
      StoragePath newDV = DeletionVectorFileUtils.getTempDVFileNameForBaseFile(oldBaseFilePath, instantTime, FSUtils.makeWriteToken(taskContextSupplier));

      // making a .marker
      createMarkerFile(getPartitionPath(),
          newDV.getName()
      );

      // The DV is written through the table's storage, while the bitmaps and base file listing use
      // the handle's storage.
      PathWithFileSystem pathWithFileSystem = new PathWithFileSystem(new StoragePath(newDV.toUri()), hoodieTable.getStorage());

      // The writer stores the bitmap's cardinality, its serialized bytes and the instant; the
      // returned range's path and byte length are added to the write stat.
      org.apache.hudi.common.util.IOUtils.tryWithResource(
          () -> dvStore.createWriter(pathWithFileSystem, false),
          writer -> {
            byte[] data = value.serializeAsByteArray();
            DeletionVectorStoreUtils.DVRangeDescriptor dvRangeInner = writer.write(value.cardinality(), data, instantTime);
            // add it to stats then return.
            writeStatus.getStat().addDV(dvRangeInner.path(), data.length);
            return dvRangeInner;
          }
      );
    });

    // clear map.
    updateDVMap.clear();
  }

  @Override
  public void write(HoodieRecord<T> oldRecord) {
    // Old records carry meta fields only when the config populates them; the new side uses them
    // only when the writer schema is used for compaction.
    Schema oldSchema = config.populateMetaFields() ? writeSchemaWithMetaFields : writeSchema;
    Schema newSchema = useWriterSchemaForCompaction ? writeSchemaWithMetaFields : writeSchema;
    String key = oldRecord.getRecordKey(oldSchema, keyGeneratorOpt);
    TypedProperties props = config.getPayloadConfig().getProps();
    // An old record whose key has no incoming record is skipped here and is not copied into the
    // new file.
    if (keyToNewRecords.containsKey(key)) {
      // Work on a copy of the new record, as the same key may be merged more than once
      HoodieRecord<T> newRecord = keyToNewRecords.get(key).newInstance();
      try {
        Option<Pair<HoodieRecord, Schema>> mergeResult = recordMerger.merge(oldRecord, oldSchema, newRecord, newSchema, props);
        Schema combineRecordSchema = mergeResult.map(Pair::getRight).orElse(null);
        Option<HoodieRecord> combinedRecord = mergeResult.map(Pair::getLeft);
        // An IGNORE_RECORD result is not written.
        if (!combinedRecord.isPresent() || !combinedRecord.get().shouldIgnore(combineRecordSchema, props)) {
          // writeUpdateRecord also marks the old row in the deletion vector before the base write.
          writeUpdateRecord(newRecord, oldRecord, combinedRecord, combineRecordSchema);
        }
        // The key counts as written even when the merge result was ignored and nothing was
        // written.
        writtenRecordKeys.add(key);
      } catch (Exception e) {
        throw new HoodieUpsertException("Failed to combine/merge new record with old value in storage, for new record {"
            + keyToNewRecords.get(key) + "}, old value {" + oldRecord + "}", e);
      }
    }
  }

  @Override
  protected FileIdProvider getFileIdProvider() {
    // The given file id is ignored; every call returns a new file id prefix with the suffix -0.
    return fileId -> String.format("%s-%d", FSUtils.createNewFileIdPfx(), 0);
  }

  @NotNull
  private Map<HoodieBaseFile, RoaringBitmapArray> getBaseFileToFinalDVMap() {
    // Latest instant among the record locations by string order, or null when there are none.
    String maxInstantTime = getRecordLocations().stream().map(HoodieRecordLocation::getInstantTime).max(String::compareTo).orElse(null);
    // For every file slice in the partition, keys the slice's base file to the union of its DV
    // files whose update time is not after maxInstantTime. Example: with maxInstantTime 003 and
    // DVs at 002 and 004, only the 002 bitmap is loaded and merged into an initially empty bitmap.
    return getFsViewSnapshot().getAllFileGroups(getPartitionPath())
        .flatMap(HoodieFileGroup::getAllFileSlices)
        .collect(Collectors.toMap(
            slice -> slice.getBaseFile().get(),
            slice -> slice.getDvFiles().stream()
                .filter(dv -> filterFutureDV(maxInstantTime, dv)) // filter DV from future commits
                .reduce(new RoaringBitmapArray(), (bm, dv) -> RoaringBitmapArray.mergeBitmaps(bm,
                        DeletionVectorFileUtils.loadDVIfExists(storage, dv.pathInfo().getPath(), dv.updateTime())),
                    RoaringBitmapArray::mergeBitmaps)
        ));
  }

  private boolean filterFutureDV(String maxInstantTime, DeletionVectorFileItem dv) {
    // With no locations every DV is filtered out, so each base file maps to an empty bitmap.
    if (maxInstantTime == null) {
      return false;
    }
    // Inclusive: a DV whose update time equals the latest instant is kept.
    return maxInstantTime.compareTo(dv.updateTime()) >= 0;
  }

  @NotNull
  public static <T> Stream<HoodieRecord<T>> getRecordStreamFilteredByDV(HoodieStorage storage,
                                                                        HoodieBaseFile baseFile,
                                                                        RoaringBitmapArray dv,
                                                                        HoodieWriteConfig config) {
    try {
      HoodieFileReader oldRecordReader = HoodieIOFactory.getIOFactory(storage)
          .getReaderFactory(config.getRecordMerger().getRecordType())
          .getFileReader(ConfigUtils.DEFAULT_HUDI_CONFIG_FOR_READER, new StoragePath(baseFile.getPath()));
      // The iterator and the reader are closed when the returned stream is closed.
      ClosableIterator<HoodieRecord<T>> iter = oldRecordReader.getRecordIterator();
      {
        // 16 is Spliterator.ORDERED, so row order from the file is kept; the stream is sequential.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iter, 16), false)
            .onClose(() -> {
              iter.close();
              oldRecordReader.close();
            })
            .filter(rec -> {
              // A base file with no entry in the DV map yields all of its rows.
              if (dv != null) {
                long rowIndex = DeletionVectorFileUtils.getRowIndex(rec);
                // A row is dropped when its row index is set in the bitmap.
                return !dv.contains(rowIndex);
              }
              return true;
            });
      }
    } catch (IOException e) {
      // Only the reader setup is wrapped here; errors while iterating surface later from the
      // stream.
      throw new HoodieIOException("Unable to initialize file reader for table path " + baseFile.getPath(), e);
    }
  }

  @Override
  public ClosableIterator<HoodieRecord> getRecordIterator(HoodieFileReader fileReader, Schema readSchema) throws IOException {
    Map<HoodieBaseFile, RoaringBitmapArray> baseFileToFinalDVMap = getBaseFileToFinalDVMap();
    // Locations sorted by ascending instant time, so rows from older base files come first in the
    // concatenated stream.
    Stream<HoodieRecord> records = getRecordLocations().stream()
        .sorted(Comparator.comparing(HoodieRecordLocation::getInstantTime))
        .map(location -> {
          String partitionPath = getPartitionPath();
          StoragePath path = StringUtils.isNullOrEmpty(partitionPath) ? hoodieTable.getMetaClient().getBasePathV2() :
              new StoragePath(hoodieTable.getMetaClient().getBasePathV2(), partitionPath);
          // Each location is resolved to its base file inside the same partition directory as the
          // handle.
          HoodieBaseFile oldBaseFile = FSUtils.getBaseFileByLocation(storage, location, path);
          // The lookup relies on the resolved base file matching a key produced from the file
          // system view.
          RoaringBitmapArray dv = baseFileToFinalDVMap.get(oldBaseFile);
          // the cast to the raw record type is needed to match the returned iterator type
          return getRecordStreamFilteredByDV(storage, oldBaseFile, dv, getConfig()).map(r -> (HoodieRecord) r);
        })
        .reduce(Stream::concat)
        .orElse(Stream.empty());
    // The iterator is taken once and lazily pulls rows from each base file in turn.
    Iterator<HoodieRecord> iterator = records.iterator();
    return new ClosableIterator<HoodieRecord>() {
      @Override
      public void close() {
        // Closing the wrapper closes the whole chained stream and, through it, each base file
        // reader.
        records.close();
      }

      @Override
      public boolean hasNext() {
        return iterator.hasNext();
      }

      @Override
      public HoodieRecord next() {
        return iterator.next();
      }
    };
  }
}
