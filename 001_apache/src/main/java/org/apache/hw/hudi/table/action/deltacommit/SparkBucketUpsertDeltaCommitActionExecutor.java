/*
 * Writes a bucket-indexed upsert as a Spark delta commit, from either a record RDD or a row
 * Dataset depending on which constructor ran. Each record's bucket comes from the hash field and
 * its partition's current bucket count. The record is then tagged with that bucket's existing file
 * group, or with a newly named one. Tagging uses the cached latest slices when they cover every
 * bucket, and otherwise a per-partition mapping loaded lazily inside each task. The RDD path
 * shuffles records by bucket and writes through append handles, while the Dataset path buffers
 * rows in DataBucket objects that are flushed on a thread pool. After the write is defined,
 * execute moves the instant to inflight and passes the statuses to the base class for index update
 * and commit.
 */
package org.apache.hw.hudi.table.action.deltacommit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.huawei.bucket.HoodieBucketDecision;
import org.apache.huawei.bucket.HoodieBucketWriteCache;
import org.apache.huawei.bucket.HoodieSimpleBucketMetadata;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.client.common.HoodieSparkEngineContext;
import org.apache.hudi.common.data.HoodieData;
import org.apache.hudi.common.model.FileSlice;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieLogFile;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieRecordLocation;
import org.apache.hudi.common.model.HoodieRecordPayload;
import org.apache.hudi.common.model.HoodieSparkRecord;
import org.apache.hudi.common.model.WriteOperationType;
import org.apache.hudi.common.table.HoodieTableConfig;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.data.HoodieJavaRDD;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.index.HoodieIndexUtils;
import org.apache.hudi.index.bucket.BucketIdentifier;
import org.apache.hudi.index.bucket.HoodieSimpleBucketIndex;
import org.apache.hudi.io.BucketAppendHandle;
import org.apache.hudi.io.HoodieAppendHandle;
import org.apache.hudi.table.HoodieTable;
import org.apache.hudi.table.action.HoodieWriteMetadata;
import org.apache.hudi.table.action.commit.HoodieWriteHelper;
import org.apache.hudi.table.action.deltacommit.BaseSparkDeltaCommitActionExecutor;
import org.apache.hudi.table.action.deltacommit.SparkBucketAppendHelper;
import org.apache.hw.row.DataBucket;
import org.apache.spark.Partitioner;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

/**
 * Tasks read fields such as bucketFiles, indexKeyField and defaultBucketNum, so these travel with
 * the executor into Spark closures, while the two transient inputs are left out of Java
 * serialization.
 */
