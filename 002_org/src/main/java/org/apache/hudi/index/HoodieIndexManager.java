/*
 * Records a table's index choice in a properties file under the base path on the first write and
 * validates later writes against it. initAndCheckIndexInfo branches on whether that file exists.
 * If it is absent, saveTableIndexParameter stores the writer's index type, class and any extras
 * from the per-type HoodieIndexCheck. If it is present, checkIndexConfigAndGetTableParameter
 * either returns the stored settings to a writer that named no index, or checks the writer's type
 * and class and then runs the per-type checker. Readers merge the stored file with record-key
 * fields from the table config.
 */
package org.apache.hudi.index;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hudi.common.config.HoodieConfig;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.engine.EngineType;
import org.apache.hudi.common.fs.FSUtils;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.table.HoodieTableConfig;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.config.HoodieIndexConfig;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.exception.HoodieIOException;
import org.apache.hudi.exception.HoodieValidationException;
import org.apache.hudi.index.bucket.HoodieBucketIndexCheck;
import org.apache.hudi.keygen.constant.KeyGeneratorOptions;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.storage.hadoop.HoodieHadoopStorage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HoodieIndexManager {

  private static final Logger LOG = LoggerFactory.getLogger(HoodieIndexManager.class);

  public static String HOODIE_MULTI_INDEX_WRITE = ".hoodie/multi-index.write";
  /**
   * Resolved against the table base path; the file uses java.util.Properties format and is only
   * created while it is absent.
   */
  public static String HOODIE_INDEX_PROPERTIES_FILE = ".hoodie/hoodie.index.properties";

  /**
   * Spark entry point that copies the result into a map. Both null outcomes (file just created, or
   * the check passed or was disabled) become an empty map. Only the stored-settings case yields
   * entries.
   */
  public static Map<String, String> initAndCheckIndexInfo(Configuration configuration, String basePath, Properties props) throws IOException {
    Properties tableIndexProps = initAndCheckIndexInfo(configuration, basePath, props, EngineType.SPARK);
    Map<String, String> retMap = new HashMap<>();
    if (tableIndexProps == null) {
      return retMap;
    }
    for (String key : tableIndexProps.stringPropertyNames()) {
      retMap.put(key, tableIndexProps.getProperty(key));
    }
    return retMap;
  }

  public static Properties initAndCheckIndexInfo(Configuration configuration, String basePath, Properties props,
                                                 EngineType engineType) throws IOException {
    Path propertyPath = new Path(basePath, HOODIE_INDEX_PROPERTIES_FILE);
    FileSystem fs = propertyPath.getFileSystem(configuration);
    // An existing file means the index is already fixed, so the writer is checked against it.
    // Otherwise this write's settings become the table's, and null tells the caller there is
    // nothing to adopt.
    if (fs.exists(propertyPath)) {
      return checkIndexConfigAndGetTableParameter(configuration, basePath, props);
    } else {
      saveTableIndexParameter(fs, propertyPath, props, engineType);
      return null;
    }
  }

  private static void saveTableIndexParameter(FileSystem fs, Path propertyPath, Properties props, EngineType engineType) throws IOException {
    HoodieIndexConfig writeIndexConfig = HoodieIndexConfig.newBuilder().withEngineType(engineType).fromProperties(props).build();
    HoodieIndex.IndexType indexType = HoodieIndex.getIndexType(writeIndexConfig);
    String indexClass =  getIndexClass(writeIndexConfig);
    // With neither a type nor a class there is nothing to pin, so no file is written and a later
    // write will try again.
    if (indexType == HoodieIndex.IndexType.INVALID && indexClass == null) {
      return;
    }
    Properties storeProps = getSaveProperties(writeIndexConfig, props);
    // An empty set also writes nothing, which keeps the file absent so a later write can still
    // record its settings.
    if (storeProps.isEmpty()) {
      return;
    }
    // Overwrite is true and the progress callback is null; permission, buffer size, replication
    // and block size come from the filesystem defaults for this path.
    try (FSDataOutputStream outputStream = fs.create(propertyPath, FSUtils.getDefaultFsPermission(fs), true, FSUtils.getDefaultBufferSize(fs), FSUtils.getDefaultReplication(fs, propertyPath).shortValue(), FSUtils.getDefaultBlockSize(fs, propertyPath), null)) {
      // Properties.store writes this header as a comment line, so loading the file later ignores
      // the timestamp.
      storeProps.store(outputStream,
          "Properties saved on " + new Date(System.currentTimeMillis()));
    }
  }

  public static Properties checkIndexConfigAndGetTableParameter(Configuration configuration, String basePath, Properties props) {
    HoodieConfig writeIndexConfig = new HoodieConfig(props);
    // When the check flag resolves to false, this returns null without reading the file, so the
    // writer's settings are used as given.
    if (!writeIndexConfig.getBooleanOrDefault(HoodieWriteConfig.CHECK_INDEX_PARAMETER)) {
      return null;
    }
    HoodieConfig tableIndexConfig = getIndexPropertiesFromFile(configuration, basePath);
    HoodieIndex.IndexType indexType = HoodieIndex.getIndexType(tableIndexConfig);
    String indexClass = getIndexClass(tableIndexConfig);
    // A stored file with neither a type nor a class places no constraint on the writer.
    if (indexType == HoodieIndex.IndexType.INVALID && StringUtils.isNullOrEmpty(indexClass)) {
      return null;
    }
    // These raw strings, with the Flink key taking precedence, serve only to tell whether the
    // writer named any index at all.
    String writeIndexType = getIndexType(writeIndexConfig);
    String writeIndexClass = getIndexClass(writeIndexConfig);
    if (StringUtils.isNullOrEmpty(writeIndexType) && StringUtils.isNullOrEmpty(writeIndexClass)) {
      // The writer named nothing, so the stored props are returned for the caller to adopt. For
      // example, a table saved with INDEX_TYPE=BUCKET hands that back to a writer with no index
      // options.
      return tableIndexConfig.getProps();
    }
    // Throws HoodieValidationException on a mismatch; null on success means there is nothing to
    // adopt.
    checkWriteIndexConfig(tableIndexConfig, writeIndexConfig);
    return null;
  }

  /**
   * The checker is chosen from the table's stored type, not the writer's, so a class-only table
   * (type INVALID) gets no per-type check.
   */
  public static void checkWriteIndexConfig(HoodieConfig tableIndexConfig, HoodieConfig writeIndexConfig) {
    checkIndexType(tableIndexConfig, writeIndexConfig);
    HoodieIndex.IndexType indexType = HoodieIndex.getIndexType(tableIndexConfig);
    HoodieIndexCheck checker = createHoodieIndexCheck(indexType, writeIndexConfig);
    if (checker != null) {
      checker.checkIndexProperties(tableIndexConfig, writeIndexConfig);
    }
  }

  private static Properties getSaveProperties(HoodieConfig writeIndexConfig, Properties props) {
    // Collects what gets saved: the resolved type name unless it is INVALID, and the class name
    // unless it is null or empty.
    Properties dst = new Properties();
    HoodieIndex.IndexType indexType = HoodieIndex.getIndexType(writeIndexConfig);
    String indexClass = getIndexClass(writeIndexConfig);
    if (indexType != HoodieIndex.IndexType.INVALID) {
      dst.setProperty(HoodieIndexConfig.INDEX_TYPE.key(), indexType.toString());
    }
    if (!StringUtils.isNullOrEmpty(indexClass)) {
      dst.setProperty(HoodieIndexConfig.INDEX_CLASS_NAME.key(), indexClass);
    }
    // Extras come from a checker built on the raw writer props, not the engine-built config. For
    // example, type BUCKET adds whatever HoodieBucketIndexCheck returns, while a class-only config
    // gets no checker and saves just the class key.
    HoodieConfig config = new HoodieConfig(props);
    HoodieIndexCheck checker = createHoodieIndexCheck(indexType, config);
    if (checker != null) {
      dst.putAll(checker.getSaveProperties(config));
    }
    return dst;
  }

  /**
   * BUCKET gets its own checker and any other valid type gets the no-op default. INVALID gets
   * null, which callers treat as no extra check.
   */
  private static HoodieIndexCheck createHoodieIndexCheck(HoodieIndex.IndexType indexType, HoodieConfig writeIndexConfig) {
    if (indexType != HoodieIndex.IndexType.INVALID) {
      switch (indexType) {
        case BUCKET:
          return new HoodieBucketIndexCheck();
        default:
          return new HoodieIndexCheck();
      }
    }
    return null;
  }

  /**
   * Loads the stored index file and adds the record-key settings from the table config under
   * basePath/.hoodie. If the index file is absent, the record-key entries are the only loaded
   * props.
   */
  public static HoodieIndexConfig getIndexConfigFromStorage(HoodieStorage storage, String basePath) {
    try {
      String propertyPath = basePath + "/" + ".hoodie";
      TypedProperties tableProperties = HoodieTableConfig.fetchConfigs(storage, propertyPath);
      HoodieConfig indexConfig = getIndexPropertiesFromFile(storage, basePath);
      if (tableProperties.containsKey(HoodieTableConfig.RECORDKEY_FIELDS.key())) {
        // Each record-key key is copied only when the table config has it, and it replaces any
        // same key from the index file.
        indexConfig.getProps().put(HoodieTableConfig.RECORDKEY_FIELDS.key(), tableProperties.getString(HoodieTableConfig.RECORDKEY_FIELDS.key()));
      }
      if (tableProperties.containsKey(KeyGeneratorOptions.RECORDKEY_FIELD_NAME.key())) {
        indexConfig.getProps().put(KeyGeneratorOptions.RECORDKEY_FIELD_NAME.key(), tableProperties.getString(KeyGeneratorOptions.RECORDKEY_FIELD_NAME.key()));
      }
      return HoodieIndexConfig.newBuilder().fromProperties(indexConfig.getProps()).build();
    } catch (IOException e) {
      // An IOException from reading the table config is rethrown unchecked as HoodieException.
      throw new HoodieException(e.getMessage(), e);
    }
  }

  public static HoodieConfig getIndexPropertiesFromFile(Configuration configuration, String basePath) {
    HoodieHadoopStorage storage = new HoodieHadoopStorage(basePath, configuration);
    return getIndexPropertiesFromFile(storage, basePath);
  }

  public static HoodieConfig getIndexPropertiesFromFile(HoodieStorage storage, String basePath) {
    StoragePath propertyPath = new StoragePath(basePath, HOODIE_INDEX_PROPERTIES_FILE);
    Properties props = new Properties();
    try {
      // A missing file is not an error; the result is then an empty HoodieConfig.
      if (storage.exists(propertyPath)) {
        try (InputStream is = storage.open(propertyPath)) {
          props.load(is);
        }
      }
      return new HoodieConfig(props);
    } catch (IOException e) {
      throw new HoodieIOException("Could not load Hoodie properties from " + propertyPath, e);
    }
  }

  private static void checkIndexType(HoodieConfig tableIndexConfig, HoodieConfig writeIndexConfig) {
    HoodieIndex.IndexType indexType = HoodieIndex.getIndexType(tableIndexConfig);
    HoodieIndex.IndexType inputIndexType = HoodieIndex.getIndexType(writeIndexConfig);
    // A stored type must equal the writer's resolved type exactly. For example, table BUCKET with
    // writer BLOOM, or with a writer whose type resolves to INVALID, throws "Table only support
    // index: BUCKET".
    if (indexType != HoodieIndex.IndexType.INVALID) {
      if (indexType != inputIndexType) {
        throw new HoodieValidationException(String.format("Table only support index: %s", indexType.toString()));
      }
    } else {
      String indexClass = getIndexClass(tableIndexConfig);
      if (StringUtils.isNullOrEmpty(indexClass)) {
        return;
      }
      // A class-only table rejects any writer type that resolves to a valid index, then requires
      // the same class name. Since equals is called on the stored class, a writer with no class
      // also fails.
      if (inputIndexType != HoodieIndex.IndexType.INVALID) {
        throw new HoodieValidationException(String.format("Table only support index: %s", indexClass));
      }
      String inputIndexClass = getIndexClass(writeIndexConfig);
      if (!indexClass.equals(inputIndexClass)) {
        throw new HoodieValidationException(String.format("Table only support index: %s", indexClass));
      }
    }
  }

  public static String getIndexClass(HoodieConfig hoodieConfig) {
    return hoodieConfig.getString(HoodieIndexConfig.INDEX_CLASS_NAME);
  }

  public static String getIndexType(HoodieConfig hoodieConfig) {
    // Returns the raw string, not a parsed type; the Flink key wins when present.
    if (hoodieConfig.contains(HoodieIndexConfig.FLINK_INDEX_TYPE)) {
      return hoodieConfig.getString(HoodieIndexConfig.FLINK_INDEX_TYPE);
    }
    return hoodieConfig.getString(HoodieIndexConfig.INDEX_TYPE);
  }

  public static void validateIndexParams(Properties props) {
    HoodieConfig hoodieConfig = new HoodieConfig(props);
    // Applies only to MERGE_ON_WRITE tables. A missing optimization flag counts as false, so such
    // a table with a BUCKET index must set it explicitly.
    if (HoodieTableType.MERGE_ON_WRITE.toString().equals(hoodieConfig.getString(HoodieTableConfig.TYPE.key()))) {
      boolean useMowOptimization = hoodieConfig.getBooleanOrDefault(HoodieWriteConfig.ENABLE_MOW_OPTIMIZATION.key(), false);
      HoodieIndex.IndexType indexType = HoodieIndex.getIndexType(hoodieConfig);
      if (!useMowOptimization && indexType == HoodieIndex.IndexType.BUCKET) {
        throw new HoodieValidationException("The parameter hoodie.enable.mow.optimization of the table must be true for hoodie.index.type=BUCKET");
      }
    }
  }

}
