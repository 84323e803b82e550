/*
 * Splits a compaction of one store's files into a hot and a cold output by how old their cell
 * timestamps are, while a wrapped compactor supplies the writer factories and scanners. Each
 * public compact overload asks the delegate for one writer factory per side, by row boundaries, by
 * size or plain. Each then calls compactWithoutCommitImpl, which combines the two sides into a
 * single HotColdMultiFileWriter. Before any cell is written, the store files are sorted by their
 * recorded time range into files to merge, files relocated whole and files left alone. The writer
 * is then committed against only the files actually merged, and on abort its leftovers are deleted
 * from whichever filesystem holds them.
 */
package org.apache.hudi.org.apache.hadoop.hbase.regionserver.compactions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.UnsupportedFileSystemException;
import org.apache.hudi.org.apache.hadoop.hbase.StorageAccess;
import org.apache.hudi.org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hudi.org.apache.hadoop.hbase.fs.HFileWriterReaderUtils;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.AbstractMultiFileWriter;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.HStore;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.HStoreFile;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.HotColdMultiFileWriter;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.InternalScanner;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.ScanInfo;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.ScanType;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.StoreFileReader;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.StoreFileScanner;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.StoreFileWriter;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.TimeRangeTracker;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.throttle.ThroughputController;
import org.apache.hudi.org.apache.hadoop.hbase.security.User;
import org.apache.hudi.org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hudi.org.apache.hadoop.hbase.util.HotColdUtils;
import org.apache.hudi.org.apache.hadoop.hbase.util.Pair;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.common.collect.ImmutableList;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper of another compactor which handles the hot/cold part.
 * During compaction, cells are written to a hot or a cold writer depending on their timestamp
 * relative to the cold boundary.
 * The column family descriptor must specify a cold boundary.
 */
@InterfaceAudience.Private
public class HotColdCompactor extends AbstractMultiOutputCompactor<HotColdMultiFileWriter> {

  private static final Logger LOG = LoggerFactory.getLogger(HotColdCompactor.class);

  /**
   * Age threshold: a timestamp is cold once the current time minus it exceeds this value (see
   * isColdFile and isHotFile). It is also handed to every HotColdMultiFileWriter built here.
   */
  private final long coldBoundaryTS;

  /**
   * Supplies the hot and cold writer factories, the scanners and the progress that this class
   * reports.
   */
  private final Compactor<? extends AbstractMultiFileWriter> delegate;

  private final boolean isSkipSingleFileCompaction;

  private final boolean isDirectMoveEnabled;

  /**
   * The column family descriptor must carry a cold boundary; the assert below checks this only
   * when JVM assertions are enabled.
   */
  public HotColdCompactor(Configuration conf, HStore store, Compactor<? extends AbstractMultiFileWriter> delegate) {
    super(conf, store);
    assert HotColdUtils.getColumnFamilyColdBoundaryAsLong(store.getColumnFamilyDescriptor()) != null;
    this.coldBoundaryTS = HotColdUtils.getColdBoundaryInMillis(HotColdUtils
      .getColumnFamilyColdBoundaryAsLong(store.getColumnFamilyDescriptor()));
    this.delegate = delegate;
    // Fixed to false, so segregateFiles never fills its direct-move lists: each file is either
    // kept by temperature or merged, and moveFiles only receives empty lists.
    this.isDirectMoveEnabled = false;
    // When true and no file straddles the boundary, a side holding just one HFile is left out of
    // the merge in segregateFiles.
    this.isSkipSingleFileCompaction = conf.getBoolean("hbase.hstore.compaction.skip.single.file",
      false);
  }

