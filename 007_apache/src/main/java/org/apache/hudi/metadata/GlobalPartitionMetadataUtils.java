/*
 * Keeps a JSON file in the table's metadata folder that maps each partitioning rule to the set of
 * partition paths written under it, and compares old and new table properties to tell whether
 * hidden partitioning is being turned on, turned off or given a new rule. Reads go through
 * getPartitionMetadata. Every write builds a small delta list of rule-to-paths entries and hands
 * it to writeMetadataUsingLock, which creates the file if needed, takes a file lock, merges the
 * delta into the current content through actualizeMetadata and rewrites the whole file. The active
 * rule is resolved from the saved properties file, with a fallback to its backup, by
 * getPartitionRule.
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

import org.apache.hudi.common.config.HoodieConfig;
import org.apache.hudi.common.config.HoodieMetadataConfig;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.engine.HoodieEngineContext;
import org.apache.hudi.common.fs.FSUtils;
import org.apache.hudi.common.lock.FileSystemBasedLockProvider;
import org.apache.hudi.common.table.HoodieTableConfig;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.exception.HoodieGlobalPartitionException;
import org.apache.hudi.keygen.constant.KeyGeneratorOptions;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.HoodieStorageUtils;
import org.apache.hudi.storage.StoragePath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalPartitionMetadataUtils {
  /**
   * Name of the file inside the metadata folder; every read and write resolves it against that
   * folder.
   */
  public static final String GLOBAL_PARTITION_METADATA_FILE_NAME = ".hoodie_global_partition_metadata";

  /**
   * Path relative to the table base; in this class it appears only in log messages.
   */
  public static final String GLOBAL_PARTITION_METADATA_FILE = "/.hoodie/" + GLOBAL_PARTITION_METADATA_FILE_NAME;
  private static final Logger LOG = LoggerFactory.getLogger(GlobalPartitionMetadataUtils.class);

  /**
   * When the key is absent, the config default for HIDDEN_PARTITIONING_ENABLED decides the result.
   */
  public static boolean isHiddenPartitioningEnabled(Properties props) {
    HoodieConfig config = new HoodieConfig(props);
    return config.getBooleanOrDefault(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED);
  }

  // Partition evolution is currently always disabled
  public static boolean isPartitionEvolutionEnabled(Properties props) {
    return false;
  }

  /**
   * Returns false for any arguments, so createGlobalMetadataFileIfNotExist stops at its first
   * check.
   */
  public static boolean isPartitionEvolutionEnabled(HoodieStorage storage, StoragePath baseFolder) {
    return false;
  }

  /**
   * True in two cases. First, new props set enabled=true while old props had it absent or false,
   * e.g. old {} and new {enabled=true}. Second, old props had enabled=true, new props leave it
   * absent or true, and they bring a non-empty rule that differs from the old one, e.g. old
   * {enabled=true, rule=a} and new {rule=b}. A blank enabled or rule value in the new props counts
   * as disabling and returns false first.
   */
  public static boolean isHiddenPartitioningActivatingOrRuleUpdating(Properties oldProps, Properties newProps) {
    if (isHiddenPartitioningDisabling(newProps)) {
      return false;
    }

    HoodieConfig oldConfig = new HoodieConfig(oldProps);
    HoodieConfig newConfig = new HoodieConfig(newProps);

    // Null marks a key that is not set, which the activation test must tell apart from an explicit
    // false; getBooleanOrDefault alone would return the default.
    Boolean hiddenPartitioningEnabled = oldConfig.contains(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED)
        ? oldConfig.getBooleanOrDefault(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED) : null;
    Boolean hiddenPartitioningUpdated = newConfig.contains(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED)
        ? newConfig.getBooleanOrDefault(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED) : null;

    String hiddenPartitioningRuleOld = oldConfig.getString(HoodieTableConfig.HIDDEN_PARTITIONING_RULE);
    String hiddenPartitioningRuleUpdated = newConfig.getString(HoodieTableConfig.HIDDEN_PARTITIONING_RULE);
    return (hiddenPartitioningUpdated != null && hiddenPartitioningUpdated && (hiddenPartitioningEnabled == null || !hiddenPartitioningEnabled))
        || ((hiddenPartitioningUpdated == null || hiddenPartitioningUpdated) && hiddenPartitioningEnabled != null && hiddenPartitioningEnabled && hiddenPartitioningRuleUpdated != null && !hiddenPartitioningRuleUpdated.isEmpty() && !hiddenPartitioningRuleUpdated.equals(hiddenPartitioningRuleOld));
  }

  /**
   * Returns false at once unless evolution is enabled for the old props. Otherwise it reports any
   * change: a new enabled value that differs from the old one, where an absent old value (null)
   * also counts as different, or a new rule that differs from the old rule.
   */
  public static boolean isHiddenPartitioningParamsChanging(Properties oldProps, Properties newProps) {
    if (!isPartitionEvolutionEnabled(oldProps)) {
      return false;
    }

    HoodieConfig oldConfig = new HoodieConfig(oldProps);
    HoodieConfig newConfig = new HoodieConfig(newProps);

    Boolean hiddenPartitioningEnabled = oldConfig.contains(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED)
        ? oldConfig.getBooleanOrDefault(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED) : null;
    Boolean hiddenPartitioningUpdated = newConfig.contains(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED)
        ? newConfig.getBooleanOrDefault(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED) : null;

    String hiddenPartitioningRuleOld = oldConfig.getString(HoodieTableConfig.HIDDEN_PARTITIONING_RULE);
    String hiddenPartitioningRuleUpdated = newConfig.getString(HoodieTableConfig.HIDDEN_PARTITIONING_RULE);

    // This check runs after the values are read, so a blank new value still returns false before
    // any comparison.
    if (isHiddenPartitioningDisabling(newProps)) {
      return false;
    }

    return (hiddenPartitioningUpdated != null && !hiddenPartitioningUpdated.equals(hiddenPartitioningEnabled))
        || (hiddenPartitioningRuleUpdated != null && !hiddenPartitioningRuleUpdated.equals(hiddenPartitioningRuleOld));
  }

  /**
   * Only an explicitly empty value signals disabling; an absent key gives null here, and
   * "".equals(null) is false.
   */
  public static boolean isHiddenPartitioningDisabling(Properties newProps) {
    HoodieConfig newConfig = new HoodieConfig(newProps);

    String hiddenPartitioningUpdated = newConfig.getString(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED);
    String hiddenPartitioningRuleUpdated = newConfig.getString(HoodieTableConfig.HIDDEN_PARTITIONING_RULE);

    return "".equals(hiddenPartitioningUpdated) || "".equals(hiddenPartitioningRuleUpdated);
  }

  /**
   * The metadata folder's parent is the table base. A missing folder raises FileNotFoundException.
   * A missing file is seeded with every partition path already in the table, listed under the rule
   * from oldProps. addNewRule then registers the rule from the saved properties, which may differ
   * from that one.
   */
  public static void createGlobalMetadataFileIfNotExist(HoodieEngineContext engineContext, HoodieMetadataConfig metadataConfig, HoodieStorage storage, StoragePath metadataFolder, Properties oldProps) throws IOException {
    if (!isPartitionEvolutionEnabled(storage, metadataFolder.getParent())) {
      return;
    }

    if (!storage.exists(metadataFolder)) {
      throw new FileNotFoundException("Directory " + metadataFolder.toUri().getPath() + " does not exist");
    }

    StoragePath metadataFile = new StoragePath(metadataFolder, GLOBAL_PARTITION_METADATA_FILE_NAME);
    if (!storage.exists(metadataFile)) {
      List<HiddenPartitionMetadata> metadata = collectPartitionMetadata(engineContext, metadataConfig, storage, metadataFolder, oldProps);
      writeMetadataUsingLock(storage, metadataFolder, metadata, WriteType.ADD);
    }

    addNewRule(storage, metadataFolder);
  }

  /**
   * The file is deleted only when the saved properties leave hidden partitioning off; if the
   * properties cannot be read, the IOException propagates and nothing is deleted.
   */
  public static void disablingHiddenPartitioning(HoodieStorage storage, StoragePath metadataFolder) throws IOException {
    if (!isHiddenPartitioningEnabled(readPropertiesFile(storage, metadataFolder))) {
      storage.deleteFile(new StoragePath(metadataFolder, GLOBAL_PARTITION_METADATA_FILE_NAME));
      LOG.warn("File {} deleted. Hidden partitioning is disabled", GLOBAL_PARTITION_METADATA_FILE_NAME);
    }
  }

  /**
   * Flattens paths across all rules into a list, so a path recorded under two rules appears twice.
   */
  public static List<String> getAllPartitionPaths(HoodieStorage storage, StoragePath baseFolder) throws IOException {
    List<HiddenPartitionMetadata> metadata = getPartitionMetadata(storage, getMetadataFolderPath(baseFolder.toUri().getPath()));
    List<String> allPartitions = new ArrayList<>();
    for (HiddenPartitionMetadata partition : metadata) {
      allPartitions.addAll(partition.getPaths());
    }
    return allPartitions;
  }

  /**
   * Reads the global partition metadata as a JSON list of rule-to-paths entries. The buffer is
   * sized to the storage's default block size and filled by reading until end of stream. Reading
   * no bytes, as for the empty file created before first locking, yields an empty list instead of a
   * parse error.
   */
  public static List<HiddenPartitionMetadata> getPartitionMetadata(HoodieStorage storage, StoragePath metadataFolder) throws IOException {
    StoragePath metadataFile = new StoragePath(metadataFolder, GLOBAL_PARTITION_METADATA_FILE_NAME);
    long len = storage.getDefaultBlockSize(metadataFile);
    // The buffer's capacity is the storage's default block size, cast to int.
    ByteBuffer buf = ByteBuffer.allocate((int)len);
    int total = 0;
    try (InputStream inputStream = storage.open(metadataFile)) {
      int n;
      // Stops when the buffer is full or read returns a non-positive count, which includes -1 at
      // end of stream.
      while (total < buf.capacity() && (n = inputStream.read(buf.array(), total, buf.capacity() - total)) > 0) {
        total += n;
      }
      if (total <= 0) {
        return new ArrayList<>();
      }
    }

    // Only the first total bytes are parsed, so the unused, zeroed tail of the buffer never
    // reaches the JSON parser.
    return new ObjectMapper().readValue(buf.array(), 0, total, new TypeReference<List<HiddenPartitionMetadata>>() {});
  }

  /**
   * When hidden partitioning is off it logs and returns without writing. getPartitionRule may
   * throw HoodieGlobalPartitionException before any file access. An existing entry for the rule
   * leaves the file untouched; otherwise an entry with an empty path set is merged in.
   */
  public static void addNewRule(HoodieStorage storage, StoragePath metadataFolder) throws IOException, IllegalArgumentException {
    Properties props = readPropertiesFile(storage, metadataFolder);

    if (!isHiddenPartitioningEnabled(props)) {
      LOG.error(String.format("Error adding new partitioning rule to file %s cause hidden partitioning is disabled", GLOBAL_PARTITION_METADATA_FILE));
      return;
    }

    String partitioningRule = getPartitionRule(props);

    // A null here also comes from an IOException inside findCurrentPartitionMetadata, and in that
    // case the add is still attempted.
    if (findCurrentPartitionMetadata(storage, metadataFolder) != null) {
      return;
    }

    List<HiddenPartitionMetadata> metadata = new ArrayList<>();
    metadata.add(new HiddenPartitionMetadata(partitioningRule, new HashSet<>()));

    writeMetadataUsingLock(storage, metadataFolder, metadata, WriteType.ADD);
  }

  /**
   * The paths go under the current rule. ADD unions them into that rule's existing set, so a path
   * added twice is stored once.
   */
  public static void addNewPaths(HoodieStorage storage, StoragePath baseFolder, List<String> partitionPaths) throws IOException {
    StoragePath metadataFolder = getMetadataFolderPath(baseFolder.toUri().getPath());
    Properties props = readPropertiesFile(storage, metadataFolder);
    if (!isPartitionEvolutionEnabled(props)) {
      return;
    }

    String currentPartitionRule = getPartitionRule(props);

    List<HiddenPartitionMetadata> metadata = new ArrayList<>();
    metadata.add(new HiddenPartitionMetadata(currentPartitionRule, new HashSet<>(partitionPaths)));

    writeMetadataUsingLock(storage, metadataFolder, metadata, WriteType.ADD);
  }

  /**
   * An empty list returns before the properties file is read at all.
   */
  public static void deletePaths(HoodieStorage storage, StoragePath metadataFolder, List<String> partitionPaths) throws IOException {
    if (partitionPaths.isEmpty()) {
      return;
    }

    Properties props = readPropertiesFile(storage, metadataFolder);
    if (!isPartitionEvolutionEnabled(props)) {
      return;
    }

    List<HiddenPartitionMetadata> metadata = new ArrayList<>();
    // The rule is left null because DELETE removes the paths from the set of every rule, whatever
    // the key.
    metadata.add(new HiddenPartitionMetadata(null, new HashSet<>(partitionPaths)));

    writeMetadataUsingLock(storage, metadataFolder, metadata, WriteType.DELETE);
  }

  /**
   * Only the enabled and rule keys that are present at runtime are copied into updatedProps. That
   * subset is written into the saved properties when it enables hidden partitioning; otherwise
   * those same keys are deleted from them. An IOException is logged and swallowed, so the caller
   * carries on with the saved properties unchanged.
   */
  public static void overridePartitionPropertiesIfUpdated(HoodieStorage storage, StoragePath metaFolder, Properties runtimeProps) {
    try {
      Properties savedProperties = GlobalPartitionMetadataUtils.readPropertiesFile(storage, metaFolder);
      if (isHiddenPartitioningParamsChanging(savedProperties, runtimeProps)) {
        Properties updatedProps = new Properties();
        if (runtimeProps.getProperty(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED.key()) != null) {
          updatedProps.setProperty(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED.key(), runtimeProps.getProperty(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED.key()));
        }

        if (runtimeProps.getProperty(HoodieTableConfig.HIDDEN_PARTITIONING_RULE.key()) != null) {
          updatedProps.setProperty(HoodieTableConfig.HIDDEN_PARTITIONING_RULE.key(), runtimeProps.getProperty(HoodieTableConfig.HIDDEN_PARTITIONING_RULE.key()));
        }

        String metadataProperty = HoodieMetadataConfig.ENABLE.key();
        // The literal "metadata.enabled" key takes precedence over HoodieMetadataConfig.ENABLE
        // when the runtime props contain it. Its value is pushed into the storage configuration
        // rather than the properties file.
        if (runtimeProps.containsKey("metadata.enabled")) {
          metadataProperty = "metadata.enabled";
        }
        if (runtimeProps.getProperty(metadataProperty) != null) {
          storage.getConf().set(metadataProperty, runtimeProps.getProperty(metadataProperty));
        }

        if (GlobalPartitionMetadataUtils.isHiddenPartitioningEnabled(updatedProps)) {
          HoodieTableConfig.update(storage, metaFolder, updatedProps);
        } else {
          HoodieTableConfig.delete(storage, metaFolder, updatedProps.stringPropertyNames());
        }
      }
    } catch (IOException e) {
      LOG.error(String.format("Error updating partitioning rule and status in file %s cause:\n%s", HoodieTableConfig.HOODIE_PROPERTIES_FILE, e.getMessage()));
    }
  }

  public static StoragePath getMetadataFolderPath(String basePath) {
    return new StoragePath(basePath, HoodieTableMetaClient.METAFOLDER_NAME);
  }

  /**
   * Order of precedence: the hidden rule when hidden partitioning is enabled and the rule is
   * non-empty, then the partition fields, then the partition path field name. Example:
   * enabled=false, rule=x and partition fields "dt" returns "dt". When all three are null or empty
   * it throws.
   */
  public static String getPartitionRule(Properties props) {
    HoodieConfig hoodieConfig = new HoodieConfig(props);
    String hiddenPartitioningRule = hoodieConfig.getString(HoodieTableConfig.HIDDEN_PARTITIONING_RULE);
    String partitionFields = hoodieConfig.getString(HoodieTableConfig.PARTITION_FIELDS);
    String partitionPathFieldName = hoodieConfig.getString(KeyGeneratorOptions.PARTITIONPATH_FIELD_NAME);

    if (isHiddenPartitioningEnabled(props) && hiddenPartitioningRule != null && !"".equals(hiddenPartitioningRule)) {
      return hiddenPartitioningRule;
    }

    if (partitionFields != null && !"".equals(partitionFields)) {
      return partitionFields;
    }

    if (partitionPathFieldName != null && !"".equals(partitionPathFieldName)) {
      return partitionPathFieldName;
    }

    throw new HoodieGlobalPartitionException("Cannot get partitioning rule from " + HoodieTableConfig.HOODIE_PROPERTIES_FILE);
  }

  /**
   * Chooses whether actualizeMetadata merges the delta's paths into the file or removes them from
   * it.
   */
  private enum WriteType {
    ADD,
    DELETE
  }

  /**
   * Returns the entry whose rule equals the current rule, or null when there is none or an
   * IOException is logged. HoodieGlobalPartitionException from getPartitionRule is unchecked and
   * not caught here.
   */
  private static HiddenPartitionMetadata findCurrentPartitionMetadata(HoodieStorage storage, StoragePath metadataFolder) {
    try {
      List<HiddenPartitionMetadata> metadata = getPartitionMetadata(storage, metadataFolder);
      Properties props = readPropertiesFile(storage, metadataFolder);
      String partitionRule = getPartitionRule(props);
      return metadata.stream()
          .filter(meta -> partitionRule != null && partitionRule.equals(meta.getPartitioningRule())).findAny().orElse(null);
    } catch (IOException e) {
      LOG.error(e.getMessage());
      return null;
    }
  }

  /**
   * A failure on the primary file is rethrown only when that file exists. When it is missing, the
   * backup file is loaded instead, and an IOException from the backup propagates to the caller.
   */
  private static Properties readPropertiesFile(HoodieStorage storage, StoragePath metadataFolder) throws IOException {
    Properties props = new TypedProperties();
    StoragePath propertiesFilePath = new StoragePath(metadataFolder, HoodieTableConfig.HOODIE_PROPERTIES_FILE);
    try (InputStream in = storage.open(propertiesFilePath)) {
      props.load(in);
    } catch (IOException ioe) {
      if (storage.exists(propertiesFilePath)) {
        LOG.error(String.format("Files %s and %s does not exist", HoodieTableConfig.HOODIE_PROPERTIES_FILE, HoodieTableConfig.HOODIE_PROPERTIES_FILE_BACKUP));
        throw ioe;
      }

      LOG.warn("Run `table recover-configs` if config update/delete failed midway. Falling back to backed up configs.");
      // try the backup
      StoragePath backupPropertiesFilePath = new StoragePath(metadataFolder, HoodieTableConfig.HOODIE_PROPERTIES_FILE_BACKUP);
      try (InputStream is = storage.open(backupPropertiesFilePath)) {
        props.load(is);
      }
    }
    return props;
  }

  private static List<HiddenPartitionMetadata> collectPartitionMetadata(HoodieEngineContext engineContext, HoodieMetadataConfig metadataConfig, HoodieStorage storage, StoragePath metadataFolder, Properties oldProps) throws IOException {
    // The base path is the metadata folder's parent.
    List<String> partitions = collectExistingPartitionPaths(engineContext, metadataConfig, storage, metadataFolder.getParent().toUri().getPath());
    String currentPartitionRule = getPartitionRule(oldProps);

    // The result is a single entry: every existing partition path under the rule taken from the
    // old properties.
    return Collections.singletonList(new HiddenPartitionMetadata(currentPartitionRule, new HashSet<>(partitions)));
  }

  /**
   * Listing source, in order: the metadata table when the config enables it and the constructed
   * instance reports itself enabled; then folders three levels down when date partitioning is
   * assumed; otherwise a filesystem listing under the empty prefix, which covers the whole table.
   */
  private static List<String> collectExistingPartitionPaths(HoodieEngineContext engineContext, HoodieMetadataConfig metadataConfig, HoodieStorage storage, String basePath) throws IOException {
    HoodieBackedTableMetadata tableMetadata = null;
    if (metadataConfig.isEnabled()) {
      tableMetadata = new HoodieBackedTableMetadata(engineContext, storage, metadataConfig, basePath);
    }
    if (tableMetadata != null && tableMetadata.enabled()) {
      return tableMetadata.fetchAllPartitionPaths();
    } else if (metadataConfig.shouldAssumeDatePartitioning()) {
      HoodieStorage fs = HoodieStorageUtils.getStorage(basePath, storage.getConf());
      return FSUtils.getAllPartitionFoldersThreeLevelsDown(fs, basePath);
    } else {
      return new FileSystemBackedTableMetadata(engineContext, storage, basePath, metadataConfig.shouldAssumeDatePartitioning()).getPartitionPathWithPathPrefixes(Collections.singletonList(""));
    }
  }

  private static String actualizeMetadata(HoodieStorage storage, StoragePath metadataFolder, List<HiddenPartitionMetadata> currentMetadata, WriteType writeType) throws IOException {
    // toMap throws IllegalStateException if the file holds two entries with the same rule, so the
    // file is kept at one entry per rule.
    Map<String, Set<String>> actualMetadata = getPartitionMetadata(storage, metadataFolder).stream()
        .collect(Collectors.toMap(HiddenPartitionMetadata::getPartitioningRule, HiddenPartitionMetadata::getPaths));
    List<HiddenPartitionMetadata> updatedMetadata = new ArrayList<>(actualMetadata.size());

    // Example with a file holding {a: {p1, p2}}: ADD of {a: {p3}} gives {a: {p1, p2, p3}}, and ADD
    // of {b: {p4}} inserts b. DELETE of {null: {p1}} then leaves {a: {p2, p3}, b: {p4}}.
    switch (writeType) {
      case ADD:
        for (HiddenPartitionMetadata metadata : currentMetadata) {
          if (actualMetadata.containsKey(metadata.getPartitioningRule())) {
            actualMetadata.get(metadata.getPartitioningRule()).addAll(metadata.getPaths());
          } else {
            actualMetadata.put(metadata.getPartitioningRule(), metadata.getPaths());
          }
        }
        break;
      case DELETE:
        Set<String> pathsForDeletion = currentMetadata.stream()
            .flatMap(partitionMetadata -> partitionMetadata.getPaths().stream())
            .collect(Collectors.toSet());

        // Rules whose sets become empty are kept in the file, not removed.
        for (String key : actualMetadata.keySet()) {
          actualMetadata.get(key).removeAll(pathsForDeletion);
        }
        break;
      default:
        throw new RuntimeException("Unexpected write type: " + writeType);
    }

    // Entries are written in map iteration order, which is not guaranteed to match their order in
    // the file that was read.
    for (String key : actualMetadata.keySet()) {
      updatedMetadata.add(new HiddenPartitionMetadata(key, actualMetadata.get(key)));
    }

    return new ObjectMapper().writeValueAsString(updatedMetadata);
  }

  /**
   * The synchronized modifier serializes callers within this JVM, and the file lock coordinates
   * with other processes. The whole read-merge-write cycle runs while the lock is held, so
   * concurrent updates do not overwrite each other.
   */
  private static synchronized void writeMetadataUsingLock(HoodieStorage storage, StoragePath metadataFolder, List<HiddenPartitionMetadata> metadata, WriteType writeType) throws IOException {
    StoragePath metadataFile = new StoragePath(metadataFolder, GLOBAL_PARTITION_METADATA_FILE_NAME);

    // The file is created empty before locking. An empty file reads back as an empty list, so the
    // first merge starts from nothing.
    if (!storage.exists(metadataFile)) {
      try {
        OutputStream out = storage.create(metadataFile, false);
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        // A create that fails while the file nonetheless exists, for example because another
        // writer created it first, is not treated as an error.
        if (!storage.exists(metadataFile)) {
          throw e;
        }
      }
    }

    try (FileSystemBasedLockProvider lock = new FileSystemBasedLockProvider(metadataFile, storage.getConf())) {
      // keep retrying until the file lock is acquired
      while (!lock.tryLock(1, TimeUnit.MINUTES)) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }

      String actualMetadata = actualizeMetadata(storage, metadataFolder, metadata, writeType);

      // Overwrite mode replaces the whole file with the merged JSON. The writer is closed before
      // unlock, so the full content is written before another writer can take the lock.
      try (OutputStream out = storage.create(metadataFile, true);
           BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))) {
        bufferedWriter.write(actualMetadata);
      }
      lock.unlock();
    }
  }
}
