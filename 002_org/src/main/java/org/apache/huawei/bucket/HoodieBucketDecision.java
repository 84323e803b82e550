/*
 * Resolves how many buckets each partition of a bucket-indexed table uses, and turns a record into
 * a shuffle key. Bucket-count rules are JSON files in the .bucket folder under the table's meta
 * path, named by instant timestamps; each rule maps a partition filter to a "count_version" value.
 * An instance loads one rule set, either from the file named in the latest completed write
 * commit's extra metadata or from the newest eligible file in that folder, and caches each
 * partition's resolved count until refreshHoodieBucketMetaData clears it. Static helpers write
 * rule files, find the latest committed one, and merge a transaction's rule file into the
 * committed one when writers overlap.
 */
package org.apache.huawei.bucket;

import java.io.IOException;
import java.io.Serializable;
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

/**
 * An simple index based on the bucket number for each partition.
 */
@NotThreadSafe
public class HoodieBucketDecision implements Serializable {
  private static final long serialVersionUID = 1L;

  private static final Logger LOG = LoggerFactory.getLogger(HoodieBucketDecision.class);

  /**
   * Name of the folder under the table's meta path that holds the rule files; each file is named
   * by an instant timestamp.
   */
  public static final String BUCKET_INFO = ".bucket";

  /**
   * File name and version used when the timeline has no instant to name a rule file after.
   */
  public static final String SOLO_TIMESTAMP = "00000000000000";

  /**
   * Key in a commit's extra metadata whose value is the name of the rule file that commit uses.
   */
  public static final String PARTITION_BUCKETS = "_partition_buckets";

  public static final String HINT_BUCKET_META_PATH = "hoodie_hint_bucket_meta_path";

  /**
   * Full-match test for all-digit strings; the comparator in matchMathExpression uses it to decide
   * whether two values are compared as numbers or as text.
   */
  public static final Pattern PATTERN = Pattern.compile("\\d+");

  // Cache the partition name to bucket number, so that we do not go to listing the partition meta
  // files frequently.
  Map<String, Integer> partitionBucket = new ConcurrentHashMap<>();

  private String basePath;

  /**
   * Transient, so a Java-deserialized instance has no storage handle.
   */
  private transient HoodieStorage fs;

  /**
   * Rule set consulted on a cache miss; refreshHoodieBucketMetaData replaces it.
   */
  private HoodieSimpleBucketMetadata hoodieSimpleBucketMetadata;

  private long hoodieBucketMetaDataVersion = -1;

  public HoodieBucketDecision(String basePath, HoodieStorage fs,
      HoodieSimpleBucketMetadata hoodieSimpleBucketMetadata) {
    this.basePath = basePath;
    this.fs = fs;
    this.hoodieSimpleBucketMetadata = hoodieSimpleBucketMetadata;
  }

  /**
   * Hadoop FileSystem variant: wraps the file system's configuration in a HoodieHadoopStorage
   * rooted at basePath.
   */
  public HoodieBucketDecision(String basePath, FileSystem fs,
      HoodieSimpleBucketMetadata hoodieSimpleBucketMetadata) {
    this.basePath = basePath;
    this.fs = new HoodieHadoopStorage(basePath, fs.getConf());
    this.hoodieSimpleBucketMetadata = hoodieSimpleBucketMetadata;
  }

  /**
   * Loads the rule set eagerly through getHoodieSimpleBucketMetaData, so construction reads the
   * timeline and possibly storage.
   */
  public HoodieBucketDecision(HoodieTableMetaClient metaClient) {
    this(metaClient.getBasePath(), metaClient.getStorage(),
        getHoodieSimpleBucketMetaData(metaClient));
  }

  /**
   * True only when the .bucket folder exists and listing it returns at least one entry; an
   * existing but empty folder gives false.
   */
  public static boolean isDynamicBucketTable(HoodieTableMetaClient metaClient) {
    try {
      if (!metaClient.getStorage().exists(new StoragePath(metaClient.getMetaPath(), BUCKET_INFO))) {
        return false;
      }
      return !metaClient.getStorage()
          .listFiles(new StoragePath(metaClient.getMetaPath(), BUCKET_INFO)).isEmpty();
    } catch (IOException ioException) {
      throw new HoodieIOException("failed to list dynamic bucket dir", ioException);
    }
  }