public class SparkBucketUpsertDeltaCommitActionExecutor<T extends HoodieRecordPayload<T>>
    extends BaseSparkDeltaCommitActionExecutor<T> {

  private static final Logger LOG = LoggerFactory.getLogger(SparkBucketUpsertDeltaCommitActionExecutor.class);

  /**
   * Null when built from a Dataset; the write path is chosen by testing dataset, not this field.
   */
  private final transient JavaRDD<HoodieRecord<T>> inputRecordsRDD;
  private final int bucketNum;
  final String indexKeyField;
  /**
   * Shuffle partition count on the RDD path, the larger of the bucket count and
   * hoodie.upsert.shuffle.parallelism (default 200): 16 buckets give 200 partitions, 512 buckets
   * give 512.
   */
  private final int partitionNum;
  final int defaultBucketNum;
  /**
   * Same formula as partitionNum; it is passed to the shuffle-key function so the keys it returns
   * can fit the partitioner's range.
   */
  final int shufflePartitionNum;
  private final boolean withSort;
  private HoodieSimpleBucketMetadata bucketMetadata;
  private final transient Dataset<Row> dataset;
  /**
   * Latest file slice per partition path and bucket id, filled from the table's bucket write cache
   * when one exists; empty otherwise, which sends all tagging through the loaded mapping.
   */
  private Map<String, Map<Integer, FileSlice>> bucketFiles = new HashMap<>();

  public SparkBucketUpsertDeltaCommitActionExecutor(HoodieSparkEngineContext context,
                                                    HoodieWriteConfig config, HoodieTable table,
                                                    String instantTime, HoodieData<HoodieRecord<T>> inputRecordsRDD) {
    super(context, config, table, instantTime, WriteOperationType.UPSERT);
    this.inputRecordsRDD = HoodieJavaRDD.getJavaRDD(inputRecordsRDD);
    this.bucketNum = config.getBucketIndexNumBuckets();
    this.dataset = null;
    this.indexKeyField = config.getBucketIndexHashField();
    this.withSort = config.getBucketWriteSupportSort();
    defaultBucketNum = config.getBucketIndexNumBuckets();
    // A non-numeric parallelism value makes Integer.valueOf throw NumberFormatException, so
    // construction fails.
    shufflePartitionNum = Math.max(defaultBucketNum, Integer.valueOf(config.getProps(true).getString("hoodie.upsert.shuffle.parallelism", "200")));
    this.partitionNum = Math.max(this.bucketNum, Integer.valueOf(config.getProps(true).getString("hoodie.upsert.shuffle.parallelism", "200")));
    // This metadata feeds HoodieBucketDecision, which supplies per-partition bucket counts that
    // may differ from the configured default.
    this.bucketMetadata = HoodieBucketDecision.getHoodieSimpleBucketMetaData(table.getMetaClient());
    if (table.getHoodieBucketWriteCacheOption().isPresent()) {
      setFileSlices(((HoodieBucketWriteCache) table.getHoodieBucketWriteCacheOption().get()).getLatestBucketFiles());
    }
  }

  /**
   * Groups slices by partition path and by the bucket id parsed from each file id; when two slices
   * share a partition and bucket, the later one replaces the earlier.
   */
  private void setFileSlices(List<FileSlice> fileSlices) {
    fileSlices.stream().forEach(e -> {
      String p = e.getPartitionPath();
      int bucketNum = BucketIdentifier.bucketIdFromFileId(e.getFileId());
      Map<Integer, FileSlice> fileSliceMap = bucketFiles.containsKey(p) ? bucketFiles.get(p) : new HashMap<>();
      fileSliceMap.put(bucketNum, e);
      bucketFiles.put(p, fileSliceMap);
    });
  }

  public SparkBucketUpsertDeltaCommitActionExecutor(HoodieSparkEngineContext context,
                                                    HoodieWriteConfig config, HoodieTable table,
                                                    String instantTime, Dataset<Row> dataSet) {
    super(context, config, table, instantTime, WriteOperationType.UPSERT);
    this.dataset = dataSet;
    // With this left null and dataset set, execute(inputRecords) takes the LSM path.
    this.inputRecordsRDD = null;
    this.bucketNum = config.getBucketIndexNumBuckets();
    this.indexKeyField = config.getBucketIndexHashField();
    // On the Dataset path, sorting follows the table's LSM-style setting rather than the write
    // config. The write path itself follows which input was given.
    this.withSort = table.getMetaClient().getTableConfig().isEnableLsmStyle();
    defaultBucketNum = config.getBucketIndexNumBuckets();
    shufflePartitionNum = Math.max(defaultBucketNum, Integer.valueOf(config.getProps(true).getString("hoodie.upsert.shuffle.parallelism", "200")));
    this.partitionNum = Math.max(this.bucketNum, Integer.valueOf(config.getProps(true).getString("hoodie.upsert.shuffle.parallelism", "200")));
    this.bucketMetadata = HoodieBucketDecision.getHoodieSimpleBucketMetaData(table.getMetaClient());
    if (table.getHoodieBucketWriteCacheOption().isPresent()) {
      setFileSlices(((HoodieBucketWriteCache) table.getHoodieBucketWriteCacheOption().get()).getLatestBucketFiles());
    }
  }

  /**
   * Delegates to the write helper with combining off and a parallelism of at least 1, where a
   * configured 0 becomes 1; this executor is passed along so the helper can call
   * execute(inputRecords).
   */
  @Override
  public HoodieWriteMetadata<HoodieData<WriteStatus>> execute() {
    return HoodieWriteHelper.newInstance().write(instantTime, HoodieJavaRDD.of(this.inputRecordsRDD), context, table,
        false, config.getUpsertShuffleParallelism() == 0
            ? 1 : config.getUpsertShuffleParallelism(), this, WriteOperationType.INSERT_PREPPED);
  }

  /**
   * The records passed in are never read, because the path depends only on which input was given
   * at construction. The status RDD is only defined here and Spark evaluates it lazily, so actual
   * writing happens when an action runs on it.
   */
  @Override
  public HoodieWriteMetadata<HoodieData<WriteStatus>> execute(HoodieData<HoodieRecord<T>> inputRecords) {
    LOG.info("start execute bucket write");
    context.setJobStatus(this.getClass().getSimpleName(), "Doing partition and writing data");
    HoodieData<WriteStatus> writeStatuses = dataset != null ? internalLsmWrite() : internalWrite();
    this.table.getActiveTimeline().transitionRequestedToInflight("deltacommit", instantTime);
    HoodieWriteMetadata<HoodieData<WriteStatus>> result = new HoodieWriteMetadata();
    this.updateIndexAndCommitIfNeeded(writeStatuses, result);
    LOG.info("bucket write end");
    return result;
  }

  /**
   * Closes every non-empty bucket in parallel on the given pool and waits for all of them. The
   * entry set is copied first, so removing flushed entries from the live map does not disturb the
   * stream; empty buckets are left in the map.
   */
  public static List<WriteStatus> flushBuckets(Map<String, DataBucket> buckets, ExecutorService writeTaskExecutor) {
    List<CompletableFuture<List<WriteStatus>>> futures =
        new ArrayList<>(buckets.entrySet()).stream().filter(entry -> {
          return !entry.getValue().isEmpty();
        }).map((entry) -> {
          DataBucket bt = entry.getValue();
          buckets.remove(entry.getKey());
          // Each chain starts from an already completed empty list, so the previous statuses
          // appended below add nothing; the list returned by close() must be mutable for addAll.
          CompletableFuture<List<WriteStatus>> previousWriteTask = CompletableFuture.completedFuture(Collections.emptyList());
          return previousWriteTask.thenApplyAsync((previousWriteStatus) -> {
            List<WriteStatus> writeStatus = bt.close();
            writeStatus.addAll(previousWriteStatus);
            return writeStatus;
          }, writeTaskExecutor);
        }).collect(Collectors.toList());

    // join blocks until each close ends and rethrows a close failure wrapped in
    // CompletionException, which fails the calling task.
    return futures.stream().map(CompletableFuture::join).flatMap(Collection::stream).collect(Collectors.toList());
  }
  /**
   * Returns the record tagged with its bucket's location, plus the slice to write into; the slice
   * is null when a new file group is started. Values in partitionPathFileIDList are ((slice,
   * fileId), instantTime), and this method mutates that map by loading a partition on first sight
   * and registering new file ids.
   */
  public static Pair<HoodieRecord, FileSlice> tagWithLocation(HoodieSparkRecord record, Map<String,
      Map<Integer, Pair<Pair<FileSlice, String>, String>>> partitionPathFileIDList,
      String partitionPath, int bucketId, String instantTime, Map<String,
      Map<Integer, FileSlice>> bucketFiles, Integer currentBucketNum, HoodieTable table) {
    FileSlice fileSlice = null;
    HoodieRecord recordWithLocation;
    // The cache is trusted only when its slice count for the partition equals the current bucket
    // count; after a partition grows from 8 to 16 buckets, a cache holding 8 slices is bypassed
    // and the mapping is loaded instead.
    if (bucketFiles.containsKey(partitionPath) && bucketFiles.get(partitionPath).size() == currentBucketNum) {
      Map<Integer, FileSlice> fileSliceMap = bucketFiles.get(partitionPath);
      fileSlice = fileSliceMap.get(bucketId);
      recordWithLocation = HoodieIndexUtils.tagAsNewRecordIfNeeded(record, Option.of(
          new HoodieRecordLocation(fileSlice.getBaseInstantTime(), fileSlice.getFileId())));
    } else {
      // Loaded at most once per partition per map, so a task reads each partition's file groups
      // only once.
      if (!partitionPathFileIDList.containsKey(partitionPath)) {
        partitionPathFileIDList.put(partitionPath,
            HoodieSimpleBucketIndex.loadAllPartitionBucketFileSliceMapping(table, partitionPath));
      }
      if (partitionPathFileIDList.get(partitionPath).containsKey(bucketId)) {
        Pair<Pair<FileSlice, String>, String> fileInfo = partitionPathFileIDList.get(partitionPath).get(bucketId);
        // The location instant is the outer pair's right side and the file id is the inner pair's
        // right side.
        recordWithLocation = HoodieIndexUtils.tagAsNewRecordIfNeeded(record,
            Option.of(new HoodieRecordLocation(fileInfo.getRight(), fileInfo.getLeft().getRight())));
        fileSlice = (FileSlice) fileInfo.getLeft().getLeft();
      } else {
        // No file group exists for this bucket yet, so a fresh file id is registered with an empty
        // slice based at this instant; later records of the same bucket in this map then find it
        // as existing, while this first record returns a null slice.
        String fileId = BucketIdentifier.newBucketFileIdPrefix(bucketId);
        Map<Integer, Pair<Pair<FileSlice, String>, String>> fileIdList = partitionPathFileIDList.get(partitionPath);
        fileIdList.put(bucketId, Pair.of(Pair.of(new FileSlice(partitionPath, instantTime, fileId), fileId), instantTime));
        partitionPathFileIDList.put(partitionPath, fileIdList);
        recordWithLocation = HoodieIndexUtils.tagAsNewRecordIfNeeded(record,
            Option.of(new HoodieRecordLocation(instantTime, fileId)));
      }
    }
    return Pair.of(recordWithLocation, fileSlice);
  }

  /**
   * Writes the Dataset's rows as InternalRow without converting them to external Row objects. The
   * precombine field must exist in the schema, since fieldIndex throws IllegalArgumentException
   * otherwise.
   */
  private HoodieData<WriteStatus> internalLsmWrite() {
    final HoodieBucketDecision hoodieBucketDecision =
        new HoodieBucketDecision(this.table.getMetaClient().getBasePath(),
            table.getMetaClient().getStorage(), bucketMetadata);
    StructType type = dataset.schema();
    String precombineField = config.getString(HoodieTableConfig.PRECOMBINE_FIELD);
    int precombineIndex = type.fieldIndex(precombineField);
    DataType precombineType = type.fields()[precombineIndex].dataType();

    JavaRDD<WriteStatus> rdd = dataset.queryExecution().toRdd().toJavaRDD()
        .mapPartitions((FlatMapFunction<Iterator<InternalRow>, WriteStatus>)
            (Iterator<InternalRow> recordIter) -> {
              // Per-task state consists of the partition mapping, open buckets keyed
              // partition:bucketId, the collected statuses and a pool sized by
              // LSM_STYLE_WRITE_THREADS; none of it is shared across tasks.
              Map<String, Map<Integer, Pair<Pair<FileSlice, String>, String>>> partitionPathFileIDList = new HashMap<>();

              Map<String, DataBucket> buckets = new HashMap<>();
              List<WriteStatus> finalWriteStatus = new ArrayList<>();
              ExecutorService writeTaskExecutor = Executors.newFixedThreadPool(config.getIntOrDefault(HoodieWriteConfig.LSM_STYLE_WRITE_THREADS));
              try {
                while (recordIter.hasNext()) {
                  InternalRow internalRow = recordIter.next();
                  // A null ordering value fails the whole task, and the message names the record
                  // key.
                  Object orderingVal = internalRow.get(precombineIndex, precombineType);
                  if (null == orderingVal) {
                    String key = internalRow.getString(HoodieRecord.HOODIE_META_COLUMNS.indexOf(HoodieRecord.RECORD_KEY_METADATA_FIELD));
                    throw new HoodieException("Ordering value is null for record, primary key is: " + key);
                  }

                  // Partition path and record key are read at their positions within
                  // HOODIE_META_COLUMNS, so rows must begin with the meta columns in that order.
                  String partitionPath = internalRow.getString(HoodieRecord.HOODIE_META_COLUMNS.indexOf(HoodieRecord.PARTITION_PATH_METADATA_FIELD));
                  String key = internalRow.getString(HoodieRecord.HOODIE_META_COLUMNS.indexOf(HoodieRecord.RECORD_KEY_METADATA_FIELD));
                  HoodieSparkRecord record = new HoodieSparkRecord(new HoodieKey(key, partitionPath), internalRow, type, false);
                  // Bucket counts can differ by partition, so the bucket id is computed against
                  // this partition's count rather than the configured default.
                  Integer currentBucketNum = hoodieBucketDecision.getBucketNum(partitionPath, defaultBucketNum);
                  int bucketId = BucketIdentifier.getBucketId(record, this.indexKeyField, currentBucketNum);
                  // Preloading means tagWithLocation always finds the mapping present; it is
                  // loaded even when the cached slices end up being used for this partition.
                  if (!partitionPathFileIDList.containsKey(partitionPath)) {
                    partitionPathFileIDList.put(partitionPath,
                        HoodieSimpleBucketIndex.loadAllPartitionBucketFileSliceMapping(this.table, partitionPath));
                  }
                  Pair<HoodieRecord, FileSlice> tagRes = tagWithLocation(record, partitionPathFileIDList,
                      partitionPath, bucketId, instantTime, bucketFiles, currentBucketNum, table);
                  // A bucket is created from the first record with its key, using that record's
                  // tagged file id and slice; later records with the same key reuse it.
                  DataBucket bucket = buckets.computeIfAbsent(partitionPath + ":" + bucketId,
                      k -> createBucket(String.valueOf(bucketId), tagRes.getKey(), instantTime, table, Option.ofNullable(tagRes.getValue())));
                  // add returns true when the bucket asks for a flush, and the flush then covers
                  // every non-empty open bucket, not just this one.
                  boolean requiresFlushBucket = bucket.add(record);
                  if (requiresFlushBucket) {
                    // Dynamic buckets flush first and then update the mapping from the returned
                    // statuses; the other branch updates the mapping from the buckets before
                    // flushing.
                    if (config.isDynamicBucketEnabled()) {
                      List<WriteStatus> res = flushBuckets(buckets, writeTaskExecutor);
                      finalWriteStatus.addAll(res);
                      // register the log files just written so later buckets of the same file group append after them
                      res.stream().collect(Collectors.groupingBy(f -> Pair.of(f.getPartitionPath(), f.getFileId())))
                          .entrySet().stream().forEach(f -> {
                            Map<Integer, Pair<Pair<FileSlice, String>, String>> fileIdList = partitionPathFileIDList.get(f.getKey().getKey());
                            // The bucket id is parsed back from the status file id to find the
                            // mapping entry; re-putting the pair stamps it with this instant,
                            // which later tagging uses as the location instant.
                            int kid = BucketIdentifier.bucketIdFromFileId(f.getKey().getRight());
                            FileSlice fileSlice = fileIdList.get(kid).getLeft().getLeft();
                            Set<String> logNames = fileSlice.getLogFiles().map(x -> x.getFileName()).collect(Collectors.toSet());
                            f.getValue().stream().map(x -> extractLogName(x.getStat().getPath())).filter(x -> !logNames.contains(x))
                                .forEach(x -> fileSlice.addLogFile(new HoodieLogFile(x)));
                            fileIdList.put(kid, Pair.of(Pair.of(fileSlice, fileSlice.getFileId()), instantTime));
                          });
                    } else {
                      // Each open bucket's write slice replaces the mapping entry for its bucket
                      // id, stamped with this instant, so later records of that bucket tag against
                      // the slice just written; this includes empty buckets, which flushBuckets
                      // leaves in place.
                      for (DataBucket dataBucket : buckets.values()) {
                        FileSlice fs = dataBucket.getWriteFileSlice();
                        String partition = fs.getPartitionPath();
                        Map<Integer, Pair<Pair<FileSlice, String>, String>> fileIdList = partitionPathFileIDList.get(partition);
                        fileIdList.put(Integer.valueOf(dataBucket.getBucketId()), Pair.of(Pair.of(fs, fs.getFileId()), instantTime));
                      }
                      finalWriteStatus.addAll(flushBuckets(buckets, writeTaskExecutor));
                    }
                  }
                }
                // Rows still buffered when the input ends are written here, so no non-empty bucket
                // is left unflushed.
                if (!buckets.isEmpty()) {
                  finalWriteStatus.addAll(flushBuckets(buckets, writeTaskExecutor));
                }
              } finally {
                // Each flush task has already been joined by this point, so shutdown only stops
                // the pool's threads, and it also runs when a row throws.
                writeTaskExecutor.shutdown();
              }
              return finalWriteStatus.iterator();
            });
    return HoodieJavaRDD.of(rdd);
  }

  /**
   * Returns the text after the last slash: "a/b/c.log" gives "c.log", and a path with no slash is
   * returned whole.
   */
  private static String extractLogName(String writeStr) {
    String[] splits = writeStr.split("\\/");
    return splits[splits.length - 1];
  }

  /**
   * The record must already be tagged, because the file id comes from its current location; the
   * bucket takes the record's partition path.
   */
  protected static DataBucket createBucket(String bucketID, HoodieRecord record, String instantTime, HoodieTable table, Option<FileSlice> fileSlice) {
    return new DataBucket(bucketID, table.getConfig(), instantTime, table, record.getPartitionPath(), record.getCurrentLocation().getFileId(), fileSlice);
  }


  /**
   * Shuffles records so each bucket's records meet in one task, then tags them and writes each one
   * through an append handle obtained from SparkBucketAppendHelper, whose close returns the task's
   * statuses.
   */
  private HoodieData<WriteStatus> internalWrite() {
    final HoodieBucketDecision hoodieBucketDecision =
        new HoodieBucketDecision(this.table.getMetaClient().getBasePath(),
            table.getMetaClient().getStorage(), bucketMetadata);
    // Keys are computed inside a lazy iterator, so records stream through the map without being
    // buffered.
    JavaPairRDD<Integer, HoodieRecord<T>> pairRDD = inputRecordsRDD.mapPartitionsToPair(
        (PairFlatMapFunction<Iterator<HoodieRecord<T>>, Integer, HoodieRecord<T>>) iter -> new Iterator<Tuple2<Integer,
            HoodieRecord<T>>>() {
          @Override
          public boolean hasNext() {
            return iter.hasNext();
          }

          @Override
          public Tuple2<Integer, HoodieRecord<T>> next() {
            HoodieRecord hoodieRecord = iter.next();
            String partition = hoodieRecord.getPartitionPath();
            // The returned key is used directly as the target partition index, so it must fall in
            // the range 0 to partitionNum - 1.
            int key = hoodieBucketDecision.getHashShuffleKey(partition, hoodieRecord.getRecordKey(),
                indexKeyField, defaultBucketNum, shufflePartitionNum);
            return new Tuple2<>(key, hoodieRecord);
          }
        });
    JavaPairRDD<Integer, HoodieRecord<T>> prepareRdd = pairRDD.partitionBy(getPartitioner());
    // Shuffle keys are dropped after partitioning; only the records move on to writing.
    JavaRDD<WriteStatus> partitionWriteRes = prepareRdd.map((Function<Tuple2<Integer, HoodieRecord<T>>, HoodieRecord<T>>)
            tuple -> tuple._2())
        .mapPartitions((FlatMapFunction<Iterator<HoodieRecord<T>>, WriteStatus>) recordIter -> {
          // The mapping is per task and grows as partitions appear; tagging below follows the same
          // steps as tagWithLocation, without the LSM path's preload.
          Map<String, Map<Integer, Pair<Pair<FileSlice, String>, String>>> partitionPathFileIDList = new HashMap<>();
          SparkBucketAppendHelper sparkBucketAppendHelper = new SparkBucketAppendHelper(
              table, instantTime, taskContextSupplier, config);
          while (recordIter.hasNext()) {
            HoodieRecord record = recordIter.next();
            String partitionPath = record.getPartitionPath();
            Integer currentBucketNum = hoodieBucketDecision.getBucketNum(partitionPath, defaultBucketNum);
            int bucketId = BucketIdentifier.getBucketId(record, this.indexKeyField, currentBucketNum);
            FileSlice fileSlice = null;
            HoodieRecord recordWithLocation;
            if (bucketFiles.containsKey(partitionPath) && bucketFiles.get(partitionPath).size() == currentBucketNum) {
              Map<Integer, FileSlice> fileSliceMap = bucketFiles.get(partitionPath);
              fileSlice = fileSliceMap.get(bucketId);
              recordWithLocation = HoodieIndexUtils.tagAsNewRecordIfNeeded(record, Option.of(
                  new HoodieRecordLocation(fileSlice.getBaseInstantTime(), fileSlice.getFileId())));
            } else {
              if (!partitionPathFileIDList.containsKey(partitionPath)) {
                partitionPathFileIDList.put(partitionPath,
                    HoodieSimpleBucketIndex.loadAllPartitionBucketFileSliceMapping(this.table, partitionPath));
              }
              if (partitionPathFileIDList.get(partitionPath).containsKey(bucketId)) {
                Pair<Pair<FileSlice, String>, String> fileInfo = partitionPathFileIDList.get(partitionPath).get(bucketId);
                recordWithLocation = HoodieIndexUtils.tagAsNewRecordIfNeeded(record,
                    Option.of(new HoodieRecordLocation(fileInfo.getRight(), fileInfo.getLeft().getRight())));
                fileSlice = (FileSlice) fileInfo.getLeft().getLeft();
              } else {
                // The slice for a new file group stays null, so the helper receives an empty
                // Option for it.
                String fileId = BucketIdentifier.newBucketFileIdPrefix(bucketId);
                Map<Integer, Pair<Pair<FileSlice, String>, String>> fileIdList = partitionPathFileIDList.get(partitionPath);
                fileIdList.put(bucketId, Pair.of(Pair.of(new FileSlice(partitionPath, instantTime, fileId), fileId), instantTime));
                partitionPathFileIDList.put(partitionPath, fileIdList);
                recordWithLocation = HoodieIndexUtils.tagAsNewRecordIfNeeded(record,
                    Option.of(new HoodieRecordLocation(instantTime, fileId)));
              }
            }
            BucketAppendHandle appendHandle = sparkBucketAppendHelper.getBucketAppendCreateHandle(partitionPath,
                bucketId, recordWithLocation.getCurrentLocation().getFileId(), Option.ofNullable(fileSlice));
            appendHandle.writeRecord(recordWithLocation);
          }
          // close runs once after every record is written and produces this task's write statuses.
          return sparkBucketAppendHelper.close();
        });
    return HoodieJavaRDD.of(partitionWriteRes);
  }

  /**
   * Identity partitioner over partitionNum partitions: with 200 partitions, key 37 lands in
   * partition 37.
   */
  private Partitioner getPartitioner() {
    return new Partitioner() {
      @Override
      public int numPartitions() {
        return partitionNum;
      }

      // the shuffle key already is the target partition index
      @Override
      public int getPartition(Object key) {
        return (int) key;
      }
    };
  }

  /**
   * Writes all records to one existing file group with a single append handle; doAppend consumes
   * the iterator before close gathers the statuses, which are returned as one list.
   */
  @Override
  public Iterator<List<WriteStatus>> handleUpdate(String partitionPath, String fileId, Iterator<HoodieRecord<T>> recordItr) throws IOException {
    LOG.info("Merging updates for commit " + instantTime + " for file " + fileId);
    HoodieAppendHandle appendHandle = new HoodieAppendHandle(config, instantTime, table, partitionPath, fileId, recordItr,
        taskContextSupplier, Option.empty());
    appendHandle.doAppend();
    return Collections.<List<WriteStatus>>singletonList(appendHandle.close()).iterator();
  }

}
