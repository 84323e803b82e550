/*
 * Turns incoming records into write statuses through two shuffles. First, each record is keyed by
 * its key and current location and partitioned by the executor's partitioner. In each read
 * partition, insert buckets are wrapped directly as MergedRecordInfo, while update buckets stream
 * the old records of the latest base file through a read handle that merges them with the incoming
 * ones. The merged results are then keyed again and shuffled by a MOWWritePartitioner. In each
 * write partition, a create handle writes a new file and returns write statuses.
 */
package org.apache.hudi.table.action.commit;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.stream.StreamSupport;

import org.apache.avro.Schema;
import org.apache.hudi.avro.AvroSchemaUtils;
import org.apache.hudi.client.MergedRecordInfo;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.common.data.HoodieData;
import org.apache.hudi.common.fs.FSUtils;
import org.apache.hudi.common.model.HoodieBaseFile;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieOperation;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieRecordLocation;
import org.apache.hudi.common.model.HoodieRecordPayload;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.common.util.queue.HoodieConsumer;
import org.apache.hudi.common.util.queue.HoodieExecutor;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.data.HoodieJavaPairRDD;
import org.apache.hudi.data.HoodieJavaRDD;
import org.apache.hudi.exception.HoodieIOException;
import org.apache.hudi.io.HoodieMOWCreateHandle;
import org.apache.hudi.io.HoodieMOWReadHandle;
import org.apache.hudi.keygen.factory.HoodieSparkKeyGeneratorFactory;
import org.apache.hudi.table.HoodieTable;
import org.apache.hudi.table.WorkloadProfile;
import org.apache.hudi.util.ExecutorFactory;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.jetbrains.annotations.NotNull;

import scala.Tuple2;

/**
 * MOW (MergeOnWrite) input records mapper
 *
 */
public class MOWInputRecordsMapper<T extends HoodieRecordPayload<T>, I, K, O> extends BaseInputRecordsMapper<T, I, K, O> {
    public MOWInputRecordsMapper(WorkloadProfile workloadProfile, BaseSparkCommitActionExecutor<T> executor, String instantTime, HoodieTable<T, I, K, O> table, HoodieWriteConfig config) {
        super(workloadProfile, executor, instantTime, table, config);
    }

    @Override
    public HoodieData<WriteStatus> mapToWriteStatus(HoodieData<HoodieRecord<T>> inputRecords) {
        // Both partitioners are built from the same workload profile: the executor's partitioner
        // groups records for merging, and MOWWritePartitioner groups the merged results for
        // writing.
        SparkHoodiePartitioner readPartitioner = executor.getPartitioner(workloadProfile);
        MOWWritePartitioner<?> MOWWritePartitioner = new MOWWritePartitioner<>(workloadProfile, table, config);
        // The profile is saved to the inflight instant before the RDD pipeline is built and
        // returned.
        executor.saveWorkloadProfileMetadataToInflight(workloadProfile, instantTime);
        return mapPartitionsAsRDD(inputRecords, readPartitioner, MOWWritePartitioner);
    }

