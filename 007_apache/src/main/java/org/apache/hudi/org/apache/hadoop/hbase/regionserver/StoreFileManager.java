package org.apache.hudi.org.apache.hadoop.hbase.regionserver;

import com.google.errorprone.annotations.RestrictedApi;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.apache.hudi.org.apache.hadoop.hbase.Cell;
import org.apache.hudi.org.apache.hadoop.hbase.KeyValue;
import org.apache.hudi.org.apache.hadoop.hbase.StorageAccess;
import org.apache.hudi.org.apache.hadoop.hbase.util.Pair;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.common.collect.ImmutableCollection;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.common.collect.ImmutableList;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Manages the store files and basic metadata about that that determines the logical structure
 * (e.g. what files to return for scan, how to determine split point, and such).
 */
@InterfaceAudience.Private
public interface StoreFileManager {

  /**
   * Loads the initial store files into empty StoreFileManager.
   * @param storeFiles The files to load.
   */
  @RestrictedApi(explanation = "Should only be called in StoreEngine", link = "",
      allowedOnPath = ".*(/org/apache/hadoop/hbase/regionserver/StoreEngine.java|/src/test/.*)")
  void loadFiles(List<HStoreFile> storeFiles) throws IOException;

  /**
   * Loads store files and compacted store files.
   */
  void loadFiles(List<HStoreFile> storeFiles, List<HStoreFile> compactedStoreFiles)
    throws IOException;

  /**
   * Adds new files, either for from MemStore flush or bulk insert, into the structure.
   */
  @RestrictedApi(explanation = "Should only be called in StoreEngine", link = "",
      allowedOnPath = ".*(/org/apache/hadoop/hbase/regionserver/StoreEngine.java|/src/test/.*)")
  void insertNewFiles(Collection<HStoreFile> sfs) throws IOException;

  /**
   * Adds only the new compaction results into the structure.
   * @param compactedFiles The input files for the compaction.
   * @param results        The resulting files for the compaction.
   */
  void addCompactionResults(Collection<HStoreFile> compactedFiles, Collection<HStoreFile> results)
    throws IOException;

  /**
   * Only StoreEngine and tests may call this three-argument form. The error-prone checker enforces
   * that at compile time through the path pattern.
   */
  @RestrictedApi(explanation = "Should only be called in StoreEngine", link = "",
      allowedOnPath = ".*(/org/apache/hadoop/hbase/regionserver/StoreEngine.java|/src/test/.*)")
  void addCompactionResults(Collection<HStoreFile> compactedFiles, Collection<HStoreFile> results,
    StorageAccess access) throws IOException;

  /**
   * Implementations without cold data separation ignore the flag, and the default forwards to the
   * three-argument form.
   */
  default void addCompactionResults(Collection<HStoreFile> compactedFiles,
    Collection<HStoreFile> results, StorageAccess access, boolean isColdDataSeparation)
    throws IOException {
    // This call is made from an interface default, which may fall outside the allowed StoreEngine
    // path for the restricted method.
    addCompactionResults(compactedFiles, results, access);
  }

  /**
   * Store the shipped cold files to record the shipped status.
   */
  default void updateShippedColdFiles(HStoreFile shippingHFSFile, HStoreFile shippedHdfsFile)
    throws IOException {
  }
  /**
   * Increase the failed shipping count.
   */
  default int incrFailedShippingFilesCount() {
    // The default keeps no shipping state, so the counters always report zero unless an
    // implementation overrides them.
    return 0;
  }

  /**
   * Get failed shipping count
   */
  default int getFailedShipFilesCount() {
    return 0;
  }
  /**
   * Reset the hfs files shipped count.
   */
  default void resetShippedFileCount() {}

  /**
   * Increase the success shipped count.
   */
  default int incrSuccessfulShippedFilesCount() {
    return 0;
  }

