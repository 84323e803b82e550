/*
 * Builds a compaction merge iterator that delegates the sort-merge of parquet log blocks and the
 * base file to a native reader, reached through a jnr pointer. The constructors configure a
 * NativeParquetMergeIteratorFactory for the table's storage: HDFS, OBS with credentials from the
 * OBS security provider, or the local file system. They also set the ordering field, reader
 * schema, sequence-group settings and merge type. setUpLogReader() must run before
 * getMergeIteratorPointer(). That method scans the log files and registers each data or delete
 * block with a priority, plus the base file at priority 0. It then builds the native iterator and
 * closes the factory. Field-name-to-id maps come from historical internal schemas, looked up by
 * each file's instant time.
 */
package org.apache.hudi.table.action.compact.lsm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.obs.services.IObsCredentialsProvider;

import java.net.URI;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jnr.ffi.Pointer;

import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.obs.OBSSecurityProviderUtil;
import org.apache.hudi.common.model.CompactionOperation;
import org.apache.hudi.common.model.HoodieBaseFile;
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

public class NativeSortMergeReader extends LsmCompactionSortMergeReader {

  private static final Logger LOG = LoggerFactory.getLogger(NativeSortMergeReader.class);

  /**
   * Built once per reader; getMergeIteratorPointer() fills it with blocks and the base file and
   * closes it afterwards, and the field is not rebuilt after that close.
   */
  private NativeParquetMergeIteratorFactory nativeParquetMergeIteratorFactory;

  private Option<InternalSchema> internalSchemaOption;

  /**
   * Set as a side effect of building the factory; every file path registered with the factory is
   * made relative to this URI by PathUtil.getFilePath.
   */
  private String storageUri;

  /**
   * Lazily loaded cache of table schema versions keyed by instant time; stays null when no
   * internal schema was given.
   */
  private TreeMap<Long, InternalSchema> historicalSchemas;

  public NativeSortMergeReader(
      Option<String> basePath,
      HoodieTableMetaClient metaClient,
      Schema readerSchema,
      HoodieWriteConfig writeConfig,
      Option<InstantRange> instantRange,
      LogFilter filter,
      Option<InternalSchema> internalSchemaOption
  ) {
    super(basePath, metaClient, readerSchema, writeConfig, instantRange, filter);
    // internalSchemaOption is assigned before the factory is built because the builder reads it to
    // add the id-to-name mapping.
    this.internalSchemaOption = internalSchemaOption;
    nativeParquetMergeIteratorFactory = buildNativeParquetMergeIteratorFactory(metaClient, readerSchema, writeConfig);
  }

  public NativeSortMergeReader(
      CompactionOperation operation,
      HoodieTableMetaClient metaClient,
      Schema readerSchema,
      HoodieWriteConfig writeConfig,
      Option<InstantRange> instantRange,
      Option<InternalSchema> internalSchemaOption
  ) {
    super(operation, metaClient, readerSchema, writeConfig, instantRange);
    this.internalSchemaOption = internalSchemaOption;
    nativeParquetMergeIteratorFactory = buildNativeParquetMergeIteratorFactory(metaClient, readerSchema, writeConfig);
  }