    /**
     * Partitions the records for reading and merging, then repartitions the merged records for writing.
     */
    private HoodieData<WriteStatus> mapPartitionsAsRDD(HoodieData<HoodieRecord<T>> dedupedRecords, SparkHoodiePartitioner readPartitioner, MOWWritePartitioner<?> writePartitioner) {
        // The pair key is the (record key, optional current location) tuple that the partitioners
        // receive in getPartition; a record with no current location gets an empty Option through
        // ofNullable.
        JavaPairRDD<Tuple2<HoodieKey, Option<HoodieRecordLocation>>, HoodieRecord<T>> locationAndRecordRDD = HoodieJavaPairRDD.getJavaPairRDD(dedupedRecords.mapToPair(record -> Pair.of(new Tuple2<>(record.getKey(), Option.ofNullable(record.getCurrentLocation())), record)));
        JavaRDD<HoodieRecord<T>> partitionedRecords = partitionBy(locationAndRecordRDD, readPartitioner);
        // map to merged record (old and new)
        JavaPairRDD<Tuple2<HoodieKey, Option<HoodieRecordLocation>>, MergedRecordInfo<T>> locationAndMergedRecordInfoRDD = partitionedRecords.mapPartitionsWithIndex((partition, recordItr) -> {
            // The partition index passed by mapPartitionsWithIndex is the read bucket number,
            // which handleRecordMerging uses to look up the bucket's BucketInfo.
            return handleRecordMerging(partition, recordItr, readPartitioner);
        }, true).mapToPair(recordInfo -> {
            // The location is read from the merged record rather than the input pair, so the write
            // partitioner routes on the location that merging left on the record.
            Tuple2<HoodieKey, Option<HoodieRecordLocation>> keyAndLocation = new Tuple2<HoodieKey, Option<HoodieRecordLocation>>(recordInfo.getRecordKey(), Option.ofNullable(recordInfo.getRecord().getCurrentLocation()));
            return new Tuple2<>(keyAndLocation, recordInfo);
        });
        // This is the second shuffle; the partition index after it is a write bucket number of
        // writePartitioner.
        JavaRDD<MergedRecordInfo<T>> mergedRecordsRDD = partitionBy(locationAndMergedRecordInfoRDD, writePartitioner);
        // map to write status (DataPartition)
        return HoodieJavaRDD.of(mergedRecordsRDD.mapPartitionsWithIndex((partition, iter) -> {
            BucketInfo bucketInfo = writePartitioner.getBucketInfo(partition);
            // Every write partition gets its own file id, so each partition's create handle writes
            // a separate file.
            final String fileId = getFileId(bucketInfo, partition);
            final HoodieMOWCreateHandle<?, ?, ?, ?> createHandle = new HoodieMOWCreateHandle<>(config, instantTime, table, bucketInfo.getPartitionPath(), fileId, table.getTaskContextSupplier());
            // The write schema is parsed once per partition, and the identity transform passes
            // merged records unchanged to WriteConsumer, which writes each through the create
            // handle.
            HoodieExecutor<List<WriteStatus>> executor = ExecutorFactory.create(config, iter, new WriteConsumer(createHandle, new Schema.Parser().parse(config.getWriteSchema())), rec -> rec);
            return executor.execute().iterator();
        }, true));
    }

    /**
     * Builds the new file id as prefix-partition, for example P and partition 3 give P-3. INSERT
     * buckets reuse the prefix planned in their BucketInfo; any other bucket type gets a freshly
     * created prefix.
     */
    private static String getFileId(BucketInfo bucketInfo, int partition) {
        String prefix = bucketInfo.getBucketType().equals(BucketType.INSERT) ? bucketInfo.getFileIdPrefix() : FSUtils.createNewFileIdPfx();
        return prefix + "-" + partition;
    }

    /**
     * Shuffles the pairs with the given partitioner, then lazily drops the keys so that only each
     * tuple's value remains. Being generic in the value type lets both the raw records and the
     * MergedRecordInfo results share this method.
     */
    private <G> JavaRDD<G> partitionBy(JavaPairRDD<Tuple2<HoodieKey, Option<HoodieRecordLocation>>, G> recordWithKeyRDD, SparkHoodiePartitioner partitioner) {
        JavaPairRDD<Tuple2<HoodieKey, Option<HoodieRecordLocation>>, G> partitionedRDD = recordWithKeyRDD.partitionBy(partitioner);
        return partitionedRDD.mapPartitions(records -> {
            final Iterator itor = (Iterator) records;
            return new Iterator() {
                @Override
                public boolean hasNext() {
                    return itor.hasNext();
                }

                @Override
                public Object next() {
                    Tuple2<?, ?> t = (Tuple2<?, ?>) itor.next();
                    return t._2;
                }
            };
        }, true);
    }

    /**
     * Inserts are mapped directly, updates are merged with the records of the latest base file.
     */
    Iterator<MergedRecordInfo<T>> handleRecordMerging(Integer partition, Iterator<HoodieRecord<T>> recordItr, SparkHoodiePartitioner readPartitioner) {
        // An INSERT bucket has no old file to merge with, so its records are only wrapped; every
        // other bucket type goes through the update path.
        BucketInfo bucketInfo = readPartitioner.getBucketInfo(partition);
        if (bucketInfo.getBucketType().equals(BucketType.INSERT)) {
            return mapInsertsToMergedRecordInfo(recordItr, new Schema.Parser().parse(config.getWriteSchema()));
        }
        return handleUpdates(recordItr, bucketInfo);
    }

