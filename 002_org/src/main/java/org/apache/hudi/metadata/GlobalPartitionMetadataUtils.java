package org.apache.hudi.metadata;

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

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.hudi.client.transaction.lock.FileSystemBasedLockProvider;
import org.apache.hudi.common.config.HoodieConfig;
import org.apache.hudi.common.config.HoodieMetadataConfig;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.engine.HoodieEngineContext;
import org.apache.hudi.common.fs.FSUtils;
import org.apache.hudi.common.table.HoodieTableConfig;
import org.apache.hudi.exception.HoodieGlobalPartitionException;
import org.apache.hudi.keygen.constant.KeyGeneratorOptions;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.HoodieStorageUtils;
import org.apache.hudi.storage.StoragePath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a JSON list of partitioning rules and the partition paths written under each, stored in a
 * single file under the table's ".hoodie" folder.
 */
public class GlobalPartitionMetadataUtils {

  /**
   * The file lives next to the table properties file, so it shares the ".hoodie" folder that each
   * method takes as metadataFolder.
   */
  public static final String GLOBAL_PARTITION_METADATA_FILE_NAME = ".hoodie_global_partition_metadata";
  /**
   * Relative to the base path; used only in log messages here.
   */
  public static final String GLOBAL_PARTITION_METADATA_FILE = "/.hoodie" + "/" + GLOBAL_PARTITION_METADATA_FILE_NAME;
  private static final Logger LOG = LoggerFactory.getLogger(GlobalPartitionMetadataUtils.class);

  /**
   * Utils for checking hidden partitioning properties
   */
  public static boolean isHiddenPartitioningEnabled(Properties props) {
    HoodieConfig config = new HoodieConfig(props);
    // A missing key falls back to the config default.
    return config.getBooleanOrDefault(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED);
  }


  /**
   * Partition evolution is not supported.
   */
  public static boolean isPartitionEvolutionEnabled(Properties props) {
    // Always false, so isHiddenPartitioningParamsChanging, addNewPaths and deletePaths return
    // before touching any file.
    return false;
  }

  /**
   * Partition evolution is disabled.
   * Method returns false whatever the input is.
   */
  public static boolean isPartitionEvolutionEnabled(HoodieStorage storage, StoragePath baseFolder) {
    // Always false, so createGlobalMetadataFileIfNotExist returns without reading storage.
    return false;
  }

  /**
   * Method is used in tandem with isPartitionEvolutionEnabled(), its return value is important only if isPartitionEvolutionEnabled() works
   */
  public static boolean isHiddenPartitioningActivatingOrRuleUpdating(Properties oldProps, Properties newProps) {

    // An empty value for either key counts as turning the feature off, and that is never an
    // activation.
    if (isHiddenPartitioningDisabling(newProps)) {
      return false;
    } else {
      HoodieConfig oldConfig = new HoodieConfig(oldProps);
      HoodieConfig newConfig = new HoodieConfig(newProps);

      // Null means the key is absent, which is kept apart from an explicit false.
      Boolean hiddenPartitioningEnabled = oldConfig.contains(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED)
          ? oldConfig.getBooleanOrDefault(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED)
          : null;
      Boolean hiddenPartitioningUpdated = newConfig.contains(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED)
          ? newConfig.getBooleanOrDefault(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED)
          : null;

      String hiddenPartitioningRuleOld = oldConfig.getString(HoodieTableConfig.HIDDEN_PARTITIONING_RULE);
      String hiddenPartitioningRuleUpdated = newConfig.getString(HoodieTableConfig.HIDDEN_PARTITIONING_RULE);

      // True in two cases. First, enabled is now true and was absent or false before. Second,
      // enabled is left unset or kept true while it was already on, and a non-empty rule differs
      // from the old one. Example: old (true, "a"), new (unset, "b") gives true; new (unset, "")
      // was already ruled out by the disabling check.
      return (hiddenPartitioningUpdated != null && hiddenPartitioningUpdated
          && (hiddenPartitioningEnabled == null || !hiddenPartitioningEnabled))
          || ((hiddenPartitioningUpdated == null || hiddenPartitioningUpdated)
          && hiddenPartitioningEnabled != null && hiddenPartitioningEnabled
          && hiddenPartitioningRuleUpdated != null && !hiddenPartitioningRuleUpdated.isEmpty()
          && !hiddenPartitioningRuleUpdated.equals(hiddenPartitioningRuleOld));
    }
  }