  @NotNull
  private NativeParquetMergeIteratorFactory buildNativeParquetMergeIteratorFactory(
      HoodieTableMetaClient metaClient,
      Schema readerSchema,
      HoodieWriteConfig writeConfig
  ) {
    try {
      NativeParquetMergeIteratorFactory result = new NativeParquetMergeIteratorFactory();
      String url = metaClient.getStorage().getUri().toString();
      storageUri = url;
      // The storage kind is chosen by URI prefix; any scheme other than the three PathUtil
      // prefixes fails here and surfaces as a HoodieCompactionException.
      if (url.startsWith(PathUtil.HDFS)) {
        result.setHdfs(url);
      } else if (url.startsWith(PathUtil.OBS)) {
        // For OBS, the access key, secret key and session token come from the security provider
        // built from the Hadoop configuration. The bucket name is resolved by ObsUtil from the URL
        // and the configured bucket name.
        IObsCredentialsProvider provider = OBSSecurityProviderUtil.createObsSecurityProvider(
            metaClient.getStorage().getConf().unwrapAs(Configuration.class), URI.create(url));
        String bucketNameFromConfig = metaClient.getStorage().getConf().getString("fs.obs.bucket.name", null);
        String endpoint = metaClient.getStorage().getConf().getString("fs.obs.endpoint", null);
        String accessKey = provider.getSecurityKey().getAccessKey();
        String secretKey = provider.getSecurityKey().getSecretKey();
        String securityToken = provider.getSecurityKey().getSecurityToken();
        String bucketName = ObsUtil.getBucketName(url, bucketNameFromConfig);
        result.setObs(endpoint, accessKey, secretKey, securityToken, bucketName);
      } else if (url.startsWith(PathUtil.FILE)) {
        result.setLocal();
      } else {
        throw new UnsupportedOperationException("Unsupported url storage: " + url);
      }
      result.withPrecombineField(ConfigUtils.getOrderingField(writeConfig.getProps()));
      result.withSchema(readerSchema);
      ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
      // The write properties are viewed as a string map so the sequence groups and fields can be
      // serialized to pretty-printed JSON for the native side.
      String sequenceGroupConfJson = ow.writeValueAsString(HoodieTableConfig.getSequenceGroupsAndFields(
          (Map<String, String>) (Map) writeConfig.getProps()));
      result.withSequenceGroupConf(sequenceGroupConfJson);
      if (internalSchemaOption.isPresent()) {
        String idToNamesMapping = ow.writeValueAsString(internalSchemaOption.get().buildIdToName());
        result.withLatestIdMapping(idToNamesMapping);
      }
      // The merger set up by the superclass is cast to HoodieNativeRecordMerger; a cast failure,
      // like any other failure in this method, is rethrown as HoodieCompactionException.
      result.withMergeType(((HoodieNativeRecordMerger) recordMerger).getMergeType());
      return result;
    } catch (Exception e) {
      throw new HoodieCompactionException("Failed to build native Merge factory", e);
    }
  }

  @Override
  public void setUpLogReader(
      List<String> logFiles,
      String maxInstantTime,
      Option<InternalSchema> internalSchema
  ) {
    // This local shadows the field, so a schema parsed from the write config here reaches only the
    // scanner; getNameToId() keeps using the constructor's option.
    Option<InternalSchema> internalSchemaOption = internalSchema;
    if (!internalSchemaOption.isPresent() && !StringUtils.isNullOrEmpty(writeConfig.getInternalSchema())) {
      internalSchemaOption = SerDeHelper.fromJson(writeConfig.getInternalSchema());
    }
    // The scanner reads the log files forwards up to maxInstantTime, falling back to an empty
    // internal schema when none is available.
    scanner = HoodieLsmLogRecordScanner.newBuilder()
        .withStorage(metaClient.getStorage())
        .withBasePath(metaClient.getBasePath())
        .withTableMetaClient(metaClient)
        .withLogFilePaths(logFiles)
        .withReaderSchema(readerSchema)
        .withLatestInstantTime(maxInstantTime)
        .withReverseReader(false)
        .withInstantRange(instantRange)
        .withInternalSchema(internalSchemaOption.orElse(InternalSchema.getEmptyInternalSchema()))
        .withRecordMerger(recordMerger)
        .withBufferSize(writeConfig.getMaxDFSStreamBufferSize())
        .build();
  }

  @Override
  public ClosableIterator<HoodieRecord> getMergeIterator() {
    // Each call rescans the logs and builds a new native iterator through the shared factory.
    Pointer mergeIteratorPointer = getMergeIteratorPointer();
    return new NativeArrowIterator(mergeIteratorPointer);
  }

  public NativeMergeIterator getNativeMergeIterator() {
    Pointer mergeIteratorPointer = getMergeIteratorPointer();
    return new NativeMergeIterator(mergeIteratorPointer, nativeParquetMergeIteratorFactory.getSchema());
  }