    /**
     * Looks up the latest base file for the bucket's file id in its partition path, then runs that
     * file's old records through an executor. Each record is schema-transformed and handed to
     * ReadConsumer, which merges it through the read handle. The full merged list is held in
     * memory before its iterator is returned.
     */
    Iterator<MergedRecordInfo<T>> handleUpdates(Iterator<HoodieRecord<T>> recordItr, BucketInfo bucketInfo) {
        String partitionPath = bucketInfo.getPartitionPath();
        Option<HoodieBaseFile> baseFile = table.getBaseFileOnlyView().getLatestBaseFile(partitionPath, bucketInfo.getFileIdPrefix());
        final HoodieMOWReadHandle<T, I, K, O> readHandle = getReadHandle(recordItr, baseFile);
        SchemaTransformer<T> schemaTransformer = getSchemaTransformer(baseFile, readHandle);
        HoodieExecutor<List<MergedRecordInfo<T>>> executor = ExecutorFactory.create(config, readHandle.getOldRecordIterator(), new ReadConsumer(readHandle), schemaTransformer.getRecordSchemaTransformFunction());
        List<MergedRecordInfo<T>> mergedRecords = executor.execute();
        return mergedRecords.iterator();
    }

    /**
     * Wraps the read handle, base file, table and config into the transformer that update buckets
     * apply to old records.
     */
    @NotNull
    SchemaTransformer<T> getSchemaTransformer(Option<HoodieBaseFile> baseFile, HoodieMOWReadHandle<T, I, K, O> readHandle) {
        return new SchemaTransformer<>(readHandle, baseFile, table, config);
    }

    /**
     * Creates the read handle over the incoming records and the base file, with a key generator
     * built from the config; baseFile must be present, since get() is called on it.
     */
    @NotNull
    HoodieMOWReadHandle<T, I, K, O> getReadHandle(Iterator<HoodieRecord<T>> recordItr, Option<HoodieBaseFile> baseFile) {
        return new HoodieMOWReadHandle<T, I, K, O>(
                config,
                table,
                recordItr,
                table.getTaskContextSupplier(),
                baseFile.get(),
                HoodieSparkKeyGeneratorFactory.createBaseKeyGenerator(config)
        );
    }