  /**
   * Get successful shipped hfs cold files count.
   */
  default int getSuccessfulShippedFilesCount() {
    return 0;
  }
  /**
   * Remove the compacted files
   * @param compactedFiles the list of compacted files
   */
  @RestrictedApi(explanation = "Should only be called in StoreEngine", link = "",
      allowedOnPath = ".*(/org/apache/hadoop/hbase/regionserver/StoreEngine.java|/src/test/.*)")
  void removeCompactedFiles(Collection<HStoreFile> compactedFiles);

  /**
   * Removes the shipped files.
   */
  default void removeShippedFiles(Collection<HStoreFile> shippingFilesResult) throws IOException {
  }

  /**
   * Clears all the files currently in use and returns them.
   * @return The files previously in use.
   */
  ImmutableCollection<HStoreFile> clearFiles();

  /**
   * Clears all the compacted files and returns them.
   * @return The files compacted previously.
   */
  Collection<HStoreFile> clearCompactedFiles();

  /**
   * Loads the cold store files.
   */
  void loadColdFiles(List<HStoreFile> coldFiles) throws IOException;

  /**
   * Gets the snapshot of the store files currently in use. Can be used for things like metrics and
   * checks; should not assume anything about relations between store files in the list.
   * @return The list of StoreFiles.
   */
  Collection<HStoreFile> getStoreFiles();
  /**
   * Gets the snapshot of the hot HFS store files currently in use. Can be used for things like
   * metrics and checks; should not assume anything about relations between store files in the
   * list.
   * @return The list of StoreFiles.
   */
  default Collection<HStoreFile> getHotStoreFiles() {
    // The default returns null, not an empty collection, so callers must null-check unless the
    // implementation overrides this method.
    return null;
  }

  /**
   * Gets the snapshot of the cold HFS store files currently in use. Can be used for things like
   * metrics and checks; should not assume anything about relations between store files in the
   * list.
   * @return The list of StoreFiles.
   */
  default Collection<HStoreFile> getColdStoreFiles() {
    // The default returns null like the hot variant; only managers that separate cold files return
    // a collection.
    return null;
  }
  /**
   * Gets the hot cold StoreFiles that are compacted.
   * @return the list of StoreFile
   */
  default Collection<HStoreFile> getHotStoreColdFiles() {
    // The default returns null here too, so callers must null-check.
    return null;
  }
  /**
   * Gets the hot and cold StoreFiles with and without reference
   * @param hasReference
   * @return the pair with the list of hot and cold storefiles
   */
  Pair<Collection<HStoreFile>, Collection<HStoreFile>>
    getHotAndColdStorefiles(boolean hasReference);
  /**
   * Gets the snapshot of the store files that have been compacted.
   * @return The list of compacted store files.
   */
  Collection<HStoreFile> getCompactedfiles();

  /**
   * The default ignores the storage access and returns every compacted file.
   */
  default Collection<HStoreFile> getCompactedfiles(StorageAccess access) {
    return getCompactedfiles();
  }

  default Collection<HStoreFile> getShippedFiles() {
    // The default returns an empty immutable list rather than null, unlike the hot and cold
    // getters above.
    return ImmutableList.of();
  }
  /**
   * Returns the number of files currently in use.
   * @return The number of files.
   */
  int getStorefileCount();

  /**
   * Returns the number of hot files currently in use.
   * @return The number of files.
   */
  int getStoreHotfileCount();

  /**
   * Returns the number of cold files currently in use.
   * @return The number of files.
   */
  int getStoreColdfileCount();

  /**
   * Returns the number of cold hfs files that have not been shipped
   * @return The number of cold HFS files.
   */
  default int getHotFSColdHFilesCount() {
    // Zero by default, for managers that do not ship cold files.
    return 0;
  }

  /**
   * Returns the number of cold hfs files that are successfully shipped
   * @return The number of cold HFS files.
   */
  default int getTotalShippedHotFSColdHFilesCount() {
    // Zero by default, matching the shipping counters above.
    return 0;
  }