  public Pair<Pair<List<Path>, List<Path>>, Pair<Collection<HStoreFile>, Collection<HStoreFile>>> compact(
      CompactionRequestImpl request, List<byte[]> targetBoundaries, byte[] majorRangeFromRow,
      byte[] majorRangeToRow, ThroughputController throughputController, User user,
      StorageAccess sa) throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Executing compaction with cold boundary: " + this.coldBoundaryTS);
    }

    // Both sides split their output at the same row boundaries, and the cold side always targets
    // COLD storage here, even when the request asks for cold data separation.
    CellSinkFactory<? extends AbstractMultiFileWriter> hotWriterFactory =
      delegate.getBoundaryMultiWriterFactory(request, StorageAccess.HOT, targetBoundaries,
        majorRangeFromRow, majorRangeToRow);

    CellSinkFactory<? extends AbstractMultiFileWriter> coldWriterFactory =
      delegate.getBoundaryMultiWriterFactory(request, StorageAccess.COLD, targetBoundaries,
        majorRangeFromRow, majorRangeToRow);

    // Uses the delegate's scanner factory rather than this class's scannerFactory, so the delegate
    // decides how deletes are handled.
    return compactWithoutCommitImpl(request, throughputController, user, hotWriterFactory,
      coldWriterFactory, delegate.getScannerFactory(majorRangeFromRow, majorRangeToRow),
      StorageAccess.COLD, sa);
  }

  public Pair<Pair<List<Path>, List<Path>>, Pair<Collection<HStoreFile>, Collection<HStoreFile>>> compact(
      CompactionRequestImpl request, int targetCount, long targetSize, byte[] left, byte[] right,
      byte[] majorRangeFromRow, byte[] majorRangeToRow, ThroughputController throughputController,
      User user, StorageAccess sa) throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Executing compaction with cold boundary: " + this.coldBoundaryTS);
    }

    // Each side gets its own size-based writer built from the same target count, size and row
    // bounds.
    CellSinkFactory<? extends AbstractMultiFileWriter> hotWriterFactory =
      delegate.getSizeMultiWriterFactory(request, StorageAccess.HOT, targetCount, targetSize, left,
        right);

    CellSinkFactory<? extends AbstractMultiFileWriter> coldWriterFactory =
      delegate.getSizeMultiWriterFactory(request, StorageAccess.COLD, targetCount, targetSize,
        left, right);

    return compactWithoutCommitImpl(request, throughputController, user, hotWriterFactory,
      coldWriterFactory, delegate.getScannerFactory(majorRangeFromRow, majorRangeToRow),
      StorageAccess.COLD, sa);
  }

  public Pair<Pair<List<Path>, List<Path>>, Pair<Collection<HStoreFile>, Collection<HStoreFile>>> compact(
      CompactionRequestImpl request, ThroughputController throughputController, User user,
      StorageAccess sa) throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Executing compaction with cold boundary: " + this.coldBoundaryTS);
    }

    // With cold data separation the cold writer also writes to hot storage
    StorageAccess coldWriterStorageAccess =
      request.isColdDataSeparation() ? StorageAccess.HOT : StorageAccess.COLD;

    // coldWriterStorageAccess is passed both to the cold factory and to the combined writer, so
    // both agree on which storage the cold side writes to.
    CellSinkFactory<? extends AbstractMultiFileWriter> hotWriterFactory =
      delegate.getWriterFactory(request, StorageAccess.HOT);

    CellSinkFactory<? extends AbstractMultiFileWriter> coldWriterFactory =
      delegate.getWriterFactory(request, coldWriterStorageAccess);

    // Only this overload uses the class's own scannerFactory, whose scan type depends on sa and on
    // the request.
    return compactWithoutCommitImpl(request, throughputController, user, hotWriterFactory,
      coldWriterFactory, scannerFactory, coldWriterStorageAccess, sa);
  }

  private Pair<Pair<List<Path>, List<Path>>, Pair<Collection<HStoreFile>, Collection<HStoreFile>>> compactWithoutCommitImpl(
      CompactionRequestImpl request, ThroughputController throughputController, User user,
      CellSinkFactory<? extends AbstractMultiFileWriter> hotWriterFactory,
      CellSinkFactory<? extends AbstractMultiFileWriter> coldWriterFactory,
      InternalScannerFactory scannerFactory, StorageAccess coldWriterStorageAccess,
      StorageAccess sa) throws IOException {
      // compactWithoutCommit runs the scan using the anonymous factory below both to build the
      // combined writer and to choose which files take part; it returns the writer, its file
      // details and two file collections.
      Pair<Pair<HotColdMultiFileWriter, FileDetails>, Pair<Collection<HStoreFile>, Collection<HStoreFile>>> result =
      compactWithoutCommit(request, scannerFactory, new CellSinkFactory<HotColdMultiFileWriter>() {
      @Override
      public HotColdMultiFileWriter createWriter(InternalScanner fdScanner,
                                                  org.apache.hudi.org.apache.hadoop.hbase.regionserver.compactions.Compactor.FileDetails fd,
                                                  boolean shouldDropBehind, boolean major, Consumer<Path> writerCreationTracker) throws IOException {
        // With cold data separation both side writers are asked to delay their initialisation;
        // both sides get the same scanner, file details and creation tracker.
        boolean delayWriterInit = request.isColdDataSeparation();
        AbstractMultiFileWriter hotWriter =
          (AbstractMultiFileWriter) hotWriterFactory.createWriter(fdScanner, fd, shouldDropBehind,
            major, writerCreationTracker, delayWriterInit);
        AbstractMultiFileWriter coldWriter =
          (AbstractMultiFileWriter) coldWriterFactory.createWriter(fdScanner, fd, shouldDropBehind,
            major, writerCreationTracker, delayWriterInit);
        HotColdMultiFileWriter writer =
          new HotColdMultiFileWriter(hotWriter, coldWriter, coldBoundaryTS, coldWriterStorageAccess);
        return writer;
      }

      @Override
      public CompactingFiles segregateHotAndColdFiles(CompactionRequestImpl request)
          throws IOException {
        // Only files under the hot root are considered here. Non-HFiles and hot files are reported
        // as not compacted, fully cold files are reported as hot-store cold files without being
        // moved, and files that straddle the boundary are merged. Files under the cold root appear
        // in no list.
        if (request.isColdDataSeparation()) {
          SegregatedFiles segregatedFiles =
            segregateFilesForColdDataSeparation(request.getFiles(), coldBoundaryTS);
          List<HStoreFile> unQualifiedFilesForDirectMovement =
            new ArrayList<>(segregatedFiles.getMergeFiles());
          return new CompactingFiles(unQualifiedFilesForDirectMovement, ImmutableList.of(),
            ImmutableList.of(), segregatedFiles.getUnCompactedFiles(),
            segregatedFiles.getFilesMoveDirectlyToCold());
        }
        // Minor compactions that do not cover every file fall back to the interface's default
        // split.
        if (!request.isMajor() && !request.isAllFiles()) {
          return CellSinkFactory.super.segregateHotAndColdFiles(request);
        }
        // For major or all-files compactions, files in the direct-move lists are moved into temp
        // directories right away, before any cell is written, and their temp paths are returned
        // alongside the files to merge.
        SegregatedFiles segregatedFiles = segregateFiles(request.getFiles(), coldBoundaryTS);
        // Each filesystem gets its own temp directory, one per column family, so moved files stay
        // separate from the store's live files.
        Path coldTempDirectory = new Path(store.getRegionFileSystem().getColdTempDir(),
                store.getColumnFamilyName());
        Path hotTempDirectory = new Path(store.getRegionFileSystem().getTempDir(),
            store.getColumnFamilyName());
        List<Path> hotTempFiles =
          moveFiles(StorageAccess.HOT, hotTempDirectory, segregatedFiles.getFilesMoveDirectlyToHot());
        List<Path> coldTempFiles =
          moveFiles(StorageAccess.COLD, coldTempDirectory, segregatedFiles.getFilesMoveDirectlyToCold());
        List<HStoreFile> unQualifiedFilesForDirectMovement =
          new ArrayList<>(segregatedFiles.getMergeFiles());
        if (LOG.isDebugEnabled()) {
          LOG.debug("Files directly being qualified to cold: "
              + coldTempFiles.stream().map(file -> file.toUri().getPath())
                .collect(Collectors.toSet()));
          LOG.debug("Files directly being qualified to hot: "
              + hotTempFiles.stream().map(file -> file.toUri().getPath())
                .collect(Collectors.toSet()));
          LOG.debug("Files not qualified for direct movement: "
              + unQualifiedFilesForDirectMovement.stream()
                .map(file -> file.getPath().toUri().getPath()).collect(Collectors.toSet()));
        }
        return new CompactingFiles(unQualifiedFilesForDirectMovement, hotTempFiles, coldTempFiles,
            segregatedFiles.getUnCompactedFiles());
      }

    }, throughputController, user, scannerFactory.getScanType(request, sa));

    HotColdMultiFileWriter writer = result.getFirst().getFirst();
    // Copying into a fresh list keeps addAll from changing the collection held in result; the copy
    // joins both returned file collections.
    ArrayList<HStoreFile> unCompactedStoreFiles = new ArrayList<>(result.getSecond().getFirst());
    unCompactedStoreFiles.addAll(result.getSecond().getSecond());
    // Files in either collection are excluded from what the writer commits against, because they
    // were not merged.
    commitWriter(writer, result.getFirst().getSecond(), request, unCompactedStoreFiles);
    // Returns the committed paths together with the combined not-compacted list and the second
    // collection on its own.
    return Pair.newPair(writer.getCommitFilePaths(),
      Pair.newPair(unCompactedStoreFiles, (Collection<HStoreFile>) result.getSecond().getSecond()));
  }

  /**
   * Commits against every file in the request; compactWithoutCommitImpl uses the four-argument
   * form instead, which leaves files out.
   */
  @Override
  protected List<Path> commitWriter(HotColdMultiFileWriter writer, FileDetails fd,
                                    CompactionRequestImpl request) throws IOException {
    return writer.commitWriters(fd.maxSeqId, request.isAllFiles(), request.getFiles());
  }

  private List<Path> commitWriter(HotColdMultiFileWriter writer, FileDetails fd,
                                  CompactionRequestImpl request, Collection<HStoreFile> unCompactedFiles)
      throws IOException {
    // Example: request files A, B and C with unCompactedFiles holding B gives commitWriters the
    // list A, C. Matching relies on HStoreFile equality.
    return writer.commitWriters(fd.maxSeqId, request.isAllFiles(),
      request.getFiles().stream().filter(sf -> !unCompactedFiles.contains(sf))
          .collect(Collectors.toList()));
  }

  /**
   * Hot leftovers are deleted on the hot filesystem. Cold-writer leftovers are deleted on the hot
   * filesystem when they lie under the hot root directory, and on the cold one otherwise. Each path
   * must go to the filesystem that holds it.
   */
  @Override
  protected void abortWriter(HotColdMultiFileWriter writer) throws IOException {
    // Files left behind by the hot writer are always deleted on the hot filesystem.
    deleteLeftOverFiles(store.getFileSystem(), writer.abortHotWriter());
    // partitioningBy always creates both the true and the false key, so the two gets below never
    // return null, even when there are no leftovers.
    Map<Boolean, List<Path>> coldLeftovers = writer.abortColdWriter().stream().collect(
      Collectors.partitioningBy(path -> HotColdUtils.isChildPath(path.toUri().toString(),
        conf.get("hbase.rootdir"))));
    deleteLeftOverFiles(store.getFileSystem(), coldLeftovers.get(true));
    deleteLeftOverFiles(store.getColdFileSystem(), coldLeftovers.get(false));
  }


  /**
   * Deletes each path non-recursively; a failure is logged and the loop goes on, so one bad path
   * does not stop the rest. The boolean returned by delete is ignored.
   */
  private void deleteLeftOverFiles(FileSystem fs, List<Path> files) throws IOException {
    for (Path leftoverFile : files) {
      try {
        fs.delete(leftoverFile, false);
      } catch (IOException e) {
        LOG.warn("Failed to delete the leftover file " + leftoverFile
            + " after an unfinished compaction.", e);
      }
    }
  }

  /**
   * Used only by the plain compact overload. Its scan type depends on the target storage as well
   * as on the request.
   */
  private final InternalScannerFactory scannerFactory = new InternalScannerFactory() {

    @Override
    public ScanType getScanType(CompactionRequestImpl request) {
      return ScanType.COMPACT_RETAIN_DELETES;
    }

    @Override
    public ScanType getScanType(CompactionRequestImpl request, StorageAccess sa) {
      // Example: sa COLD with isFilterColdFiles false gives COMPACT_DROP_DELETES; sa HOT, or any
      // request that filters cold files, keeps deletes with COMPACT_RETAIN_DELETES.
      return (sa == StorageAccess.HOT || request.isFilterColdFiles()) ? getScanType(request)
          : ScanType.COMPACT_DROP_DELETES;
    }

    @Override
    public InternalScanner createScanner(ScanInfo scanInfo, List<StoreFileScanner> scanners,
        ScanType scanType, FileDetails fd, long smallestReadPoint) throws IOException {
      // The earliest put timestamp comes from the file details gathered by the compaction run.
      return HotColdCompactor.this.delegate.createScanner(store, scanInfo, scanners, scanType,
        smallestReadPoint, fd.earliestPutTs);
    }
  };

  /**
   * Passes straight through to the delegate so scanners match the delegate's behaviour.
   */
  @Override
  protected org.apache.hudi.org.apache.hadoop.hbase.regionserver.InternalScanner createScanner(
      HStore store, ScanInfo scanInfo, List<StoreFileScanner> scanners, ScanType scanType,
      long smallestReadPoint, long earliestPutTs) throws IOException {
    return delegate.createScanner(store, scanInfo, scanners, scanType, smallestReadPoint,
      earliestPutTs);
  }

  /**
   * The same pass-through, for row ranges where deletes may be dropped.
   */
  @Override
  protected org.apache.hudi.org.apache.hadoop.hbase.regionserver.InternalScanner createScanner(
      HStore store, ScanInfo scanInfo, List<StoreFileScanner> scanners, long smallestReadPoint,
      long earliestPutTs, byte[] dropDeletesFromRow, byte[] dropDeletesToRow) throws IOException {
    return delegate.createScanner(store, scanInfo, scanners, smallestReadPoint, earliestPutTs,
      dropDeletesFromRow, dropDeletesToRow);
  }

  /**
   * A file is cold when even its newest cell is older than the boundary. Example: current time
   * 1000, maximum timestamp 300 and boundary 500 give 700 > 500, so the file is cold. A missing
   * reader, a missing time range or a read error all yield false.
   */
  public static boolean isColdFile(HStoreFile file, long coldBoundary) {
    StoreFileReader reader = file.getReader();
    if (reader == null) {
      LOG.warn("Null reader for " + file.getPath());
      return false;
    }
    
    try {
      Map<byte[], byte[]> fileInfo = reader.loadFileInfo();
      byte[] timeRangeKey = fileInfo.get(HStoreFile.TIMERANGE_KEY);
      if (timeRangeKey == null) {
        return false;
      }
      return EnvironmentEdgeManager.currentTime()
          - TimeRangeTracker.parseFrom(timeRangeKey).getMax() > coldBoundary;
    } catch (IOException e) {
      LOG.error("Exception in identifying a file as hot or cold file", e);
      return false;
    }
  }

  /**
   * A file is hot when even its oldest cell is newer than the boundary. Example: current time
   * 1000, minimum timestamp 700 and boundary 500 give 300 < 500, so the file is hot. A file that
   * is neither hot nor cold straddles the boundary, and failures also give false.
   */
  public static boolean isHotFile(HStoreFile file, long coldBoundary) {
    StoreFileReader reader = file.getReader();
    if (reader == null) {
      LOG.warn("Null reader for " + file.getPath());
      return false;
    }
    
    try {
      Map<byte[], byte[]> fileInfo = reader.loadFileInfo();
      byte[] timeRangeKey = fileInfo.get(HStoreFile.TIMERANGE_KEY);
      if (timeRangeKey == null) {
        return false;
      }
      return EnvironmentEdgeManager.currentTime()
          - TimeRangeTracker.parseFrom(timeRangeKey).getMin() < coldBoundary;
    } catch (IOException e) {
      LOG.error("Exception in identifying a file as hot or cold file", e);
      return false;
    }
  }

  /**
   * Any file that isColdFile rejects, including one with no reader or time range, lands in the hot
   * list.
   */
  private Pair<List<HStoreFile>, List<HStoreFile>> getHotAndColdFiles(
      Collection<HStoreFile> files, long coldBoundary) throws IOException {
    List<HStoreFile> hotFiles = new ArrayList<>();
    List<HStoreFile> coldFiles = new ArrayList<>();

    for (HStoreFile file : files) {
      if (isColdFile(file, coldBoundary)) {
        coldFiles.add(file);
      } else {
        hotFiles.add(file);
      }
    }
    return Pair.newPair(hotFiles, coldFiles);
  }

  /**
   * Result lists: merge files are the straddling ones, the direct-to-cold list holds the fully
   * cold ones, the direct-to-hot list is empty, and the not-compacted list holds the hot ones and
   * the non-HFiles.
   */
  private SegregatedFiles segregateFilesForColdDataSeparation(Collection<HStoreFile> files, long coldBoundary) {
    List<HStoreFile> filesInHotFs = files.stream()
        .filter(file -> isFilePresentInHotFs(file))
        .collect(Collectors.toList());
    List<HStoreFile> hotFiles = new ArrayList<>();
    List<HStoreFile> filesMoveDirectlyToCold = new ArrayList<>();
    List<HStoreFile> partialQualifiedFiles = new ArrayList<>();

    for(HStoreFile hotFsFile: filesInHotFs) {
      // The non-HFile test comes first, so such files are never judged by time range and always
      // stay out of the merge.
      if (!hotFsFile.isHFile() || isHotFile(hotFsFile, coldBoundary)) {
        hotFiles.add(hotFsFile);
        continue;
      }
      if (isColdFile(hotFsFile, coldBoundary)) {
        filesMoveDirectlyToCold.add(hotFsFile);
      } else {
        partialQualifiedFiles.add(hotFsFile);
      }
    }
    // Hot files are left out of the compaction here
    return new SegregatedFiles(partialQualifiedFiles, filesMoveDirectlyToCold, ImmutableList.of(), hotFiles);
  }

  /**
   * Sorts files by filesystem and by temperature. Anything straddling the boundary is always
   * merged, and whether the single-temperature groups are merged depends on
   * isSkipSingleFileCompaction.
   */
  private SegregatedFiles segregateFiles(Collection<HStoreFile> files, long coldBoundary) {
    List<HStoreFile> filesInHotFs = files.stream()
        .filter(file -> isFilePresentInHotFs(file))
        .collect(Collectors.toList());
    List<HStoreFile> filesInColdFs = files.stream()
          .filter(file -> isFilePresentInColdFs(file))
          .collect(Collectors.toList());
    // Each file must sit under exactly one root. This is checked only when assertions are enabled,
    // and a file under neither root appears in no list except the not-compacted one.
    assert (files.size() == filesInHotFs.size() + filesInColdFs.size());

    List<HStoreFile> hotFiles = new ArrayList<>();
    List<HStoreFile> filesMoveDirectlyToCold = new ArrayList<>();
    List<HStoreFile> partialQualifiedFiles = new ArrayList<>();
    List<HStoreFile> coldFiles = new ArrayList<>();
    List<HStoreFile> filesMoveDirectlyToHot = new ArrayList<>();

    // A hot-filesystem file that is neither hot nor, with direct moves on, cold is merged; this
    // includes files whose time range cannot be read.
    for (HStoreFile hotFsFile : filesInHotFs) {
      if (isHotFile(hotFsFile, coldBoundary)) {
        hotFiles.add(hotFsFile);
      }else if (isDirectMoveEnabled && isColdFile(hotFsFile, coldBoundary)) {
        filesMoveDirectlyToCold.add(hotFsFile);
      } else {
        partialQualifiedFiles.add(hotFsFile);
      }
    }

    // The mirror of the loop above for files under the cold root.
    for (HStoreFile coldFsFile : filesInColdFs) {
      if (isColdFile(coldFsFile, coldBoundary)) {
        coldFiles.add(coldFsFile);
      } else if (isDirectMoveEnabled && isHotFile(coldFsFile, coldBoundary)) {
        filesMoveDirectlyToHot.add(coldFsFile);
      } else {
        partialQualifiedFiles.add(coldFsFile);
      }
    }

    List<HStoreFile> mergeFiles = new ArrayList<>();
    // Example: skip on, no straddling files, one hot HFile and three cold files: the hot file is
    // left alone and the three cold files are merged. A single non-HFile on a side still gets
    // merged.
    if (partialQualifiedFiles.isEmpty() && isSkipSingleFileCompaction) {
      if (hotFiles.size() > 1 || hotFiles.stream().anyMatch(file -> !file.isHFile())) {
        mergeFiles.addAll(hotFiles);
      }
      if (coldFiles.size() > 1 || coldFiles.stream().anyMatch(file -> !file.isHFile())) {
        mergeFiles.addAll(coldFiles);
      }
    } else {
      mergeFiles.addAll(hotFiles);
      mergeFiles.addAll(coldFiles);
      mergeFiles.addAll(partialQualifiedFiles);
    }

    // Whatever is neither merged nor moved is reported as not compacted, so the three lists
    // together cover every file under either root.
    List<HStoreFile> unCompactedFiles = files.stream()
        .filter(file -> !mergeFiles.contains(file)
          && !filesMoveDirectlyToCold.contains(file)
          && !filesMoveDirectlyToHot.contains(file))
        .collect(Collectors.toList());
    return new SegregatedFiles(mergeFiles, filesMoveDirectlyToCold, filesMoveDirectlyToHot, unCompactedFiles);
  }

  /**
   * Decided purely by the path string lying under the configured hbase.rootdir.
   */
  private boolean isFilePresentInHotFs(HStoreFile file) {
    return HotColdUtils.isChildPath(file.getPath().toUri().toString(), conf.get("hbase.rootdir"));
  }

  /**
   * The same check against hbase.cold.rootdir.
   */
  private boolean isFilePresentInColdFs(HStoreFile file) {
    return HotColdUtils.isChildPath(file.getPath().toUri().toString(), conf.get("hbase.cold.rootdir"));
  }

  /**
   * Moves each file into a uniquely named path under tempDirectory on the target storage and
   * returns the new paths in input order; an empty list returns an empty list.
   */
  private List<Path> moveFiles(StorageAccess sa, Path tempDirectory,
                               List<HStoreFile> files) throws IOException {
    switch (sa) {
      case HOT:
        List<Path> hotTempPaths = new ArrayList<>();
        for(HStoreFile hotFile: files) {
          Path hotTempPath = tempDirectory;
          // A parent directory named storage_policy_* is recreated under the temp directory, so
          // the moved file keeps that grouping.
          if(hotFile.getPath().getParent().getName().startsWith("storage_policy_")) {
            hotTempPath = new Path(hotTempPath, hotFile.getPath().getParent().getName());
          }
          // getUniqueFile picks a fresh file name under the directory, so files with the same
          // source name do not collide.
          hotTempPath = StoreFileWriter.getUniqueFile(hotTempPath);
          // A move into HOT always reads from COLD storage, and the COLD case below does the
          // reverse.
          HFileWriterReaderUtils.moveFile(hotFile.getPath(), StorageAccess.COLD, hotTempPath, StorageAccess.HOT, HBaseFileSystemWrapper.getInstance());
          hotTempPaths.add(hotTempPath);
        }
        return hotTempPaths;
      case COLD:
        List<Path> coldTempPaths = new ArrayList<>();
        for(HStoreFile coldFile: files) {
          Path coldTempPath = tempDirectory;
          if(coldFile.getPath().getParent().getName().startsWith("storage_policy_")) {
            coldTempPath = new Path(coldTempPath, coldFile.getPath().getParent().getName());
          }
          coldTempPath = StoreFileWriter.getUniqueFile(coldTempPath);
          HFileWriterReaderUtils.moveFile(coldFile.getPath(), StorageAccess.HOT, coldTempPath, StorageAccess.COLD, HBaseFileSystemWrapper.getInstance());
          coldTempPaths.add(coldTempPath);
        }
        return coldTempPaths;
    default:
        // Any StorageAccess other than HOT or COLD is rejected.
        throw new UnsupportedFileSystemException("move files is not supported for: " + sa);
    }
  }

  /**
   * Holds one segregation result; the lists are stored as given, not copied.
   */
  private static class SegregatedFiles {
    private List<HStoreFile> mergeFiles;
    private List<HStoreFile> filesMoveDirectlyToCold;
    private List<HStoreFile> filesMoveDirectlyToHot;

    private List<HStoreFile> unCompactedFiles;

    public SegregatedFiles(List<HStoreFile> mergeFiles,
        List<HStoreFile> filesMoveDirectlyToCold, List<HStoreFile> filesMoveDirectlyToHot,
        List<HStoreFile> unCompactedFiles) {
      this.mergeFiles = mergeFiles;
      this.filesMoveDirectlyToCold = filesMoveDirectlyToCold;
      this.filesMoveDirectlyToHot = filesMoveDirectlyToHot;
      this.unCompactedFiles = unCompactedFiles;
    }

    public List<HStoreFile> getMergeFiles() {
      return mergeFiles;
    }

    public List<HStoreFile> getFilesMoveDirectlyToCold() {
      return filesMoveDirectlyToCold;
    }

    public List<HStoreFile> getFilesMoveDirectlyToHot() {
      return filesMoveDirectlyToHot;
    }

    public List<HStoreFile> getUnCompactedFiles() {
      return unCompactedFiles;
    }
  }

  /**
   * Files involved in compaction.
   * Files which are not moved directly are unQualifiedFilesForDirectMovement,
   * files moved directly to the respective storage reside in temp directories,
   * files which are not touched are filesNotCompacted.
   */
  protected static class CompactingFiles {
    private Collection<HStoreFile> unQualifiedFilesForDirectMovement;
    private List<Path> coldTempFiles;
    private List<Path> hotTempFiles;
    private List<HStoreFile> filesNotCompacted;

    /**
     * Cold files still on the hot filesystem that are reported but not moved; only the cold data
     * separation path fills this.
     */
    private List<HStoreFile> hotStoreColdFiles;

    public CompactingFiles(Collection<HStoreFile> unQualifiedFilesForDirectMovement,
        List<Path> hotTempFiles, List<Path> coldTempFiles, List<HStoreFile> filesNotCompacted) {
      // Defaults hotStoreColdFiles to an empty immutable list.
      this(unQualifiedFilesForDirectMovement, hotTempFiles, coldTempFiles, filesNotCompacted,
        ImmutableList.of());
    }

    public CompactingFiles(Collection<HStoreFile> unQualifiedFilesForDirectMovement,
        List<Path> hotTempFiles, List<Path> coldTempFiles, List<HStoreFile> filesNotCompacted,
        List<HStoreFile> hotStoreColdFiles) {
      this.unQualifiedFilesForDirectMovement = unQualifiedFilesForDirectMovement;
      this.coldTempFiles = coldTempFiles;
      this.hotTempFiles = hotTempFiles;
      this.filesNotCompacted = filesNotCompacted;
      this.hotStoreColdFiles = hotStoreColdFiles;
    }

    public Collection<HStoreFile> getUnQualifiedFilesForDirectMovement() {
      return unQualifiedFilesForDirectMovement;
    }

    public List<Path> getColdTempFiles() {
      return coldTempFiles;
    }

    public List<Path> getHotTempFiles() {
      return hotTempFiles;
    }

    public List<HStoreFile> getFilesNotCompacted() {
      return filesNotCompacted;
    }

    public List<HStoreFile> getHotStoreColdFiles() {
      return hotStoreColdFiles;
    }
  }

  /**
   * Reports the wrapped compactor's progress, since that compactor's writers and scanners do the
   * work.
   */
  public CompactionProgress getDelegateProgress() {
    return delegate.getProgress();
  }
}
