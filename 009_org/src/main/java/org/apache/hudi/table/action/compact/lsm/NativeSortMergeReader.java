/*
 * Builds a native merge iterator for LSM compaction. Each constructor configures a native Parquet
 * merge factory for the table's storage (HDFS, OBS or local file) along with its schema and merge
 * settings. setUpLogReader must run before either iterator getter, because the getters drain the
 * scanner it creates. Each data or delete log block is registered with the factory under a rising
 * priority, and the base file is registered at priority 0. Historical schemas are parsed once and
 * cached in a field, and the factory is closed after every build attempt.
 */
package org.apache.hudi.table.action.compact.lsm;

import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jnr.ffi.Pointer;

import org.apache.arrow.vector.VectorSchemaRoot;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import org.apache.hudi.common.model.CompactionOperation;
import org.apache.hudi.common.model.HoodieNativeRecordMerger;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.prune.LogFilter;
import org.apache.hudi.common.table.HoodieTableConfig;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.table.log.HoodieLsmLogRecordScanner;
import org.apache.hudi.common.table.log.InstantRange;
import org.apache.hudi.common.table.log.block.HoodieDeleteBlock;
import org.apache.hudi.common.table.log.block.HoodieLogBlock;
import org.apache.hudi.common.table.log.lsm.NativeArrowIterator;
import org.apache.hudi.common.util.ConfigUtils;
import org.apache.hudi.common.util.HoodieNativeDeleteUtil;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.common.util.collection.ClosableIterator;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieCompactionException;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.internal.schema.InternalSchema;
import org.apache.hudi.internal.schema.io.FileBasedInternalSchemaStorageManager;
import org.apache.hudi.internal.schema.utils.InternalSchemaUtils;
import org.apache.hudi.internal.schema.utils.SerDeHelper;
import org.apache.hudi.nativeio.parquet.NativeMergeIterator;
import org.apache.hudi.nativeio.parquet.NativeParquetMergeIteratorFactory;
import org.apache.hudi.nativeio.util.ObsUtil;
import org.apache.avro.Schema;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Native merge read logic.
 */
public class NativeSortMergeReader extends LsmCompactionSortMergeReader {
  private static final Logger LOG = LoggerFactory.getLogger(NativeSortMergeReader.class);
  /**
   * Collects the storage settings, schema, merge options and block registrations, and produces the
   * native iterator pointer in getMergeIteratorPointer.
   */
  private NativeParquetMergeIteratorFactory nativeParquetMergeIteratorFactory;
  /**
   * When present, the factory receives the latest id-to-name mapping and historical schemas are
   * loaded for per-block name-to-id lookups.
   */
  private Option<InternalSchema> internalSchemaOption;

  /**
   * Set as a side effect of building the factory; used to resolve block and base file paths
   * through PathUtil.
   */
  private String storageUri;

  /**
   * Stays null until the first Parquet block is read with an internal schema present, so the
   * history is parsed at most once per reader.
   */
  private TreeMap<Long, InternalSchema> historicalSchemas;

  public NativeSortMergeReader(
      Option<String> baseFilePathOption,
      HoodieTableMetaClient metaClient,
      Schema readerSchema,
      HoodieWriteConfig writeConfig,
      Option<InstantRange> instantRange,
      LogFilter filter,
      Option<InternalSchema> internalSchemaOption) {
    super(baseFilePathOption, metaClient, readerSchema, writeConfig, instantRange, filter);
    // Must be assigned before the factory is built, because the builder reads this field to decide
    // whether to send the id mapping.
    this.internalSchemaOption = internalSchemaOption;
    nativeParquetMergeIteratorFactory =
        buildNativeParquetMergeIteratorFactory(metaClient, readerSchema, writeConfig);
  }

  public NativeSortMergeReader(
      CompactionOperation operation,
      HoodieTableMetaClient metaClient,
      Schema readerSchema,
      HoodieWriteConfig config,
      Option<InstantRange> instantRange,
      Option<InternalSchema> internalSchemaOption) {
    super(operation, metaClient, readerSchema, config, instantRange);
    this.internalSchemaOption = internalSchemaOption;
    nativeParquetMergeIteratorFactory =
        buildNativeParquetMergeIteratorFactory(metaClient, readerSchema, config);
  }

