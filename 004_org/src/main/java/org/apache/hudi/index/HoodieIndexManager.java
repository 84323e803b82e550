/*
 * Records a table's index choice in a properties file under the base path and checks later write
 * configs against it. The first call that finds no file saves the index type, index class and any
 * extra properties from a type-specific checker. Later calls load that file instead. If the write
 * config names no index, they hand back the stored properties. Otherwise they run a type/class
 * comparison and then the type-specific property check, either of which may throw
 * HoodieValidationException.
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
import org.apache.hudi.common.engine.EngineType;
import org.apache.hudi.common.fs.FSUtils;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.config.HoodieIndexConfig;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieIOException;
import org.apache.hudi.exception.HoodieValidationException;
import org.apache.hudi.index.bucket.HoodieBucketIndexCheck;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.storage.hadoop.HoodieHadoopStorage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HoodieIndexManager {

  private static final Logger LOG = LoggerFactory.getLogger(HoodieIndexManager.class);
  public static String HOODIE_MULTI_INDEX_WRITE = ".hoodie/multi-index.write";
  public static String HOODIE_INDEX_PROPERTIES_FILE = ".hoodie/hoodie.index.properties";

  /**
   * @param configuration Hadoop configuration
   * @param basePath dataPath
   * @param props write config prop
   * @return index properties saved in the table, empty if there are none
   * @throws IOException
   */
  public static Map<String, String> initAndCheckIndexInfo(Configuration configuration, final String basePath, final Properties props) throws IOException {
    // Uses the Spark engine type and flattens the result into a map; every null result, whether
    // first save, disabled check or successful validation, becomes an empty map.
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

  /**
   * init index properties file or check if input config is match with properties file
   *
   * @param configuration Hadoop configuration
   * @param basePath dataPath
   * @param props write config prop
   * @return index properties saved in the table, if index properties in table is empty, return null
   * @throws IOException
   */
  public static Properties initAndCheckIndexInfo(Configuration configuration, final String basePath, final Properties props, EngineType engineType) throws IOException {
    // The file path is resolved relative to basePath, not to the metadata folder.
    final Path propertyPath = new Path(basePath, HOODIE_INDEX_PROPERTIES_FILE);
    FileSystem fs = propertyPath.getFileSystem(configuration);
    if (fs.exists(propertyPath)) {
      return checkIndexConfigAndGetTableParameter(configuration, basePath, props);
    }
    // Returns null after saving because there was no earlier table state to compare against.
    saveTableIndexParameter(fs, propertyPath, props, engineType);
    return null;
  }

  private static void saveTableIndexParameter(FileSystem fs, Path propertyPath, Properties props, EngineType engineType) throws IOException {
    // The index config is built from the write props for the given engine type, so the saved type
    // reflects that engine's settings.
    HoodieIndexConfig writeIndexConfig = HoodieIndexConfig.newBuilder().withEngineType(engineType).fromProperties(props).build();
    HoodieIndex.IndexType indexType = HoodieIndex.getIndexType(writeIndexConfig);
    String indexClass = getIndexClass(writeIndexConfig);
    // With neither an index type nor a class there is nothing to record, so no file is written and
    // the next call will again take the save path.
    if (indexType == HoodieIndex.IndexType.INVALID && indexClass == null) {
      // no need to store index type or index class
      return;
    }
    Properties storeProps = getSaveProperties(writeIndexConfig, props);
    if (storeProps.isEmpty()) {
      // no need to store index info. return
      return;
    }
    // The file is created with overwrite enabled and with the file system's default permission,
    // buffer size, replication and block size.
    try (FSDataOutputStream outputStream = fs.create(propertyPath, FSUtils.getDefaultFsPermission(fs),
        true, FSUtils.getDefaultBufferSize(fs), FSUtils.getDefaultReplication(fs, propertyPath),
        FSUtils.getDefaultBlockSize(fs, propertyPath), null)) {
      // The store comment carries the save time.
      storeProps.store(outputStream,
          "Properties saved on " + new Date(System.currentTimeMillis()));
    }
  }

  /**
   * Checks the write index config against the index properties saved in the table.
   * Returns the table's index properties when the write config sets no index type or class,
   * otherwise null.
   */
  public static Properties checkIndexConfigAndGetTableParameter(final Configuration configuration, final String basePath, final Properties props) {
    HoodieConfig writeIndexConfig = new HoodieConfig(props);
    // When the check flag resolves to false, whether set or taken from its default, neither the
    // file nor the write config is examined.
    if (!writeIndexConfig.getBooleanOrDefault(HoodieWriteConfig.CHECK_INDEX_PARAMETER)) {
      // ignore index check
      return null;
    }
    HoodieConfig tableIndexConfig = getIndexPropertiesFromFile(configuration, basePath);
    HoodieIndex.IndexType indexType = HoodieIndex.getIndexType(tableIndexConfig);
    String indexClass = getIndexClass(tableIndexConfig);
    // When the index information on the table is empty, return null.
    if (indexType == HoodieIndex.IndexType.INVALID && StringUtils.isNullOrEmpty(indexClass)) {
      return null;
    }
    String writeIndexType = getIndexType(writeIndexConfig);
    String writeIndexClass = getIndexClass(writeIndexConfig);
    // A write config that sets neither type nor class adopts the table's index settings through
    // the returned properties.
    if (StringUtils.isNullOrEmpty(writeIndexType) && StringUtils.isNullOrEmpty(writeIndexClass)) {
      return tableIndexConfig.getProps();
    }
    // Reaching here means both sides name an index, so the outcome is either an exception or a
    // null return.
    checkWriteIndexConfig(tableIndexConfig, writeIndexConfig);
    return null;
  }

  public static void checkWriteIndexConfig(HoodieConfig tableIndexConfig, HoodieConfig writeIndexConfig) {
    // check index type
    checkIndexType(tableIndexConfig, writeIndexConfig);
    // check index properties
    HoodieIndex.IndexType indexType = HoodieIndex.getIndexType(tableIndexConfig);
    // The checker is picked from the table's type; once checkIndexType passes, a valid table type
    // equals the write type. A class-only table gets no checker, so only the class comparison
    // applies to it.
    HoodieIndexCheck checker = createHoodieIndexCheck(indexType, writeIndexConfig);
    if (checker != null) {
      checker.checkIndexProperties(tableIndexConfig, writeIndexConfig);
    }
  }

  /**
   * Collects the type when it is not INVALID, the class when non-empty, and whatever extra keys
   * the type's checker extracts from the raw props. For a BUCKET index the bucket checker supplies
   * those keys.
   */
  private static Properties getSaveProperties(HoodieConfig writeIndexConfig, final Properties props) {
    final Properties dst = new Properties();
    HoodieIndex.IndexType indexType = HoodieIndex.getIndexType(writeIndexConfig);
    String indexClass = getIndexClass(writeIndexConfig);
    if (indexType != HoodieIndex.IndexType.INVALID) {
      dst.setProperty(HoodieIndexConfig.INDEX_TYPE.key(), indexType.toString());
    }
    if (!StringUtils.isNullOrEmpty(indexClass)) {
      dst.setProperty(HoodieIndexConfig.INDEX_CLASS_NAME.key(), indexClass);
    }
    HoodieConfig config = new HoodieConfig(props);
    HoodieIndexCheck checker = createHoodieIndexCheck(indexType, config);
    if (checker != null) {
      dst.putAll(checker.getSaveProperties(config));
    }
    return dst;
  }

  /**
   * BUCKET gets the bucket-specific checker, any other valid type the base checker, and INVALID
   * gets none, which means no extra properties are saved or compared.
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

  public static HoodieConfig getIndexPropertiesFromFile(final Configuration configuration, final String basePath) {
    HoodieHadoopStorage storage = new HoodieHadoopStorage(basePath, configuration);
    return getIndexPropertiesFromFile(storage, basePath);
  }
  /**
   * A missing file yields an empty config rather than an error; only read failures are wrapped in
   * HoodieIOException.
   */
  public static HoodieConfig getIndexPropertiesFromFile(final HoodieStorage storage, final String basePath) {
    StoragePath propertyPath = new StoragePath(basePath, HOODIE_INDEX_PROPERTIES_FILE);
    Properties props = new Properties();
    try {
      if (storage.exists(propertyPath)) {
        try (InputStream is = storage.open(propertyPath)) {
          props.load(is);
        }
      }
      return new HoodieConfig(props);
    } catch (IOException ioe) {
      throw new HoodieIOException("Could not load Hoodie properties from " + propertyPath, ioe);
    }
  }

  private static void checkIndexType(HoodieConfig tableIndexConfig, HoodieConfig writeIndexConfig) {
    HoodieIndex.IndexType indexType = HoodieIndex.getIndexType(tableIndexConfig);
    HoodieIndex.IndexType inputIndexType = HoodieIndex.getIndexType(writeIndexConfig);
    // A table with a recorded type accepts only that exact type, so a write config whose type
    // resolves to INVALID is rejected too.
    if (indexType != HoodieIndex.IndexType.INVALID) {
      if (indexType != inputIndexType) {
        throw new HoodieValidationException("Table only support index: " + indexType.toString());
      }
    } else {
      // table index is defined by a custom index class only
      String indexClass = getIndexClass(tableIndexConfig);
      // A table with neither type nor class places no constraint on the write config.
      if (StringUtils.isNullOrEmpty(indexClass)) {
        return;
      }
      if (inputIndexType != HoodieIndex.IndexType.INVALID) {
        throw new HoodieValidationException("Table only support index: " + indexClass);
      }
      // check input custom class name. table only support one class name.
      String inputIndexClass = getIndexClass(writeIndexConfig);
      // The stored class is non-empty here, so a write config without a class fails this
      // comparison.
      if (!indexClass.equals(inputIndexClass)) {
        throw new HoodieValidationException("Table only support index: " + indexClass);
      }
    }
  }

  public static String getIndexClass(HoodieConfig hoodieConfig) {
    return hoodieConfig.getString(HoodieIndexConfig.INDEX_CLASS_NAME);
  }

  /**
   * The Flink index type key takes precedence when present; otherwise the general index type key
   * is read, and either may be null.
   */
  public static String getIndexType(HoodieConfig hoodieConfig) {
    if (hoodieConfig.contains(HoodieIndexConfig.FLINK_INDEX_TYPE)) {
      return hoodieConfig.getString(HoodieIndexConfig.FLINK_INDEX_TYPE);
    }
    return hoodieConfig.getString(HoodieIndexConfig.INDEX_TYPE);
  }
}
