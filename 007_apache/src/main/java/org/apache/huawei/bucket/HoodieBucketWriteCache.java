/*
 * Carries the table state a bucket-index write needs: a meta client, a write config, its own copy
 * of the table config, index and storage settings, and the latest bucket file slices. Through the
 * static addExtraMetaData it also marks a commit with the partitions whose every bucket was
 * rewritten. Only metaClient and latestBucketFiles are serialized. The config fields are transient
 * and come back null after deserialization, so they must be set again where the object lands.
 */
package org.apache.huawei.bucket;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hadoop.fs.Path;
import org.apache.hudi.common.config.HoodieConfig;
import org.apache.hudi.common.model.FileSlice;
import org.apache.hudi.common.model.HoodieCommitMetadata;
import org.apache.hudi.common.model.HoodieWriteStat;
import org.apache.hudi.common.table.HoodieTableConfig;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.storage.StorageConfiguration;
import org.apache.hudi.table.HoodieTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HoodieBucketWriteCache implements Serializable {
  public static String SINGE_WRITE_OPTIMIZATION_FILES = "hoodie.singe.write.optimization.files";
  private static final Logger LOG = LoggerFactory.getLogger(HoodieBucketWriteCache.class);
  /**
   * Starts empty in both constructors; the setter stores the caller's list itself rather than a
   * copy.
   */
  private List<FileSlice> latestBucketFiles;
  public HoodieTableMetaClient metaClient;
  public transient HoodieWriteConfig writeConfig;
  private transient HoodieTableConfig tableConfig;
  private transient HoodieConfig indexConfig;
  private transient Map<String, String> dfsConfig;

  public Map<String, String> getDfsConfig() {
    return dfsConfig;
  }

  public void setDfsConfig(Map<String, String> dfsConfig) {
    this.dfsConfig = dfsConfig;
  }

  public HoodieConfig getIndexConfig() {
    return indexConfig;
  }

  public void setIndexConfig(HoodieConfig indexConfig) {
    this.indexConfig = indexConfig;
  }

  /**
   * Builds its own meta client from the base path and storage configuration; writeConfig stays
   * null with this constructor.
   */
  public HoodieBucketWriteCache(String tablePath, StorageConfiguration conf) {
    this.latestBucketFiles = new ArrayList<>();
    this.metaClient = HoodieTableMetaClient.builder().setConf(conf).setBasePath(tablePath).build();
    // Copies the table properties into a fresh HoodieTableConfig, so changes made through this
    // copy are not made on the meta client's own config object.
    HoodieTableConfig config = new HoodieTableConfig();
    config.setAll(metaClient.getTableConfig().getProps());
    this.tableConfig = config;
  }

  public HoodieBucketWriteCache(HoodieTableMetaClient metaClient, HoodieWriteConfig writeConfig) {
    this.latestBucketFiles = new ArrayList<>();
    this.metaClient = metaClient;
    this.writeConfig = writeConfig;
    HoodieTableConfig config = new HoodieTableConfig();
    config.setAll(metaClient.getTableConfig().getProps());
    this.tableConfig = config;
  }

  public List<FileSlice> getLatestBucketFiles() {
    return latestBucketFiles;
  }

  public HoodieBucketWriteCache setLatestBucketFiles(List<FileSlice> latestBucketFiles) {
    this.latestBucketFiles = latestBucketFiles;
    return this;
  }

  public HoodieTableConfig getTableConfig() {
    return tableConfig;
  }

  public void setTableConfig(HoodieTableConfig tableConfig) {
    this.tableConfig = tableConfig;
  }

  public static void addExtraMetaData(HoodieTable hoodieTable, HoodieCommitMetadata metadata,
                                      List<HoodieWriteStat> stats) {
    try {

      int defaultBucketNum = hoodieTable.getConfig().getBucketIndexNumBuckets();
      if (stats.isEmpty()) {
        return;
      }
      StringBuilder sb = new StringBuilder();

      Map<String, List<HoodieWriteStat>> groupRes = stats.stream()
              .collect(Collectors.groupingBy(HoodieWriteStat::getPartitionPath));
      HoodieBucketDecision bucketDecision = new HoodieBucketDecision(hoodieTable.getMetaClient());
      // record partitions where every bucket was written in this commit
      for (Map.Entry<String, List<HoodieWriteStat>> entry : groupRes.entrySet()) {
        String currentWritePartitionPath = entry.getKey();
        List<HoodieWriteStat> wss = entry.getValue();
        // A partition counts as fully rewritten when its number of write stats equals its bucket
        // count from HoodieBucketDecision, with the write config's bucket number passed as the
        // default.
        int bucketNum = bucketDecision.getBucketNum(currentWritePartitionPath, defaultBucketNum);
        if (wss.size() == bucketNum) {
          String writeInfo = wss.stream().map(f -> new Path(f.getPath()).getName()).collect(Collectors.joining(";"));
          // Example: partition p1 with two buckets and stats p1/a.parquet and p1/b.parquet appends
          // "p1;a.parquet;b.parquet,". Several partitions are separated by commas, and the file
          // names within one partition by semicolons.
          sb.append(currentWritePartitionPath).append(";").append(writeInfo).append(",");
        }
      }
      // Any append adds at least two characters, so this holds only when some partition qualified;
      // the trailing comma is then cut and the value stored under SINGE_WRITE_OPTIMIZATION_FILES.
      if (sb.length() > 1) {
        String writeInfos = sb.substring(0, sb.length() - 1);
        metadata.addMetadata(SINGE_WRITE_OPTIMIZATION_FILES, writeInfos);
      }
    } catch (Exception e) {
      LOG.error("failed to apply singe write optimization for the reason: ", e);
    }
  }
}