  /**
   * Method is used in tandem with isPartitionEvolutionEnabled(), its return value is important only if isPartitionEvolutionEnabled() works
   */
  public static boolean isHiddenPartitioningParamsChanging(Properties oldProps, Properties newProps) {
    // Both overloads of isPartitionEvolutionEnabled return false, so this always returns false.
    if (!isPartitionEvolutionEnabled(oldProps)) {
      return false;
    }
    HoodieConfig oldConfig = new HoodieConfig(oldProps);
    HoodieConfig newConfig = new HoodieConfig(newProps);

    Boolean hiddenPartitioningEnabled = oldConfig.contains(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED)
        ? oldConfig.getBooleanOrDefault(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED)
        : null;
    Boolean hiddenPartitioningUpdated = newConfig.contains(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED)
        ? newConfig.getBooleanOrDefault(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED)
        : null;

    String hiddenPartitioningRuleOld = oldConfig.getString(HoodieTableConfig.HIDDEN_PARTITIONING_RULE);
    String hiddenPartitioningRuleUpdated = newConfig.getString(HoodieTableConfig.HIDDEN_PARTITIONING_RULE);

    // Disabling is handled separately through the delete branch of
    // overridePartitionPropertiesIfUpdated.
    if (isHiddenPartitioningDisabling(newProps)) {
      return false;
    }
    // Any explicit new value that differs counts as a change. An absent old value compares as
    // unequal, so setting either key for the first time counts.
    return (hiddenPartitioningUpdated != null && !hiddenPartitioningUpdated.equals(hiddenPartitioningEnabled)) ||
        (hiddenPartitioningRuleUpdated != null && !hiddenPartitioningRuleUpdated.equals(hiddenPartitioningRuleOld));
  }

  public static boolean isHiddenPartitioningDisabling(Properties newProps) {
    HoodieConfig newConfig = new HoodieConfig(newProps);
    String hiddenPartitioningUpdated = newConfig.getString(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED);
    String hiddenPartitioningRuleUpdated = newConfig.getString(HoodieTableConfig.HIDDEN_PARTITIONING_RULE);
    // Only an explicit empty string means disabling; an absent key (null) does not.
    return ("".equals(hiddenPartitioningUpdated)) || ("".equals(hiddenPartitioningRuleUpdated));
  }

  /**
   * Create metadata file with the existing partitions if it does not exist,
   * then add the current partitioning rule
   *
   * @param metadataFolder <basePath>/.hoodie/
   */
  public static void createGlobalMetadataFileIfNotExist(HoodieEngineContext engineContext,
                                                        HoodieMetadataConfig metadataConfig,
                                                        HoodieStorage storage,
                                                        StoragePath metadataFolder,
                                                        Properties oldProps) throws IOException {

    // Always returns here, because the overload it calls returns false.
    if (!GlobalPartitionMetadataUtils.isPartitionEvolutionEnabled(storage, metadataFolder.getParent())) {
      return;
    }

    // A missing ".hoodie" folder is an error rather than something to create.
    if (!storage.exists(metadataFolder)) {
      throw new FileNotFoundException("Directory " + metadataFolder.toUri().getPath() + " does not exist");
    }

    StoragePath metadataFile = new StoragePath(metadataFolder, GlobalPartitionMetadataUtils.GLOBAL_PARTITION_METADATA_FILE_NAME);
    // Existing partitions are recorded only on first creation, so tables written before the file
    // existed keep their old paths readable.
    if (!storage.exists(metadataFile)) {
      List<HiddenPartitionMetadata> metadata = collectPartitionMetadata(engineContext, metadataConfig, storage, metadataFolder, oldProps);
      writeMetadataUsingLock(storage, metadataFolder, metadata, WriteType.ADD);
    }
    // Runs even when the file already existed, so the current rule is always registered.
    addNewRule(storage, metadataFolder);
  }

  /**
   * If hidden partitioning is disabled delete the metadata file
   *
   * @param metadataFolder <basePath>/.hoodie/
   */
  public static void disablingHiddenPartitioning(HoodieStorage storage, StoragePath metadataFolder) throws IOException {
    // Reads the saved properties rather than runtime ones, so the saved config must already have
    // the feature turned off.
    if (!isHiddenPartitioningEnabled(readPropertiesFile(storage, metadataFolder))) {
      storage.deleteFile(new StoragePath(metadataFolder, GLOBAL_PARTITION_METADATA_FILE_NAME));
      LOG.warn("File " + GLOBAL_PARTITION_METADATA_FILE_NAME + " deleted. Hidden partitioning is disabled");
    }
  }

