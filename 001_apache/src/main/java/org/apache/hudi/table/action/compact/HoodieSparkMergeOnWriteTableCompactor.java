/*
 * Compacts merge-on-write file groups on Spark. compact returns empty data for an empty plan;
 * otherwise it moves the instant to inflight, fixes the reader schema in the shared config and
 * groups the plan's operations. Each group then goes either to compactWithParquetReader or to the
 * inherited per-group compact. compactWithParquetReader builds a bitmap and a stat entry for every
 * base file in a group and writes all of them through one row handle. The stat entries are added
 * to that handle's single WriteStatus. preCompact and maybePersist are the checks and persistence
 * steps around a run.
 */
package org.apache.hudi.table.action.compact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import org.apache.hudi.common.model.CompactionOperation;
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
import org.apache.hudi.exception.HoodieIOException;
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
import scala.collection.JavaConverters;

/**
 * Spark compactor whose collections are HoodieData of records, keys and write statuses, built on
 * the merge-on-write base compactor.
 */
public class HoodieSparkMergeOnWriteTableCompactor<T extends HoodieRecordPayload>
    extends MOWHoodieCompactor<T, HoodieData<HoodieRecord<T>>, HoodieData<HoodieKey>, HoodieData<WriteStatus>> {

  /**
   * Returns normally only when the requested compaction instant for instantTime is in the pending
   * timeline; any other case throws IllegalStateException.
   */
  @Override
  public void preCompact(
      HoodieTable table, HoodieTimeline pendingCompactionTimeline, WriteOperationType operationType, String instantTime) {
    HoodieInstant requestedInstant = HoodieTimeline.getCompactionRequestedInstant(instantTime);
    if (pendingCompactionTimeline.containsInstant(requestedInstant)) {
      return;
    }
    throw new IllegalStateException("No Compaction request available at " + instantTime + " to run compaction");
  }

  /**
   * Compacts one operation group into a single new file identified by the group's file id, reading
   * base files with readFileFunction. It returns a one-element list so compact can flatMap the
   * per-group results.
   */
  public List<WriteStatus> compactWithParquetReader(HoodieCompactionHandler compactionHandler,
                                                    HoodieTableMetaClient metaClient, HoodieWriteConfig config,
                                                    CompactionOperationGroup operationGroup, String instantTime,
                                                    String maxInstantTime, Option<InstantRange> instantRange,
                                                    TaskContextSupplier taskContextSupplier,
                                                    CompactionExecutionHelper executionHelper,
                                                    Function1<PartitionedFile, scala.collection.Iterator<InternalRow>> readFileFunction) throws IOException {
    // A null group or a group with no operations is rejected before any storage access.
    ValidationUtils.checkArgument(operationGroup != null && operationGroup.getCompactionOperations().size() > 0,
        "Compaction operations must be not empty");

    // 1. get rowtype from schema
    Schema avroReaderSchema;
    // With an internal schema configured, the configured schema is used as is; otherwise Hudi
    // metadata fields are added to it, honoring the operation-metadata flag.
    if (!StringUtils.isNullOrEmpty(config.getInternalSchema())) {
      avroReaderSchema = new Schema.Parser().parse(config.getSchema());
    } else {
      avroReaderSchema = HoodieAvroUtils.addMetadataFields(new Schema.Parser().parse(config.getSchema()), config.allowOperationMetadataField());
    }
    StructType baseStructType = AvroConversionUtils.convertAvroSchemaToStructType(avroReaderSchema);

    String partitionPath = operationGroup.getPartitionPath();
    // One file id serves the whole group, because every base file in the group is written through
    // the single handle created below.
    String fileId = getFileId(operationGroup);

    // Computed once for the group and consulted by getFinalDV for each operation.
    Map<String, StoragePath> lastDVsMap = getLastDVsMap(metaClient.getBasePathV2(), metaClient.getStorage(), operationGroup.getCompactionOperations());

    // DV stats produced for the base file of every CompactionOperation
    List<Pair<String, Integer>> dvStatList = new ArrayList<>();

    // Create a map from res to operation
    Map<Pair<HoodieBaseFile, RoaringBitmapArray>, CompactionOperation> resToOperationMap = new HashMap<>();

    List<Pair<HoodieBaseFile, RoaringBitmapArray>> allCompactionFile = new ArrayList<>();
    for (CompactionOperation op: operationGroup.getCompactionOperations()) {
      // Holds the timestamps of completed instants before the compaction instant, used to decide
      // which bitmap state counts for this operation.
      Set<String> completedInstants = metaClient.getActiveTimeline()
          .filterCompletedInstants().findInstantsBefore(instantTime).getInstantsAsStream()
          .map(HoodieInstant::getTimestamp).collect(Collectors.toSet());

      RoaringBitmapArray finalizedDV = getFinalDV(metaClient.getStorage(), lastDVsMap, op, completedInstants);
      // Merge-on-write compaction needs a base file; an operation with only log files throws here.
      HoodieBaseFile baseFile = op.getBaseFile(metaClient.getBasePathV2().toString(), op.getPartitionPath())
          .orElseThrow(
              () -> new IllegalStateException("For MOW table compaction operation base file must be specified: " + op));
      try {
        // The length is taken from the first listing entry for the base file path. A listing
        // failure becomes a HoodieIOException.
        baseFile.setFileLen(metaClient.getStorage().listFiles(baseFile.getStoragePath()).get(0).getLength());
      } catch (IOException ioException) {
        throw new HoodieIOException("failed to get file len", ioException);
      }
      Pair<HoodieBaseFile, RoaringBitmapArray> res = Pair.of(baseFile, finalizedDV);

      resToOperationMap.put(res, op);
      allCompactionFile.add(res);
    }

    // Runs only after every base file has been resolved, and yields one stat pair per base file in
    // operation order.
    allCompactionFile.forEach(file -> dvStatList.add(createFullDVForBaseFile(metaClient.getStorage(), file.getKey(),
        file.getRight(), instantTime, taskContextSupplier, resToOperationMap.get(file))));

    // An unset index type counts as BLOOM. SIMPLE or BUCKET switches on writing without bloom data
    // by setting the value on the shared config object.
    if (config.getStringOrDefault(HoodieIndexConfig.INDEX_TYPE, "BLOOM").equals("SIMPLE")
        || config.getStringOrDefault(HoodieIndexConfig.INDEX_TYPE, "BLOOM").equals("BUCKET")) {
      config.setValue(HoodieWriteConfig.WRITE_WITHOUT_BLOOM, "true");
    }
    // The partition, stage and attempt ids come from the task context supplier, so the handle is
    // tied to the Spark task running this group.
    HoodieRowCreateHandle handle = new HoodieRowCreateHandle((HoodieTable) compactionHandler, config,
        partitionPath, fileId, instantTime, taskContextSupplier.getPartitionIdSupplier().get(), taskContextSupplier.getStageIdSupplier().get(),
        taskContextSupplier.getAttemptIdSupplier().get(), baseStructType, true);

    MowCompactor mowCompactor = new MowCompactor(readFileFunction, metaClient);

    // The Java list becomes a Scala Seq for MowCompactor, which writes every base file with its
    // bitmap through the handle and returns one WriteStatus.
    WriteStatus writeStatus = mowCompactor.writeToFile(handle, JavaConverters.collectionAsScalaIterableConverter(allCompactionFile).asScala().toSeq());

    // hand dv state
    dvStatList.forEach(dvStat -> writeStatus.getStat().addDV(dvStat.getLeft(), dvStat.getRight()));

    return Arrays.asList(writeStatus);
  }


  /**
   * An empty plan returns empty data before any timeline transition.
   */
  @Override
  public HoodieData<WriteStatus> compact(
      HoodieEngineContext context, HoodieCompactionPlan compactionPlan,
      HoodieTable table, HoodieWriteConfig config, String compactionInstantTime,
      HoodieCompactionHandler compactionHandler) {
    if (compactionPlan == null || (compactionPlan.getOperations() == null)
        || (compactionPlan.getOperations().isEmpty())) {
      return context.emptyHoodieData();
    }

    CompactionExecutionHelper executionHelper = getCompactionExecutionStrategy(compactionPlan);

    // Transition requested to inflight
    executionHelper.transitionRequestedToInflight(table, compactionInstantTime);
    table.getMetaClient().reloadActiveTimeline();
    HoodieTableMetaClient metaClient = table.getMetaClient();
    // Use the table schema as the reader schema unless an internal schema is configured
    TableSchemaResolver resolverTmp = new TableSchemaResolver(metaClient);
    Option<InternalSchema> internalSchemaOption = Option.empty();
    // Without an internal schema, the configured schema is replaced by the resolved table schema.
    // A resolution or parse failure aborts the compaction.
    try {
      // Without an internal schema, the config's schema is overwritten with the table schema from
      // getTableAvroSchema(false); with one, the JSON is parsed instead.
      if (StringUtils.isNullOrEmpty(config.getInternalSchema())) {
        Schema readerSchema = resolverTmp.getTableAvroSchema(false);
        config.setSchema(readerSchema.toString());
      } else {
        internalSchemaOption = SerDeHelper.fromJson(config.getInternalSchema());
      }
    } catch (Exception e) {
      throw new IllegalStateException("Failed to resolve reader schema for compaction at " + compactionInstantTime, e);
    }

    // Groups come from getGroupedOperations; each group is one unit of parallel work below.
    List<CompactionOperationGroup> groups = getGroupedOperations(compactionPlan, config, metaClient);
    LOG.info("Compactor compacting " + groups + " files");

    // Computed once on the driver and handed unchanged to every group.
    String maxInstantTime = getMaxInstantTime(metaClient);
    context.setJobStatus(this.getClass().getSimpleName(), "Compacting file slices: " + config.getTableName());
    TaskContextSupplier taskContextSupplier = table.getTaskContextSupplier();

    // Taken once from the meta client and passed to both execution paths.
    Option<InstantRange> instantRange = CompactHelpers.getInstance().getInstantRange(metaClient);

    // The parquet-reader path needs both no parsed internal schema and sort-merge compaction
    // allowed. Otherwise each group goes to the inherited compact overload.
    if (!internalSchemaOption.isPresent() && config.getAllowSortMergeCompaction()) {
      // This path assumes a Spark engine context; any other context type fails this cast.
      HoodieSparkEngineContext sparkEngineContext = (HoodieSparkEngineContext) context;
      SparkSession sparkSession = sparkEngineContext.getSqlContext().sparkSession();

      StructType baseStructType;
      if (!StringUtils.isNullOrEmpty(config.getInternalSchema())) {
        baseStructType = AvroConversionUtils.convertAvroSchemaToStructType(new Schema.Parser().parse(config.getSchema()));
      } else {
        baseStructType = AvroConversionUtils.convertAvroSchemaToStructType(
            HoodieAvroUtils.addMetadataFields(new Schema.Parser().parse(config.getSchema()), config.allowOperationMetadataField()));
      }
      // The reader function is created once here and captured by every group's task.
      Function1<PartitionedFile, scala.collection.Iterator<InternalRow>> repairReaderFunction = MowCompactor.createReader(sparkSession, baseStructType);
      // Each group yields a one-element list, which is flattened into a single collection of write
      // statuses.
      return context.parallelize(groups)
          .map(operationGroup -> compactWithParquetReader(compactionHandler, metaClient, config, operationGroup,
              compactionInstantTime, maxInstantTime, instantRange, taskContextSupplier, executionHelper, repairReaderFunction))
          .flatMap(List::iterator);
    } else {
      return context.parallelize(groups)
          .map(operationGroup -> compact(compactionHandler, metaClient, config, operationGroup,
              compactionInstantTime, maxInstantTime, instantRange, taskContextSupplier, executionHelper))
          .flatMap(List::iterator);
    }
  }

  @Override
  public void maybePersist(HoodieData<WriteStatus> writeStatus, HoodieEngineContext context, HoodieWriteConfig config, String instantTime) {
    // Persists the write statuses at the storage level named in the write config.
    writeStatus.persist(config.getString(HoodieWriteConfig.WRITE_STATUS_STORAGE_LEVEL_VALUE));
  }
}
