/*
 * Turns a list of write stats into monitor metrics for a commit or a compaction, each wrapped as a
 * one-element list in a CommitOrCompactionMonitorMetrics. Both paths share setCommonMetric for
 * insert, update, byte, partition and bucket totals. The commit path times the write from a
 * "starttime" config value. The compaction path adds caller-supplied timings and sizes read from
 * the file system for the meta and schema folders.
 */
package org.apache.hudi.client.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hudi.callback.common.metrics.BaseMonitorMetric;
import org.apache.hudi.callback.common.metrics.CommitMonitorMetric;
import org.apache.hudi.callback.common.metrics.CommitOrCompactionMonitorMetrics;
import org.apache.hudi.callback.common.metrics.CompactionMonitorMetric;
import org.apache.hudi.common.model.HoodieWriteStat;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.index.HoodieIndex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorMetricExtractingUtils {
    private static final Logger LOG = LoggerFactory.getLogger(MonitorMetricExtractingUtils.class);

    /**
     * Returns null, not an empty result, when "starttime" is missing or empty, so callers must
     * check for null.
     */
    public static CommitOrCompactionMonitorMetrics getCommitMetricFromStat(HoodieWriteConfig config,
                                                                           List<HoodieWriteStat> stats,
                                                                           String instantTime) {
        CommitOrCompactionMonitorMetrics result = new CommitOrCompactionMonitorMetrics();
        List<BaseMonitorMetric> commitMetrics = new ArrayList<>();

        // get metrics
        BaseMonitorMetric commitMonitorMetric = getCommitMonitorMetrics(stats, config, instantTime);
        if (commitMonitorMetric == null) {
            return null;
        }
        commitMetrics.add(commitMonitorMetric);
        result.setMetrics(commitMetrics);
        return result;
    }

    public static CommitOrCompactionMonitorMetrics getCompactionMetricFromStat(HoodieWriteConfig config,
                                                                               List<HoodieWriteStat> stats,
                                                                               HoodieTableMetaClient metaClient,
                                                                               Long compactionCostTime,
                                                                               Double compactionIoCompressMb,
                                                                               String instantTime,
                                                                               int pendingCompactionSize
                                                                               ) {
        CommitOrCompactionMonitorMetrics result = new CommitOrCompactionMonitorMetrics();
        List<BaseMonitorMetric> metricList = new ArrayList<>();

        // get metric
        CompactionMonitorMetric compactionMonitorMetric = getCompactionMonitorMetrics(stats, metaClient, config);
        // These four values come from the caller and are not derived from the stats; they are set
        // after the stat-derived fields.
        compactionMonitorMetric.setCompactionDuration(compactionCostTime);
        compactionMonitorMetric.setIoCompress(compactionIoCompressMb);
        compactionMonitorMetric.setPendingCompactions(pendingCompactionSize);
        compactionMonitorMetric.setInstantTime(instantTime);

        metricList.add(compactionMonitorMetric);
        result.setMetrics(metricList);
        return result;
    }

    private static CommitMonitorMetric getCommitMonitorMetrics(List<HoodieWriteStat> stats,
                                                               HoodieWriteConfig config,
                                                               String instantTime) {
        // The duration runs from the "starttime" config value to now, so that value must be in
        // milliseconds on the same clock; e.g. starttime 1000 and now 4500 give 3500. A
        // non-numeric value makes Long.parseLong throw.
        long endTime = System.currentTimeMillis();
        String startTimeStr = config.getString("starttime");
        if (StringUtils.isNullOrEmpty(startTimeStr)) {
            return null;
        }
        long startTime = Long.parseLong(startTimeStr);
        long writeCostTime = endTime - startTime;

        CommitMonitorMetric commitMonitorMetric = new CommitMonitorMetric();
        commitMonitorMetric.setCommitDuration(writeCostTime);
        // Commit and upsert duration get the same value.
        commitMonitorMetric.setUpsertDuration(writeCostTime);
        commitMonitorMetric.setInstantTime(instantTime);
        setCommonMetric(stats, commitMonitorMetric, config);
        return commitMonitorMetric;
    }

    private static CompactionMonitorMetric getCompactionMonitorMetrics(List<HoodieWriteStat> stats,
                                                                       HoodieTableMetaClient metaClient,
                                                                       HoodieWriteConfig config) {
        CompactionMonitorMetric compactionMetric = new CompactionMonitorMetric();
        setCommonMetric(stats, compactionMetric, config);

        // The cast throws ClassCastException if the storage's file system is not a Hadoop
        // FileSystem.
        FileSystem fs = (FileSystem) metaClient.getStorage().getFileSystem();
        try {
            // total delete num
            long totalDeletedNum = 0;
            for (HoodieWriteStat stat : stats) {
                totalDeletedNum += stat.getNumDeletes();
            }
            // The deleted count is set before any file-system call, so it survives a later
            // IOException.
            compactionMetric.setDeletedNum(totalDeletedNum);

            // GET HOODIE_META_FOLDER Size
            ContentSummary metaDataDirSummary = fs.getContentSummary(new Path(metaClient.getMetaPath().toString()));
            long metaDirSize = metaDataDirSummary.getLength();
            compactionMetric.setCurrentCommitSize(metaDirSize);
            compactionMetric.setCurrentCommitNums(metaDataDirSummary.getFileCount());

            // GET Schema Folder Size
            ContentSummary schemaDirSummary = fs.getContentSummary(new Path(metaClient.getSchemaFolderName()));
            compactionMetric.setSchemaSize(schemaDirSummary.getLength());
        } catch (IOException e) {
            LOG.warn("extracting compute compaction metric is error, will skip.", e);
        }
        return compactionMetric;
    }

    private static void setCommonMetric(List<HoodieWriteStat> stats,
                                        BaseMonitorMetric monitorMetric,
                                        HoodieWriteConfig config) {
        long totalNumInserts = 0L;
        long totalNumUpdates = 0L;
        long totalWriteBytes = 0L;
        // Bucket totals are only collected under the BUCKET index type; otherwise the map stays
        // empty and the max and min bucket metrics are left unset.
        Map<String, Long> bucketPathTotalWriteBytes = new ConcurrentHashMap<>();
        Set<String> writePartitions = new HashSet<>();
        for (HoodieWriteStat stat : stats) {
            totalNumInserts += stat.getNumInserts();
            totalNumUpdates += stat.getNumUpdateWrites();
            totalWriteBytes += stat.getTotalWriteBytes();
            String partitionPath = stat.getPartitionPath();
            HoodieIndex.IndexType indexType = config.getIndexType();
            // The bucket key is the stat path up to the first "-" in its file name, and a null path
            // throws here.
            String statPath = stat.getPath();
            // E.g. path "p1/abc-0_1.parquet": lastIndexOf('/') is 2, the first '-' after it is at
            // 6, so the bucket key is "p1/abc"; a file name without '-' keeps the whole path.
            int dashIndex = statPath.indexOf('-', statPath.lastIndexOf('/') + 1);
            String bucketPath = dashIndex < 0 ? statPath : statPath.substring(0, dashIndex);
            boolean isBucketPath = indexType.compareTo(HoodieIndex.IndexType.BUCKET) == 0;
            if (isBucketPath) {
                bucketPathTotalWriteBytes.merge(bucketPath, stat.getTotalWriteBytes(), Long::sum);
            }
            writePartitions.add(partitionPath);
        }
        // Max and min are byte totals per bucket key, not the keys; with a single bucket both
        // equal its total. With empty stats neither is set, and all sums stay zero.
        boolean maxBytesBucket = bucketPathTotalWriteBytes.entrySet().stream().max(Map.Entry.comparingByValue()).isPresent();
        if (maxBytesBucket) {
            Map.Entry<String, Long> maxWriteBytesBucket = bucketPathTotalWriteBytes.entrySet().stream()
                    .max(Map.Entry.comparingByValue())
                    .get();
            monitorMetric.setMaxBytesBucket(maxWriteBytesBucket.getValue());
        }
        boolean minBytesBucket = bucketPathTotalWriteBytes.entrySet().stream().min(Map.Entry.comparingByValue()).isPresent();
        if (minBytesBucket) {
            Map.Entry<String, Long> minWriteBytesBucket = bucketPathTotalWriteBytes.entrySet().stream()
                    .min(Map.Entry.comparingByValue())
                    .get();
            monitorMetric.setMinBytesBucket(minWriteBytesBucket.getValue());
        }
        monitorMetric.setInsertNum(totalNumInserts);
        monitorMetric.setUpdateNum(totalNumUpdates);
        // Records written counts inserts plus updates only; deletes are not included.
        monitorMetric.setRecordsWritten(totalNumInserts + totalNumUpdates);
        monitorMetric.setBytesWritten(totalWriteBytes);
        // Partitions are kept as a set, so several stats in one partition count once.
        monitorMetric.setTotalWritePartitions(writePartitions);
        monitorMetric.setTableName(config.getTableName());
        monitorMetric.setTableBasePath(config.getBasePath());
    }
}