  /**
   * Method returns real partition paths
   *
   * @param baseFolder {@code StoragePath} to base folder of the table
   * @return List of real partition paths
   */
  public static List<String> getAllPartitionPaths(HoodieStorage storage, StoragePath baseFolder) throws IOException {
    // The base path is reduced to its URI path, so any scheme or authority is dropped before the
    // ".hoodie" folder is resolved.
    List<HiddenPartitionMetadata> metadata = getPartitionMetadata(storage, getMetadataFolderPath(baseFolder.toUri().getPath()));
    // Paths from every rule are merged. A path listed under more than one rule appears more than
    // once.
    return metadata.stream().flatMap(partition -> partition.getPaths().stream()).collect(Collectors.toList());
  }

  /**
   * Method returns the list of HiddenPartitionMetadata from the metadata file located in the `.hoodie` folder.
   * The list shows which partitioning rules were used to build the table and the paths of partitions created based on these rules.
   *
   * @param metadataFolder {@code StoragePath} to metadata folder
   * @return List of HiddenPartitionMetadata obtained from the metadata file, returned list is empty if the file is empty
   */
  public static List<HiddenPartitionMetadata> getPartitionMetadata(HoodieStorage storage, StoragePath metadataFolder) throws IOException {
    StoragePath metadataFile = new StoragePath(metadataFolder, GlobalPartitionMetadataUtils.GLOBAL_PARTITION_METADATA_FILE_NAME);
    // The buffer is sized by the storage's default block size, and reads repeat until it is full
    // or the stream ends.
    long len = storage.getDefaultBlockSize(metadataFile);
    ByteBuffer buf = ByteBuffer.allocate((int) len);
    int total = 0;
    try (InputStream inputStream = storage.open(metadataFile)) {
      int n;
      while (total < buf.capacity() && (n = inputStream.read(buf.array(), total, buf.capacity() - total)) > 0) {
        total += n;
      }
      // An empty file (nothing read) yields an empty list instead of a JSON parse error.
      if (total <= 0) {
        return new ArrayList<>();
      }
    }
    // Jackson binds through the no-arg constructor and setters of HiddenPartitionMetadata.
    return new ObjectMapper().readValue(buf.array(), 0, total, new TypeReference<List<HiddenPartitionMetadata>>() {
    });
  }

  /**
   * Adds the current partitioning rule if it is not yet in the metadata file
   *
   * @param metadataFolder <basePath>/.hoodie/
   */
  public static void addNewRule(HoodieStorage storage, StoragePath metadataFolder) throws IOException, IllegalArgumentException {

    Properties props = readPropertiesFile(storage, metadataFolder);
    // Logs and returns instead of throwing, so callers continue without a rule entry.
    if (!isHiddenPartitioningEnabled(props)) {
      LOG.error("Error adding new partitioning rule to file " + GLOBAL_PARTITION_METADATA_FILE + " cause hidden partitioning is disabled");
      return;
    }
    // Throws HoodieGlobalPartitionException when no rule, partition fields or partition path field
    // is set.
    String partitioningRule = getPartitionRule(props);

    // Returns early if the rule is already present, which keeps the rule list free of duplicates.
    if (findCurrentPartitionMetadata(storage, metadataFolder) != null) {
      return;
    }

    List<HiddenPartitionMetadata> metadata = new ArrayList<>();
    // An empty path set means the rule is added with no partitions; ADD merging keeps any later
    // paths.
    metadata.add(new HiddenPartitionMetadata(partitioningRule, new HashSet<>()));
    writeMetadataUsingLock(storage, metadataFolder, metadata, WriteType.ADD);
  }

  /**
   * Adds new partitions to the metadata file.
   * Existing partition paths will be updated and new added
   *
   * @param baseFolder     {@code StoragePath} to a base folder of a table
   * @param partitionPaths list of partition paths that should be added to the metadata file
   */
  public static void addNewPaths(HoodieStorage storage, StoragePath baseFolder, List<String> partitionPaths) throws IOException {
    StoragePath metadataFolder = getMetadataFolderPath(baseFolder.toUri().getPath());
    Properties props = readPropertiesFile(storage, metadataFolder);
    if (!isPartitionEvolutionEnabled(props)) {
      return;
    }
    String currentPartitionRule = getPartitionRule(props);
    List<HiddenPartitionMetadata> metadata = new ArrayList<>();
    // ADD merges these paths into the current rule's existing set rather than replacing it.
    metadata.add(new HiddenPartitionMetadata(currentPartitionRule, new HashSet<>(partitionPaths)));
    writeMetadataUsingLock(storage, metadataFolder, metadata, WriteType.ADD);
  }

