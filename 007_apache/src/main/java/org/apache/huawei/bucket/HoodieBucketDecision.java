/*
 * Decides how many buckets each partition of a Hudi table uses and turns record keys into shuffle
 * keys. Bucket rules come from metadata files in the .bucket folder under the table's meta path.
 * The file is the one named in the last completed commit's extra metadata, or else the newest file
 * whose name fits the completed timeline. A partition's count comes from matching its path
 * segments against rule keys, either as comparisons or as regexes, and is cached in
 * partitionBucket until refreshHoodieBucketMetaData clears it. Static helpers write rule files
 * named after instants and merge a writer's rules with the latest committed ones.
 */
package org.apache.huawei.bucket;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hudi.common.model.HoodieCommitMetadata;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.table.timeline.HoodieInstant;
import org.apache.hudi.common.table.timeline.HoodieTimeline;
import org.apache.hudi.common.util.FileIOUtils;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.exception.HoodieIOException;
import org.apache.hudi.index.bucket.BucketIdentifier;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.storage.hadoop.HoodieHadoopStorage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
/**
 *  Decides bucket numbers per partition for datasets whose partitions may use different bucket numbers.
 */
public class HoodieBucketDecision implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(HoodieBucketDecision.class);
    /**
     * Folder under the meta path that holds one rule file per version, each named by an instant
     * timestamp.
     */
    public static final String BUCKET_INFO = ".bucket";
    /**
     * File name and version used when no completed instant exists.
     */
    public static final String SOLO_TIMESTAMP = "00000000000000";
    /**
     * Key in a commit's extra metadata whose value names the rule file to load.
     */
    public static final String PARTITION_BUCKETS = "_partition_buckets";
    public static final String HINT_BUCKET_META_PATH = "hoodie_hint_bucket_meta_path";
    /**
     * Digits-only test; when both compared values match it, they are compared as numbers.
     */
    public static final Pattern PATTERN = Pattern.compile("\\d+");
    /**
     * Cache of resolved counts per partition path, including defaults for partitions no rule
     * matched; only refresh with doRefresh true clears it.
     */
    Map<String, Integer> partitionBucket = new ConcurrentHashMap<>();
    private String basePath;
    private transient HoodieStorage fs;
    private HoodieSimpleBucketMetadata hoodieSimpleBucketMetadata;
    private long hoodieBucketMetaDataVersion = -1;

    public HoodieBucketDecision(String basePath,
                                HoodieStorage fs,
                                HoodieSimpleBucketMetadata hoodieSimpleBucketMetadata) {
        this.basePath = basePath;
        this.fs = fs;
        this.hoodieSimpleBucketMetadata = hoodieSimpleBucketMetadata;
    }

    public HoodieBucketDecision(String basePath,
                                FileSystem fs,
                                HoodieSimpleBucketMetadata hoodieSimpleBucketMetadata) {
        this.basePath = basePath;
        // Builds the storage from the Hadoop configuration, rooted at basePath.
        this.fs = new HoodieHadoopStorage(basePath, fs.getConf());
        this.hoodieSimpleBucketMetadata = hoodieSimpleBucketMetadata;
    }

    public HoodieBucketDecision(HoodieTableMetaClient metaClient) {
        this(metaClient.getBasePath(),
            metaClient.getStorage(),
            getHoodieSimpleBucketMetaData(metaClient));
    }

    /**
     * True only when the .bucket folder exists and lists at least one file.
     */
    public static boolean isDynamicBucketTable(HoodieTableMetaClient metaClient) {
        try {
            StoragePath bucketDir = new StoragePath(
                metaClient.getMetaPath(),
                BUCKET_INFO);
            return metaClient.getStorage().exists(bucketDir) && (!metaClient.getStorage().listFiles(bucketDir).isEmpty());
        } catch (IOException ioException) {
            throw new HoodieIOException("failed to list dynamic bucket dir", ioException);
        }

    }

    /**
     * Checks the cache first. On a miss it resolves the rules and stores either the matched count
     * or defaultBucketNum. Defaults are cached too, so a later rule for that partition is seen
     * only after the cache is cleared.
     */
    public int getBucketNum(String partition, int defaultBucketNum) {
        if (partition == null) {
            // no rule matches a null partition, so the default count applies
            return defaultBucketNum;
        }
        Integer bucketNum = partitionBucket.get(partition);
        if (bucketNum == null) {
            bucketNum = getBucketNum(partition);
            bucketNum = bucketNum == -1 ? defaultBucketNum : bucketNum;
            partitionBucket.put(partition, bucketNum);
        }
        return bucketNum;
    }

    /**
     * Get the hash shuffle key with default infer info.
     */
    public int getHashShuffleKey(String partition,
                                 String recordKey,
                                 String indexKeyFields,
                                 int defaultBucketNum,
                                 int shuffleNum) {
        return getHashShuffleKey(partition, recordKey, indexKeyFields, defaultBucketNum, shuffleNum, Collections.emptyMap());
    }

    /**
     * Get the hash shuffle key.
     * @param inferInfo known bucket numbers per partition, -1 meaning unknown
     */
    public int getHashShuffleKey(String partition,
                                 String recordKey,
                                 String indexKeyFields,
                                 int defaultBucketNum,
                                 int shuffleNum,
                                 Map<String, Integer> inferInfo) {
        // An inferInfo entry other than -1 takes priority over both the rules and the cache.
        int realBucket;
        if (inferInfo.containsKey(partition) && inferInfo.get(partition) != -1) {
            realBucket = inferInfo.get(partition);
        } else {
            realBucket = getBucketNum(partition, defaultBucketNum);
        }
        int kb = BucketIdentifier.getBucketId(recordKey, indexKeyFields, realBucket);
        int key;
        if (StringUtils.isNullOrEmpty(partition)) {
            // For a null or empty partition the bucket id is used as is, without reduction by
            // shuffleNum.
            key = kb;
        } else {
            // offset the bucket id by a partition-dependent start index
            long partitionIndex = ((long) ((partition.hashCode() & Integer.MAX_VALUE) % shuffleNum)) * realBucket;
            // Long arithmetic keeps the product from overflowing int. Example: masked hash 7,
            // shuffleNum 4, realBucket 3 gives partitionIndex (7 % 4) * 3 = 9; with kb 2,
            // globalIndex is 11 and the key is 11 % 4 = 3.
            long globalIndex = partitionIndex + kb;
            key = (int) (globalIndex % shuffleNum);
        }
        return key;
    }

    /**
     * Each rule value has the form count_version. Among the rules matching the partition, the one
     * with the greatest version string wins, and -1 means none matched. Example: rules p>=10 to
     * 32_001 and p>=5 to 16_002 both match p=15, and 002 sorts higher, so the count is 16.
     */
    private int getBucketNum(String partitionPath) {
        int bucketNum = hoodieSimpleBucketMetadata.partitionBucketRules.entrySet().stream()
                .map(rule -> {
                    String[] splits = rule.getValue().split("_");
                    String bNum = splits[0];
                    String version = splits[1];
                    boolean match = rulesMatch(partitionPath, rule.getKey());
                    return Pair.of(match ? Integer.parseInt(bNum) : -1, version);
                })
                .filter(pair -> pair.getLeft() != -1)
                .sorted((a, b) -> b.getRight().compareTo(a.getRight()))
                .findFirst()
                .map(Pair::getLeft)
                .orElse(-1);
        LOG.info("read bucket num from bucketMeta is: " + bucketNum);
        return bucketNum;
    }

    /**
     * Check if the partition matches a bucket rule.
     *
     * @param partition partition path
     * @param ruleStr a simple mathematical formula using comparison or relational operators
     * @return true if the partition match the rules
     */
    public static boolean rulesMatch(String partition, String ruleStr) {
        if (StringUtils.isNullOrEmpty(partition)) {
            return false;
        }
        // Segments are compared by position, so a partition p=15/q=2 can only match a rule with
        // exactly two segments.
        String[] pars = partition.split("/");
        String[] rules = ruleStr.split("/");
        boolean patternResult = true;
        // The rule format and the partition format must be the same. Otherwise, the rule does not match.
        if (pars.length == rules.length) {
            for (int i = 0; i < pars.length; i++) {
                String rule = rules[i];
                String par = pars[i];
                boolean mathMatch = matchMathExpression(rule, par);
                // A segment matches if its comparison holds, if the rule segment is empty, or if
                // the whole partition segment matches the rule segment as a regex. A failed
                // comparison still falls through to the regex test.
                boolean match = mathMatch
                        ? true
                        : rule.isEmpty() ? true : Pattern.matches(rule, par);
                if (!match) {
                    patternResult = false;
                    break;
                }
                patternResult = patternResult && match;
            }
            return patternResult;
        }
        return false;
    }

    /**
     * Returns false for rule segments without < or >. The value is the text after = (or the whole
     * segment) and the name is the text before it. The rule must contain the name as a substring,
     * and a segment without = has an empty name, which any rule contains.
     */
    private static boolean matchMathExpression(String rule, String partitionName) {
        if (StringUtils.isNullOrEmpty(rule) || StringUtils.isNullOrEmpty(partitionName)
            || (!rule.contains(">") && !rule.contains("<"))) {
            return false;
        }
        String value = partitionName.contains("=")
            ? partitionName.split("=")[1].trim()
            : partitionName.trim();
        String testPartition = partitionName.contains("=")
            ? partitionName.split("=")[0].trim()
            : "";
        if (value.isEmpty() || !rule.contains(testPartition)) {
            return false;
        }
        String ruleValue = "";
        // Both sides all digits compare by BigInteger, so 9 is less than 10; otherwise the strings
        // compare by characters, which puts 9 after 10.
        Comparator<String> comparator = (o1, o2) -> {
            if (PATTERN.matcher(o1).matches() && PATTERN.matcher(o2).matches()) {
                return new BigInteger(o1).compareTo(new BigInteger(o2));
            } else {
                return o1.compareTo(o2);
            }
        };
        if (rule.contains(">")) {
            // Trace for rule p>=10 on segment p=15: splitting on > leaves =10, the = marks an
            // inclusive bound and leaves 10, and 15 >= 10 numerically, so the segment matches.
            ruleValue = rule.split(">")[1].trim();
            boolean hasEqual = false;
            if (!ruleValue.isEmpty() && ruleValue.contains("=")) {
                ruleValue = ruleValue.split("=")[1];
                hasEqual = true;
            }
            return ruleValue.isEmpty() ? false : (hasEqual
                ? comparator.compare(value, ruleValue) >= 0
                : comparator.compare(value, ruleValue) > 0);
        } else if (rule.contains("<")) {
            // Mirrors the > case: p<=5 is inclusive, p<5 strict. A rule containing both signs is
            // read only through the > branch above.
            ruleValue = rule.split("<")[1].trim();
            boolean hasEqual = false;
            if (!ruleValue.isEmpty() && ruleValue.contains("=")) {
                ruleValue = ruleValue.split("=")[1];
                hasEqual = true;
            }
            return ruleValue.isEmpty() ? false : (hasEqual
                ? comparator.compare(value, ruleValue) <= 0
                : comparator.compare(value, ruleValue) < 0);

        } else {
            return false;
        }
    }

    /**
     * Refresh {@link HoodieSimpleBucketMetadata} from hoodie meta path.
     */
    public synchronized void refreshHoodieBucketMetaData(HoodieTableMetaClient metaClient, boolean doRefresh) {
        // With doRefresh the timeline is reloaded and the cache cleared, so new rules reach every
        // partition. Without it the rules are re-read from the current timeline, but cached counts
        // stay in use.
        if (doRefresh) {
            metaClient.reloadActiveTimeline();
            partitionBucket.clear();
        }
        hoodieSimpleBucketMetadata = getHoodieSimpleBucketMetaData(metaClient);
    }

    /**
     * True as soon as the .bucket folder exists, even if it is empty, unlike isDynamicBucketTable.
     */
    public static boolean bucketNumChanged (HoodieTableMetaClient metaClient) throws IOException {
        StoragePath bucketMetaPath = new StoragePath(metaClient.getMetaPath(), HoodieBucketDecision.BUCKET_INFO);
        return metaClient.getStorage().exists(bucketMetaPath);
    }

    /**
     * Reads the whole file and parses it; any IOException is rethrown as HoodieIOException naming
     * the path.
     */
    public static HoodieSimpleBucketMetadata getHoodieSimpleBucketMetaDataFromFile(HoodieTableMetaClient metaClient, StoragePath metaPath) {
        try {
            try (FSDataInputStream is = (FSDataInputStream) metaClient.getStorage().open(metaPath)) {
                return HoodieSimpleBucketMetadata.fromBytes(FileIOUtils.readAsByteArray(is), HoodieSimpleBucketMetadata.class);
            }
        } catch (IOException e) {
            throw new HoodieIOException("Could not read bucket info from " + metaPath, e);
        }
    }

    /**
     * Does nothing unless this transaction's file under .bucket and a committed rule file both
     * exist. If the current instant sorts after the latest committed file name, its rules are
     * merged as they are. Otherwise each rule keeps its count but takes maxConflictCommit as its
     * version before merging. The merged rules replace the transaction's file under the same name,
     * which is deleted first.
     */
    public static void resolveWriteConflict(String currentTxnInstant, HoodieTableMetaClient metaClient) {
        StoragePath currentWritePath = new StoragePath(new StoragePath(metaClient.getMetaPath(), BUCKET_INFO), currentTxnInstant);
        String maxConflictCommit = getLatestBucketMetaFile(metaClient);
        try {
            if (metaClient.getStorage().exists(currentWritePath) && !StringUtils.isNullOrEmpty(maxConflictCommit)) {
                HoodieSimpleBucketMetadata currentWriteMeta = HoodieBucketDecision.getHoodieSimpleBucketMetaDataFromFile(metaClient, currentWritePath);
                HoodieSimpleBucketMetadata conflictWriteMeta = HoodieBucketDecision.getHoodieSimpleBucketMetaData(metaClient);
                HoodieSimpleBucketMetadata mergedWriteMeta;
                if (currentTxnInstant.compareTo(maxConflictCommit) > 0) {
                    mergedWriteMeta = conflictWriteMeta.mergeMeta(currentWriteMeta.getPartitionBucketRules());
                } else {
                    Map<String, String> fixedRules = currentWriteMeta.getPartitionBucketRules()
                            .entrySet()
                            .stream()
                            .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().split("_")[0] + "_" + maxConflictCommit));
                    mergedWriteMeta = conflictWriteMeta.mergeMeta(fixedRules);
                }
                metaClient.getStorage().deleteFile(currentWritePath);
                saveHoodieSimpleBucketMetaData(metaClient, mergedWriteMeta, currentTxnInstant);
            }
        } catch (IOException ioException) {
            throw new HoodieIOException(String.format("failed to resolve dynamic bucket write for instant %s", currentTxnInstant), ioException);
        }
    }

    /**
     * Loading hoodie meta data from hoodie path.
     * @return bucket meta data
     */
    public static HoodieSimpleBucketMetadata getHoodieSimpleBucketMetaData(HoodieTableMetaClient metaClient) {
        // Prefers the file named by PARTITION_BUCKETS in the last completed write commit;
        // otherwise scans the folder with SOLO_TIMESTAMP as the accepted hint name.
        Map<String, String> writeMeta = HoodieBucketDecision.getMetaFromCommit(metaClient);
        if (!writeMeta.isEmpty() && writeMeta.containsKey(PARTITION_BUCKETS)) {
            StoragePath bucketMetaPath = new StoragePath(metaClient.getMetaPath(), BUCKET_INFO);
            StoragePath metaPath = new StoragePath(bucketMetaPath, writeMeta.get(PARTITION_BUCKETS));
            return getHoodieSimpleBucketMetaDataFromFile(metaClient, metaPath);
        }
        return getHoodieSimpleBucketMetaDataFromWritePath(metaClient, SOLO_TIMESTAMP);
    }

    /**
     * Scans the folder accepting hintMetaName as an extra allowed file name.
     */
    public static HoodieSimpleBucketMetadata getHoodieSimpleBucketMetaData(HoodieTableMetaClient metaClient, String hintMetaName) {
        return getHoodieSimpleBucketMetaDataFromWritePath(metaClient, hintMetaName);
    }

    /**
     * Name of the most recently modified rule file whose name is a completed or compaction instant
     * on the active timeline, skipping names containing lock or tmp. Returns an empty string when
     * the folder is missing or no file qualifies.
     */
    public static String getLatestBucketMetaFile(HoodieTableMetaClient metaClient) {
        StoragePath bucketMetaPath = new StoragePath(metaClient.getMetaPath(), BUCKET_INFO);
        List<String> checkList = metaClient.getActiveTimeline().filterCompletedAndCompactionInstants().getInstantsAsStream().map(f -> f.getTimestamp()).collect(Collectors.toList());
        try {
            if (!metaClient.getStorage().exists(bucketMetaPath)) {
                return "";
            }
            return metaClient.getStorage()
                .listFiles(bucketMetaPath)
                .stream()
                .filter(file -> (!file.getPath().getName().contains("lock") && !file.getPath().getName().contains("tmp")))
                .filter(fileStatus -> checkList.contains(fileStatus.getPath().getName()))
                .sorted((a, b) -> Long.compare(b.getModificationTime(), a.getModificationTime()))
                .findFirst()
                .map(f -> f.getPath().getName())
                .orElse("");
        } catch (IOException ioException) {
            LOG.error("cannot fetch bucket meta files");
            throw new HoodieIOException("failed to list bucket meta files", ioException);
        }
    }

    private static HoodieSimpleBucketMetadata getHoodieSimpleBucketMetaDataFromWritePath(HoodieTableMetaClient metaClient, String hintMetaName) {
        StoragePath bucketMetaPath = new StoragePath(metaClient.getMetaPath(), BUCKET_INFO);
        List<String> checkList = metaClient.getActiveTimeline().getWriteTimeline().filterCompletedAndCompactionInstants().getInstantsAsStream().map(f -> f.getTimestamp()).collect(Collectors.toList());
        // Taken before the extra names are added, so it is the earliest timeline instant only, or
        // SOLO_TIMESTAMP when the timeline is empty.
        String earliestCommit = checkList.stream().min(String::compareTo).orElse(SOLO_TIMESTAMP);
        checkList.add(SOLO_TIMESTAMP);
        checkList.add(hintMetaName);
        try {
            if (metaClient.getStorage().exists(bucketMetaPath)) {
                return metaClient.getStorage()
                    .listFiles(bucketMetaPath)
                    .stream()
                    .filter(file -> (!file.getPath().getName().contains("lock") && !file.getPath().getName().contains("tmp")))
                    .filter(fileStatus -> checkList.contains(fileStatus.getPath().getName()) || fileStatus.getPath().getName().compareTo(earliestCommit) <= 0 )
                    .sorted((a, b) -> Long.compare(b.getModificationTime(), a.getModificationTime()))
                    .findFirst()
                    .map(f -> {
                        StoragePath p = f.getPath();
                        LOG.info("loading bucket Meta data from path: " + p);
                        try (FSDataInputStream is = (FSDataInputStream) metaClient.getStorage().open(p)) {
                            return HoodieSimpleBucketMetadata.fromBytes(FileIOUtils.readAsByteArray(is), HoodieSimpleBucketMetadata.class);
                        } catch (IOException e) {
                            throw new HoodieIOException("Could not read bucket info from " + p, e);
                        }
                    }).orElse(new HoodieSimpleBucketMetadata());
            }
        } catch (IOException ioException) {
            throw new HoodieIOException("failed to list bucket meta files", ioException);
        }
        return new HoodieSimpleBucketMetadata();
    }

    /**
     * Extra metadata of the last completed write instant, or an empty map when there is none; a
     * parse failure is rethrown naming the instant.
     */
    public static Map<String, String> getMetaFromCommit(HoodieTableMetaClient metaClient) {
        HoodieTimeline timeline = metaClient.getActiveTimeline();
        return metaClient.getActiveTimeline().getWriteTimeline().filterCompletedAndCompactionInstants().filterCompletedInstants().lastInstant().map(
            instant -> {
                try {
                    return HoodieCommitMetadata.fromBytes(timeline.getInstantDetails(instant).get(), HoodieCommitMetadata.class).getExtraMetadata();
                } catch (IOException ioException) {
                    throw new HoodieIOException(String.format("cannot parser metadata from commit %s", instant), ioException);
                }
            }
        ).orElse(Collections.emptyMap());
    }

    public static StoragePath getBucketMetaPath (HoodieTableMetaClient metaClient) {
        return new StoragePath(metaClient.getMetaPath(), BUCKET_INFO);
    }

    /**
     * The file is named after the latest completed or compaction instant, or SOLO_TIMESTAMP, and
     * holds the rules as UTF-8 JSON; the chosen name is returned.
     */
    public static String saveHoodieSimpleBucketMetaData(HoodieTableMetaClient metaClient, HoodieSimpleBucketMetadata simpleBucketMetadata) throws IOException {
        String fileName = generateBucketVersion(metaClient);
        metaClient.getStorage()
            .createImmutableFileInPath(
                new StoragePath(new StoragePath(metaClient.getMetaPath(), BUCKET_INFO), fileName),
                Option.of(simpleBucketMetadata.toJsonString().getBytes(StandardCharsets.UTF_8)));
        return fileName;
    }

    /**
     * Writes under a name given by the caller; resolveWriteConflict uses it to rewrite a
     * transaction's own file.
     */
    public static void saveHoodieSimpleBucketMetaData(HoodieTableMetaClient metaClient, HoodieSimpleBucketMetadata simpleBucketMetadata, String fileName) throws IOException {
        metaClient.getStorage().createImmutableFileInPath(
                new StoragePath(new StoragePath(metaClient.getMetaPath(), BUCKET_INFO), fileName),
            Option.of(simpleBucketMetadata.toJsonString().getBytes(StandardCharsets.UTF_8)));
    }

    public static String generateBucketVersion(HoodieTableMetaClient metaClient) {
        return metaClient.getActiveTimeline().filterCompletedAndCompactionInstants()
            .lastInstant().map(HoodieInstant::getTimestamp).orElse(SOLO_TIMESTAMP);
    }
}
