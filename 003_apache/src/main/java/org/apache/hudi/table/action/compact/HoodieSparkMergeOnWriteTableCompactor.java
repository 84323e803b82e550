/*
 * Compacts the file groups of a merge-on-write table on Spark. compact returns nothing for an
 * empty plan; otherwise it moves the instant to inflight and writes the table schema into the
 * config. It then groups the plan's operations and maps each group either through
 * compactWithParquetReader or through the inherited per-group compact. compactWithParquetReader
 * pairs each base file with its final deletion vector and writes rows through a
 * HoodieRowCreateHandle via MowCompactor. It then attaches the per-file deletion vectors to the
 * single resulting write status. The shared HoodieWriteConfig is changed along the way (schema,
 * WRITE_WITHOUT_BLOOM), so later readers of that object see those values.
 */
package org.apache.hudi.table.action.compact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.hudi.AvroConversionUtils;
import org.apache.hudi.avro.HoodieAvroUtils;
import org.apache.hudi.avro.model.HoodieCompactionPlan;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.client.common.HoodieSparkEngineContext;
import org.apache.hudi.common.data.HoodieData;
import org.apache.hudi.common.deletionvector.RoaringBitmapArray;
import org.apache.hudi.common.engine.HoodieEngineContext;
import org.apache.hudi.common.engine.TaskContextSupplier;
import org.apache.hudi.common.model.CompactionOperationGroup;
import org.apache.hudi.common.model.HoodieBaseFile;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieRecordPayload;
import org.apache.hudi.common.model.WriteOperationType;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.table.TableSchemaResolver;
import org.apache.hudi.common.table.log.InstantRange;
import org.apache.hudi.common.table.timeline.HoodieInstant;
import org.apache.hudi.common.table.timeline.HoodieTimeline;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.common.util.ValidationUtils;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.config.HoodieIndexConfig;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.exception.HoodieIOException;
import org.apache.hudi.index.HoodieIndex;
import org.apache.hudi.internal.schema.InternalSchema;
import org.apache.hudi.internal.schema.utils.SerDeHelper;
import org.apache.hudi.io.storage.row.HoodieRowCreateHandle;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.table.HoodieCompactionHandler;
import org.apache.hudi.table.HoodieTable;
import org.apache.spark.mow.MowCompactor;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.execution.datasources.PartitionedFile;
import org.apache.spark.sql.types.StructType;

import scala.Function1;
import scala.collection.Iterator;
import scala.collection.JavaConverters;

/**
 * A HoodieCompactor runs compaction on a hoodie table.
 */
