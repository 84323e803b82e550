/*
 * Bundles what a bucket-index writer reuses across calls: a table meta client, write and table
 * configs, index and DFS settings, and a list of latest file slices. Fields marked transient are
 * not carried through Java serialization. addExtraMetaData records in a commit's extra metadata
 * which files fully rewrote a partition, and it resolves each partition's bucket count through
 * HoodieBucketDecision.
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
  /**
   * Commit extra-metadata key whose value lists, for each fully written partition, the names of
   * the files written.
   */
  public static String SINGE_WRITE_OPTIMIZATION_FILES =
      "hoodie.singe.write.optimization.files";

  private static final Logger LOG = LoggerFactory.getLogger(HoodieBucketWriteCache.class);

  // cache the latest files metadata of each partition to avoid to access the base path too many times.
  private List<FileSlice> latestBucketFiles = new ArrayList<>();

  public HoodieTableMetaClient metaClient;

  public transient HoodieWriteConfig writeConfig;

  // copy of the table config, so that the writer does not need to reload it.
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
   * Builds its own meta client and copies the table properties into a fresh HoodieTableConfig; the
   * other constructor leaves the table config null until setTableConfig is called.
   */
  public HoodieBucketWriteCache(String tablePath, StorageConfiguration conf) {
    this.metaClient = HoodieTableMetaClient.builder().setConf(conf).setBasePath(tablePath).build();
    HoodieTableConfig config  = new HoodieTableConfig();
    config.setAll(metaClient.getTableConfig().getProps());
    this.tableConfig = config;
  }

  public HoodieBucketWriteCache(HoodieTableMetaClient metaClient, HoodieWriteConfig writeConfig){
    this.metaClient = metaClient;
    this.writeConfig = writeConfig;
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

  /**
   * A partition is recorded only when its number of write stats equals its bucket count. The value
   * is "partition;file;file" entries joined by ",", using the last path segment of each file.
   * Example: p=1 with two buckets and stats for a/f1 and a/f2 gives "p=1;f1;f2". Any exception is
   * logged and swallowed, so the commit goes ahead without the entry.
   */
  public static void addExtraMetaData(HoodieTable hoodieTable, HoodieCommitMetadata metadata, List<HoodieWriteStat> stats) {
    try {
      int defaultBucketNum = hoodieTable.getConfig().getBucketIndexNumBuckets();
      if (stats.isEmpty()) {
        return;
      }
      StringBuilder sb = new StringBuilder();
      Map<String, List<HoodieWriteStat>>  groupRes = stats.stream().collect(Collectors.groupingBy(HoodieWriteStat::getPartitionPath));
      HoodieBucketDecision bucketDecision = new HoodieBucketDecision(hoodieTable.getMetaClient());
      for (Map.Entry<String, List<org.apache.hudi.common.model.HoodieWriteStat>> entry : groupRes.entrySet()) {
        String currentWritePartitionPath = entry.getKey();
        List<HoodieWriteStat> wss = entry.getValue();
        int bucketNum = bucketDecision.getBucketNum(currentWritePartitionPath, defaultBucketNum);
        // only record partitions where every bucket has been written
        if (wss.size() == bucketNum) {
          String writeInfo = wss.stream().map(f -> new Path(f.getPath()).getName()).collect(Collectors.joining(";"));
          sb.append(currentWritePartitionPath);
          sb.append(";");
          sb.append(writeInfo);
          sb.append(",");
        }
      }
      // Drops the trailing "," after the last entry; nothing is added when no partition qualified.
      if (sb.length() > 1) {
        String writeInfos = sb.substring(0, sb.length() - 1);
        metadata.addMetadata(SINGE_WRITE_OPTIMIZATION_FILES, writeInfos);
      }
    } catch (Exception e) {
      LOG.error("failed to apply singe write optimization for the reason: ", e);
    }
  }
}