    /**
     * Generate Merged record pair for insert
     */
    Iterator<MergedRecordInfo<T>> mapInsertsToMergedRecordInfo(Iterator<HoodieRecord<T>> recordItr, Schema writeSchema) {
        // The stream is lazy, so records are converted only as the caller iterates. Each insert
        // becomes a MergedRecordInfo with a null fourth argument, and is marked deleted if its
        // operation is a delete or the record reports itself deleted under the write schema.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(recordItr, 16), false).map(rec -> {
            try {
                boolean isDeleted = HoodieOperation.isDelete(rec.getOperation()) || rec.isDelete(writeSchema, config.getProps());
                return new MergedRecordInfo<>(rec, isDeleted, rec.getKey(), null);
            } catch (IOException e) {
                // isDelete throws a checked IOException, which a lambda cannot propagate, so it is
                // rethrown unchecked with the record in the message.
                throw new HoodieIOException("Failed to get isDelete field value of record " + rec, e);
            }
        }).iterator();
    }

    /**
     * Produces the per-record function applied to old base-file records before merging. For each
     * record, it chooses among applying schema evolution, rewriting into the writer schema, or
     * passing the record through unchanged.
     */
    public static class SchemaTransformer<T> {
        private final HoodieMOWReadHandle readHandle;
        private final Option<HoodieBaseFile> baseFile;
        private final HoodieTable table;
        private final HoodieWriteConfig config;

        /**
         * readHandle, table and config are required and fail fast with NullPointerException when
         * null.
         */
        public SchemaTransformer(HoodieMOWReadHandle readHandle, Option<HoodieBaseFile> baseFile, HoodieTable table, HoodieWriteConfig config) {
            Objects.requireNonNull(readHandle, "[readHandle] should not be null");
            Objects.requireNonNull(table, "[table] should not be null");
            Objects.requireNonNull(config, "[config] should not be null");
            this.readHandle = readHandle;
            this.baseFile = baseFile;
            this.table = table;
            this.config = config;
        }

        /**
         * Returns empty when there is no base file; otherwise returns whatever Option
         * HoodieMergeHelper composes from the two schemas.
         */
        Option<Function<HoodieRecord, HoodieRecord>> getSchemaEvolutionTransformer(Option<HoodieBaseFile> baseFile, HoodieTable table, HoodieWriteConfig config, Schema readerSchema, Schema writerSchema) {
            return baseFile.flatMap(file -> HoodieMergeHelper.composeSchemaEvolutionTransformer(readerSchema, writerSchema, file, config, table.getMetaClient()));
        }

        /**
         * The reader schema comes from the base file and the writer schema includes meta fields.
         * If an evolution transformer exists, it handles every record. Otherwise a record is
         * rewritten from recordSchema into the writer schema when external transformation is
         * configured or the schemas are not a pure projection, and is otherwise returned as is.
         */
        public Function<HoodieRecord<T>, HoodieRecord<T>> getRecordSchemaTransformFunction() {
            // Check if this is a Pure Projection
            Schema readerSchema = readHandle.getFileReader().getSchema();
            Schema writerSchema = readHandle.getWriteSchemaWithMetaFields();
            Option<Function<HoodieRecord, HoodieRecord>> schemaEvolutionTransformerOpt = getSchemaEvolutionTransformer(baseFile, table, config, readerSchema, writerSchema);
            // A pure projection requires both that AvroSchemaUtils finds a strict projection
            // between the two schemas and that no evolution transformer applies.
            boolean isPureProjection = AvroSchemaUtils.isStrictProjectionOf(readerSchema, writerSchema) && !schemaEvolutionTransformerOpt.isPresent();
            // For a pure projection the writer schema serves as the rewrite's source schema;
            // otherwise the base file's own schema does.
            Schema recordSchema = isPureProjection ? writerSchema : readerSchema;
            boolean shouldRewriteInWriterSchema = config.shouldUseExternalSchemaTransformation() || !isPureProjection;
            return record -> {
                /**
                 * A present evolution transformer takes precedence, and the rewrite flag is then
                 * never consulted.
                 */
                HoodieRecord<T> newRecord = schemaEvolutionTransformerOpt.map(mapper -> mapper.apply(record)).orElseGet(() -> {
                    if (shouldRewriteInWriterSchema) {
                        return record.rewriteRecordWithNewSchema(recordSchema, config.getProps(), writerSchema);
                    } else {
                        return record;
                    }
                });
                // NOTE: a buffering executor holds on to records, so each one needs its own copy
                return ExecutorFactory.isBufferingRecords(config) ? newRecord.copy() : newRecord;
            };
        }
    }

    /**
     * Executor sink for update buckets: each old base-file record is merged through the read
     * handle. finish collects the merged list first and then closes the handle.
     */
    public static class ReadConsumer<T> implements HoodieConsumer<HoodieRecord<T>, List<MergedRecordInfo<T>>> {
        private final HoodieMOWReadHandle readHandle;

        protected ReadConsumer(HoodieMOWReadHandle readHandle) {
            this.readHandle = readHandle;
        }

        @Override
        public void consume(HoodieRecord<T> oldRecord) {
            readHandle.mergeRecord(oldRecord);
        }

        @Override
        public List<MergedRecordInfo<T>> finish() {
            List<MergedRecordInfo<T>> result = readHandle.getMergedRecords();
            readHandle.close();
            return result;
        }
    }

    /**
     * Executor sink for write partitions: each merged record is written through the create handle
     * with the given schema, and finish closes the handle and returns its write statuses.
     */
    public static class WriteConsumer<T> implements HoodieConsumer<MergedRecordInfo<T>, List<WriteStatus>> {
        private final HoodieMOWCreateHandle createHandle;
        private final Schema schema;
        protected WriteConsumer(HoodieMOWCreateHandle createHandle, Schema schema) {
            this.createHandle = createHandle;
            this.schema = schema;
        }

        @Override
        public void consume(MergedRecordInfo<T> mergedRecordInfo) {
            createHandle.doWrite(mergedRecordInfo, schema);
        }

        @Override
        public List<WriteStatus> finish() {
            return createHandle.close();
        }
    }
}