public class HoodieSparkMergeOnWriteTableCompactor<T extends HoodieRecordPayload> extends
    MOWHoodieCompactor<T, HoodieData<HoodieRecord<T>>, HoodieData<HoodieKey>, HoodieData<WriteStatus>> {

  /**
   * Fails fast unless the compaction instant for this time is present, in requested state, on the
   * pending compaction timeline; nothing else is checked or changed here.
   */
  @Override
  public void preCompact(
      HoodieTable table, HoodieTimeline pendingCompactionTimeline, WriteOperationType operationType, String compactionInstantTime) {
    HoodieInstant inflightInstant = HoodieTimeline.getCompactionRequestedInstant(compactionInstantTime);
    if (!pendingCompactionTimeline.containsInstant(inflightInstant)) {
      throw new IllegalStateException(
          "No Compaction request available at " + compactionInstantTime + " to run compaction");
    }

  }

  /**
   * Compacts one operation group into one new file, named by the group's partition path and file
   * id, and returns a one-element list. Before writing, it records a full deletion vector for
   * every base file in the group; those vectors are then added to the write stat.
   */
  public List<WriteStatus> compactWithParquetReader(HoodieCompactionHandler compactionHandler,
                                                    HoodieTableMetaClient metaClient,
                                                    HoodieWriteConfig config,
                                                    CompactionOperationGroup compactionOperationGroup,
                                                    String instantTime,
                                                    String maxInstantTime,
                                                    Option<InstantRange> instantRange,
                                                    TaskContextSupplier taskContextSupplier,
                                                    CompactionExecutionHelper executionHelper,
                                                    Function1<PartitionedFile, Iterator<InternalRow>> parquetFileReader) throws IOException {
    // A null group and a group with zero operations are both rejected, so getFileId and the handle
    // below always have at least one operation to work from.
    ValidationUtils.checkArgument(compactionOperationGroup != null && compactionOperationGroup.getCompactionOperations().size() > 0,
        "Compaction operations must be not empty");
    Schema readerSchema;
    // With an internal schema configured, the config schema is used as-is; otherwise the Hudi
    // metadata fields are prepended, and the operation field only if the config allows it.
    if (!StringUtils.isNullOrEmpty(config.getInternalSchema())) {
      readerSchema = new Schema.Parser().parse(config.getSchema());
    } else {
      readerSchema = HoodieAvroUtils.addMetadataFields(new Schema.Parser().parse(config.getSchema()), config.allowOperationMetadataField());
    }
    StructType structType = AvroConversionUtils.convertAvroSchemaToStructType(readerSchema);

    String partitionPath = compactionOperationGroup.getPartitionPath();
    String fileId = getFileId(compactionOperationGroup);

    // Built once for the whole group and shared by every operation's deletion-vector lookup below.
    Map<String, StoragePath> dVPathMap = getLastDVsMap(metaClient.getBasePathV2(), metaClient.getStorage(), compactionOperationGroup.getCompactionOperations());
    List<Pair<String, Integer>> partition = new ArrayList<>();
    List<Pair<HoodieBaseFile, RoaringBitmapArray>> collect = compactionOperationGroup.getCompactionOperations()
        .stream().map(compactionOperation -> {
          // Only completed instants earlier than this compaction's instant count when choosing the
          // final deletion vector. The set is rebuilt for each operation.
          Set<String> commitsforCompaction = metaClient.getActiveTimeline()
              .filterCompletedInstants().findInstantsBefore(instantTime).getInstantsAsStream().map(HoodieInstant::getTimestamp)
              .collect(Collectors.toSet());
          // The resulting bitmap travels with its base file into the writer.
          RoaringBitmapArray curDV = getFinalDV(metaClient.getStorage(), dVPathMap, compactionOperation, commitsforCompaction);

          // Merge-on-write operations must carry a base file; an operation without one aborts the
          // whole group.
          HoodieBaseFile baseFile = compactionOperation
              .getBaseFile(metaClient.getBasePathV2().toString(), compactionOperation.getPartitionPath()).orElseThrow(() ->
                  new IllegalStateException(
                      "For MOW table compaction operation base file must be specified: " + compactionOperation));
          // The length comes from the first storage listing entry for the base file path. An
          // IOException is rethrown unchecked, because it occurs inside a stream lambda.
          try {
            baseFile.setFileLen(
                metaClient.getStorage().listFiles(baseFile.getStoragePath()).get(0).getLength());
          } catch (IOException e) {
            throw new HoodieIOException("failed to get file len", e);
          }
          return Pair.of(baseFile, curDV);
        }).collect(Collectors.toList());
    // Runs after all pairs are collected, giving one (key, integer) pair per base file, in
    // operation order.
    collect.forEach(collection -> {
      partition.add(createFullDVForBaseFile(metaClient.getStorage(), collection.getKey(), collection.getRight(), instantTime, taskContextSupplier));
    });

    // An unset index type counts as BLOOM. For SIMPLE or BUCKET, bloom writing is switched off by
    // mutating the shared config before the handle reads it.
    String indexType = config.getStringOrDefault(HoodieIndexConfig.INDEX_TYPE, HoodieIndex.IndexType.BLOOM.name());
    if (indexType.equals(HoodieIndex.IndexType.SIMPLE.name()) || indexType.equals(HoodieIndex.IndexType.BUCKET.name())) {
      config.setValue(HoodieWriteConfig.WRITE_WITHOUT_BLOOM, "true");
    }
    // The handle is keyed by this task's partition, stage and attempt ids, so each Spark task
    // attempt writes its own file.
    HoodieRowCreateHandle handle = new HoodieRowCreateHandle(((HoodieTable) compactionHandler), config,
        partitionPath, fileId, instantTime, taskContextSupplier.getPartitionIdSupplier().get(),
        taskContextSupplier.getStageIdSupplier().get().intValue(),
        taskContextSupplier.getAttemptIdSupplier().get(),
        structType, true);
    MowCompactor handleInput = new MowCompactor(parquetFileReader, metaClient);
    // The Java pair list is handed to the Scala compactor as a Seq; the compactor reads each base
    // file with parquetFileReader and its deletion vector.
    WriteStatus writeStatus = handleInput.writeToFile(handle, JavaConverters.collectionAsScalaIterableConverter(collect).asScala().toSeq());
    partition.forEach(p -> {
      writeStatus.getStat().addDV(p.getLeft(), p.getRight());
    });
    return Arrays.asList(writeStatus);
  }

  /**
   * Entry point on the driver. A null plan, null operations or empty operations return empty data
   * before any timeline transition, so nothing changes on the table.
   */
  @Override
  public HoodieData<WriteStatus> compact(HoodieEngineContext context, HoodieCompactionPlan compactionPlan,
                                         HoodieTable table, HoodieWriteConfig config, String compactionInstantTime, HoodieCompactionHandler compactionHandler) {

    if (compactionPlan == null || (compactionPlan.getOperations() == null)
        || (compactionPlan.getOperations().isEmpty())) {
      return context.emptyHoodieData();
    }

    CompactionExecutionHelper executionHelper = getCompactionExecutionStrategy(compactionPlan);
    // Transition requested compaction to inflight state
    executionHelper.transitionRequestedToInflight(table, compactionInstantTime);
    // Reloaded so the meta client used below sees the instant in its inflight state.
    table.getMetaClient().reloadActiveTimeline();

    HoodieTableMetaClient metaClient = table.getMetaClient();
    TableSchemaResolver schemaUtil = new TableSchemaResolver(metaClient);
    Option<InternalSchema> internalSchemaOption = Option.empty();
    // Errors while resolving the schema fail the compaction, so it never runs with an earlier
    // schema or an empty internalSchemaOption that could steer execution onto the parquet-reader
    // path below.
    try {
      // Without an internal schema, the table's latest Avro schema is stored into the config. Both
      // the driver-side struct type and each task's reader schema are built from it.
      if (StringUtils.isNullOrEmpty(config.getInternalSchema())) {
        Schema readerSchema = schemaUtil.getTableAvroSchema(false);
        config.setSchema(readerSchema.toString());
      } else {
        internalSchemaOption = SerDeHelper.fromJson(config.getInternalSchema());
      }
    } catch (Exception e) {
      throw new HoodieException("Failed to resolve schema for compaction " + compactionInstantTime, e);
    }
    List<CompactionOperationGroup> compactionOperationGroups = getGroupedOperations(compactionPlan, config, metaClient);
    LOG.info("Compactor compacting " + compactionOperationGroups + " files");

    String maxInstantTime = getMaxInstantTime(metaClient);
    context.setJobStatus(this.getClass().getSimpleName(), "Compacting file slices: " + config.getTableName());
    TaskContextSupplier taskContextSupplier = table.getTaskContextSupplier();
    Option<InstantRange> instantRange = CompactHelpers.getInstance().getInstantRange(metaClient);
    // The parquet-reader path needs no internal schema and sort-merge compaction to be enabled;
    // all other cases take the inherited record-merging compact.
    if (!internalSchemaOption.isPresent() && config.getAllowSortMergeCompaction()) {
      HoodieSparkEngineContext engineContext = (HoodieSparkEngineContext) context;
      SparkSession sparkSession = engineContext.getSqlContext().sparkSession();
      StructType structType;
      // Follows the same schema choice as compactWithParquetReader, so the reader built here
      // produces rows in the layout the handle expects.
      if (!StringUtils.isNullOrEmpty(config.getInternalSchema())) {
        structType = AvroConversionUtils.convertAvroSchemaToStructType(new Schema.Parser().parse(config.getSchema()));
      } else {
        structType = AvroConversionUtils.convertAvroSchemaToStructType(HoodieAvroUtils.addMetadataFields(new Schema.Parser().parse(config.getSchema()), config.allowOperationMetadataField()));
      }
      // Built once on the driver and captured in each task's closure, with all groups sharing one
      // reader function.
      Function1<PartitionedFile, Iterator<InternalRow>> parquetFileReader = MowCompactor.createReader(sparkSession, structType);
      // Each group yields a one-element list, so flattening gives one write status per group.
      return context.parallelize(compactionOperationGroups)
          .map(operation -> compactWithParquetReader(compactionHandler, metaClient, config, operation, compactionInstantTime, maxInstantTime, instantRange, taskContextSupplier, executionHelper, parquetFileReader))
          .flatMap(List::iterator);
    } else {
      // Same fan-out as above, but each group goes through the inherited per-group compact with no
      // Spark reader.
      return context.parallelize(compactionOperationGroups).map(operation -> compact(compactionHandler, metaClient, config, operation, compactionInstantTime, maxInstantTime, instantRange, taskContextSupplier, executionHelper))
          .flatMap(List::iterator);
    }
  }

  /**
   * Persists the statuses at the storage level named in the config, so that later actions on them
   * do not recompute the compaction.
   */
  @Override
  public void maybePersist(HoodieData<WriteStatus> writeStatus, HoodieEngineContext context, HoodieWriteConfig config, String instantTime) {
    HoodieData<WriteStatus> statuses = writeStatus;
    statuses.persist(config.getString(HoodieWriteConfig.WRITE_STATUS_STORAGE_LEVEL_VALUE));
  }
}
