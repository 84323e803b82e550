/*
 * Writes upsert records into a bucket-indexed table as a delta commit by hashing each record to a
 * bucket, finding the file group for that bucket, and appending the record to that file group's
 * log. It accepts two input shapes. A row Dataset is buffered in per-bucket DataBucket objects,
 * which are flushed on a thread pool. A record RDD is shuffled by a hash key into a fixed number
 * of Spark partitions and written through append handles. Both paths resolve a bucket's file slice
 * in the same order: first from bucketFiles (filled from the table's write cache), then from a
 * per-task listing of the partition, and otherwise by creating a new file id; execute then marks
 * the instant inflight and passes the statuses to updateIndexAndCommitIfNeeded.
 */
package org.apache.hw.hudi.table.action.deltacommit;

import java.io.IOException;
import java.io.Serializable;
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
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.data.HoodieJavaRDD;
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
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

/**
 * The Spark closures below read fields such as bucketFiles, defaultBucketNum and indexKeyField, so
 * the instance is serialized into tasks; the transient keyword keeps the input RDD and Dataset out
 * of that serialization.
 */
public class SparkBucketUpsertDeltaCommitActionExecutor<T extends HoodieRecordPayload<T>>
    extends BaseSparkDeltaCommitActionExecutor<T> {
  private static final Logger LOG = LoggerFactory.getLogger(SparkBucketUpsertDeltaCommitActionExecutor.class);
  private final transient JavaRDD<HoodieRecord<T>> inputRecordsRDD;
  private final int bucketNum;
  private final String indexKeyField;
  /**
   * Computed exactly as shufflePartitionNum, so the partitioner's partition count matches the
   * range of the shuffle keys.
   */
  private final int partitionNum;
  private final int defaultBucketNum;
  /**
   * Never below the bucket count, e.g. 16 buckets with parallelism 200 gives 200, and 512 buckets
   * gives 512; it bounds the keys produced by getHashShuffleKey.
   */
  private final int shufflePartitionNum;
  private final boolean withSort;
  /**
   * Passed to each HoodieBucketDecision, which the write paths ask for a partition's bucket count.
   */
  private HoodieSimpleBucketMetadata bucketMetadata;
  private final transient Dataset<Row> dataset;
  /**
   * Maps partition path to bucket id to the latest file slice from the write cache. It stays empty
   * when the table has no cache, and it is used for a partition only when its entry count equals
   * that partition's bucket count.
   */
  private Map<String, Map<Integer, FileSlice>> bucketFiles = new HashMap<>();

  /**
   * Record-RDD constructor; because it leaves dataset null, execute takes the internalWrite path.
   */
  public SparkBucketUpsertDeltaCommitActionExecutor(HoodieSparkEngineContext context, HoodieWriteConfig config,
                                                    HoodieTable table, String instantTime, HoodieData<HoodieRecord<T>> inputRecordsRDD) {
    super(context, config, table, instantTime, WriteOperationType.UPSERT);
    this.inputRecordsRDD = HoodieJavaRDD.getJavaRDD(inputRecordsRDD);
    this.bucketNum = config.getBucketIndexNumBuckets();
    this.dataset = null;
    this.indexKeyField = config.getBucketIndexHashField();
    this.withSort = config.getBucketWriteSupportSort();
    this.defaultBucketNum = config.getBucketIndexNumBuckets();
    // The parallelism property is parsed with Integer.valueOf, so a non-numeric value throws
    // NumberFormatException during construction.
    this.shufflePartitionNum = Math.max(this.defaultBucketNum, Integer.valueOf(config.getProps(true)
            .getString("hoodie.upsert.shuffle.parallelism", "200")));
    this.partitionNum = Math.max(this.bucketNum, Integer.valueOf(config.getProps(true)
      .getString("hoodie.upsert.shuffle.parallelism", "200")));
    this.bucketMetadata = HoodieBucketDecision.getHoodieSimpleBucketMetaData(table.getMetaClient());
    // Seeds bucketFiles so that partitions fully covered by the cache skip the file listing during
    // the write.
    if (table.getHoodieBucketWriteCacheOption().isPresent()) {
      setFileSlices(((HoodieBucketWriteCache) table.getHoodieBucketWriteCacheOption().get()).getLatestBucketFiles());
    }
  }

  /**
   * Dataset constructor; because it leaves inputRecordsRDD null, execute takes internalLsmWrite,
   * and sorting follows the table's LSM-style flag instead of a write-config setting.
   */
  public SparkBucketUpsertDeltaCommitActionExecutor(HoodieSparkEngineContext context, HoodieWriteConfig config,
                                                    HoodieTable table, String instantTime, Dataset<Row> dataSet) {
    super(context, config, table, instantTime, WriteOperationType.UPSERT);
    this.dataset = dataSet;
    this.inputRecordsRDD = null;
    this.bucketNum = config.getBucketIndexNumBuckets();
    this.indexKeyField = config.getBucketIndexHashField();
    this.withSort = table.getMetaClient().getTableConfig().isEnableLsmStyle();
    this.defaultBucketNum = config.getBucketIndexNumBuckets();
    this.shufflePartitionNum = Math.max(this.defaultBucketNum, Integer.valueOf(config.getProps(true)
            .getString("hoodie.upsert.shuffle.parallelism", "200")));
    this.partitionNum = Math.max(this.bucketNum, Integer.valueOf(config.getProps(true)
            .getString("hoodie.upsert.shuffle.parallelism", "200")));
    this.bucketMetadata = HoodieBucketDecision.getHoodieSimpleBucketMetaData(table.getMetaClient());
    if (table.getHoodieBucketWriteCacheOption().isPresent()) {
      setFileSlices(((HoodieBucketWriteCache) table.getHoodieBucketWriteCacheOption().get()).getLatestBucketFiles());
    }
  }

  /**
   * Hands the constructor's RDD and this executor to HoodieWriteHelper. A configured upsert
   * parallelism of 0 is replaced with 1.
   */
  @Override
  public HoodieWriteMetadata<HoodieData<WriteStatus>> execute() {
    return HoodieWriteHelper.newInstance().write(instantTime, HoodieJavaRDD.of(inputRecordsRDD), context, table,
        false, config.getUpsertShuffleParallelism() == 0 ? 1 :
            config.getUpsertShuffleParallelism(), this, WriteOperationType.INSERT_PREPPED);
  }

  /**
   * Groups slices by partition and then by the bucket id parsed from the file id; a later slice
   * with the same partition and bucket id replaces an earlier one.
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

  /**
   * The records come from the constructor's RDD or Dataset, not from the inputRecords argument.
   */
  @Override
  public HoodieWriteMetadata<HoodieData<WriteStatus>> execute(HoodieData<HoodieRecord<T>> inputRecords) {
    LOG.info("start execute bucket write");
    context.setJobStatus(this.getClass().getSimpleName(), "Doing partition and writing data");
    // LSM mode needs the dataset, and the other mode needs the record RDD. Each constructor fills
    // only one, so the mode follows the input that was given.
    HoodieData<WriteStatus> writeStatuses =
      dataset != null ? internalLsmWrite() : internalWrite();
    // The RDD built above is lazy, so no write task has run yet when the instant becomes inflight;
    // the tasks run when a Spark action consumes the statuses.
    table.getActiveTimeline().transitionRequestedToInflight("deltacommit", instantTime);
    HoodieWriteMetadata<HoodieData<WriteStatus>> result = new HoodieWriteMetadata<>();
    updateIndexAndCommitIfNeeded(writeStatuses, result);
    LOG.info("bucket write end");
    return result;
  }

  /**
   * Snapshots the bucket values, removes every non-empty bucket from the map, and closes each one
   * asynchronously on the given executor. It then joins all of them and concatenates their
   * statuses in snapshot order. Empty buckets stay in the map. A failed close surfaces from join
   * as a CompletionException.
   */
  public static List<WriteStatus> flushBuckets(Map<String, DataBucket> buckets,
      ExecutorService writeTaskExecutor) {
    List<CompletableFuture<List<WriteStatus>>> futures = new ArrayList<>(buckets.values()).stream()
        .filter(bt -> !bt.isEmpty())
        .map(bt -> {
          // The bucket is removed by value, so this does not depend on how the map is keyed.
          buckets.values().remove(bt);
          // This future is always already completed with an empty list, so the addAll below adds
          // nothing; close() must still return a modifiable list because addAll is called on it.
          CompletableFuture<List<WriteStatus>> previousWriteTask = CompletableFuture.completedFuture(Collections.emptyList());
          return previousWriteTask.thenApplyAsync(previousWriteStatus -> {
            List<WriteStatus> bucketWriteStatus = bt.close();
            bucketWriteStatus.addAll(previousWriteStatus);
            return bucketWriteStatus;
          }, writeTaskExecutor); // buckets are closed concurrently on the write executor
        }).collect(Collectors.toList());
    return futures.stream().map(CompletableFuture::join)
        .flatMap(Collection::stream).collect(Collectors.toList());
  }

  /**
   * Resolves a record's file location in three cases. If the cache holds all buckets of the
   * partition (e.g. 4 slices for 4 buckets), the cached slice's base instant and file id are used.
   * Otherwise the partition listing is loaded once per map and an existing file is reused. If no
   * file exists, a new file id is created with the current instant. Returns the tagged record and
   * its slice, or a null slice for a new file.
   */
  public static Pair<HoodieRecord, FileSlice> tagWithLocation(HoodieSparkRecord record,
                                                              Map<String, Map<Integer, Pair<Pair<FileSlice, String>, String>>> partitionPathFileIDList,
                                                              String partitionPath, int bucketId, String instantTime,
                                                              Map<String, Map<Integer, FileSlice>> bucketFiles,
                                                              Integer currentBucketNum, HoodieTable table) {
    FileSlice fileSlice = null;
    HoodieRecord recordWithLocation;
    if (bucketFiles.containsKey(partitionPath) && bucketFiles.get(partitionPath).size() == currentBucketNum) {
      Map<Integer, FileSlice> fileSliceMap = bucketFiles.get(partitionPath);
      fileSlice = fileSliceMap.get(bucketId);
      recordWithLocation = HoodieIndexUtils.tagAsNewRecordIfNeeded(
              record,
              Option.of(new HoodieRecordLocation(fileSlice.getBaseInstantTime(), fileSlice.getFileId())));
    } else {
      // The listing is cached in the caller's map, so each partition is listed at most once per
      // task.
      if (!partitionPathFileIDList.containsKey(partitionPath)) {
        partitionPathFileIDList.put(partitionPath,
                HoodieSimpleBucketIndex.loadAllPartitionBucketFileSliceMapping(table, partitionPath));
      }
      if (partitionPathFileIDList.get(partitionPath).containsKey(bucketId)) {
        // Entry layout is ((slice, fileId), instant); the location pairs the instant with the file
        // id.
        Pair<Pair<FileSlice, String>, String> fileInfo = partitionPathFileIDList.get(partitionPath).get(bucketId);
        recordWithLocation = HoodieIndexUtils.tagAsNewRecordIfNeeded(
                record,
                Option.of(new HoodieRecordLocation(fileInfo.getRight(), fileInfo.getLeft().getRight())));
        fileSlice = fileInfo.getLeft().getLeft();
      } else {
        String fileId = BucketIdentifier.newBucketFileIdPrefix(bucketId);
        Map<Integer, Pair<Pair<FileSlice, String>, String>> fileIdList =
                partitionPathFileIDList.get(partitionPath);
        // Registering the new file lets later records of the same bucket take the existing-file
        // branch and land in the same file group instead of getting another new id.
        fileIdList.put(bucketId, Pair.of(Pair.of(new FileSlice(partitionPath, instantTime, fileId), fileId), instantTime));
        partitionPathFileIDList.put(partitionPath, fileIdList);
        recordWithLocation = HoodieIndexUtils.tagAsNewRecordIfNeeded(
                record,
                Option.of(new HoodieRecordLocation(instantTime, fileId)));
      }
    }
    return Pair.of(recordWithLocation, fileSlice);
  }

  /**
   * Each Spark partition turns rows into HoodieSparkRecords, tags them, and buffers them by
   * partition and bucket. Whenever a bucket reports it needs flushing, every buffered bucket is
   * written. A final flush writes whatever remains at the end of the partition.
   */
  private HoodieData<WriteStatus> internalLsmWrite() {
    HoodieBucketDecision hoodieBucketDecision = new HoodieBucketDecision(
              table.getMetaClient().getBasePath(), table.getMetaClient().getStorage(), bucketMetadata);
    StructType type = dataset.schema();
    JavaRDD<WriteStatus> rdd = dataset.queryExecution().toRdd().toJavaRDD().mapPartitions(
            (FlatMapFunction<Iterator<InternalRow>, WriteStatus> & Serializable) recordIter -> {
              Map<String, Map<Integer, Pair<Pair<FileSlice, String>, String>>> partitionPathFileIDList = new HashMap<>();
              Map<String, DataBucket> buckets = new HashMap<>();
              // A separate pool is created per Spark partition and shut down in the finally block
              // below, even if writing fails.
              ExecutorService writeTaskExecutor = Executors.newFixedThreadPool(
                (int) config.getIntOrDefault(HoodieWriteConfig.LSM_STYLE_WRITE_THREADS));
              List<WriteStatus> finalWriteStatus = new ArrayList<>();
              try {
              while (recordIter.hasNext()) {
                InternalRow internalRow = recordIter.next();
                // The partition path and record key are read at their indexes in
                // HOODIE_META_COLUMNS, so incoming rows must carry those meta columns at those
                // positions.
                String partitionPath = internalRow.getString(HoodieRecord.HOODIE_META_COLUMNS
                    .indexOf(HoodieRecord.PARTITION_PATH_METADATA_FIELD));
                String key = internalRow.getString(HoodieRecord.HOODIE_META_COLUMNS
                    .indexOf(HoodieRecord.RECORD_KEY_METADATA_FIELD));
                HoodieSparkRecord record = new HoodieSparkRecord(new HoodieKey(key, partitionPath), internalRow, type,
                        false);

                // Each partition can have its own bucket count, with the configured count as the
                // fallback.
                Integer currentBucketNum = hoodieBucketDecision.getBucketNum(partitionPath, defaultBucketNum);
                int bucketId = BucketIdentifier.getBucketId(record, indexKeyField, currentBucketNum);
                Pair<HoodieRecord, FileSlice> tagRes = tagWithLocation(record, partitionPathFileIDList, partitionPath,
                        bucketId, instantTime, bucketFiles, currentBucketNum, table);
                // The bucket is keyed by partition path and bucket id, so rows from different
                // partitions with the same bucket id go to separate buckets.
                DataBucket bucket = buckets.computeIfAbsent(partitionPath + "/" + bucketId,
                        k -> createBucket(String.valueOf(bucketId), tagRes.getKey(), instantTime, table, Option.ofNullable(tagRes.getValue())));
                // When add signals a flush, all non-empty buckets are flushed, not only this one.
                boolean requiresFlushBucket = bucket.add(record);
                if (requiresFlushBucket) {
                  List<WriteStatus> res = flushBuckets(buckets, writeTaskExecutor);
                  finalWriteStatus.addAll(res);
                  // register the newly written log files on the cached file slices
                  res.stream()
                          .collect(Collectors.groupingBy(f -> Pair.of(f.getPartitionPath(), f.getFileId()))).entrySet()
                          .stream().forEach(f -> {
                    // The partition has no entry here when its files were resolved from the write
                    // cache, because no listing was loaded for it.
                    Map<Integer, Pair<Pair<FileSlice, String>, String>> fileIdList = partitionPathFileIDList.get(f.getKey().getKey());
                    // The written log files are attached to the slice in the listing map. The next
                    // bucket created for this file then builds on them instead of rewriting those
                    // log names. When the partition was resolved from the write cache, the cached
                    // slice is updated instead.
                    int kid = BucketIdentifier.bucketIdFromFileId(f.getKey().getRight());
                    // The listing branch assumes the bucket id taken from the written file id is
                    // already registered for that partition.
                    FileSlice fileSlice = fileIdList != null ? fileIdList.get(kid).getLeft().getLeft()
                        : bucketFiles.get(f.getKey().getKey()).get(kid);
                    // Existing log names are collected so that a log file already on the slice is
                    // not added twice.
                    Set<String> logNames = fileSlice.getLogFiles().map(x -> x.getFileName()).collect(Collectors.toSet());
                    f.getValue().stream().map(x -> extractLogName(x.getStat().getPath()))
                            .filter(x -> !logNames.contains(x)).forEach(x -> fileSlice.addLogFile(new HoodieLogFile(x)));
                    if (fileIdList != null) {
                      // The entry's instant becomes the current instant, so records tagged
                      // afterwards through the listing map carry it in their location.
                      fileIdList.put(kid, Pair.of(Pair.of(fileSlice, fileSlice.getFileId()), instantTime));
                    }
                  });
                }
              }
              // Writes the buckets left after the last flush; a map holding only empty buckets
              // yields no statuses.
              if (!buckets.isEmpty()) {
                finalWriteStatus.addAll(flushBuckets(buckets, writeTaskExecutor));
              }
              } finally {
                writeTaskExecutor.shutdown();
              }
              // Statuses from every flush in this Spark partition are returned together after all
              // rows have been consumed.
              return finalWriteStatus.iterator();
            });
    return HoodieJavaRDD.of(rdd);
  }

  /**
   * Returns the text after the last slash, e.g. "p1/f1.log.1" gives "f1.log.1"; a path without a
   * slash is returned whole.
   */
  private static String extractLogName(String writeStr) {
    String[] splits = writeStr.split("\\/");
    return splits[splits.length - 1];
  }

  /**
   * The record must already be tagged with a location, since its file id comes from
   * getCurrentLocation.
   */
  protected static DataBucket createBucket(String bucketID, HoodieRecord record, String instantTime,
                                           HoodieTable table, Option<FileSlice> latestFileSlice) {
    return new DataBucket(bucketID, 128.0, table.getConfig(), instantTime, table,
            record.getPartitionPath(), record.getCurrentLocation().getFileId(), latestFileSlice);
  }

  /**
   * Keys each record with a hash shuffle key, places it in the Spark partition equal to that key,
   * and drops the key. Each partition then resolves file slices with the same three cases as
   * tagWithLocation and writes every record through an append handle from a per-task
   * SparkBucketAppendHelper.
   */
  private HoodieData<WriteStatus> internalWrite() {
    HoodieBucketDecision hoodieBucketDecision = new HoodieBucketDecision(
            table.getMetaClient().getBasePath(), table.getMetaClient().getStorage(), bucketMetadata);
    JavaPairRDD<Integer, HoodieRecord<T>> pairRDD = inputRecordsRDD.mapPartitionsToPair(
            (PairFlatMapFunction<Iterator<HoodieRecord<T>>, Integer, HoodieRecord<T>> & Serializable) recordIter -> new Iterator<Tuple2<Integer, HoodieRecord<T>>>() {
            @Override
            public boolean hasNext() {
                return recordIter.hasNext();
            }

            @Override
            public Tuple2<Integer, HoodieRecord<T>> next() {
                HoodieRecord hoodieRecord = (HoodieRecord)recordIter.next();
                String partition = hoodieRecord.getPartitionPath();
                // The key is used directly as the partition index, so it must lie in [0,
                // partitionNum).
                int key = hoodieBucketDecision.getHashShuffleKey(partition, hoodieRecord.getRecordKey(), indexKeyField,
                        defaultBucketNum, shufflePartitionNum);
                return new Tuple2<>(key, hoodieRecord);
            }
      });
    JavaPairRDD<Integer, HoodieRecord<T>> prepareRdd = pairRDD.partitionBy(getPartitioner());
    return HoodieJavaRDD.of(prepareRdd.map(
            (Function<Tuple2<Integer, HoodieRecord<T>>, HoodieRecord<T>> & Serializable)v1 -> v1._2()).mapPartitions(
                    (FlatMapFunction<Iterator<HoodieRecord<T>>, WriteStatus> & Serializable) recordIter -> {
        Map<String, Map<Integer, Pair<Pair<FileSlice, String>, String>>> partitionPathFileIDList = new HashMap<>();
        // One helper per Spark partition obtains the append handles for that partition's records.
        SparkBucketAppendHelper sparkBucketAppendHelper = new SparkBucketAppendHelper(table, instantTime, taskContextSupplier, config);
        while (recordIter.hasNext()) {
          HoodieRecord record = recordIter.next();
          String partitionPath = record.getPartitionPath();
          Integer currentBucketNum = hoodieBucketDecision.getBucketNum(partitionPath, defaultBucketNum);
          int bucketId = BucketIdentifier.getBucketId(record, indexKeyField, currentBucketNum);
          FileSlice fileSlice = null;
          HoodieRecord recordWithLocation;
          // This repeats the tagWithLocation lookup inline: cached slices when the cache covers
          // every bucket of the partition, then the partition listing, then a new file id.
          if (bucketFiles.containsKey(partitionPath) && bucketFiles.get(partitionPath).size() == currentBucketNum) {
            Map<Integer, FileSlice> fileSliceMap = bucketFiles.get(partitionPath);
            fileSlice = fileSliceMap.get(bucketId);
            recordWithLocation = HoodieIndexUtils.tagAsNewRecordIfNeeded(
                    record,
                    Option.of(new HoodieRecordLocation(fileSlice.getBaseInstantTime(), fileSlice.getFileId())));
          } else {
            if (!partitionPathFileIDList.containsKey(partitionPath)) {
              partitionPathFileIDList.put(partitionPath,
                      HoodieSimpleBucketIndex.loadAllPartitionBucketFileSliceMapping(table, partitionPath));
            }
            if (partitionPathFileIDList.get(partitionPath).containsKey(bucketId)) {
              Pair<Pair<FileSlice, String>, String> fileInfo = partitionPathFileIDList.get(partitionPath).get(bucketId);
              recordWithLocation = HoodieIndexUtils.tagAsNewRecordIfNeeded(
                      record,
                      Option.of(new HoodieRecordLocation(fileInfo.getRight(), fileInfo.getLeft().getRight())));
              fileSlice = fileInfo.getLeft().getLeft();
            } else {
              String fileId = BucketIdentifier.newBucketFileIdPrefix(bucketId);
              Map<Integer, Pair<Pair<FileSlice, String>, String>> fileIdList =
                      partitionPathFileIDList.get(partitionPath);
              fileIdList.put(bucketId, Pair.of(Pair.of(new FileSlice(partitionPath, instantTime, fileId), fileId), instantTime));
              partitionPathFileIDList.put(partitionPath, fileIdList);
              recordWithLocation = HoodieIndexUtils.tagAsNewRecordIfNeeded(
                      record,
                      Option.of(new HoodieRecordLocation(instantTime, fileId)));
            }
          }
          // A null fileSlice, which happens for a newly created file id, is passed as an empty
          // Option.
          BucketAppendHandle appendHandle = sparkBucketAppendHelper.getBucketAppendCreateHandle(partitionPath,
                  bucketId, recordWithLocation.getCurrentLocation().getFileId(), Option.ofNullable(fileSlice));
          appendHandle.writeRecord(recordWithLocation);
        }
        // Closing the helper ends this partition's writes and yields its write statuses.
        return sparkBucketAppendHelper.close();
      }));
  }

  /**
   * An identity partitioner: an integer key k goes to partition k, so keys outside [0,
   * partitionNum) cannot be placed.
   */
  private Partitioner getPartitioner() {
    return new Partitioner() {
      @Override
      public int numPartitions() {
        return partitionNum;
      }

      @Override
      public int getPartition(Object key) {
        return (int) key;
      }
    };
  }

  /**
   * Appends the given records to the log of one file group through a single HoodieAppendHandle and
   * returns its one status list.
   */
  @Override
  public Iterator<List<WriteStatus>> handleUpdate(String partitionPath, String fileId, Iterator<HoodieRecord<T>> recordItr) throws IOException {
    LOG.info("Merging updates for commit " + instantTime + " for file " + fileId);
    HoodieAppendHandle<?, ?, ?, ?> appendHandle = new HoodieAppendHandle<>(this.config, this.instantTime,
            this.table, partitionPath, fileId, recordItr, this.taskContextSupplier, Option.empty());
    appendHandle.doAppend();
    return Collections.singletonList(appendHandle.close()).iterator();
  }
}