  /**
   * Returns the number of compacted files currently in use.
   * @return The number of files.
   */
  int getCompactedFilesCount();

  /**
   * Returns files that might have a row for fetch row or scan purpose.
   * @param startRow         starRow of the scan
   * @param includeStartRow  Should startRow be part of scan range
   * @param stopRow          stopRow of the scan
   * @param includeStopRow   Should stopRow be part of scan range
   * @param onlyLatestVersion should only the latest version fo the store files be returned
   * @return files matching the above criteria
   */
  Collection<HStoreFile> getFilesForScan(byte[] startRow, boolean includeStartRow, byte[] stopRow,
    boolean includeStopRow, boolean onlyLatestVersion);

  /**
   * Returns files that might have a row for fetch row or scan purpose.
   * @param startRow         starRow of the scan
   * @param includeStartRow  Should startRow be part of scan range
   * @param stopRow          stopRow of the scan
   * @param includeStopRow   Should stopRow be part of scan range
   * @param onlyLatestVersion should only the latest version fo the store files be returned
   * @return files matching the above criteria
   */

  Collection<HStoreFile> getHotFilesForScan(byte[] startRow, boolean includeStartRow,
    byte[] stopRow, boolean includeStopRow, boolean onlyLatestVersion);
  /**
   * Returns files that might have a row for fetch row or scan purpose.
   * @param startRow         starRow of the scan
   * @param includeStartRow  Should startRow be part of scan range
   * @param stopRow          stopRow of the scan
   * @param includeStopRow   Should stopRow be part of scan range
   * @param onlyLatestVersion should only the latest version fo the store files be returned
   * @return files matching the above criteria
   */
  Collection<HStoreFile> getColdFilesForScan(byte[] startRow, boolean includeStartRow, byte[] stopRow,
      boolean includeStopRow, boolean onlyLatestVersion);
  /**
   * Returns files that might contain the sought row, or the row before it.
   * @param targetKey cell containing the row
   * @return files sorted by timestamp (newest first)
   */
  Iterator<HStoreFile> getCandidateFilesForRowKeyBefore(KeyValue targetKey);

  /**
   * Updates the candidate list for finding row key before.
   * @param candidateFiles candidate files list not sorted based on timestamp
   * @param targetKey      targetKey to search for
   * @param candidate      candidate cell containing the targetKey
   * @return files sorted by timestamp (newest first)
   */
  Iterator<HStoreFile> updateCandidateFilesForRowKeyBefore(
    Iterator<HStoreFile> candidateFiles, KeyValue targetKey, Cell candidate);

  /**
   * @return The split point for regions (the key to start the second half of the range). empty if
   *         nothing to split on.
   */
  Optional<byte[]> getSplitPoint() throws IOException;

  /** Returns The priority that this store should have in the compaction queue */
  int getStoreCompactionPriority();

  /**
   * @return The pair of hot and cold files that might have a row for the scan.
   */
  Pair<Collection<HStoreFile>, Collection<HStoreFile>>
    getHotAndColdFilesForScan(byte[] startOfScan, boolean s, byte[] endOfScan, boolean e,
    boolean b);
  /**
   * @return The files that are no longer needed.
   */
  Collection<HStoreFile> getUnneededFiles(long ts, List<HStoreFile> compactionCandidates);

  /** Returns The estimated compaction pressure on the store. */
  double getCompactionPressure();
  /**
   * @return Storefile comparator.
   */
  Comparator<HStoreFile> getStoreFileComparator();

  /**
   * Sets the cold file boundary.
   */
  default void setColdBoundary(Long newColdBoundary) {
  }

  /**
   * Insert the hot compacted file which has cold boundary, into the hot storefile manager.
   */
  default void insertHotStoreColdFiles(Collection<HStoreFile> storeColdFiles)
      throws IOException {
  }
  /**
   * Enables the cold data separation shipper for the region.
   */
  default void enableColdDataSeparationShipper() {
  }
}
