/*
 * Runs an upsert delta commit for a bucket-indexed table on Spark by sending each record to a
 * Spark partition picked from its bucket id and partition path, then writing it through bucket
 * append handles inside that partition. execute(inputRecords) chooses the sorted or unsorted path
 * from the bucket write sort setting, moves the instant from requested to inflight, and passes the
 * write statuses to updateIndexAndCommitIfNeeded. In each Spark partition, the
 * bucket-to-file-slice mapping is loaded once per partition path; a bucket with no file gets a new
 * file id under the current instant. handleUpdate appends a given iterator of records to one file.
 */
package org.apache.hudi.table.action.deltacommit;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.client.common.HoodieSparkEngineContext;
import org.apache.hudi.common.data.HoodieData;
import org.apache.hudi.common.model.FileSlice;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieRecordLocation;
import org.apache.hudi.common.model.HoodieRecordPayload;
import org.apache.hudi.common.model.WriteOperationType;
import org.apache.hudi.common.table.timeline.HoodieTimeline;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.data.HoodieJavaRDD;
import org.apache.hudi.exception.HoodieAppendException;
import org.apache.hudi.index.HoodieIndexUtils;
import org.apache.hudi.index.bucket.BucketIdentifier;
import org.apache.hudi.index.bucket.HoodieSimpleBucketIndex;
import org.apache.hudi.io.BucketAppendHandle;
import org.apache.hudi.io.HoodieAppendHandle;
import org.apache.hudi.table.HoodieTable;
import org.apache.hudi.table.action.HoodieWriteMetadata;
import org.apache.hudi.table.action.commit.HoodieWriteHelper;
import org.apache.spark.Partitioner;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class SparkBucketUpsertDeltaCommitActionExecutor<T extends HoodieRecordPayload<T>>
		extends BaseSparkDeltaCommitActionExecutor<T> {

	private static final Logger LOG = LoggerFactory.getLogger(SparkBucketUpsertDeltaCommitActionExecutor.class);

	private final JavaRDD<HoodieRecord<T>> inputRecordsRDD;
	private final int bucketNum;
	private final String indexKeyField;
	private final int partitionNum;
	private final boolean withSort;

	public SparkBucketUpsertDeltaCommitActionExecutor(HoodieSparkEngineContext context,
																					HoodieWriteConfig config,
																					HoodieTable table,
																					String instantTime,
																					HoodieData<HoodieRecord<T>> inputRecordsRDD) {
		super(context, config, table, instantTime, WriteOperationType.UPSERT);
		this.inputRecordsRDD = HoodieJavaRDD.getJavaRDD(inputRecordsRDD);
		this.bucketNum = config.getBucketIndexNumBuckets();
		this.indexKeyField = config.getBucketIndexHashField();
		this.withSort = config.getBucketWriteSupportSort();
		// Spark partition count is at least bucketNum and is raised to the upsert shuffle
		// parallelism property (default 200) when that is larger; 16 buckets with the default
		// gives 200.
		this.partitionNum = Math.max(bucketNum, Integer.valueOf(config.getProps(true).getString("hoodie.upsert.shuffle.parallelism", "200")));
	}

	@Override
	public HoodieWriteMetadata<HoodieData<WriteStatus>> execute() {
		return HoodieWriteHelper.newInstance().write(instantTime, HoodieJavaRDD.of(inputRecordsRDD), context, table,
				false, config.getUpsertShuffleParallelism(), this, WriteOperationType.INSERT_PREPPED);
	}

	@Override
	public HoodieWriteMetadata<HoodieData<WriteStatus>> execute(HoodieData<HoodieRecord<T>> inputRecords) {
		LOG.info("start execute bucket write");
		context.setJobStatus(this.getClass().getSimpleName(), "Doing partition and writing data");

		// Both paths always write the RDD given to the constructor; the inputRecords argument is
		// not read here.
		HoodieData<WriteStatus> writeStatuses = withSort ? internalWriteWithSort() : internalWrite();
		// Spark transformations are lazy, so building writeStatuses above has written nothing yet;
		// the instant becomes inflight before any action runs that write.
		table.getActiveTimeline().transitionRequestedToInflight(HoodieTimeline.DELTA_COMMIT_ACTION, instantTime);
		HoodieWriteMetadata<HoodieData<WriteStatus>> result = new HoodieWriteMetadata<>();
		updateIndexAndCommitIfNeeded(writeStatuses, result);
		LOG.info("bucket write end");
		return result;
	}

	private HoodieData<WriteStatus> internalWriteWithSort() {
		// Sorted path: the key pairs the partition path with the target Spark partition, so the
		// shuffle can both route and order records.
		JavaPairRDD<Tuple2<String, Integer>, HoodieRecord<T>> pairRDD = inputRecordsRDD.mapToPair((PairFunction<HoodieRecord<T>, Tuple2<String, Integer>, HoodieRecord<T>>) record -> {
			// key: (partition path, target spark partition derived from bucket and partition path), value: record
			int kb = BucketIdentifier.getBucketId(record.getRecordKey(), indexKeyField, bucketNum);
			String partition = record.getPartitionPath();
			int key = 0;
			// With no partition path the bucket id itself is the target; otherwise a path hash is
			// added so equal bucket ids under different paths can land in different Spark
			// partitions.
			if (StringUtils.isNullOrEmpty(partition)) {
				key = kb;
			} else {
				// Masking with Integer.MAX_VALUE clears the sign bit, so a negative hashCode still
				// yields 0..partitionNum-1; a hashCode of -7 becomes 2147483641, and 2147483641 %
				// 200 is 41.
				int pw = (partition.hashCode() & Integer.MAX_VALUE) % partitionNum;
				key = BucketIdentifier.mod(kb + pw, partitionNum);
			}
			return new Tuple2<>(new Tuple2(partition, key), record);
		});

		// Orders by path, then target key, so records sharing a path and key arrive next to each
		// other; the cast to Serializable lets Spark ship the comparator to executors.
		Comparator<Tuple2<String, Integer>> comparator = (Comparator<Tuple2<String, Integer>> & Serializable)(t1, t2) -> {
			int partitionCompare = t1._1.compareTo(t2._1);
			return partitionCompare == 0 ? t1._2.compareTo(t2._2) : partitionCompare;
		};

		return HoodieJavaRDD.of(pairRDD.repartitionAndSortWithinPartitions(new Partitioner() {
			@Override
			public int numPartitions() {
				return partitionNum;
			}

			@Override
			public int getPartition(Object key) {
				// The precomputed key is used directly as the partition index, so it must already
				// lie in 0..partitionNum-1.
				return (int) ((Tuple2<String, Integer>)key)._2;
			}
		}, comparator).mapPartitions((FlatMapFunction<Iterator<Tuple2<Tuple2<String, Integer>, HoodieRecord<T>>>, WriteStatus>) recordIter -> {
			// partition path -> (bucket id -> ((file slice, file id), instant time))
			Map<String, Map<Integer, Pair<Pair<FileSlice, String>, String>>> partitionPathFileIDList = new HashMap<>();
			SparkBucketAppendHelper sparkBucketAppendHelper = new SparkBucketAppendHelper(table, instantTime, taskContextSupplier, config);
			BucketAppendHandle appendHandle = null;
			List<WriteStatus> writeStatusList = new ArrayList<>();
			// Holds partition path plus file id of the open handle; prefixing the path keeps equal
			// file ids in different paths apart.
			String lasKnownFileID = "";
			while (recordIter.hasNext()) {
				HoodieRecord record = recordIter.next()._2;
				int bucketId = BucketIdentifier.getBucketId(record, indexKeyField, bucketNum);
				String partitionPath = record.getPartitionPath();
				// Loaded at most once per path in each Spark partition and then updated in place
				// as new buckets appear.
				if (!partitionPathFileIDList.containsKey(partitionPath)) {
					partitionPathFileIDList.put(partitionPath, HoodieSimpleBucketIndex.loadPartitionBucketFileSliceMapping(table, partitionPath));
				}
				FileSlice fileSlice = null;
				HoodieRecord recordWithLocation = null;
				// Existing bucket: the location takes the stored instant and file id, and the file
				// slice goes to the handle.
				if (partitionPathFileIDList.get(partitionPath).containsKey(bucketId)) {
					Pair<Pair<FileSlice, String>, String> fileInfo = partitionPathFileIDList.get(partitionPath).get(bucketId);
					recordWithLocation = HoodieIndexUtils.tagAsNewRecordIfNeeded(record,
							Option.of(new HoodieRecordLocation(fileInfo.getRight(), fileInfo.getLeft().getRight())));
					fileSlice = fileInfo.getLeft().getLeft();
				} else {
					// New bucket: the generated file id is stored in the mapping so later records
					// of the same bucket in this task reuse it; fileSlice stays null, giving the
					// handle an empty option.
					String newFileId = BucketIdentifier.newBucketFileIdPrefix(bucketId);
					Map<Integer, Pair<Pair<FileSlice, String>, String>> fileIdList = partitionPathFileIDList.get(partitionPath);
					fileIdList.put(bucketId, Pair.of(Pair.of(new FileSlice(partitionPath, instantTime, newFileId), newFileId), instantTime));
					partitionPathFileIDList.put(partitionPath, fileIdList);
					recordWithLocation = HoodieIndexUtils.tagAsNewRecordIfNeeded(record,
							Option.of(new HoodieRecordLocation(instantTime, newFileId)));
				}
				final String fileId = recordWithLocation.getCurrentLocation().getFileId();
				// Switching files closes the previous handle at once, so in sorted mode at most
				// one handle is open at a time; this relies on the sort keeping each file's
				// records contiguous.
				if (appendHandle == null || lasKnownFileID.isEmpty() || !lasKnownFileID.equals(partitionPath + fileId)) {
					if (appendHandle != null) {
						appendHandle.close().forEach(f -> writeStatusList.add((WriteStatus) f));
					}
					// The helper returns any handle it cached earlier for this path and bucket,
					// which the switch above may already have closed.
					appendHandle = sparkBucketAppendHelper.getBucketAppendCreateHandle(partitionPath, bucketId, fileId, Option.ofNullable(fileSlice));
					lasKnownFileID = partitionPath + fileId;
					// Writing to a closed handle is turned into an exception instead.
					if (appendHandle.isClosed()) {
						throw new HoodieAppendException(
								String.format("try to reopen closed file handle for partitionPath: %s, fileID: %s", partitionPath, fileId));
					}
				}
				appendHandle.writeRecord(recordWithLocation);
			}
			// Collects the statuses of the last handle; those closed inside the loop are skipped
			// by the helper.
			sparkBucketAppendHelper.close().forEachRemaining(f -> writeStatusList.add(f));
			return writeStatusList.iterator();
		}));
	}

	/**
	 * Unsorted path: records are routed like the sorted path but arrive in any order, so the
	 * helper keeps a handle open for every bucket met until the Spark partition is exhausted.
	 */
	private HoodieData<WriteStatus> internalWrite() {
		JavaPairRDD<Integer, HoodieRecord<T>> pairRDD = inputRecordsRDD.mapToPair((PairFunction<HoodieRecord<T>, Integer, HoodieRecord<T>>) record -> {
			// key: target spark partition derived from bucket and partition path, value: record
			int kb = BucketIdentifier.getBucketId(record.getRecordKey(), indexKeyField, bucketNum);
			String partition = record.getPartitionPath();
			int key = 0;
			if (StringUtils.isNullOrEmpty(partition)) {
				key = kb;
			} else {
				int pw = (partition.hashCode() & Integer.MAX_VALUE) % partitionNum;
				key = BucketIdentifier.mod(kb + pw, partitionNum);
			}
			return new Tuple2<>(key, record);
		});

		// The partitioner uses the key as the partition index; the map then drops the key, leaving
		// only records for the writer.
		JavaPairRDD<Integer, HoodieRecord<T>> prepareRdd = pairRDD.partitionBy(getPartitioner());
		return HoodieJavaRDD.of(prepareRdd.map((Function<Tuple2<Integer, HoodieRecord<T>>, HoodieRecord<T>>) tuple -> tuple._2())
				.mapPartitions((FlatMapFunction<Iterator<HoodieRecord<T>>, WriteStatus>) recordIter -> {
					// partition path -> (bucket id -> ((file slice, file id), instant time))
					Map<String, Map<Integer, Pair<Pair<FileSlice, String>, String>>> partitionPathFileIDList = new HashMap<>();
					SparkBucketAppendHelper sparkBucketAppendHelper = new SparkBucketAppendHelper(table, instantTime, taskContextSupplier, config);
					while (recordIter.hasNext()) {
						HoodieRecord record = recordIter.next();
						int bucketId = BucketIdentifier.getBucketId(record, indexKeyField, bucketNum);
						String partitionPath = record.getPartitionPath();
						FileSlice fileSlice = null;
						if (!partitionPathFileIDList.containsKey(partitionPath)) {
							partitionPathFileIDList.put(partitionPath, HoodieSimpleBucketIndex.loadAllPartitionBucketFileSliceMapping(table, partitionPath));
						}
						HoodieRecord recordWithLocation = null;
						if (partitionPathFileIDList.get(partitionPath).containsKey(bucketId)) {
							Pair<Pair<FileSlice, String>, String> fileInfo = partitionPathFileIDList.get(partitionPath).get(bucketId);
							recordWithLocation = HoodieIndexUtils.tagAsNewRecordIfNeeded(record,
									Option.of(new HoodieRecordLocation(fileInfo.getRight(), fileInfo.getLeft().getRight())));
							fileSlice = fileInfo.getLeft().getLeft();
						} else {
							String fileId = BucketIdentifier.newBucketFileIdPrefix(bucketId);
							Map<Integer, Pair<Pair<FileSlice, String>, String>> fileIdList = partitionPathFileIDList.get(partitionPath);
							fileIdList.put(bucketId, Pair.of(Pair.of(new FileSlice(partitionPath, instantTime, fileId), fileId), instantTime));
							partitionPathFileIDList.put(partitionPath, fileIdList);
							recordWithLocation = HoodieIndexUtils.tagAsNewRecordIfNeeded(record,
									Option.of(new HoodieRecordLocation(instantTime, fileId)));
						}
						// Looked up by path and bucket, so every record of one bucket in this task
						// goes through the same handle.
						BucketAppendHandle appendHandle = sparkBucketAppendHelper.getBucketAppendCreateHandle(partitionPath, bucketId, recordWithLocation.getCurrentLocation().getFileId(), Option.ofNullable(fileSlice));
						appendHandle.writeRecord(recordWithLocation);
					}
					// Closing the helper closes all handles opened in this Spark partition and
					// returns their statuses as this partition's output.
					return sparkBucketAppendHelper.close();
				}));
	}

	/**
	 * Identity partitioner over partitionNum partitions; a key outside 0..partitionNum-1 is not
	 * remapped.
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

	@Override
	public Iterator<List<WriteStatus>> handleUpdate(String partitionPath, String fileId, Iterator<HoodieRecord<T>> recordItr) throws IOException {
		LOG.info("Merging updates for commit " + instantTime + " for file " + fileId);
		HoodieAppendHandle<?, ?, ?, ?> appendHandle = new HoodieAppendHandle<>(config, instantTime, table, partitionPath, fileId, recordItr, taskContextSupplier, Option.empty());
		appendHandle.doAppend();
		return Collections.singletonList(appendHandle.close()).iterator();
	}
}