  /**
   * Resolves a partition's count from the cache, or on a miss from the rules, and stores the
   * result. A miss with no matching rule stores defaultBucketNum, so later calls for that
   * partition return that first default even if a different default is passed. Example: no rule
   * matches "ts=1" and the default is 4, so 4 is cached, and a later call with default 8 still
   * returns 4.
   */
  public int getBucketNum(String partition, int defaultBucketNum) {
    // Null is answered before the map is touched because ConcurrentHashMap does not accept null
    // keys, and nothing is cached for it.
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
   * Same as the full variant with no inferred counts, so the count always comes from getBucketNum.
   */
  public int getHashShuffleKey(String partition, String recordKey,
      String indexKeyFields, int defaultBucketNum, int shuffleNum) {
    return getHashShuffleKey(partition, recordKey, indexKeyFields, defaultBucketNum,
        shuffleNum, Collections.emptyMap());
  }

  /**
   * Maps a record to a shuffle slot. An inferInfo entry other than -1 overrides the resolved
   * bucket count. The record key's bucket id is then computed over that count, and for a non-empty
   * partition a per-partition offset spreads equal bucket ids of different partitions across
   * shuffleNum slots.
   */
  public int getHashShuffleKey(String partition, String recordKey,
      String indexKeyFields, int defaultBucketNum, int shuffleNum,
      Map<String, Integer> inferInfo) {
    int realBucket;
    if (inferInfo.containsKey(partition) && inferInfo.get(partition) != -1) {
      realBucket = inferInfo.get(partition);
    } else {
      realBucket = getBucketNum(partition, defaultBucketNum);
    }

    int kb = BucketIdentifier.getBucketId(recordKey, indexKeyFields, realBucket);
    int key;
    if (StringUtils.isNullOrEmpty(partition)) {
      // Without a partition the bucket id is used as is, not reduced by shuffleNum.
      key = kb;
    } else {
      // Masking the sign bit keeps pw in 0..shuffleNum-1, and shuffleNum must be positive.
      // Example: partition hash 17, shuffleNum 10 and bucket id 3 give pw = 7 and key = (3 + 7)
      // mod 10 = 0.
      int pw = (partition.hashCode() & Integer.MAX_VALUE) % shuffleNum;
      key = BucketIdentifier.mod(kb + pw, shuffleNum);
    }
    return key;
  }

  /**
   * Returns -1 when no rule matches; the public getBucketNum then substitutes the default.
   */
  private int getBucketNum(String partitionPath) {
    // bucket rule key is partition filter, bucket rule value is bucket_number_version,
    // the rule with the highest version among the matching ones wins
    int bucketNum = hoodieSimpleBucketMetadata.getPartitionBucketRules().entrySet().stream()
        .map(rule -> {
          // Each value must contain "_": the part before it is the count and the part after it is
          // the version. Versions are compared as strings, so timestamps of equal length sort by
          // time. Example: rules "ts>2022" -> "4_20230101" and "ts>2021" -> "8_20230301" both
          // match ts=20230505, and 8 wins.
          String[] splits = rule.getValue().split("_");
          String bNum = splits[0];
          String version = splits[1];
          boolean match = rulesMatch(partitionPath, rule.getKey());
          return Pair.of(match ? Integer.parseInt(bNum) : -1, version);
        }).filter(pair -> pair.getLeft() != -1).sorted((a, b) -> b.getRight().compareTo(a.getRight()))
        .findFirst()
        .map(Pair::getLeft)
        .orElse(-1);
    LOG.info("read bucket num from bucketMeta is: " + bucketNum);
    return bucketNum;
  }

  // partition example ts=20220902
  // rule can be exactMatch, ts>202208, ts<2022091 etc.
  public static boolean rulesMatch(String partition, String ruleStr) {
    if (StringUtils.isNullOrEmpty(partition)) {
      return false;
    }
    // Partition and rule are split into levels on "/", and the rule must have the same number of
    // levels. A level passes if its rule part is a satisfied comparison, is empty, or fully
    // matches the level as a regular expression. Example: rule "/dt=.*" against "region=eu/dt=1"
    // passes the empty first level and then the regex second level.
    String[] pars = partition.split("/");
    String[] rules = ruleStr.split("/");
    boolean patternResult = true;
    if (pars.length == rules.length) {
      for (int i = 0; i < pars.length; i++) {
        String rule = rules[i];
        String par = pars[i];
        boolean mathMatch = matchMathExpression(rule, par);
        boolean match = mathMatch ? true : rule.isEmpty() ? true : Pattern.matches(rule, par);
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
   * Evaluates a comparison rule such as "ts>202208" or "ts<=20220931" against one level. A rule
   * with neither ">" nor "<", or an empty side, is not a comparison and returns false, so the
   * caller falls back to regex matching.
   */
  private static boolean matchMathExpression(String rule, String partitionName) {
    if (StringUtils.isNullOrEmpty(rule) || StringUtils.isNullOrEmpty(partitionName) || (!rule.contains(">") && !rule.contains("<"))) {
      return false;
    }
    // For "ts=20220902" the field is "ts" and the value "20220902"; without "=" the whole name
    // is the value and there is no field. The rule only has to contain the field name somewhere.
    String value = partitionName.contains("=") ? partitionName.split("=")[1].trim() : partitionName.trim();
    String testPartition = partitionName.contains("=") ? partitionName.split("=")[0].trim() : "";
    // A level without "=" has an empty field name, which every rule contains, so only its value is
    // checked.
    if (value.isEmpty() || !rule.contains(testPartition)) {
      return false;
    }
    String ruleValue = "";
    // Two all-digit strings are compared as int values, otherwise as text. For "9" and "10" this
    // gives 9 < 10, where text order would put "10" first.
    Comparator<String> comparator = (o1, o2) -> {
      // do sort of the number if both string is number.
      if (PATTERN.matcher(o1).matches() && PATTERN.matcher(o2).matches()) {
        return Integer.parseInt(o1) - Integer.parseInt(o2);
      } else {
        return o1.compareTo(o2);
      }
    };
    if (rule.contains(">")) {
      // For ">=" the text after ">" starts with "=", so the bound is what follows it and equality
      // also passes. Example: value 20220902 against "ts>=20220902" compares to 0 and passes,
      // while against "ts>20220902" it fails.
      ruleValue = rule.split(">")[1].trim();
      boolean hasEqual = false;
      if (!ruleValue.isEmpty() && ruleValue.contains("=")) {
        ruleValue = ruleValue.split("=")[1];
        hasEqual = true;
      }
      return ruleValue.isEmpty() ? false : hasEqual ? comparator.compare(value, ruleValue) >= 0 : comparator.compare(value, ruleValue) > 0;
    } else if (rule.contains("<")) {
      // Same handling for "<" and "<=". Example: "ts<2022091" with value 20220902 compares
      // 20220902 with 2022091 as numbers and fails.
      ruleValue = rule.split("<")[1].trim();
      boolean hasEqual = false;
      if (!ruleValue.isEmpty() && ruleValue.contains("=")) {
        ruleValue = ruleValue.split("=")[1];
        hasEqual = true;
      }
      return ruleValue.isEmpty() ? false : hasEqual ? comparator.compare(value, ruleValue) <= 0 : comparator.compare(value, ruleValue) < 0;
    }
    return false;
  }

  /**
   * Reloads the rule set from the timeline. With doRefresh the timeline is reloaded first and
   * cached counts are dropped. Without it, partitions already in the cache keep their old counts
   * and only new partitions see the new rules.
   */
  public synchronized void refreshHoodieBucketMetaData(HoodieTableMetaClient metaClient, boolean doRefresh) {
    if (doRefresh) {
      metaClient.reloadActiveTimeline();
      partitionBucket.clear();
    }
    hoodieSimpleBucketMetadata = getHoodieSimpleBucketMetaData(metaClient);
  }

  /**
   * True whenever the .bucket folder exists, whatever it holds.
   */
  public static boolean bucketNumChanged(HoodieTableMetaClient metaClient) throws IOException {
    final StoragePath bucketMetaPath = new StoragePath(metaClient.getMetaPath(), BUCKET_INFO);
    return metaClient.getStorage().exists(bucketMetaPath);
  }

  /**
   * Reads one rule file as JSON; an IOException while opening or reading becomes a
   * HoodieIOException that names the path.
   */
  public static HoodieSimpleBucketMetadata getHoodieSimpleBucketMetaDataFromFile(HoodieTableMetaClient metaClient, StoragePath metaPath) {
    try {
      try (FSDataInputStream is = (FSDataInputStream) metaClient.getStorage().open(metaPath)) {
        return HoodieSimpleBucketMetadata.fromBytes(FileIOUtils.readAsByteArray(is),
            HoodieSimpleBucketMetadata.class);
      }
    } catch (IOException e) {
      throw new HoodieIOException("Could not read bucket info from " + metaPath, e);
    }
  }

  /**
   * Reconciles this transaction's rule file with the latest committed one, and acts only when
   * .bucket/<currentTxnInstant> exists and a committed rule file is found. The committed rule set
   * is loaded and the transaction's rules are merged into it. The transaction's file is then
   * deleted and rewritten under the same name with the merged result; deletion comes first because
   * the write creates an immutable file.
   */
  public static void resolveWriteConflict(String currentTxnInstant, HoodieTableMetaClient metaClient) {
    final StoragePath currentWritePath = new StoragePath(new StoragePath(metaClient.getMetaPath(), BUCKET_INFO), currentTxnInstant);
    final String maxConflictCommit = getLatestBucketMetaFile(metaClient);
    try {
      if (metaClient.getStorage().exists(currentWritePath) && !StringUtils.isNullOrEmpty(maxConflictCommit)) {
        HoodieSimpleBucketMetadata currentWriteMeta = getHoodieSimpleBucketMetaDataFromFile(metaClient, currentWritePath);
        HoodieSimpleBucketMetadata conflictWriteMeta = getHoodieSimpleBucketMetaData(metaClient);

        HoodieSimpleBucketMetadata mergedWriteMeta;
        // A transaction later than the committed file keeps its own versions, while an earlier one
        // has each version replaced by the committed file's name. Example: "8_20230101" with
        // committed file 20230305 becomes "8_20230305".
        if (currentTxnInstant.compareTo(maxConflictCommit) > 0) {
          mergedWriteMeta = conflictWriteMeta.mergeMeta(currentWriteMeta.getPartitionBucketRules());
        } else {
          // fix the version to be consistent with the conflict write meta.
          Map<String, String> fixedRules = currentWriteMeta.getPartitionBucketRules()
              .entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().split("_")[0] + "_" + maxConflictCommit));
          mergedWriteMeta = conflictWriteMeta.mergeMeta(fixedRules);
        }
        // delete write meta
        metaClient.getStorage().deleteFile(currentWritePath);
        // rewrite write meta
        saveHoodieSimpleBucketMetaData(metaClient, mergedWriteMeta, currentTxnInstant);
      }
    } catch (IOException ioException) {
      throw new HoodieIOException(String.format("failed to resolve dynamic bucket write for instant %s", currentTxnInstant), ioException);
    }
  }

  /**
   * Prefers the rule file named under PARTITION_BUCKETS in the latest completed write instant's
   * extra metadata, and otherwise falls back to the folder scan.
   */
  public static HoodieSimpleBucketMetadata getHoodieSimpleBucketMetaData(HoodieTableMetaClient metaClient) {
    Map<String, String> writeMeta = getMetaFromCommit(metaClient);
    if (!writeMeta.isEmpty() && writeMeta.containsKey(PARTITION_BUCKETS)) {
      final StoragePath bucketMetaPath = new StoragePath(metaClient.getMetaPath(), BUCKET_INFO);
      final StoragePath metaPath = new StoragePath(bucketMetaPath, writeMeta.get(PARTITION_BUCKETS));
      return getHoodieSimpleBucketMetaDataFromFile(metaClient, metaPath);
    }
    // if the latest completed commit does not name a bucket meta, look it up in the bucket meta folder.
    // if nothing is found there, no rules have been set.
    return getHoodieSimpleBucketMetaDataFromWritePath(metaClient, SOLO_TIMESTAMP);
  }

  // Get rules from given meta name, only for write path.
  public static HoodieSimpleBucketMetadata getHoodieSimpleBucketMetaData(HoodieTableMetaClient metaClient, String hintMetaName) {
    return getHoodieSimpleBucketMetaDataFromWritePath(metaClient, hintMetaName);
  }

  /**
   * Returns the name of the newest file in .bucket by modification time whose name is a completed
   * or compaction instant of the active timeline, skipping names containing "lock" or "tmp". It
   * returns "" when the folder is missing or no file qualifies, which resolveWriteConflict treats
   * as nothing to reconcile.
   */
  public static String getLatestBucketMetaFile(HoodieTableMetaClient metaClient) {
    final StoragePath bucketMetaPath = new StoragePath(metaClient.getMetaPath(), BUCKET_INFO);
    final List<String> checkList = metaClient.getActiveTimeline().filterCompletedAndCompactionInstants()
        .getInstantsAsStream().map(f -> f.getTimestamp()).collect(Collectors.toList());
    try {
      if (!metaClient.getStorage().exists(bucketMetaPath)) {
        return "";
      }
      return metaClient.getStorage().listFiles(bucketMetaPath).stream()
          // do not include .lock, .tmp, and other files in .bucket
          .filter(file -> !file.getPath().getName().contains("lock") && !file.getPath().getName().contains("tmp"))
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

  /**
   * Picks the newest file in .bucket by modification time among names that are a completed or
   * compaction write instant, SOLO_TIMESTAMP, or the hint, or that sort at or before the earliest
   * such instant. An empty rule set is returned when the folder is missing or nothing qualifies.
   * Example: with write instants 20230201 and 20230301, files 20230101 and 20230201 qualify but
   * 20230215 does not.
   */
  private static HoodieSimpleBucketMetadata getHoodieSimpleBucketMetaDataFromWritePath(HoodieTableMetaClient metaClient, String hintMetaName) {
    final StoragePath bucketMetaPath = new StoragePath(metaClient.getMetaPath(), BUCKET_INFO);
    // completed write instants are valid bucket meta versions
    final List<String> checkList = metaClient.getActiveTimeline().getWriteTimeline().filterCompletedAndCompactionInstants()
        .getInstantsAsStream().map(f -> f.getTimestamp()).collect(Collectors.toList());
    // the earliest completed write instant, or the solo commit if there is none.
    String earliestCommit = checkList.stream().min(String::compareTo).orElse(SOLO_TIMESTAMP);
    // ensure solo commit can be get if the commit meta exists.
    checkList.add(SOLO_TIMESTAMP);
    // also accept the hint meta
    checkList.add(hintMetaName);
    try {
      if (metaClient.getStorage().exists(bucketMetaPath)) {
        return metaClient.getStorage().listFiles(bucketMetaPath).stream()
            // do not include .lock, .tmp, and other files in .bucket
            .filter(file -> !file.getPath().getName().contains("lock") && !file.getPath().getName().contains("tmp"))
            // accept completed, solo or hint meta files, and any meta file not newer than the earliest commit
            .filter(fileStatus -> checkList.contains(fileStatus.getPath().getName()) || fileStatus.getPath().getName().compareTo(earliestCommit) <= 0)
            .sorted((a, b) -> Long.compare(b.getModificationTime(), a.getModificationTime()))
            .findFirst()
            .map(f -> {
              final StoragePath p = f.getPath();
              LOG.info("loading bucket Meta data from path: " + p);
              try {
                try (FSDataInputStream is = (FSDataInputStream) metaClient.getStorage().open(p)) {
                  return HoodieSimpleBucketMetadata.fromBytes(FileIOUtils.readAsByteArray(is),
                      HoodieSimpleBucketMetadata.class);
                }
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

  // get latest commit meta data
  public static Map<String, String> getMetaFromCommit(HoodieTableMetaClient metaClient) {
    // Extra metadata of the last completed write instant, or an empty map when there is none.
    HoodieTimeline timeline = metaClient.getActiveTimeline();
    return metaClient.getActiveTimeline().getWriteTimeline().filterCompletedAndCompactionInstants()
        .filterCompletedInstants().lastInstant().map(instant -> {
          try {
            return HoodieCommitMetadata.fromBytes(timeline.getInstantDetails(instant).get(),
                HoodieCommitMetadata.class).getExtraMetadata();
          } catch (IOException ioException) {
            throw new HoodieIOException(String.format("cannot parser metadata from commit %s", instant), ioException);
          }
        }).orElse(Collections.emptyMap());
  }

  public static StoragePath getBucketMetaPath(HoodieTableMetaClient metaClient) {
    return new StoragePath(metaClient.getMetaPath(), BUCKET_INFO);
  }

  /**
   * Names the new file after generateBucketVersion and returns that name, which is the kind of
   * value getHoodieSimpleBucketMetaData reads under PARTITION_BUCKETS. Two saves before a new
   * instant appears use the same name.
   */
  public static String saveHoodieSimpleBucketMetaData(HoodieTableMetaClient metaClient, HoodieSimpleBucketMetadata simpleBucketMetadata) throws IOException {
    String fileName = generateBucketVersion(metaClient);
    metaClient.getStorage().createImmutableFileInPath(
        new StoragePath(new StoragePath(metaClient.getMetaPath(), BUCKET_INFO), fileName),
        Option.of(simpleBucketMetadata.toJsonString().getBytes(StandardCharsets.UTF_8)));
    return fileName;
  }

  /**
   * Writes under a name the caller chooses; resolveWriteConflict uses it after deleting the old
   * file of that name.
   */
  public static void saveHoodieSimpleBucketMetaData(HoodieTableMetaClient metaClient, HoodieSimpleBucketMetadata simpleBucketMetadata, String fileName) throws IOException {
    metaClient.getStorage().createImmutableFileInPath(
        new StoragePath(new StoragePath(metaClient.getMetaPath(), BUCKET_INFO), fileName),
        Option.of(simpleBucketMetadata.toJsonString().getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Timestamp of the latest completed or compaction instant on the active timeline, of any action,
   * or SOLO_TIMESTAMP when there is none.
   */
  public static String generateBucketVersion(HoodieTableMetaClient metaClient) {
    return metaClient.getActiveTimeline().filterCompletedAndCompactionInstants().lastInstant().map(HoodieInstant::getTimestamp).orElse(SOLO_TIMESTAMP);
  }
}