  /**
   * Deletes partitions with specified paths from the metadata file.
   *
   * @param metadataFolder {@code StoragePath} to metadata folder
   * @param partitionPaths list of partition paths that should be deleted from the metadata file
   */
  public static void deletePaths(HoodieStorage storage, StoragePath metadataFolder, List<String> partitionPaths) throws IOException {
    // Empty input skips the properties read and the lock.
    if (partitionPaths.isEmpty()) {
      return;
    }
    Properties props = readPropertiesFile(storage, metadataFolder);
    if (!isPartitionEvolutionEnabled(props)) {
      return;
    }

    List<HiddenPartitionMetadata> metadata = new ArrayList<>();
    // The rule is null because DELETE ignores rules and removes the paths from every rule.
    metadata.add(new HiddenPartitionMetadata(null, new HashSet<>(partitionPaths)));
    writeMetadataUsingLock(storage, metadataFolder, metadata, WriteType.DELETE);
  }

  @SuppressWarnings("java:S1192")
  public static void overridePartitionPropertiesIfUpdated(HoodieStorage storage, StoragePath metaFolder, Properties runtimeProps) {
    try {
      Properties savedProperties = readPropertiesFile(storage, metaFolder);
      if (GlobalPartitionMetadataUtils.isHiddenPartitioningParamsChanging(savedProperties, runtimeProps)) {
        Properties updatedProps = new Properties();
        if (runtimeProps.getProperty(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED.key()) != null) {
          updatedProps.setProperty(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED.key(),
              runtimeProps.getProperty(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED.key()));
        }
        if (runtimeProps.getProperty(HoodieTableConfig.HIDDEN_PARTITIONING_RULE.key()) != null) {
          updatedProps.setProperty(HoodieTableConfig.HIDDEN_PARTITIONING_RULE.key(),
              runtimeProps.getProperty(HoodieTableConfig.HIDDEN_PARTITIONING_RULE.key()));
        }
        String metadataProperty = HoodieMetadataConfig.ENABLE.key();
        // A "metadata.enabled" key in the runtime properties takes precedence over the standard
        // metadata enable key.
        if (runtimeProps.containsKey("metadata.enabled")) {
          metadataProperty = "metadata.enabled";
        }
        if (runtimeProps.getProperty(metadataProperty) != null) {
          // Changes the shared storage configuration, not just the properties file.
          storage.getConf().set(metadataProperty, runtimeProps.getProperty(metadataProperty));
        }
        // updatedProps holds only the two hidden-partitioning keys. If enabled is absent or false,
        // those keys are deleted from the properties file instead of being written.
        if (GlobalPartitionMetadataUtils.isHiddenPartitioningEnabled(updatedProps)) {
          HoodieTableConfig.update(storage, metaFolder, updatedProps);
        } else {
          HoodieTableConfig.delete(storage, metaFolder, updatedProps.stringPropertyNames());
        }
      }
    } catch (IOException e) {
      // IOException is only logged, so a failed update leaves the saved properties unchanged
      // without failing the caller.
      LOG.error(String.format("Error updating partitioning rule and status in file %s cause:\n%s", HoodieTableConfig.HOODIE_PROPERTIES_FILE, e.getMessage()));
    }
  }

  public static StoragePath getMetadataFolderPath(String basePath) {
    return new StoragePath(basePath, ".hoodie");
  }

  public static String getPartitionRule(Properties props) {
    HoodieConfig hoodieConfig = new HoodieConfig(props);
    String hiddenPartitioningRule = hoodieConfig.getString(HoodieTableConfig.HIDDEN_PARTITIONING_RULE);
    String partitionFields = hoodieConfig.getString(HoodieTableConfig.PARTITION_FIELDS);
    String partitionPathFieldName = hoodieConfig.getString(KeyGeneratorOptions.PARTITIONPATH_FIELD_NAME);

    // Order of precedence: the hidden rule (only while enabled), then table partition fields, then
    // the key generator partition path field; empty strings are skipped.
    if (isHiddenPartitioningEnabled(props) && hiddenPartitioningRule != null && !"".equals(hiddenPartitioningRule)) {
      return hiddenPartitioningRule;
    } else if (partitionFields != null && !"".equals(partitionFields)) {
      return partitionFields;
    } else if (partitionPathFieldName != null && !"".equals(partitionPathFieldName)) {
      return partitionPathFieldName;
    } else
      throw new HoodieGlobalPartitionException("Cannot get partitioning rule from " + HoodieTableConfig.HOODIE_PROPERTIES_FILE);
  }