  @NotNull
  private NativeParquetMergeIteratorFactory buildNativeParquetMergeIteratorFactory(
      HoodieTableMetaClient metaClient, Schema readerSchema, HoodieWriteConfig writeConfig) {
    // Any failure in this method, including an unsupported storage scheme, is rethrown as a
    // HoodieCompactionException.
    try {
    NativeParquetMergeIteratorFactory result = new NativeParquetMergeIteratorFactory();
    String url = metaClient.getStorage().getUri().toString();
    storageUri = url;
    if (url.startsWith("hdfs://")) {
      result.setHdfs(url);
    } else if (url.startsWith("obs://")) {
      String bucketNameFromConfig =
          metaClient.getStorage().getConf().getString("fs.obs.bucket.name", null);
      String endpoint =
          metaClient.getStorage().getConf().getString("fs.obs.endpoint", null);
      String accessKey =
          metaClient.getStorage().getConf().getString("fs.obs.access.key", null);
      String secretKey =
          metaClient.getStorage().getConf().getString("fs.obs.secret.key", null);
      // The bucket comes from the URL together with the configured name, which may be null when
      // the key is unset.
      String bucketName = ObsUtil.getBucketName(url, bucketNameFromConfig);
      result.setObs(endpoint, accessKey, secretKey, bucketName);
    } else if (url.startsWith("file:///")) {
      result.setLocal();
    } else {
      throw new UnsupportedOperationException("Unsupported url storage: " + url);
    }
    result.withPrecombineField(ConfigUtils.getOrderingField(writeConfig.getProps()));
    result.withSchema(readerSchema);
    ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
    // Sequence groups are read from the write properties through a raw cast to a string map and
    // serialized as pretty-printed JSON.
    String sequenceGroupConfJson = ow.writeValueAsString(
        HoodieTableConfig.getSequenceGroupsAndFields((Map<String, String>) (Map) writeConfig.getProps()));
    result.withSequenceGroupConf(sequenceGroupConfJson);
    if (internalSchemaOption.isPresent()) {
      String idToNamesMapping = ow.writeValueAsString(internalSchemaOption.get().buildIdToName());
      result.withLatestIdMapping(idToNamesMapping);
    }
    // Requires the merger to be a HoodieNativeRecordMerger; any other merger fails the cast and
    // surfaces as a compaction exception.
    result.withMergeType(((HoodieNativeRecordMerger) this.recordMerger).getMergeType());
    return result;
    } catch (Exception e) {
      throw new HoodieCompactionException("Failed to build native Merge factory", e);
    }
  }

  @Override
  public void setUpLogReader(
      List<String> logFiles, String maxInstantTime, Option<InternalSchema> internalSchema) {
    // Falls back to the schema JSON in the write config when the caller supplies none.
    Option<InternalSchema> internalSchemaOption = internalSchema;
    if (!internalSchemaOption.isPresent()
        && !StringUtils.isNullOrEmpty(writeConfig.getInternalSchema())) {
      internalSchemaOption = SerDeHelper.fromJson(writeConfig.getInternalSchema());
    }
    // The scanner reads forward and is given an empty internal schema when none is available from
    // either source.
    this.scanner =
        HoodieLsmLogRecordScanner.newBuilder()
            .withStorage(metaClient.getStorage())
            .withBasePath(metaClient.getBasePath())
            .withTableMetaClient(metaClient)
            .withLogFilePaths(logFiles)
            .withReaderSchema(readerSchema)
            .withLatestInstantTime(maxInstantTime)
            .withReverseReader(false)
            .withInstantRange(instantRange)
            .withInternalSchema(
                internalSchemaOption.orElse(InternalSchema.getEmptyInternalSchema()))
            .withRecordMerger(recordMerger)
            .withBufferSize(writeConfig.getMaxDFSStreamBufferSize())
            .build();
  }

  @Override
  public ClosableIterator<HoodieRecord> getMergeIterator() {
    // The NativeArrowIterator wraps the native pointer and returns it as a record iterator.
    Pointer mergeIteratorPointer = getMergeIteratorPointer();
    return new NativeArrowIterator(mergeIteratorPointer);
  }

  public NativeMergeIterator getNativeMergeIterator() {
    Pointer mergeIteratorPointer = getMergeIteratorPointer();
    // Uses the reader schema that was handed to the factory at construction time.
    return new NativeMergeIterator(mergeIteratorPointer, nativeParquetMergeIteratorFactory.getSchema());
  }

