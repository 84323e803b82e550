package org.apache.hudi.metadata;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Properties;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.hudi.common.config.HoodieConfig;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.partition.utils.HiddenPartitionUtils;
import org.apache.hudi.common.table.HoodieTableConfig;
import org.apache.hudi.common.util.FileIOUtils;
import org.apache.hudi.exception.HoodieHiddenPartitionException;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.StoragePath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiddenPartitionMetadataUtils {
  private static final Logger LOG = LoggerFactory.getLogger(HiddenPartitionMetadataUtils.class);

  // Global partition metadata file name
  public static final String GLOBAL_PARTITION_METADATA_FILE_NAME = ".hoodie_global_partition_metadata";
  public static final String GLOBAL_PARTITION_METADATA_FILE_NAME_BACKUP = ".hoodie_global_partition_metadata.backup";

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  public static boolean isHiddenPartitionEnabled(Properties props) {
    HoodieConfig config = new HoodieConfig(props);
    return config.getBooleanOrDefault(HiddenPartitionUtils.HIDDEN_PARTITIONING_ENABLED);
  }

  public static boolean isHiddenPartitionEnabled(HoodieStorage storage, StoragePath tablePath) {
    try {
      StoragePath metadataFolder = getMetadataFolderPath(tablePath.toString());
      return isHiddenPartitionEnabled(HoodieTableConfig.fetchConfigs(storage, metadataFolder.toString()));
    } catch (IOException e) {
      throw new HoodieHiddenPartitionException("Error reading partitioning rules", e);
    }
  }

  public static boolean isHiddenPartitionMetadataAvailable(HoodieStorage storage, StoragePath tablePath) throws IOException {
    StoragePath metadataFolder = getMetadataFolderPath(tablePath.toUri().toString());
    StoragePath metadataFile = new StoragePath(metadataFolder, GLOBAL_PARTITION_METADATA_FILE_NAME);
    // Both the file and the table setting must be present.
    return storage.exists(metadataFile) && isHiddenPartitionEnabled(storage, tablePath);
  }

  public static void addPaths(HoodieStorage storage,
                              StoragePath baseFolder,
                              Collection<String> partitionPaths) throws IOException {
    StoragePath metadataFolder = getMetadataFolderPath(baseFolder.toUri().getPath());
    TypedProperties props = HoodieTableConfig.fetchConfigs(storage, metadataFolder.toString());
    if (!isHiddenPartitionEnabled(props)) {
      // We don't need to add to global partition metadata
      return;
    }

    // Update the existing metadata file by adding new paths
    String currentPartitionRule = props.getString(HiddenPartitionUtils.HIDDEN_PARTITIONING_RULE.key());
    // TODO: Check if revert on rule is working
    HiddenPartitionMetadata metadata;
    // Only a missing file starts fresh metadata; other read errors propagate.
    try {
      metadata = getPartitionMetadata(storage, metadataFolder);
    } catch (FileNotFoundException e) {
      // We are first writer of the table
      LOG.info("Could not find global partition metadata file, creating new");
      metadata = new HiddenPartitionMetadata();
    }
    int partitionsCountBefore = metadata.allPartitions().size();
    metadata.addPartitions(currentPartitionRule, partitionPaths);
    // Sets drop duplicates within a rule, so an unchanged count means every path was already
    // recorded under the current rule. Example: {A:{P1,P2}} plus [P2] under A stays at 2 and
    // nothing is written; P1 under a new rule B gives 3 and is written.
    if (partitionsCountBefore == metadata.allPartitions().size()) {
      // We didn't change anything here, we could skip updating metadata file
      return;
    }
    writeMetadata(storage, metadataFolder, metadata);
  }

  /**
   * Delete partition paths from global metadata.
   * Suppose we have set of partition paths defined as:
   *
   * Rule A (TTL=1y): {P1, P2, P3, P4, P5 (deleted by ttl cleaner), P6}
   * Note: P5 was already deleted, so not need to delete it anymore.
   *
   * Rule B (TTL=1m): {P1, P2, P7, P8, P9, P10}
   *
   * and we deleted partitions [P5, P1, P4, P8]
   * then the partitions to keep is
   *
   * Rule A (TTL=1y): {P2, P3, P6}
   * Rule B (TTL=1m): {P2, P7, P9, P10}
   * @throws IOException
   */
  public static void deletePaths(HoodieStorage storage,
                                 StoragePath baseFolder,
                                 Collection<String> partitionPaths) throws IOException {
    // An empty list returns before any config or file is read.
    if (partitionPaths.isEmpty()) {
      return;
    }
    StoragePath metadataFolder = getMetadataFolderPath(baseFolder.toUri().getPath());
    Properties props = HoodieTableConfig.fetchConfigs(storage, metadataFolder.toString());
    if (!isHiddenPartitionEnabled(props)) {
      return;
    }
    // Unlike addPaths, a missing metadata file raises here.
    HiddenPartitionMetadata metadata = getPartitionMetadata(storage, metadataFolder);
    metadata.removePartitions(partitionPaths);
    writeMetadata(storage, metadataFolder, metadata);
  }

  /**
   * Recovery runs before reading so an interrupted write's partial file is never parsed.
   */
  public static HiddenPartitionMetadata getPartitionMetadata(HoodieStorage storage,
                                                             StoragePath metadataFolder) throws IOException {
    StoragePath metadataFileBackup = new StoragePath(metadataFolder, GLOBAL_PARTITION_METADATA_FILE_NAME_BACKUP);
    StoragePath metadataFile = new StoragePath(metadataFolder, GLOBAL_PARTITION_METADATA_FILE_NAME);

    // Note: We could improve performance to check if first read, then check if backup is available,
    // if yes then recover and retry, else fail.
    recoverIfNeeded(storage, metadataFile, metadataFileBackup);

    try (InputStream inputStream = storage.open(metadataFile)) {
      byte[] bytes = FileIOUtils.readAsByteArray(inputStream);
      // An empty file is read as metadata with no rules.
      if (bytes.length == 0) {
        return new HiddenPartitionMetadata();
      }
      return OBJECT_MAPPER.readValue(bytes, new TypeReference<HiddenPartitionMetadata>() {});
    }
  }

  /**
   * Steps run in order: recover, rename current file to backup, write new file, delete backup. A
   * crash before the backup is deleted makes the next read or write restore the backup, losing
   * this update but keeping a complete file.
   */
  private static void writeMetadata(HoodieStorage storage,
                                    StoragePath metadataFolder,
                                    HiddenPartitionMetadata metadata) throws IOException {
    StoragePath metadataFileBackup = new StoragePath(metadataFolder, GLOBAL_PARTITION_METADATA_FILE_NAME_BACKUP);
    StoragePath metadataFile = new StoragePath(metadataFolder, GLOBAL_PARTITION_METADATA_FILE_NAME);
    // Cloud storage may not offer atomic updates, so a backup file is kept while writing.
    // Before update, check the backup file -> if not available do nothing, we can assume that metadata file is valid
    recoverIfNeeded(storage, metadataFile, metadataFileBackup);
    if (storage.exists(metadataFile)) {
      // Rename to backup
      storage.rename(metadataFile, metadataFileBackup);
    }
    // Write out a new file
    // TODO: Should publish the partition rule also as write stats in commit file
    try (OutputStream out = storage.create(metadataFile, true);
         BufferedWriter bufferedWriter =
             new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))) {
      // The file was created with overwrite on, so any stale content is replaced.
      bufferedWriter.write(OBJECT_MAPPER.writeValueAsString(metadata));
    }
    // Delete backup file
    storage.deleteFile(metadataFileBackup);
  }

  /**
   * A leftover backup means an earlier write did not finish, so the main file may be partial; it
   * is replaced by the backup.
   */
  private static void recoverIfNeeded(HoodieStorage storage, StoragePath metadataPath, StoragePath metadataPathBackup) throws IOException {
    if (storage.exists(metadataPathBackup)) {
      // Previous update of metadata file got aborted, can't use current metadatafile because might be partial
      // available.
      // Restore from backup file
      storage.deleteFile(metadataPath);
      storage.rename(metadataPathBackup, metadataPath);
    }
  }


  /**
   * Both overloads resolve to the ".hoodie" folder under the base path.
   */
  public static StoragePath getMetadataFolderPath(String basePath) {
    return new StoragePath(basePath, ".hoodie");
  }

  public static StoragePath getMetadataFolderPath(StoragePath basePath) {
    return new StoragePath(basePath, ".hoodie");
  }

}
