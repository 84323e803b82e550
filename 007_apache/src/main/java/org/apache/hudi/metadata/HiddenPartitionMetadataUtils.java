/*
 * Maintains the table-wide partition metadata file, stored as HiddenPartitionMetadata JSON in the
 * .hoodie folder under a table's base path. It acts only when hidden partitioning is enabled in
 * the table config read from that folder. addPaths and deletePaths read the file, change it in
 * memory and write it back, and every read and write first calls recoverIfNeeded. A write renames
 * the current file to a .backup name, writes the new content, then deletes the backup. A leftover
 * backup therefore marks an interrupted write and is restored in place of the main file.
 */
package org.apache.hudi.metadata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Properties;

import org.apache.hudi.common.config.HoodieConfig;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.table.HoodieTableConfig;
import org.apache.hudi.common.util.FileIOUtils;
import org.apache.hudi.exception.HoodieHiddenPartitionException;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.StoragePath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiddenPartitionMetadataUtils {

  private static final Logger LOG = LoggerFactory.getLogger(HiddenPartitionMetadataUtils.class);

  public static final String GLOBAL_PARTITION_METADATA_FILE_NAME = ".hoodie_global_partition_metadata";
  public static final String GLOBAL_PARTITION_METADATA_FILE_NAME_BACKUP = ".hoodie_global_partition_metadata.backup";
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  public static boolean isHiddenPartitionEnabled(Properties props) {
    HoodieConfig config = new HoodieConfig(props);
    return config.getBooleanOrDefault(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED);
  }

  public static boolean isHiddenPartitionEnabled(HoodieStorage storage, StoragePath tablePath) {
    try {
      StoragePath metadataFolder = getMetadataFolderPath(tablePath.toString());
      // An IOException while reading the table config is rethrown unchecked as
      // HoodieHiddenPartitionException.
      return isHiddenPartitionEnabled(HoodieTableConfig.fetchConfigs(storage, metadataFolder.toString()));
    } catch (IOException e) {
      throw new HoodieHiddenPartitionException("Error reading partitioning rules", e);
    }
  }

  public static boolean isHiddenPartitionMetadataAvailable(HoodieStorage storage, StoragePath tablePath) throws IOException {
    StoragePath metadataFolder = getMetadataFolderPath(tablePath.toUri().toString());
    StoragePath metadataFile = new StoragePath(metadataFolder, GLOBAL_PARTITION_METADATA_FILE_NAME);
    // File existence is checked first, so the table config is read only when the metadata file is
    // present.
    return storage.exists(metadataFile) && isHiddenPartitionEnabled(storage, tablePath);
  }

  public static void addPaths(HoodieStorage storage, StoragePath baseFolder, Collection<String> partitionPaths) throws IOException {
    StoragePath metadataFolder = getMetadataFolderPath(baseFolder.toUri().getPath());
    TypedProperties props = HoodieTableConfig.fetchConfigs(storage, metadataFolder.toString());
    if (!isHiddenPartitionEnabled(props)) {
      return;
    }
    // New paths are always filed under the rule currently set in the table config.
    String currentPartitionRule = props.getString(HoodieTableConfig.HIDDEN_PARTITIONING_RULE.key());

    HiddenPartitionMetadata metadata;
    try {
      metadata = getPartitionMetadata(storage, metadataFolder);
    } catch (FileNotFoundException e) {
      LOG.info("Could not find global partition metadata file, creating new");
      metadata = new HiddenPartitionMetadata();
    }

    // Example: {r1:[a]} has size 1. Adding [a,b] under r1 gives size 2 and triggers a write, while
    // adding [a] again keeps size 1 and skips it.
    int partitionsCountBefore = metadata.allPartitions().size();
    metadata.addPartitions(currentPartitionRule, partitionPaths);
    if (partitionsCountBefore != metadata.allPartitions().size()) {
      // write metadata only if for some partitions there are new partition paths
      writeMetadata(storage, metadataFolder, metadata);
    }

  }

  public static void deletePaths(HoodieStorage storage, StoragePath baseFolder, Collection<String> partitionPaths) throws IOException {
    if (partitionPaths.isEmpty()) {
      return;
    }
    StoragePath metadataFolder = getMetadataFolderPath(baseFolder.toUri().getPath());
    Properties props = HoodieTableConfig.fetchConfigs(storage, metadataFolder.toString());
    if (!isHiddenPartitionEnabled(props)) {
      return;
    }

    // Unlike addPaths, there is no fallback for a missing file here. The file is rewritten even
    // when none of the paths were present.
    HiddenPartitionMetadata metadata = getPartitionMetadata(storage, metadataFolder);
    metadata.removePartitions(partitionPaths);
    writeMetadata(storage, metadataFolder, metadata);
  }

  public static HiddenPartitionMetadata getPartitionMetadata(HoodieStorage storage, StoragePath metadataFolder) throws IOException {
    StoragePath metadataFileBackup = new StoragePath(metadataFolder, GLOBAL_PARTITION_METADATA_FILE_NAME_BACKUP);
    StoragePath metadataFile = new StoragePath(metadataFolder, GLOBAL_PARTITION_METADATA_FILE_NAME);
    // Restores an interrupted write before reading, so what is returned is the content from before
    // that write.
    recoverIfNeeded(storage, metadataFile, metadataFileBackup);
    try (InputStream inputStream = storage.open(metadataFile)) {
      byte[] bytes = FileIOUtils.readAsByteArray(inputStream);
      // An empty file reads as empty metadata instead of being passed to Jackson.
      if (bytes.length == 0) {
        return new HiddenPartitionMetadata();
      }
      return OBJECT_MAPPER.readValue(bytes, new TypeReference<HiddenPartitionMetadata>() {
      });
    }
  }

  private static void writeMetadata(HoodieStorage storage, StoragePath metadataFolder, HiddenPartitionMetadata metadata) throws IOException {
    StoragePath metadataFileBackup = new StoragePath(metadataFolder, GLOBAL_PARTITION_METADATA_FILE_NAME_BACKUP);
    StoragePath metadataFile = new StoragePath(metadataFolder, GLOBAL_PARTITION_METADATA_FILE_NAME);
    recoverIfNeeded(storage, metadataFile, metadataFileBackup);

    // The old file becomes the backup. If the process stops before the backup is deleted below,
    // the next read or write restores the old content, even if the new file was written in full.
    if (storage.exists(metadataFile)) {
      storage.rename(metadataFile, metadataFileBackup);
    }

    try (OutputStream out = storage.create(metadataFile, true);
         BufferedWriter bufferedWriter =
             new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))) {
      bufferedWriter.write(OBJECT_MAPPER.writeValueAsString(metadata));
    }
    // Deleting the backup is what commits the new content.
    storage.deleteFile(metadataFileBackup);
  }

  private static void recoverIfNeeded(
      HoodieStorage storage, StoragePath metadataPath, StoragePath metadataPathBackup) throws IOException {
    // A backup left by writeMetadata means a write did not finish. The main file, which may be
    // partial, is dropped in favour of the backup.
    if (storage.exists(metadataPathBackup)) {
      storage.deleteFile(metadataPath);
      storage.rename(metadataPathBackup, metadataPath);
    }
  }

  public static StoragePath getMetadataFolderPath(String basePath) {
    return new StoragePath(basePath, ".hoodie");
  }

  public static StoragePath getMetadataFolderPath(StoragePath basePath) {
    return new StoragePath(basePath, ".hoodie");
  }

}
