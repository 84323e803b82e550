/*
 * Records which versioned features a table uses and rejects reads or writes of tables that need a
 * newer release than the built-in version. Each feature is a string of the form
 * name,readMinVersion,writeMinVersion. A table's list joins these strings with semicolons under
 * the TABLE_FEATURES property. calcFeature builds that list from properties, adding each
 * FEATURE_INFOS entry whose parameter holds its trigger value. checkFeatureSupport reads the list
 * back from the table config and runs checkVersion on each entry, skipping names in
 * PATCH_FEATURES.
 */
package org.apache.hudi.common.table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.StoragePath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * check and get current version table supported feature.
 */
public class FeatureController {

  private static final Logger LOG = LoggerFactory.getLogger(FeatureController.class);

  private static final String FEATURE_SEPARATOR = ";";

  private static final String FEATURE_INFO_SEPARATOR = ",";

  private static final String ALL_VERSION = "all";

  private static final String NONE_VERSION = "none";

  /**
   * The release this code counts as; every min version is compared against it.
   */
  private static final String VERSION = "3.6.0";

  /**
   * Each entry ties a property, and the value that switches it on, to a feature string. For
   * example, hidden partitioning set to true adds Hidden_Partition,all,3.3.1, which any version
   * can read and versions from 3.3.1 can write.
   */
  public static final List<FeatureVersionInfo> FEATURE_INFOS = new ArrayList<>();

  /**
   * Names listed here pass checkFeatureSupport whatever their version fields say.
   */
  public static final List<String> PATCH_FEATURES = new ArrayList<>();

  static  {
    FEATURE_INFOS.add(new FeatureVersionInfo(HoodieTableConfig.HIDDEN_PARTITIONING_ENABLED.key(), "true", "Hidden_Partition,all,3.3.1"));
    FEATURE_INFOS.add(new FeatureVersionInfo("hoodie.merge-engine", "partial-update", "Partial_Update,3.3.1,3.3.1"));
    FEATURE_INFOS.add(new FeatureVersionInfo("hoodie.merge-engine", "aggregate", "Agg_Function,3.5.0,3.5.0"));
    FEATURE_INFOS.add(new FeatureVersionInfo(HoodieTableConfig.TYPE.key(), HoodieTableType.MERGE_ON_WRITE.name(), "Delete_Vector,3.5.0,3.5.0"));
    FEATURE_INFOS.add(new FeatureVersionInfo(HoodieTableConfig.ENABLE_LSM_STYLE.key(), "true", "LSM_Write,3.5.1,3.5.1"));

    PATCH_FEATURES.add("LSM_Write");
  }

  public static String calcFeature(Properties properties) {

    Map<String, String> results = new HashMap<>();

    // Stored features are keyed by name first, so a FEATURE_INFOS match below replaces a stored
    // entry that has the same name.
    if (properties.containsKey(HoodieTableConfig.TABLE_FEATURES.key())) {
      String tableFeature = properties.getProperty(HoodieTableConfig.TABLE_FEATURES.key());
      if (!StringUtils.isNullOrEmpty(tableFeature)) {
        String[] features = tableFeature.split(FEATURE_SEPARATOR);
        for (String feature : features) {
          String name = getName(feature);
          results.put(name, feature);
        }
      }
    }

    for (FeatureVersionInfo featureVersionInfo : FEATURE_INFOS) {
      if (properties.containsKey(featureVersionInfo.parameter)
          && StringUtils.isEquals(featureVersionInfo.value, properties.getProperty(featureVersionInfo.parameter))) {
        String name = getName(featureVersionInfo.getFeatureInfo());
        results.put(name, featureVersionInfo.getFeatureInfo());
      }
    }

    // Returns null rather than an empty string when no feature applies. Otherwise the entries are
    // joined in HashMap order, so their order is not fixed.
    if (results.isEmpty()) {
      return null;
    } else {
      return StringUtils.join(results.values().toArray(new String[0]), FEATURE_SEPARATOR);
    }
  }

  public static void checkFeatureSupport(HoodieStorage storage, String basePath, boolean checkWrite) {
    try {
      StoragePath metaPath =  new StoragePath(basePath, ".hoodie");
      TypedProperties properties = HoodieTableConfig.fetchConfigs(storage, metaPath.toString());

      // Tables with no feature list, or an empty one, pass without any check.
      if (!properties.containsKey(HoodieTableConfig.TABLE_FEATURES.key())) {
        return;
      }

      String tableFeature = properties.getString(HoodieTableConfig.TABLE_FEATURES.key());
      if (StringUtils.isNullOrEmpty(tableFeature)) {
        return;
      }

      String[] features = tableFeature.split(FEATURE_SEPARATOR);
      for (String feature : features) {
        checkFeatureSupport(feature, checkWrite);
      }
    } catch (IOException e) {
      // A config that cannot be loaded is only logged, so the check passes.
      LOG.warn("load hoodie table config failed.", e);
    }
  }

  public static void checkFeatureSupport(String feature, boolean checkWrite) {
    if (StringUtils.isNullOrEmpty(feature)) {
      return;
    }

    String[] infos = feature.split(FEATURE_INFO_SEPARATOR);
    // Entries that do not have exactly three comma-separated fields are ignored.
    if (infos.length != 3) {
      return;
    }

    if (PATCH_FEATURES.contains(infos[0])) {
      return;
    }

    // Writes are checked against the third field and reads against the second.
    if (checkWrite) {
      checkVersion(infos[0], infos[2], VERSION);
    } else {
      checkVersion(infos[0], infos[1], VERSION);
    }
  }

  public static void checkVersion(String name, String minVersion, String version) {
    // "all" allows any version. "none" rejects with HoodieException, unlike the RuntimeException
    // thrown for versions that are too old.
    if (StringUtils.isEquals(ALL_VERSION, minVersion)) {
      return;
    }

    if (StringUtils.isEquals(NONE_VERSION, minVersion)) {
      throw new HoodieException(String.format("Feature [%s] not supported.", name));
    }

    // Compares the dot-separated numeric parts from left to right, and the first unequal part
    // decides. For 3.5.1 against 3.6.0, 5<6 returns. For 3.7.0, 7>6 throws. A non-numeric part
    // makes Integer.parseInt throw NumberFormatException.
    String[] minVersions = minVersion.split("\\.");
    String[] versions = version.split("\\.");

    for (int i = 0; i < minVersions.length && i < versions.length; i++) {
      if (Integer.parseInt(minVersions[i]) > Integer.parseInt(versions[i])) {
        throw new RuntimeException(String.format("Feature [%s] not supported, please upgrade to version %s", name, minVersion));
      } else if (Integer.parseInt(minVersions[i]) < Integer.parseInt(versions[i])) {
        return;
      }
    }

    if (minVersions.length > versions.length) {
      throw new RuntimeException(String.format("Feature [%s] not supported, please upgrade to version %s", name, minVersion));
    }
  }

  private static String getName(String featureInfo) {
    if (StringUtils.isNullOrEmpty(featureInfo)) {
      return null;
    }

    String[] infos = featureInfo.split(FEATURE_INFO_SEPARATOR);
    // The name is the text before the first comma, or the whole string if there is no comma.
    return infos[0];
  }

  private static class FeatureVersionInfo {
    private String parameter;

    private String value;

    private String featureInfo;

    public FeatureVersionInfo(String parameter, String value, String featureInfo) {
      this.parameter = parameter;
      this.value = value;
      this.featureInfo = featureInfo;
    }

    public String getFeatureInfo() {
      return featureInfo;
    }
  }
}
