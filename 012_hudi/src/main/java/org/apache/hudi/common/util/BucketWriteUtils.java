/*
 * Reads and rewrites the bucket write record kept under the partitionBucketSplitNumber key of
 * commit extra metadata, and turns it into parquet paths, file statuses or file slices for chosen
 * partitions and buckets. The record is a comma-separated list of partition_commitTime_min-max
 * entries. buildBucketWriteMapFromCommit parses it into partition -> commit time -> (min, max)
 * split range. The lookup methods walk that map across the requested buckets and each inclusive
 * split range, calling generateFileName for each path. fillReplaceCommit and simulateDropPartition
 * strip entries for removed partitions, the latter by writing a fresh completed instant to the
 * timeline.
 */
package org.apache.hudi.common.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hudi.common.model.FileSlice;
import org.apache.hudi.common.model.HoodieBaseFile;
import org.apache.hudi.common.model.HoodieCommitMetadata;
import org.apache.hudi.common.model.HoodieWriteStat;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.table.timeline.HoodieActiveTimeline;
import org.apache.hudi.common.table.timeline.HoodieInstant;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.exception.HoodieIOException;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class BucketWriteUtils {
    public static final String BUCKET_SPLIT_INFO = "partitionBucketSplitNumber";
    public static final String NON_PARTITION = "nonPartition";
    private static final Logger LOG = LogManager.getLogger(BucketWriteUtils.class);

    /**
     * 处理replacecommit类型提交的BucketInfo元数据信息，如果有partition被删除，那么其对应的BucketInfo需要清理掉
     */
    public static void fillReplaceCommit(HoodieTableMetaClient metaClient, Option<Map<String, String>> extraMeta, String commitActionType, Map<String, List<String>> replaceMap) {
        // 处理replacecommit类型提交的BucketInfo元数据信息，如果有partition被删除，那么其对应的BucketInfo需要清理掉
        if (commitActionType.contains(HoodieActiveTimeline.REPLACE_COMMIT_ACTION) && !replaceMap.isEmpty() && extraMeta.isPresent()) {
            // Reads the entry stored on the timeline's last commit. When none is found, extraMeta
            // is left without the key.
            String oldInfo = readBucketInfoFromCommit(metaClient);
            if (!StringUtils.isNullOrEmpty(oldInfo)) {
                // Drops every entry whose partition is one of the replaced partition paths.
                String newInfo = Arrays.stream(oldInfo.split(","))
                        .filter(f -> !replaceMap.containsKey(splitEntry(f)[0]))
                        .collect(Collectors.joining(","));
                // If every entry belongs to a replaced partition, the key is set to an empty
                // string. Matching is an exact key lookup, so replacing dt=1 keeps an entry for
                // dt=1/h=2.
                extraMeta.get().put(BucketWriteUtils.BUCKET_SPLIT_INFO, newInfo);
            }
        }
    }

    /**
     * 对同一个partition的写状态进行合并
     *
     * @param writeStatList 原始提交的比较详细的写进度信息
     * @param erase         是否应该合并
     * @return 合并后处理后的信息
     */
    public static List<HoodieWriteStat> eraseWriteStatus(List<HoodieWriteStat> writeStatList, boolean erase) {
        // With erase false the input list is returned as is.
        if (!erase) {
            return writeStatList;
        }
        // Stats for dt=1 with 3 and 4 writes and dt=2 with 5 become two stats: dt=1 with 7 and
        // dt=2 with 5. Output order follows the grouping map, not the input. Only fileId, path and
        // runtime stats are copied from the first stat of each group, and other counters stay at
        // their defaults.
        List<HoodieWriteStat> summaryList = writeStatList.stream().collect(Collectors.groupingBy(HoodieWriteStat::getPartitionPath))
                .entrySet().stream().map(entry -> {
                    long writeRecords = entry.getValue().stream().map(HoodieWriteStat::getNumWrites).mapToLong(Long::longValue).sum();
                    HoodieWriteStat sumWriteStat = new HoodieWriteStat();
                    sumWriteStat.setPartitionPath(entry.getKey());
                    sumWriteStat.setNumWrites(writeRecords);
                    entry.getValue().stream().findFirst().ifPresent(head -> {
                        sumWriteStat.setPartitionPath(head.getPartitionPath());
                        sumWriteStat.setFileId(head.getFileId());
                        sumWriteStat.setPath(head.getPath());
                        sumWriteStat.setRuntimeStats(head.getRuntimeStats());
                    });
                    return sumWriteStat;
                }).collect(Collectors.toList());
        return summaryList;
    }

    public static String readBucketInfoFromCommit(HoodieTableMetaClient metaClient) {
        HoodieActiveTimeline timeline = metaClient.getActiveTimeline();
        Option<Pair<HoodieInstant, HoodieCommitMetadata>> lastCommitMetadata = timeline.getLastCommitMetadata();
        // Returns an empty string when the timeline has no last commit or that commit lacks the
        // key.
        if (!lastCommitMetadata.isPresent()) {
            return "";
        }
        Map<String, String> extraMetadata = lastCommitMetadata.get().getValue().getExtraMetadata();
        return extraMetadata.getOrDefault(BUCKET_SPLIT_INFO, "");
    }

    public static String getFileName(HoodieWriteStat writeStat) {
        String par = writeStat.getPartitionPath();
        // With an empty partition path the stored path is returned whole. Otherwise only its last
        // component is returned, so dt=1/a.parquet gives a.parquet.
        if (par.isEmpty()) {
            return writeStat.getPath();
        }
        return new Path(writeStat.getPath()).getName();
    }

    public static Map<String, Map<String, Pair<Integer, Integer>>> buildBucketWriteMapFromCommit(
            String writeInfo) {
        // Null or empty input gives an immutable empty map.
        if (StringUtils.isNullOrEmpty(writeInfo)) {
            return Collections.emptyMap();
        }
        // split string info to map
        return Arrays.stream(writeInfo.split(",")).map(BucketWriteUtils::splitEntry).collect(Collectors.groupingBy(pars -> pars[0]))
                .entrySet().parallelStream()
                .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue().stream()
                        .collect(Collectors.toMap(l -> l[1], l -> {
                            // dt=1_c1_0-2,dt=1_c2_3-3 parses to {dt=1={c1=(0,2), c2=(3,3)}}. The
                            // same partition and commit time appearing twice makes the inner toMap
                            // throw IllegalStateException, and a range without '-' fails on
                            // minMax[1].
                            String[] minMax = l[2].split("-");
                            return Pair.of(Integer.valueOf(minMax[0].toString()), Integer.valueOf(minMax[1]));
                        }))));
    }

    private static String[] splitEntry(String entry) {
        // Splits on the last two underscores so the partition may itself contain them: a_b_c1_0-2
        // gives [a_b, c1, 0-2]. With fewer than two underscores it falls back to splitting on
        // every underscore, giving one or two parts, which callers that index [2] cannot use.
        int last = entry.lastIndexOf('_');
        int prev = last < 0 ? -1 : entry.lastIndexOf('_', last - 1);
        if (prev < 0) {
            return entry.split("_");
        }
        return new String[] {entry.substring(0, prev), entry.substring(prev + 1, last), entry.substring(last + 1)};
    }

    private static boolean matchesPartition(String partition, String requiredPartition) {
        // True for the partition itself or any path below it: a/b matches a/b and a/b/c but not
        // a/bc.
        return partition.equals(requiredPartition) || partition.startsWith(requiredPartition + "/");
    }

    public static List<String> generateFileName(String basePath, String partitionPath, String bucketNumber, String commitTime, Integer startSplitNumber, Integer endSplitNumber) {
        List<String> result = new ArrayList<>();
        // Both ends are inclusive, so start 0 and end 2 give three names. A start above the end
        // gives an empty list.
        for (int i = startSplitNumber; i <= endSplitNumber; i++) {
            result.add(generateFileName(basePath, partitionPath, bucketNumber, commitTime, i));
        }
        return result;
    }

    public static List<FileSlice> generateFileSlice(FileSystem fs, String basePath, String partitionPath, String bucketNumber, String commitTime, Integer startSplitNumber, Integer endSplitNumber) {
        List<FileSlice> result = new ArrayList<>();
        for (int i = startSplitNumber; i <= endSplitNumber; i++) {
            // Every slice in this loop shares one file group id, made of the bucket plus the
            // partition stripped of '=', ',' and '/', e.g. 00000003-dt1. Each slice uses the
            // commit time as its base instant.
            FileSlice fileSlice = new FileSlice(partitionPath, commitTime, bucketNumber + "-" + partitionPath.replaceAll("[=,/]", ""));
            String baseFilePath = generateFileName(basePath, partitionPath, bucketNumber, commitTime, i);
            // get file status
            FileStatus fileStatus = null;
            try {
                // Each split file is checked on the filesystem here. A missing or unreadable one
                // is logged and skipped, so the list can hold fewer slices than the range.
                fileStatus = fs.getFileStatus(new Path(baseFilePath));
            } catch (IOException e) {
                // silently skip file and print message
                LOG.error(String.format("could not get file status for path %s", baseFilePath));
                continue;
            }
            HoodieBaseFile hoodieBaseFile = new HoodieBaseFile(fileStatus);
            fileSlice.setBaseFile(hoodieBaseFile);
            result.add(fileSlice);
        }
        return result;
    }

    public static String generateFileName(String basePath, String partitionPath, String bucketNumber, String commitTime, Integer bucketSplitNumber) {
        // Base /t, partition dt=1, bucket 00000003, commit c1 and split 2 give
        // /t/dt=1/00000003-dt1-2_2-2-2_c1.parquet. For nonPartition the partition directory is
        // omitted: /t/00000003-nonPartition-2_2-2-2_c1.parquet.
        if (NON_PARTITION.equals(partitionPath)) {
            // non partition
            return basePath + "/" + bucketNumber + "-" + partitionPath.replaceAll("[=,/]", "") + "-" + bucketSplitNumber + "_" + bucketSplitNumber
                    + "-" + bucketSplitNumber + "-" + bucketSplitNumber + "_" + commitTime + ".parquet";
        }
        return basePath + "/" + partitionPath + "/" + bucketNumber + "-" + partitionPath.replaceAll("[=,/]", "") + "-" + bucketSplitNumber + "_" + bucketSplitNumber
                + "-" + bucketSplitNumber + "-" + bucketSplitNumber + "_" + commitTime + ".parquet";
    }


    /**
     * Candidates are every matching partition, times every requested bucket padded to eight digits
     * (3 becomes 00000003), times each commit's split range. When no sample is given, only the
     * first path is stat'd. The rest are copies of that sample with their own path, so length and
     * times come from one file and the other paths are not checked for existence.
     */
    public static List<FileStatus> getFileStatusByPartitionAndBucketNum(HoodieTableMetaClient metaClient, String requiredPartition, int[] requiredBuckets, Map<String, Map<String, Pair<Integer, Integer>>> writeInfoMap, FileStatus sampleStatus) throws IOException {
        List<FileStatus> fileStatusList = new ArrayList<>();
        if (writeInfoMap.isEmpty()) {
            return fileStatusList;
        }
        // generate path to fetch file
        List<String> candidateFilePath = writeInfoMap.entrySet()
                .stream()
                .filter(entry -> matchesPartition(entry.getKey(), requiredPartition))
                .flatMap(entry -> Arrays.stream(requiredBuckets)
                        .boxed()
                        .flatMap(bucket ->
                                entry.getValue().entrySet().stream().flatMap(k -> {
                                    int minRange = k.getValue().getLeft();
                                    int maxRange = k.getValue().getRight();
                                    String commitTime = k.getKey();
                                    return generateFileName(metaClient.getBasePath(), entry.getKey(), String.format("%08d", bucket), commitTime, minRange, maxRange).stream();
                                })
                        )
                ).collect(Collectors.toList());
        for (String split : candidateFilePath) {
            // A supplied sampleStatus skips the filesystem entirely. Reassigning it here changes
            // only this method's copy, and a missing first file throws IOException out of the
            // method.
            if (sampleStatus == null) {
                sampleStatus = metaClient.getFs().getFileStatus(new Path(split));
                fileStatusList.add(new FileStatus(sampleStatus));
                continue;
            }
            FileStatus fileStatus = new FileStatus(sampleStatus);
            fileStatus.setPath(new Path(split));
            fileStatusList.add(fileStatus);
        }
        return fileStatusList;
    }

    /**
     * Uses the same candidates as getFileStatusByPartitionAndBucketNum, but each split is stat'd
     * through generateFileSlice. Missing files therefore drop out instead of being assumed
     * present.
     */
    public static List<FileSlice> getFileSliceByPartitionAndBucketNum(HoodieTableMetaClient metaClient, String requiredPartition, int[] requiredBuckets, Map<String, Map<String, Pair<Integer, Integer>>> writeInfoMap) {
        List<FileSlice> fileStatusList = new ArrayList<>();
        if (writeInfoMap.isEmpty()) {
            return fileStatusList;
        }
        // generate path to fetch file
        fileStatusList = writeInfoMap.entrySet()
                .stream()
                .filter(entry -> matchesPartition(entry.getKey(), requiredPartition))
                .flatMap(entry ->
                        Arrays.stream(requiredBuckets)
                                .boxed()
                                .flatMap(bucket ->
                                        entry.getValue().entrySet().stream().flatMap(k -> {
                                            int minRange = k.getValue().getLeft();
                                            int maxRange = k.getValue().getRight();
                                            String commitTime = k.getKey();
                                            return generateFileSlice(metaClient.getFs(), metaClient.getBasePath(), entry.getKey(), String.format("%08d", bucket), commitTime, minRange, maxRange).stream();
                                        })
                                )
                ).collect(Collectors.toList());

        return fileStatusList;
    }

    /**
     * Like getFileSliceByPartitionAndBucketNum but with no partition filter: every partition in
     * writeInfoMap is scanned for the requested buckets.
     */
    public static List<FileSlice> getFileSliceInAllPartitionsPrunedByBucketNum(HoodieTableMetaClient metaClient, int[] requiredBuckets, Map<String, Map<String, Pair<Integer, Integer>>> writeInfoMap) {
        List<FileSlice> fileStatusList = new ArrayList<>();
        if (writeInfoMap.isEmpty()) {
            return fileStatusList;
        }
        // generate path to fetch file
        fileStatusList = writeInfoMap.entrySet()
                .stream()
                .flatMap(entry ->
                        Arrays.stream(requiredBuckets)
                                .boxed()
                                .flatMap(bucket ->
                                        entry.getValue().entrySet().stream().flatMap(k -> {
                                            int minRange = k.getValue().getLeft();
                                            int maxRange = k.getValue().getRight();
                                            String commitTime = k.getKey();
                                            return generateFileSlice(metaClient.getFs(), metaClient.getBasePath(), entry.getKey(), String.format("%08d", bucket), commitTime, minRange, maxRange).stream();
                                        })
                                )
                ).collect(Collectors.toList());
        return fileStatusList;
    }

    /**
     * All-partition form of getFileStatusByPartitionAndBucketNum, with the same one-sample status
     * copying.
     */
    public static List<FileStatus> getFileStatusInAllPartitionsPrunedByBucketNum(HoodieTableMetaClient metaClient, int[] requiredBuckets, Map<String, Map<String, Pair<Integer, Integer>>> writeInfoMap, FileStatus sampleStatus) throws IOException {
        List<FileStatus> fileStatusList = new ArrayList<>();
        if (writeInfoMap.isEmpty()) {
            return fileStatusList;
        }
        // generate path to fetch file
        List<String> candidateFilePath = writeInfoMap.entrySet()
                .stream()
                .flatMap(entry ->
                        Arrays.stream(requiredBuckets)
                                .boxed()
                                .flatMap(bucket ->
                                        entry.getValue().entrySet().stream().flatMap(k -> {
                                            int minRange = k.getValue().getLeft();
                                            int maxRange = k.getValue().getRight();
                                            String commitTime = k.getKey();
                                            return generateFileName(metaClient.getBasePath(), entry.getKey(), String.format("%08d", bucket), commitTime, minRange, maxRange).stream();
                                        })
                                )
                ).collect(Collectors.toList());
        for (String split : candidateFilePath) {
            if (sampleStatus == null) {
                // 取第一个候选文件的状态作为样本
                sampleStatus = metaClient.getFs().getFileStatus(new Path(split));
                fileStatusList.add(new FileStatus(sampleStatus));
                continue;
            }
            FileStatus fileStatus = new FileStatus(sampleStatus);
            fileStatus.setPath(new Path(split));
            fileStatusList.add(fileStatus);
        }
        return fileStatusList;
    }

    public static List<String> generateCandidateFilesByWriteInfo(Map<String, Map<String, Pair<Integer, Integer>>> writeInfoMap, String requiredPartition, int[] requiredBuckets, String baseTablePath) {
        // Builds the same candidate paths as the lookups above from a given base path, with no
        // filesystem access.
        return writeInfoMap.entrySet()
                .stream()
                .filter(entry -> matchesPartition(entry.getKey(), requiredPartition))
                .flatMap(entry -> Arrays.stream(requiredBuckets)
                        .boxed()
                        .flatMap(bucket ->
                                entry.getValue().entrySet().stream().flatMap(k -> {
                                    int minRange = k.getValue().getLeft();
                                    int maxRange = k.getValue().getRight();
                                    String commitTime = k.getKey();
                                    return generateFileName(baseTablePath, entry.getKey(), String.format("%08d", bucket), commitTime, minRange, maxRange).stream();
                                })
                        )
                ).collect(Collectors.toList());

    }

    /**
     * 获取当前表的所有Partitions
     */
    public static List<String> getPartitions(HoodieTableMetaClient metaClient) {
        String writeInfo = readBucketInfoFromCommit(metaClient);
        if (StringUtils.isNullOrEmpty(writeInfo)) {
            return Collections.emptyList();
        } else {
            // Takes the text before the first underscore of each entry and removes duplicates
            // through a set, so the order is unspecified: dt=1_c1_0-2,dt=1_c2_3-3 gives [dt=1].
            return Arrays.stream(writeInfo.split(",")).map(f -> f.split("_")[0]).collect(Collectors.toSet()).stream().collect(Collectors.toList());
        }
    }

    public static void simulateDropPartition(HoodieTableMetaClient metaClient, String partitionsToDrop) {
        HoodieActiveTimeline timeline = metaClient.getActiveTimeline();
        // Uses the last instant of the write timeline kept by
        // filterCompletedAndCompactionInstants. With no such instant, nothing happens.
        timeline.getWriteTimeline().filterCompletedAndCompactionInstants().lastInstant().ifPresent(instant -> {
            try {
                HoodieCommitMetadata commitMetadata = HoodieCommitMetadata
                        .fromBytes(timeline.getInstantDetails(instant).get(), HoodieCommitMetadata.class);

                // 从元数据中移除被删除分区的BucketInfo
                String writeInfo = commitMetadata.getExtraMetadata().getOrDefault(BUCKET_SPLIT_INFO, "");
                if (!StringUtils.isNullOrEmpty(writeInfo)) {
                    // Matches the partition and any partition below it, so dropping dt=1 keeps dt=10.
                    String newInfo = Arrays.stream(writeInfo.split(",")).filter(f -> !matchesPartition(splitEntry(f)[0], partitionsToDrop))
                            .collect(Collectors.joining(","));
                    LOG.info(String.format("drop %s from meta for commit %s", partitionsToDrop, instant));
                    // The whole metadata of that instant, write stats included, is carried into
                    // the new instant. Only the bucket key is replaced.
                    commitMetadata.addMetadata(BUCKET_SPLIT_INFO, newInfo);
                    // 创建一个新的提交记录，这次drop分区的提交
                    String instantTime = HoodieActiveTimeline.createNewInstantTime();
                    HoodieInstant hoodieInstant =
                            new HoodieInstant(HoodieInstant.State.REQUESTED, instant.getAction(), instantTime);
                    // The new instant goes through requested, inflight and complete in that order.
                    // saveAsComplete gets the inflight form (the true flag) and stores the
                    // serialized metadata as the completed content.
                    timeline.createNewInstant(hoodieInstant);
                    timeline.transitionRequestedToInflight(hoodieInstant, Option.empty());
                    timeline.saveAsComplete(new HoodieInstant(true, instant.getAction(), instantTime),
                            Option.of(commitMetadata.toJsonString().getBytes(StandardCharsets.UTF_8)));
                }
            } catch (IOException e) {
                throw new HoodieIOException("Failed to fetch HoodieCommitMetadata for instant (" + instant + ")", e);
            }
        });
    }
}