  public Pointer getMergeIteratorPointer() {
    try {
      // Priority 0 is kept for the base file, so the first log block taken from the deque gets
      // priority 1.
      int priority = 0;
      // The scan fills the scanner's current-instant block deque, which the loop below empties.
      this.scanner.scanInternal(Option.empty(), true);
      Deque<HoodieLogBlock> logBlocks = this.scanner.getCurrentInstantLogBlocks();
      while (!logBlocks.isEmpty()) {
        priority++;
        // Blocks are taken from the tail. With three queued blocks, the last one gets priority 1
        // and the first one gets priority 3.
        HoodieLogBlock dataBlock = logBlocks.pollLast();
        switch (dataBlock.getBlockType()) {
          case PARQUET_DATA_BLOCK:
            if (dataBlock.getBlockContentLocation().isEmpty()) {
              throw new HoodieCompactionException("Parquet data block is empty.");
            }
            String dataBlockPath = dataBlock.getBlockContentLocation().get().getLogFile().getPath().toString();
            String logBlockPath = PathUtil.getFilePath(storageUri, dataBlockPath);
            // The block's instant header is parsed as a long, so it must be numeric. It is used to
            // pick the schema version the block was written with.
            long currentInstantTime =
                Long.parseLong(dataBlock.getLogBlockHeader().get(HoodieLogBlock.HeaderMetadataType.INSTANT_TIME));

            // fetch schema evolution mapping
            if (historicalSchemas == null && internalSchemaOption.isPresent()) {
              FileBasedInternalSchemaStorageManager fileBasedInternalSchemaStorageManager =
                  new FileBasedInternalSchemaStorageManager(metaClient);
              historicalSchemas =
                  SerDeHelper.parseSchemas(fileBasedInternalSchemaStorageManager.getHistorySchemaStr());
            }

            // Stays empty when there is no schema history, so no name-to-id mapping is sent for
            // that block.
            Map<String, Integer> nameToId = new HashMap<>();
            if (historicalSchemas != null) {
              // Finds the historical schema that applies at this block's instant.
              InternalSchema fileSchema =
                  InternalSchemaUtils.searchSchema(currentInstantTime, historicalSchemas);
              nameToId = fileSchema.buildNameToId();
            }
            // The block is registered by file path, byte offset and size, so the native side reads
            // it directly from the log file.
            nativeParquetMergeIteratorFactory.setLogBlock(
                priority,
                logBlockPath,
                dataBlock.getBlockContentLocation().get().getContentPositionInLogFile(),
                dataBlock.getBlockContentLocation().get().getBlockSize(),
                nameToId);
            break;
          case DELETE_BLOCK:
            if (dataBlock.getBlockContentLocation().isEmpty()) {
              throw new HoodieCompactionException("Parquet delete data block is empty.");
            }
            // The delete keys become an Arrow root allocated from the factory's own buffer
            // allocator.
            nativeParquetMergeIteratorFactory.setDeleteBlock(priority, toVectorSchemaRootPointers((HoodieDeleteBlock) dataBlock));
            break;
          case CORRUPT_BLOCK:
            // A corrupt block still present at this point fails the whole merge, and the exception
            // reports its log file path.
            String path = dataBlock.getBlockContentLocation().get().getLogFile().getPath().toString();
            throw new HoodieException("Found a corrupt block which was not rolled back. Path: " + path);
          default:
            throw new HoodieException("Unsupported data block type: " + dataBlock.getBlockType());
        }
      }
      // The base file is added last but at priority 0, below every log block.
      if (baseFilePathOption.isPresent()) {
        String actualBaseFilePath = PathUtil.getFilePath(storageUri, baseFilePathOption.get());
        nativeParquetMergeIteratorFactory.setBaseFile(0L, actualBaseFilePath);
      }
      return nativeParquetMergeIteratorFactory.buildMergeIterator();
    } finally {
      try {
        // The factory is closed even when registration or the build fails. An exception from close
        // replaces any earlier one.
        nativeParquetMergeIteratorFactory.close();
      } catch (Exception e) {
        throw new HoodieCompactionException(e.getMessage(), e);
      }
    }
  }

  private VectorSchemaRoot toVectorSchemaRootPointers(HoodieDeleteBlock deleteBlock) {
    // Converts the block's delete records into an Arrow vector root for the native delete path.
    return HoodieNativeDeleteUtil.getDeleteRoot(
        deleteBlock.getRecordsToDelete(), nativeParquetMergeIteratorFactory.bufferHolder.getAllocator());
  }
}