  /**
   * Only one partitioning rule can be applied to a table at any time.
   * Method returns metadata object associated with data partitions created with this rule.
   *
   * @return metadata with specified rule and all involved paths
   */
  private static HiddenPartitionMetadata findCurrentPartitionMetadata(HoodieStorage storage, StoragePath metadataFolder) {
    try {
      List<HiddenPartitionMetadata> metadata = getPartitionMetadata(storage, metadataFolder);
      Properties props = readPropertiesFile(storage, metadataFolder);
      String partitionRule = getPartitionRule(props);
      // partitionRule cannot be null here because getPartitionRule throws instead, so the null
      // check never filters anything out.
      return metadata.stream()
          .filter(meta -> partitionRule != null && partitionRule.equals(meta.getPartitioningRule()))
          .findAny().orElse(null);
    } catch (IOException e) {
      // Errors are only logged. The caller then sees null, which addNewRule treats as "rule
      // absent" and adds it.
      LOG.error(e.getMessage());
    }
    return null;
  }

  private static Properties readPropertiesFile(HoodieStorage storage, StoragePath metadataFolder) throws IOException {
    Properties props = new TypedProperties();
    // Try to read hoodie properties file
    StoragePath propertiesFilePath = new StoragePath(metadataFolder, HoodieTableConfig.HOODIE_PROPERTIES_FILE);
    try (InputStream in = storage.open(propertiesFilePath)) {
      props.load(in);
    } catch (IOException ioe) {
      // Falls back to the backup properties file only when the main file does not exist; otherwise
      // the error is rethrown.
      if (storage.exists(propertiesFilePath)) {
        LOG.error(String.format("Files %s and %s does not exist", HoodieTableConfig.HOODIE_PROPERTIES_FILE, HoodieTableConfig.HOODIE_PROPERTIES_FILE_BACKUP));
        throw ioe;
      }
      LOG.warn("Run `table recover-configs` if config update/delete failed midway. Falling back to backed up configs.");
      StoragePath backupPropertiesFilePath = new StoragePath(metadataFolder, HoodieTableConfig.HOODIE_PROPERTIES_FILE_BACKUP);
      try (InputStream is = storage.open(backupPropertiesFilePath)) {
        props.load(is);
      }
    }
    return props;
  }

  /**
   * Getting all previously created data partitions.
   * Method allows to properly read data from the table
   *
   * @param metadataFolder <basePath>/.hoodie/
   * @param oldProps       old properties for obtaining current partitioning rule
   * @return list of 1 object with current partitioning rule and paths created using this rule
   */
  private static List<HiddenPartitionMetadata> collectPartitionMetadata(HoodieEngineContext engineContext,
                                                                        HoodieMetadataConfig metadataConfig,
                                                                        HoodieStorage storage,
                                                                        StoragePath metadataFolder,
                                                                        Properties oldProps) throws IOException {

    // Collect the list of partitions present in the table.
    List<String> partitions = collectExistingPartitionPaths(engineContext, metadataConfig, storage, metadataFolder.getParent().toUri().getPath());
    // Save current partitioning rule
    String currentPartitionRule = getPartitionRule(oldProps);
    // Always a single entry, holding the rule taken from the properties as they were before the
    // change.
    return Collections.singletonList(new HiddenPartitionMetadata(currentPartitionRule, new HashSet<>(partitions)));
  }

  private static List<String> collectExistingPartitionPaths(HoodieEngineContext engineContext,
                                                            HoodieMetadataConfig metadataConfig,
                                                            HoodieStorage storage,
                                                            String basePath) throws IOException {
    HoodieBackedTableMetadata tableMetadata = null;
    if (metadataConfig.isEnabled()) {
      tableMetadata = new HoodieBackedTableMetadata(engineContext, storage, metadataConfig, basePath);
    }
    // HoodieBackedTableMetadata is used only if it reports itself enabled; otherwise the listing
    // falls back to storage.
    if (tableMetadata != null && tableMetadata.enabled()) {
      return tableMetadata.fetchAllPartitionPaths();
    } else if (metadataConfig.shouldAssumeDatePartitioning()) {
      HoodieStorage fs = HoodieStorageUtils.getStorage(basePath, storage.getConf());
      // Date partitioning means exactly three folder levels below the base path.
      return FSUtils.getAllPartitionFoldersThreeLevelsDown(fs, basePath);
    } else {
      // An empty prefix lists partitions from the table root.
      return new FileSystemBackedTableMetadata(engineContext, storage, basePath, metadataConfig.shouldAssumeDatePartitioning())
          .getPartitionPathWithPathPrefixes(Collections.singletonList(""));
    }
  }

