/*
 * Splits appended cells between a hot and a cold multi-file writer by cell age, then commits,
 * reports or aborts both sides together. append routes each cell by comparing its age against the
 * cold boundary. commitWriters closes every writer on both sides and records which outputs hold no
 * entries. getCommitFilePaths then drops and deletes some of those empty outputs and adds the
 * paths registered through addCommitFilePaths. The empty-path lists are filled only by
 * commitWriters, so getCommitFilePaths sees empty files only after a commit, and the abort methods
 * close one side and return its paths.
 */
package org.apache.hudi.org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hudi.org.apache.hadoop.hbase.Cell;
import org.apache.hudi.org.apache.hadoop.hbase.StorageAccess;
import org.apache.hudi.org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hudi.org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hudi.org.apache.hadoop.hbase.util.Pair;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class HotColdMultiFileWriter extends AbstractMultiFileWriter {

  private static final Logger LOG = LoggerFactory.getLogger(HotColdMultiFileWriter.class);

  /**
   * Largest cell age, counted back from the current time, at which a cell still counts as hot; any
   * older cell goes to the cold writer.
   */
  private final Long coldBoundayTS;

  private final AbstractMultiFileWriter hotWriter;

  private final AbstractMultiFileWriter coldWriter;

  /**
   * Filled per side through addCommitFilePaths; these paths are added to both the commit results
   * and the abort results, and are never deleted here as empty.
   */
  private List<Path> movedHotFiles;

  private List<Path> movedColdFiles;

  /**
   * Filled by commitWriters with outputs whose entry count is zero, and read by
   * getCommitFilePaths.
   */
  private List<Path> hotEmptyPaths;

  private List<Path> coldEmptyPaths;

  public HotColdMultiFileWriter(AbstractMultiFileWriter hotWriter,
      AbstractMultiFileWriter coldWriter, long coldBoundary) {
    this.coldBoundayTS = coldBoundary;
    this.hotWriter = hotWriter;
    this.coldWriter = coldWriter;
    movedHotFiles = new ArrayList<>();
    movedColdFiles = new ArrayList<>();
    hotEmptyPaths = new ArrayList<>();
    coldEmptyPaths = new ArrayList<>();
  }

  @Override
  protected Collection<StoreFileWriter> writers() {
    // Hot writers come first, followed by cold ones; callers in this class skip null entries in
    // the combined list.
    return Stream.of(hotWriter.writers(), coldWriter.writers()).flatMap(
      Collection::stream).collect(Collectors.toList());
  }

  public Pair<List<Path>, List<Path>> getCommitFilePaths() {
    List<Path> hotPaths = hotWriter.writers().stream().filter(w -> w != null)
        .map(w -> w.getPath()).collect(Collectors.toList());
    List<Path> coldPaths = coldWriter.writers().stream()
      .filter(w -> w != null).map(w -> w.getPath()).collect(Collectors.toList());
    // When both sides produced empty files, only the cold empties are removed and deleted, and the
    // hot empties stay. When only one side has empties, they are dropped only if the other side
    // still has paths. For example, if hot holds one empty file and cold holds one file with data,
    // the hot file is deleted and the hot list contains only moved files. If no branch matches,
    // nothing is deleted.
    if (!hotEmptyPaths.isEmpty() && !coldEmptyPaths.isEmpty()) {
      //delete emptyFile
      coldPaths.removeAll(coldEmptyPaths);
      deleteEmptyFiles(
        HBaseFileSystemWrapper.getInstance().getColdFileSystem(), coldEmptyPaths);
    } else if (!hotEmptyPaths.isEmpty() && coldEmptyPaths.isEmpty() && !coldPaths.isEmpty()) {
      // cold files are kept, so the empty hot files can be deleted
      hotPaths.removeAll(hotEmptyPaths);
      deleteEmptyFiles(
        HBaseFileSystemWrapper.getInstance().getHotFileSystem(), hotEmptyPaths);
    } else if (hotEmptyPaths.isEmpty() && !coldEmptyPaths.isEmpty() && !hotPaths.isEmpty()) {
      // hot files are kept, so the empty cold files can be deleted
      coldPaths.removeAll(coldEmptyPaths);
      deleteEmptyFiles(
        HBaseFileSystemWrapper.getInstance().getColdFileSystem(), coldEmptyPaths);
    }
    // Moved paths from addCommitFilePaths follow each side's writer paths; the first element holds
    // the hot paths and the second the cold ones.
    return Pair.newPair(
      Stream.concat(hotPaths.stream(), movedHotFiles.stream()).collect(Collectors.toList()),
      Stream.concat(coldPaths.stream(), movedColdFiles.stream()).collect(Collectors.toList()));
  }

  @Override
  public void addCommitFilePaths(StorageAccess sa, List<Path> movedTempFiles) {
    // Any other storage access value is ignored, and both moved lists stay unchanged.
    switch (sa) {
      case HOT:
        movedHotFiles.addAll(movedTempFiles);
        break;
      case COLD:
        movedColdFiles.addAll(movedTempFiles);
        break;
    }
  }

  @Override
  public void append(Cell cell) throws IOException {
    long currentTs = EnvironmentEdgeManager.currentTime();
    // Example: with a boundary of 6000, a current time of 10000 and a cell timestamp of 4000, the
    // age is 6000, which is not above the boundary, so the cell goes hot; a timestamp of 3999 goes
    // cold. A future timestamp gives a negative age and always goes hot.
    if (currentTs - cell.getTimestamp() <= coldBoundayTS) {
      hotWriter.append(cell);
    } else {
      coldWriter.append(cell);
    }
  }

  @Override
  public List<Path> commitWriters(long maxSeqId, boolean majorCompaction,
      Collection<HStoreFile> storeFiles) throws IOException {
    // Both sides run their pre-commit step before either side closes a writer.
    hotWriter.preCommitWriters();
    coldWriter.preCommitWriters();
    List<StoreFileWriter> writers = new ArrayList<>();
    List<Path> paths = new ArrayList<>();
    // Hot writers are committed first, so hot paths precede cold ones in the returned list; each
    // side records its empty outputs in its own list.
    commitWriters(hotWriter, writers, paths, hotEmptyPaths, maxSeqId, majorCompaction, storeFiles);
    commitWriters(coldWriter, writers, paths, coldEmptyPaths, maxSeqId, majorCompaction, storeFiles);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Commit " + writers.size() + " writers, maxSeqId=" + maxSeqId +
        ", majorCompaction=" + majorCompaction);
    }
    return paths;
  }

  private void commitWriters(AbstractMultiFileWriter multiFileWriter, List<StoreFileWriter> writers,
      List<Path> paths, List<Path> emptyPathList, long maxSeqId, boolean majorCompaction,
      Collection<HStoreFile> storeFiles) throws IOException {
    for (StoreFileWriter writer : multiFileWriter.writers()) {
      if (writer == null) {
        continue;
      }
      // Metadata is appended and the owning writer's pre-close hook runs before the file is
      // closed; null writers are skipped.
      writer.appendMetadata(maxSeqId, majorCompaction, storeFiles);
      multiFileWriter.preCloseWriter(writer);
      paths.add(writer.getPath());
      // An output with no entries is still returned in paths; it is only marked here so
      // getCommitFilePaths can decide whether to delete it.
      if (writer.getEntryCount() == 0) {
        emptyPathList.add(writer.getPath());
      }
      writers.add(writer);
      writer.close();
    }
  }

  /**
   * Returns the hot writers' paths plus the moved hot files, without deleting anything.
   */
  public List<Path> abortHotWriter() {
    return Stream.concat(abortWritersInternal(hotWriter).stream(), movedHotFiles.stream())
        .collect(Collectors.toList());
  }

  public List<Path> abortColdWriter() {
    return Stream.concat(abortWritersInternal(coldWriter).stream(), movedColdFiles.stream())
        .collect(Collectors.toList());
  }

  private List<Path> abortWritersInternal(AbstractMultiFileWriter writers) {
    List<Path> paths = new ArrayList<>();
    for (StoreFileWriter writer : writers.writers()) {
      // The path is recorded before close, and a close failure is logged rather than rethrown. The
      // failed writer's path is still returned, and the remaining writers are still closed.
      try {
        if (writer != null) {
          paths.add(writer.getPath());
          writer.close();
        }
      } catch (Exception ex) {
        LOG.error("Failed to close the writer after an unfinished compaction.", ex);
      }
    }
    return paths;
  }

  private void deleteEmptyFiles(FileSystem fs, List<Path> emptyPathList) {
    for (Path path : emptyPathList) {
      try {
        // Deletes without recursion and does not check the boolean result; an IOException is only
        // logged, so the remaining paths are still attempted.
        fs.delete(path, false);
      } catch (IOException e) {
        LOG.warn("Failed to delete the empty file {}", path, e);
      }
    }
  }
}