  public Pointer getMergeIteratorPointer() {
    Pointer pointer;
    try {
      // Init all log block.
      int priority = 0;
      scanner.scanInternal(Option.empty(), true);
      Deque<HoodieLogBlock> logBlocks = scanner.getCurrentInstantLogBlocks();
      while (!logBlocks.isEmpty()) {
        priority++;
        HoodieLogBlock dataBlock = logBlocks.pollLast();
        switch (dataBlock.getBlockType()) {
          case PARQUET_DATA_BLOCK:
            // The native reader opens the block by file, offset and size, so a block without a
            // recorded content location cannot be passed on.
            if (dataBlock.getBlockContentLocation().isEmpty()) {
              throw new HoodieCompactionException("Parquet data block is empty.");
            }
            String dataBlockPath = dataBlock.getBlockContentLocation().get().getLogFile().getPath().toString();
            // The log file path is made relative to the storage URI before being handed to the
            // native reader, together with the name-to-id map for the block's instant time.
            String logBlockPath = PathUtil.getFilePath(storageUri, dataBlockPath);
            nativeParquetMergeIteratorFactory.setLogBlock(
                priority,
                logBlockPath,
                dataBlock.getBlockContentLocation().get().getContentPositionInLogFile(),
                dataBlock.getBlockContentLocation().get().getBlockSize(),
                getNameToId((String) dataBlock.getLogBlockHeader().get(HoodieLogBlock.HeaderMetadataType.INSTANT_TIME))
            );
            break;
          case DELETE_BLOCK:
            if (dataBlock.getBlockContentLocation().isEmpty()) {
              throw new HoodieCompactionException("Parquet delete data block is empty.");
            }
            // Convert delete keys to vector root for native merge.
            nativeParquetMergeIteratorFactory.setDeleteBlock(priority, toVectorSchemaRootPointers((HoodieDeleteBlock) dataBlock));
            break;
          case CORRUPT_BLOCK:
            String path = dataBlock.getBlockContentLocation().get().getLogFile().getPath().toString();
            throw new HoodieException("Found a corrupt block which was not rolled back. Path: " + path);
          default:
            throw new HoodieException("Unsupported data block type: " + dataBlock.getBlockType());
        }
      }
      // Init base file info.
      if (baseFilePathOption.isPresent()) {
        String actualBaseFilePath = PathUtil.getFilePath(storageUri, baseFilePathOption.get());
        nativeParquetMergeIteratorFactory.setBaseFile(0L, actualBaseFilePath,
            getNameToId(new HoodieBaseFile(baseFilePathOption.get()).getCommitTime()));
      }
      pointer = nativeParquetMergeIteratorFactory.buildMergeIterator();
    } catch (Throwable e) {
      // On failure the factory is closed before the original error is rethrown; if that close
      // itself fails, its exception is thrown instead.
      try {
        nativeParquetMergeIteratorFactory.close();
      } catch (Exception e1) {
        throw new HoodieCompactionException(e1.getMessage(), e1);
      }
      throw e;
    }
    try {
      // On success the factory is also closed once the pointer exists, so the returned pointer is
      // the only thing that survives this call.
      nativeParquetMergeIteratorFactory.close();
    } catch (Exception e) {
      throw new HoodieCompactionException(e.getMessage(), e);
    }
    return pointer;
  }

  /**
   * Maps field names to ids for the schema version in force at commitTime, which must parse as a
   * long. Without an internal schema the historical map is never loaded, so every call returns an
   * empty map.
   */
  private Map<String, Integer> getNameToId(String commitTime) {
    long currentInstantTime = Long.parseLong(commitTime);
    if (historicalSchemas == null && internalSchemaOption.isPresent()) {
      FileBasedInternalSchemaStorageManager fileBasedInternalSchemaStorageManager = new FileBasedInternalSchemaStorageManager(metaClient);
      historicalSchemas = SerDeHelper.parseSchemas(fileBasedInternalSchemaStorageManager.getHistorySchemaStr());
    }
    if (historicalSchemas != null) {
      InternalSchema fileSchema = InternalSchemaUtils.searchSchema(currentInstantTime, historicalSchemas);
      return fileSchema.buildNameToId();
    }
    return new HashMap<>();

  }

  private VectorSchemaRoot toVectorSchemaRootPointers(HoodieDeleteBlock deleteBlock) {
    // The delete keys become an Arrow VectorSchemaRoot allocated from the factory's own buffer
    // allocator, so the native side can read them directly.
    return HoodieNativeDeleteUtil.getDeleteRoot(deleteBlock.getRecordsToDelete(),
        nativeParquetMergeIteratorFactory.bufferHolder.getAllocator());
  }
}
