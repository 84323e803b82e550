/*
 * Maintains a JSON file in the table's .hoodie folder that maps each partitioning rule to the set
 * of partition paths written under it, and only acts when hoodie.properties enables hidden
 * partitioning. Properties are read through readPropertiesFile, which falls back to the backup
 * properties file when the primary is absent. Every write goes through writeMetadataUsingLock: it
 * ensures the file exists, takes a file-system lock, re-reads the stored entries, merges the
 * request into them (ADD unions paths per rule, DELETE strips paths from every rule) and rewrites
 * the whole file. createGlobalMetadataFileIfNotExist seeds the file with the table's existing
 * partitions under the old rule, then calls addNewRule to register the current one.
 */
package org.apache.hudi.metadata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hudi.common.config.HoodieConfig;
import org.apache.hudi.common.config.HoodieMetadataConfig;
import org.apache.hudi.common.config.SerializableConfiguration;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.engine.HoodieEngineContext;
import org.apache.hudi.common.fs.FSUtils;
import org.apache.hudi.common.lock.FileSystemBasedLockProvider;
import org.apache.hudi.common.table.HoodieTableConfig;
import org.apache.hudi.keygen.constant.KeyGeneratorOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalPartitionMetadataUtils {
  /**
   * Bare file name, resolved against the metadata folder for every read and write.
   */
  public static final String GLOBAL_PARTITION_METADATA_FILE_NAME = ".hoodie_global_partition_metadata";
  /**
   * Used in log and exception messages only, to show where the file lives relative to the table
   * base.
   */
  public static final String GLOBAL_PARTITION_METADATA_FILE = "/.hoodie/" + GLOBAL_PARTITION_METADATA_FILE_NAME;

  private static final Logger LOG = LoggerFactory.getLogger(GlobalPartitionMetadataUtils.class);

  /**
   * The flag falls back to the option's declared default when the key is absent from props.
   */
  public static boolean isHiddenPartitionEnabled(Properties props) {
    HoodieConfig config = new HoodieConfig(props);

    return config.getBooleanOrDefault(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED);
  }

  /**
   * Reads hoodie.properties under basePath/.hoodie before checking the flag.
   */
  public static boolean isHiddenPartitionEnabled(String basePath, Configuration hadoopConf) {
    try {
      Path base = new Path(basePath);
      FileSystem fs = base.getFileSystem(hadoopConf);
      return isHiddenPartitionEnabled(readPropertiesFile(fs, getMetadataFolderPath(basePath)));
    } catch (IOException e) {
      LOG.error(String.format("Error reading partitioning rule and status from properties file %s cause:\n%s",
          HoodieTableConfig.HOODIE_PROPERTIES_FILE, e.getMessage()));
      return false;
    }
  }

  /**
   * Unlike the String overload, read failures propagate to the caller instead of counting as
   * disabled.
   */
  public static boolean isHiddenPartitionEnabled(Path metafolderPath, Configuration hadoopConf) throws IOException {
    FileSystem fs = metafolderPath.getFileSystem(hadoopConf);
    return isHiddenPartitionEnabled(readPropertiesFile(fs, metafolderPath));
  }

  /**
   * True only when the new props set the flag to true and the old props either lack the key or
   * hold false; for example, old absent and new true gives true, while old true and new true gives
   * false.
   */
  public static boolean isHiddenPartitionActivatedOrUpdated(Properties oldProps, Properties newProps) {
    // A disable request wins before any comparison is made.
    if (isHiddenPartitionDisabling(newProps)) {
      return false;
    }
    HoodieConfig oldConfig = new HoodieConfig(oldProps);
    HoodieConfig newConfig = new HoodieConfig(newProps);
    Boolean hiddenPartitioningEnabled = oldConfig.contains(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED)
        ? oldConfig.getBooleanOrDefault(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED) : null;
    Boolean hiddenPartitioningUpdated = newConfig.contains(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED)
        ? newConfig.getBooleanOrDefault(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED) : null;

    return (hiddenPartitioningUpdated != null && hiddenPartitioningUpdated
        && (hiddenPartitioningEnabled == null || !hiddenPartitioningEnabled));
  }

  /**
   * True when the new props carry the flag with a value different from the old one, including an
   * old props set without the key; for example, old absent and new false gives true.
   */
  public static boolean isHiddenPartitionParamsChanging(Properties oldProps, Properties newProps) {
    HoodieConfig oldConfig = new HoodieConfig(oldProps);
    HoodieConfig newConfig = new HoodieConfig(newProps);
    Boolean hiddenPartitioningEnabled = oldConfig.contains(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED)
        ? oldConfig.getBooleanOrDefault(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED) : null;
    Boolean hiddenPartitioningUpdated = newConfig.contains(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED)
        ? newConfig.getBooleanOrDefault(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED) : null;
    // Checked after both values are read, but still returns false before the comparison for a
    // disable request.
    if (isHiddenPartitionDisabling(newProps)) {
      return false;
    }
    return hiddenPartitioningUpdated != null && !hiddenPartitioningUpdated.equals(hiddenPartitioningEnabled);
  }

  /**
   * A key that is present with an empty value is what marks a disable request; an absent key
   * yields null from getString and so returns false.
   */
  public static boolean isHiddenPartitionDisabling(Properties newProps) {
    HoodieConfig newConfig = new HoodieConfig(newProps);
    String hiddenPartitioningUpdated = newConfig.getString(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED);
    return "".equals(hiddenPartitioningUpdated);
  }

  /**
   * Throws FileNotFoundException when the .hoodie folder is missing, and does nothing when the
   * stored flag is off.
   */
  public static void createGlobalMetadataFileIfNotExist(HoodieEngineContext engineContext,
      HoodieMetadataConfig metadataConfig, String basePath, Properties oldProps) throws IOException {
    final Path metadataFolder = getMetadataFolderPath(basePath);
    final Configuration hadoopConf = engineContext.getHadoopConf().get();
    final FileSystem fs = metadataFolder.getFileSystem(hadoopConf);
    final Path metadataFile = new Path(metadataFolder, GLOBAL_PARTITION_METADATA_FILE_NAME);

    if (!fs.exists(metadataFolder)) {
      throw new FileNotFoundException("Directory " + metadataFolder.toUri().getPath() + " does not exist");
    }
    // check hidden partition enabled for this table
    if (!isHiddenPartitionEnabled(metadataFolder, hadoopConf)) {
      return;
    }
    // Seeding runs only once per file: the existing partitions are recorded under the rule from
    // oldProps, so they stay tied to the layout they were written with.
    if (!fs.exists(metadataFile)) {
      List<HiddenPartitionMetadata> metadata = collectPartitionMetadata(engineContext, metadataConfig, basePath, oldProps);
      writeMetadataUsingLock(fs, metadataFile, metadata, WriteType.ADD);
    }
    // Runs even when the file already existed; addNewRule skips the write if the current rule is
    // already stored.
    addNewRule(metadataFolder, hadoopConf);
  }

  /**
   * The file is removed only after the properties already say the feature is off, so an enabled
   * table keeps its file.
   */
  public static void disablingHiddenPartitioning(FileSystem fs, Path metadataFolder) throws IOException {
    if (!isHiddenPartitionEnabled(readPropertiesFile(fs, metadataFolder))) {
      fs.delete(new Path(metadataFolder, GLOBAL_PARTITION_METADATA_FILE_NAME), false);
      LOG.warn("File {} deleted. Hidden partitioning is disabled", GLOBAL_PARTITION_METADATA_FILE_NAME);
    }
  }

  /**
   * Paths from all rules are collected into a set first, so a path stored under two rules appears
   * once; list order is not defined.
   */
  public static List<String> getAllPartitionPaths(String basePath, Configuration conf) throws IOException {
    List<HiddenPartitionMetadata> metadata = getPartitionMetadata(getMetadataFolderPath(basePath), conf);
    return new ArrayList<>(metadata
        .stream()
        .flatMap(partition -> partition.getPaths().stream())
        .collect(Collectors.toSet()));
  }

  /**
   * Throws IOException when the file is missing rather than returning an empty list.
   */
  public static List<HiddenPartitionMetadata> getPartitionMetadata(Path metadataFolder, Configuration hadoopConf) throws IOException {
    Path metadataFilePath = new Path(metadataFolder, GLOBAL_PARTITION_METADATA_FILE_NAME);
    FileSystem fs = metadataFilePath.getFileSystem(hadoopConf);

    if (!fs.exists(metadataFilePath)) {
      throw new IOException(String.format("Could not find '%s' metadata file", GLOBAL_PARTITION_METADATA_FILE));
    }
    // The file is read whole into a buffer sized from its reported length.
    long len = fs.getFileStatus(metadataFilePath).getLen();
    ByteBuffer buf = ByteBuffer.allocate((int) len);
    try (FSDataInputStream inputStream = fs.open(metadataFilePath)) {
      inputStream.readFully(0, buf.array(), 0, buf.array().length);
    }

    // A zero-length file, as created by writeMetadataUsingLock before its first merge, yields an
    // empty list.
    if (buf.array().length == 0) {
      return new ArrayList<>();
    }
    return new ObjectMapper().readValue(buf.array(), new TypeReference<List<HiddenPartitionMetadata>>() {
    });
  }

  /**
   * Updates the metadata file, if the current partitioning rule is not yet stored in the file.
   */
  public static void addNewRule(Path metadataFolder, Configuration hadoopConf) throws IOException, IllegalArgumentException {
    FileSystem metadataFS = metadataFolder.getFileSystem(hadoopConf);
    Properties props = readPropertiesFile(metadataFS, metadataFolder);
    // A disabled table is logged and skipped without an exception.
    if (!isHiddenPartitionEnabled(props)) {
      LOG.error("Error adding new partitioning rule to file {} cause hidden partitioning is disabled", GLOBAL_PARTITION_METADATA_FILE);
      return;
    }
    Path metadataFile = new Path(metadataFolder, GLOBAL_PARTITION_METADATA_FILE_NAME);
    // Resolved with the priority order of getPartitionRule, so it may come from partition fields
    // rather than the hidden rule.
    String partitioningRule = getPartitionRule(props);
    // if new rule is not null
    if (partitioningRule != null) {
      // An existing entry for this rule means nothing is written, which keeps repeated calls from
      // rewriting the file.
      HiddenPartitionMetadata currentRule = findCurrentPartitionMetadata(metadataFolder, hadoopConf);
      if (currentRule != null) {
        return;
      }
      List<HiddenPartitionMetadata> metadata = new ArrayList<>();
      // The rule is registered with an empty path set; the ADD merge inserts it as a new key.
      metadata.add(new HiddenPartitionMetadata(partitioningRule, new HashSet<>()));
      writeMetadataUsingLock(metadataFS, metadataFile, metadata, WriteType.ADD);
    } else {
      // Reached only when no rule could be resolved, so the message always quotes null.
      throw new IllegalArgumentException("Cannot set partitioning rule '" + partitioningRule + '\'');
    }
  }

  public static void addNewPath(Path metadataFolder, Configuration hadoopConf, String partitionPath) throws IOException {
    // Wraps the single path in a one-element list and delegates.
    addNewPaths(metadataFolder, hadoopConf, Collections.singletonList(partitionPath));
  }

  public static void addNewPaths(String basePath, Configuration hadoopConf, List<String> partitionPaths) throws IOException {
    // Resolves basePath/.hoodie first, then delegates.
    addNewPaths(getMetadataFolderPath(basePath), hadoopConf, partitionPaths);
  }

  public static void addNewPaths(Path metadataFolder, Configuration hadoopConf, List<String> partitionPaths) throws IOException {
    FileSystem metadataFS = metadataFolder.getFileSystem(hadoopConf);
    Properties props = readPropertiesFile(metadataFS, metadataFolder);
    Path metadataFile = new Path(metadataFolder, GLOBAL_PARTITION_METADATA_FILE_NAME);
    // Paths are recorded only while the feature is on; otherwise the call is a silent no-op.
    if (!isHiddenPartitionEnabled(props)) {
      return;
    }
    String currentPartitionRule = getPartitionRule(props);
    List<HiddenPartitionMetadata> metadata = new ArrayList<>();
    // All paths go under the current rule; the ADD merge unions them with any paths already stored
    // for that rule.
    metadata.add(new HiddenPartitionMetadata(currentPartitionRule, new HashSet<>(partitionPaths)));
    writeMetadataUsingLock(metadataFS, metadataFile, metadata, WriteType.ADD);
  }

  public static void deletePath(Path metadataFolder, Configuration hadoopConf, String partitionPath) throws IOException {
    // Wraps the single path in a one-element list and delegates.
    deletePaths(metadataFolder, hadoopConf, Collections.singletonList(partitionPath));
  }

  public static void deletePaths(Path metadataFolder, Configuration hadoopConf, List<String> partitionPaths) throws IOException {
    FileSystem metadataFS = metadataFolder.getFileSystem(hadoopConf);
    Properties props = readPropertiesFile(metadataFS, metadataFolder);
    Path metadataFile = new Path(metadataFolder, GLOBAL_PARTITION_METADATA_FILE_NAME);
    if (!isHiddenPartitionEnabled(props)) {
      return;
    }
    List<HiddenPartitionMetadata> metadata = new ArrayList<>();
    // The rule is left null because the DELETE merge ignores rules and removes the paths from
    // every stored rule.
    metadata.add(new HiddenPartitionMetadata(null, new HashSet<>(partitionPaths)));
    writeMetadataUsingLock(metadataFS, metadataFile, metadata, WriteType.DELETE);
  }

  /**
   * Syncs the hidden-partitioning flag from runtime props into hoodie.properties when it differs
   * from the saved value.
   */
  public static void overridePartitionPropertiesIfUpdated(String metaPath, Configuration hadoopConf, Properties runtimeProps) {
    try {
      final Path metadataFolder = new Path(metaPath);
      FileSystem fs = metadataFolder.getFileSystem(hadoopConf);
      Properties savedProperties = readPropertiesFile(fs, metadataFolder);
      // This check requires the runtime props to contain the flag key, so updatedProps below
      // always receives it.
      if (isHiddenPartitionParamsChanging(savedProperties, runtimeProps)) {
        // Only the flag key is copied, so no other runtime option reaches hoodie.properties
        // through this method.
        Properties updatedProps = new Properties();
        if (runtimeProps.getProperty(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED.key()) != null) {
          updatedProps.setProperty(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED.key(), runtimeProps.getProperty(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED.key()));
        }
        // A true flag is written; a false one is removed from the file rather than stored as
        // false.
        if (isHiddenPartitionEnabled(updatedProps)) {
          HoodieTableConfig.update(fs, metadataFolder, updatedProps);
        } else {
          HoodieTableConfig.delete(fs, metadataFolder, updatedProps.stringPropertyNames());
        }
      }
    } catch (IOException e) {
      // Failures are logged and swallowed, leaving hoodie.properties unchanged as far as this
      // method is concerned.
      LOG.error(String.format("Error updating partitioning rule and status in file %s cause:\n%s",
          HoodieTableConfig.HOODIE_PROPERTIES_FILE, e.getMessage()));
    }
  }

  public static Path getMetadataFolderPath(String basePath) {
    return new Path(basePath, ".hoodie");
  }

  /**
   * Priority is the hidden rule (only while the feature is on), then the table's partition fields,
   * then the key generator's partition path field, skipping null or empty values; for example,
   * enabled with an empty rule and partition fields "a,b" returns "a,b".
   */
  private static String getPartitionRule(Properties props) {
    HoodieConfig hoodieConfig = new HoodieConfig(props);
    String hiddenPartitioningRule = hoodieConfig.getString(HoodieTableConfig.HIDDEN_PARTITIONING_RULE);
    String partitionFields = hoodieConfig.getString(HoodieTableConfig.PARTITION_FIELDS);
    String partitionPathFieldName = hoodieConfig.getString(KeyGeneratorOptions.PARTITIONPATH_FIELD_NAME);
    if (isHiddenPartitionEnabled(props) && hiddenPartitioningRule != null && !"".equals(hiddenPartitioningRule)) {
      return hiddenPartitioningRule;
    } else if (partitionFields != null && !"".equals(partitionFields)) {
      return partitionFields;
    } else if (partitionPathFieldName != null && !"".equals(partitionPathFieldName)) {
      return partitionPathFieldName;
    }
    LOG.error("Partitioning rule is not found");
    return null;
  }

  /**
   * Returns the stored entry whose rule equals the rule resolved from the current properties, or
   * null when none matches.
   */
  private static HiddenPartitionMetadata findCurrentPartitionMetadata(Path metadataFolder, Configuration hadoopConf) {
    try {
      List<HiddenPartitionMetadata> metadata = getPartitionMetadata(metadataFolder, hadoopConf);
      final FileSystem fs = FSUtils.getFs(metadataFolder, hadoopConf);
      Properties props = readPropertiesFile(fs, metadataFolder);
      String partitionRule = getPartitionRule(props);
      return metadata
          .stream()
          .filter(meta -> partitionRule != null && partitionRule.equals(meta.getPartitioningRule()))
          .findAny()
          .orElse(null);
    } catch (IOException e) {
      // A missing file or read failure returns null, so addNewRule goes on to write, and the write
      // creates the file.
      LOG.error(e.getMessage());
      return null;
    }
  }

  /**
   * Loads into TypedProperties so callers get typed accessors on the result.
   */
  private static Properties readPropertiesFile(FileSystem fs, Path metadataFolder) throws IOException {
    Properties props = new TypedProperties();
    Path propertiesFilePath = new Path(metadataFolder, HoodieTableConfig.HOODIE_PROPERTIES_FILE);

    try {
      try (FSDataInputStream in = fs.open(propertiesFilePath)) {
        props.load(in);
      }
    } catch (IOException ioe) {
      // If the primary file exists, the failure was a read error, so it is rethrown instead of
      // masked by the backup.
      if (fs.exists(propertiesFilePath)) {
        LOG.error(String.format("Files %s and %s does not exist", HoodieTableConfig.HOODIE_PROPERTIES_FILE, HoodieTableConfig.HOODIE_PROPERTIES_FILE_BACKUP));
        throw ioe;
      }
      LOG.warn("Run `table recover-configs` if config update/delete failed midway. Falling back to backed up configs.");
      // fall back to the backup properties file
      Path backupPropertiesFilePath = new Path(metadataFolder, HoodieTableConfig.HOODIE_PROPERTIES_FILE_BACKUP);
      // A failure opening the backup propagates as IOException to the caller.
      try (FSDataInputStream is = fs.open(backupPropertiesFilePath)) {
        props.load(is);
      }
    }
    return props;
  }

  /**
   * Every existing partition is attributed to the rule resolved from oldProps, as a single entry.
   */
  private static List<HiddenPartitionMetadata> collectPartitionMetadata(HoodieEngineContext engineContext,
      HoodieMetadataConfig metadataConfig, String basePath, Properties oldProps) throws IOException {
    List<String> partitions = collectExistingPartitionPaths(engineContext, metadataConfig, basePath);
    String currentPartitionRule = getPartitionRule(oldProps);
    return Collections.singletonList(new HiddenPartitionMetadata(currentPartitionRule, new HashSet<>(partitions)));
  }

  private static List<String> collectExistingPartitionPaths(HoodieEngineContext engineContext,
      HoodieMetadataConfig metadataConfig, String basePath) throws IOException {
    // Uses the metadata table listing when enabled, otherwise a direct file-system listing that
    // honours the date-partitioning assumption.
    if (metadataConfig.enabled()) {
      return new HoodieBackedTableMetadata(engineContext, metadataConfig, basePath).fetchAllPartitionPaths();
    } else {
      return new FileSystemBackedTableMetadata(engineContext,
          new SerializableConfiguration(engineContext.getHadoopConf()),
          basePath, metadataConfig.shouldAssumeDatePartitioning()).fetchAllPartitionPaths();
    }
  }

  /**
   * Merges the requested change into the entries currently on disk and returns the JSON to write;
   * it is called only while the file lock is held, so the re-read is current.
   */
  private static String actualizeMetadata(Path metadataFolder, Configuration hadoopConf,
                                          List<HiddenPartitionMetadata> currentMetadata, WriteType writeType) throws IOException {
    // Entries are keyed by rule; rules are unique in the file because each write serialises from
    // this map's keys.
    Map<String, Set<String>> actualMetadata = getPartitionMetadata(metadataFolder, hadoopConf)
        .stream()
        .collect(Collectors.toMap(HiddenPartitionMetadata::getPartitioningRule, HiddenPartitionMetadata::getPaths));
    List<HiddenPartitionMetadata> updatedMetadata = new ArrayList<>(actualMetadata.size());

    switch (writeType) {
      case ADD:
        // ADD example: stored {r1:[a]} plus request [{r1:[b]},{r2:[c]}] gives {r1:[a,b], r2:[c]}.
        for (HiddenPartitionMetadata metadata : currentMetadata) {
          if (actualMetadata.containsKey(metadata.getPartitioningRule())) {
            actualMetadata.get(metadata.getPartitioningRule()).addAll(metadata.getPaths());
          } else {
            actualMetadata.put(metadata.getPartitioningRule(), metadata.getPaths());
          }
        }
        break;
      case DELETE:
        // DELETE example: stored {r1:[a,b], r2:[b]} with paths [b] gives {r1:[a], r2:[]}; rules
        // left empty stay in the file.
        Set<String> pathsForDeletion = currentMetadata
            .stream()
            .flatMap(partitionMetadata -> partitionMetadata.getPaths().stream())
            .collect(Collectors.toSet());
        for (String key : actualMetadata.keySet()) {
          actualMetadata.get(key).removeAll(pathsForDeletion);
        }
        break;
      default:
        throw new RuntimeException("Unexpected write type: " + writeType);
    }
    // Entry order in the output follows the map's iteration order, not the order in the file.
    for (String key : actualMetadata.keySet()) {
      updatedMetadata.add(new HiddenPartitionMetadata(key, actualMetadata.get(key)));
    }
    return new ObjectMapper().writeValueAsString(updatedMetadata);
  }

  /**
   * synchronized serialises writers in this JVM, and the file-system lock serialises writers
   * across processes.
   */
  private static synchronized void writeMetadataUsingLock(FileSystem fs, Path filePath,
                                                          List<HiddenPartitionMetadata> metadata, WriteType writeType) throws IOException {
    // The file must exist before the merge, because getPartitionMetadata throws when it is
    // missing. A new empty file reads back as an empty list. It is never overwritten, so entries
    // another process wrote under the lock meanwhile stay.
    if (!fs.exists(filePath)) {
      try (FSDataOutputStream fsDataOutputStream = fs.create(filePath, false)) {
        // Applies the file permission from FSUtils to the new empty file.
        fs.setPermission(filePath, new FsPermission(FSUtils.getFilePermission(fs)));
      } catch (FileAlreadyExistsException e) {
        LOG.info("File {} was created by another writer", filePath);
      }
    }

    try (
        FileSystemBasedLockProvider lock = new FileSystemBasedLockProvider(filePath.toUri().getPath(), fs.getConf())
    ) {
      // Each attempt waits up to one minute; the loop retries with a short pause until the lock is
      // taken, so the call can block indefinitely.
      while (!lock.tryLock(1, TimeUnit.MINUTES)) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException ie) {
          // Interruption is rethrown unchecked, and the write is abandoned.
          throw new RuntimeException(ie);
        }
      }
      // merge the requested changes with the data currently stored in the file
      String actualMetadata = actualizeMetadata(filePath.getParent(), fs.getConf(), metadata, writeType);
      try (
          FSDataOutputStream out = fs.create(filePath, true);
          BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))
      ) {
        bufferedWriter.write(actualMetadata);
      }
      // Released only after the writer closes, so the next lock holder reads the complete file.
      lock.unlock();
    }
  }

  /**
   * Selects the merge in actualizeMetadata: ADD unions paths per rule, DELETE removes the paths
   * from every rule.
   */
  private enum WriteType {
    ADD, DELETE
  }
}