  /**
   * Adds new metadata or deletes existing partition paths depending on write type
   *
   * @param metadataFolder <basePath>/.hoodie/
   * @param writeType write operation type
   * @return json string with updated metadata
   * */
  private static String actualizeMetadata(HoodieStorage storage,
                                          StoragePath metadataFolder,
                                          List<HiddenPartitionMetadata> currentMetadata,
                                          WriteType writeType) throws IOException {
    // Re-reads the file while the lock is held, so merges apply to the latest content. toMap
    // throws on duplicate rules, and a null rule key ends up stored under null.
    Map<String, Set<String>> actualMetadata = getPartitionMetadata(storage, metadataFolder)
        .stream().collect(Collectors.toMap(HiddenPartitionMetadata::getPartitioningRule, HiddenPartitionMetadata::getPaths));
    List<HiddenPartitionMetadata> updatedMetadata = new ArrayList<>(actualMetadata.size());
    switch (writeType) {
      case ADD:
        for (HiddenPartitionMetadata metadata: currentMetadata) {
          if (actualMetadata.containsKey(metadata.getPartitioningRule())) {
            // Adding to a set makes re-adding existing paths a no-op. Example: {a,b} plus {b,c}
            // gives {a,b,c}.
            actualMetadata.get(metadata.getPartitioningRule()).addAll(metadata.getPaths());
          } else {
            actualMetadata.put(metadata.getPartitioningRule(), metadata.getPaths());
          }
        }
        break;
      case DELETE:
        Set<String> pathsForDeletion = currentMetadata.stream().flatMap(partitionMetadata -> partitionMetadata.getPaths().stream()).collect(Collectors.toSet());
        // This is needed for removing deleted partitions from the metadata file
        for (String key : actualMetadata.keySet()) {
          // Rules whose path sets become empty are kept in the file.
          actualMetadata.get(key).removeAll(pathsForDeletion);
        }
        break;
      default:
        throw new RuntimeException("Unexpected write type: " + writeType);
    }
    // The output order follows HashMap iteration, not insertion order.
    for (String key : actualMetadata.keySet()) {
      updatedMetadata.add(new HiddenPartitionMetadata(key, actualMetadata.get(key)));
    }
    return new ObjectMapper().writeValueAsString(updatedMetadata);
  }

  /**
   * Updates data paths and partitioning rules in the `GLOBAL_PARTITION_METADATA_FILE`.
   *
   * @param metadataFolder <basePath>/.hoodie/
   * @param writeType write operation type
   * @throws IOException
   */

  private static synchronized void writeMetadataUsingLock(HoodieStorage storage, StoragePath metadataFolder, List<HiddenPartitionMetadata> metadata, WriteType writeType) throws IOException {
    StoragePath metadataFile = new StoragePath(metadataFolder, GlobalPartitionMetadataUtils.GLOBAL_PARTITION_METADATA_FILE_NAME);
    if (!storage.exists(metadataFile)) {
      // The lock provider needs the file to exist, so an empty file is created first, which
      // getPartitionMetadata reads as an empty list. It is never overwritten, so entries another
      // process wrote under the lock meanwhile stay.
      try {
        storage.create(metadataFile, false).close();
      } catch (IOException e) {
        if (!storage.exists(metadataFile)) {
          throw e;
        }
      }
    }
    try (FileSystemBasedLockProvider lock = new FileSystemBasedLockProvider(metadataFile, storage.getConf())) {
      while (true) {
        // Retries with a 100 ms pause until the lock is taken; there is no overall timeout.
        if (lock.tryLock(1, TimeUnit.MINUTES)) {
          String actualMetadata = actualizeMetadata(storage, metadataFolder, metadata, writeType);
          // Overwrites the whole file with the merged JSON, so the read and merge must finish
          // before create truncates it.
          try (OutputStream out = storage.create(metadataFile, true);
               BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))) {
            bufferedWriter.write(actualMetadata);
            break;
          }
        } else {
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            // Interruption ends the loop with an unchecked exception, and the lock provider is
            // closed by try-with-resources.
            throw new RuntimeException(e);
          }
        }
      }
      lock.unlock();
    }
  }

  private enum WriteType {
    ADD,
    DELETE
  }

}
