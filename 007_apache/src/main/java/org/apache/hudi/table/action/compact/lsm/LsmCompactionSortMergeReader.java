/*
 * Builds the record stream for an LSM compaction of one file group by merging a base file with its
 * log files in record-key order. The private constructor picks the merger, with the LSM factory
 * first and the write config as fallback. It may swap a plain Avro merger for the event-time LSM
 * merger, then derives a precombine merger and a key-byte comparator. setUpLogReader must run
 * before getMergeIterator or getUnMergedLogReadStatistic, since both use the scanner it builds.
 */
package org.apache.hudi.table.action.compact.lsm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.fs.FSUtils;
import org.apache.hudi.common.model.BaseFile;
import org.apache.hudi.common.model.CompactionOperation;
import org.apache.hudi.common.model.DefaultHoodieRecordPayload;
import org.apache.hudi.common.model.EngineSpecificRecordSchema;
import org.apache.hudi.common.model.HoodieAvroRecordMerger;
import org.apache.hudi.common.model.HoodieBaseFile;
import org.apache.hudi.common.model.HoodieEngineSpecificRecordMerger;
import org.apache.hudi.common.model.HoodieFileFormat;
import org.apache.hudi.common.model.HoodieLsmAvroRecordMerger;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieRecordMerger;
import org.apache.hudi.common.prune.LogFilter;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.table.log.HoodieLsmLogRecordScanner;
import org.apache.hudi.common.table.log.InstantRange;
import org.apache.hudi.common.table.log.lsm.DefaultIteratorWithPriority;
import org.apache.hudi.common.table.log.lsm.IteratorWithPriority;
import org.apache.hudi.common.table.log.lsm.WrappedIteratorWithPriority;
import org.apache.hudi.common.table.log.lsm.WrappedLogBlocksLsmIterator;
import org.apache.hudi.common.util.HoodieRecordUtils;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.common.util.collection.ClosableIterator;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.config.HoodiePayloadConfig;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieCompactException;
import org.apache.hudi.exception.HoodieIOException;
import org.apache.hudi.internal.schema.InternalSchema;
import org.apache.hudi.internal.schema.utils.SerDeHelper;
import org.apache.hudi.io.storage.HoodieFileReader;
import org.apache.hudi.io.storage.HoodieIOFactory;
import org.apache.hudi.keygen.FastRecordKeyComparator;
import org.apache.avro.Schema;
import org.apache.hudi.storage.StoragePath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * reader class for lsm Compaction.
 * read base and log files, sort merge and return iterator
 */
public class LsmCompactionSortMergeReader {
  private static final Logger LOG = LoggerFactory.getLogger(LsmCompactionSortMergeReader.class);
  /**
   * Compared against the merger's runtime class name; when it matches, records are read without
   * payload wrapping.
   */
  protected static final String PARTIAL_UPDATE_MERGER_CLASS_NAME = "org.apache.hudi.common.model.HoodiePartialUpdateRecordMerger";
  protected final HoodieTableMetaClient metaClient;
  protected final Schema readerSchema;
  private final Option<EngineSpecificRecordSchema> engineSpecificRecordSchemaOption;
  /**
   * Not final because checkNeedWrapRecordWithPayload may replace it with an event-time LSM merger
   * during construction.
   */
  protected HoodieRecordMerger recordMerger;
  // merges records across log blocks before they are merged with the base file
  private final HoodieRecordMerger precombineRecordMerger;
  protected final HoodieWriteConfig writeConfig;
  protected final Option<InstantRange> instantRange;
  protected HoodieLsmLogRecordScanner scanner;
  protected Option<String> baseFilePathOption;
  /**
   * Table config properties overlaid with write config properties, so on a duplicate key the write
   * config value wins; passed to the scanner and to both prioritized iterators.
   */
  private final TypedProperties fullConfig;
  private final Boolean needWrapRecordWithPayload;
  /**
   * Orders iterators by the record-key bytes of their current record; built from the same
   * FastRecordKeyComparator that supplies byteExtractFunc, so key extraction and comparison agree.
   */
  private final Comparator<IteratorWithPriority> iteratorComparator;
  private final Function<String, byte[]> byteExtractFunc;
  private LogFilter filter;
  /**
   * Set only by the compaction-operation constructor; the other constructors leave it null, and
   * that null reaches the scanner's withPartition.
   */
  private String partitionPath;

  /**
   * Resolves the base file from the operation against the table base path; an operation without a
   * base file leaves baseFilePathOption empty, so only log files are merged.
   */
  public LsmCompactionSortMergeReader(CompactionOperation operation, HoodieTableMetaClient metaClient, Schema readerSchema,
                                      HoodieWriteConfig writeConfig, Option<InstantRange> instantRange) {
    this(metaClient, readerSchema, writeConfig, instantRange, new LogFilter());
    Option<HoodieBaseFile> baseFile = operation.getBaseFile(metaClient.getBasePath(), operation.getPartitionPath());
    baseFilePathOption = baseFile.map(BaseFile::getStoragePath).map(StoragePath::toString);
    this.partitionPath = operation.getPartitionPath();
  }

  /**
   * Same as the overload below with a new default LogFilter; partitionPath stays null.
   */
  public LsmCompactionSortMergeReader(Option<String> basePath, HoodieTableMetaClient metaClient, Schema readerSchema,
                                      HoodieWriteConfig writeConfig, Option<InstantRange> instantRange) {
    this(metaClient, readerSchema, writeConfig, instantRange, new LogFilter());
    baseFilePathOption = basePath;
  }

  public LsmCompactionSortMergeReader(Option<String> basePath, HoodieTableMetaClient metaClient, Schema readerSchema,
                                      HoodieWriteConfig writeConfig, Option<InstantRange> instantRange, LogFilter filter) {
    this(metaClient, readerSchema, writeConfig, instantRange, filter);
    baseFilePathOption = basePath;
  }

  /**
   * Step order matters: checkNeedWrapRecordWithPayload can replace recordMerger, so the precombine
   * merger derived afterwards follows the replaced merger, while the engine-specific schema option
   * was computed from the original one.
   */
  private LsmCompactionSortMergeReader(HoodieTableMetaClient metaClient, Schema readerSchema,
                                       HoodieWriteConfig writeConfig, Option<InstantRange> instantRange, LogFilter filter) {
    this.metaClient = metaClient;
    this.writeConfig = writeConfig;
    this.filter = filter;
    Option<HoodieRecordMerger> recordMergerOptional = HoodieLsmRecordMergerFactory.buildRecordMerger(writeConfig, metaClient);
    if (recordMergerOptional.isPresent()) {
      this.recordMerger = recordMergerOptional.get();
    } else {
      this.recordMerger = writeConfig.getRecordMerger();
    }
    // An engine-specific schema is derived only when the merger supports it and the optimization
    // is enabled; otherwise the option stays empty and only the Avro reader schema is used.
    if (this.recordMerger instanceof HoodieEngineSpecificRecordMerger && writeConfig.isEngineSpecificSchemaOptimizedEnable()) {
      HoodieEngineSpecificRecordMerger<?> engineSpecificRecordMerger = (HoodieEngineSpecificRecordMerger<?>) this.recordMerger;
      EngineSpecificRecordSchema<?> engineSpecificSchema = engineSpecificRecordMerger.getEngineSpecificSchema(readerSchema);
      this.engineSpecificRecordSchemaOption = Option.of(engineSpecificSchema);
    } else {
      this.engineSpecificRecordSchemaOption = Option.empty();
    }
    // check whether need wrap every record with payload.
    this.needWrapRecordWithPayload = checkNeedWrapRecordWithPayload();
    LOG.info("Record merger initialized: {}", this.recordMerger.getClass().getName());
    // Derived after the wrapping check so that it precombines with the same merger family that
    // does the final merge.
    this.precombineRecordMerger = HoodieRecordUtils.mergerToPreCombineMode(recordMerger);
    this.readerSchema = readerSchema;
    this.instantRange = instantRange;
    fullConfig = new TypedProperties();
    fullConfig.putAll(this.metaClient.getTableConfig().getProps());
    fullConfig.putAll(this.writeConfig.getProps());
    // print payload class name in full config
    LOG.info("Record payload in config: {}", fullConfig.getString(HoodiePayloadConfig.PAYLOAD_CLASS_NAME.key()));
    FastRecordKeyComparator fastRecordKeyComparator = new FastRecordKeyComparator();
    this.iteratorComparator = IteratorComparatorFactory.createComparatorByKeyBytes(fastRecordKeyComparator);
    this.byteExtractFunc = fastRecordKeyComparator::getRecordKeyBytes;
  }

  /**
   * Decides whether the scanner must wrap each record in a payload. It returns false for the
   * partial update merger, for any Spark record type merger and for any LSM Avro merger. It also
   * returns false for a HoodieAvroRecordMerger paired with DefaultHoodieRecordPayload, and then
   * replaces recordMerger with an event-time LSM merger. Every other merger returns true.
   */
  private boolean checkNeedWrapRecordWithPayload() {
    // if use partial update record merger, no need to wrap record with payload
    if (PARTIAL_UPDATE_MERGER_CLASS_NAME.equals(this.recordMerger.getClass().getName())) {
      LOG.info("No need wrap record with payload. Record merger is: {}", PARTIAL_UPDATE_MERGER_CLASS_NAME);
      return false;
    }
    HoodieRecord.HoodieRecordType recordType = this.recordMerger.getRecordType();
    if (HoodieRecord.HoodieRecordType.SPARK.equals(recordType)) {
      LOG.info("No need wrap record with payload. Record type is: {}", HoodieRecord.HoodieRecordType.SPARK);
      boolean engineSpecificSchemaIsEnabled = this.writeConfig.isEngineSpecificSchemaOptimizedEnable();
      if (!engineSpecificSchemaIsEnabled) {
        LOG.warn("Spark specific record merger enabled. But engine specific schema optimisation not enabled.");
      }
      return false;
    } else {
      if (this.recordMerger instanceof HoodieLsmAvroRecordMerger) {
        LOG.info("No need wrap record with payload. Record merger is: {}", this.recordMerger.getClass().getName());
        return false;
      } else {
        if (this.recordMerger instanceof HoodieAvroRecordMerger
            && DefaultHoodieRecordPayload.class.getName().equals(this.writeConfig.getPayloadClass())) {
          LOG.info("convert HoodieAvroRecordMerger to HoodieLsmEventTimeAvroRecordMerger");
          // Built from write config properties only, unlike fullConfig and the factory path, which
          // also include table config properties.
          this.recordMerger = HoodieLsmRecordMergerFactory.createEventTimeRecordMerger(this.writeConfig.getProps());
          return false;
        }
      }
    }
    LOG.warn(String.format("No LSM style optimized record merger, use standard Record merger %s,  Will wrap record with payload %s",
        this.recordMerger.getClass().getName(), this.writeConfig.getPayloadClass()));
    return true;
  }

  public boolean isNeedWrapRecordWithPayload() {
    return needWrapRecordWithPayload;
  }

  /**
   * Setup log reader
   *
   * @param logFiles      log files
   * @param maxInstantTime max instant time
   * @param internalSchema internal schema for schema evolution
   */
  public void setUpLogReader(List<String> logFiles, String maxInstantTime, Option<InternalSchema> internalSchema) {
    // An explicitly passed internal schema wins; otherwise the JSON schema from the write config
    // is parsed, and with neither the scanner gets the empty internal schema.
    Option<InternalSchema> internalSchemaOption = internalSchema;
    if (!internalSchemaOption.isPresent()) {
      if (!StringUtils.isNullOrEmpty(writeConfig.getInternalSchema())) {
        internalSchemaOption = SerDeHelper.fromJson(this.writeConfig.getInternalSchema());
      }
    }
    // The scanner gets the possibly replaced recordMerger and the wrapping decision, and reads log
    // files forward up to maxInstantTime within instantRange.
    this.scanner =
        HoodieLsmLogRecordScanner.newBuilder()
            .withStorage(this.metaClient.getStorage())
            .withBasePath(this.metaClient.getBasePath())
            .withTableMetaClient(metaClient)
            .withConfig(fullConfig)
            .withNeedWrapRecordWithPayload(needWrapRecordWithPayload)
            .withLogFilePaths(logFiles)
            .withReaderSchema(readerSchema)
            .withFilter(filter)
            .withEngineSpecificReaderSchema(engineSpecificRecordSchemaOption)
            .withLatestInstantTime(maxInstantTime)
            .withReverseReader(false)
            .withInstantRange(instantRange)
            .withInternalSchema(internalSchemaOption.orElse(InternalSchema.getEmptyInternalSchema()))
            .withRecordMerger(recordMerger)
            .withByteExtractFunc(byteExtractFunc)
            .withBufferSize(this.writeConfig.getMaxDFSStreamBufferSize())
            .withPartition(partitionPath)
            .build();
  }

  /**
   * Reads counters straight from the scanner, so setUpLogReader must have been called first.
   */
  public UnMergedLogReadStatistic getUnMergedLogReadStatistic() {
    return new UnMergedLogReadStatistic(
        scanner.getTotalRollbacks(),
        scanner.getTotalLogBlocks(),
        scanner.getTotalCorruptBlocks(),
        scanner.getTotalLogFiles(),
        scanner.getTotalLogRecords()
    );
  }

  /**
   * The reader factory is chosen by the merger's record type, so base records come out in the
   * representation the merger expects; rows are projected from the file's own schema to
   * readerSchema.
   */
  public ClosableIterator<HoodieRecord> getBaseFileIterator(StoragePath storagePath) {
    try {
      HoodieFileReader fileReader = HoodieIOFactory.getIOFactory(metaClient.getStorage())
          .getReaderFactory(recordMerger.getRecordType())
          .getFileReader(
              writeConfig, storagePath,
              getFileFormat(storagePath), Option.empty(), filter);
      return fileReader.getRecordIterator(fileReader.getSchema(), readerSchema);
    } catch (IOException ioException) {
      throw new HoodieIOException(
          String.format("failed to build parquet reader for parquet file %s", storagePath),
          ioException);
    }
  }

  /**
   * Matches the path's extension against parquet, then HFile, then ORC; any other extension throws
   * UnsupportedOperationException.
   */
  private HoodieFileFormat getFileFormat(StoragePath storagePath) {
    String extension = FSUtils.getFileExtension(storagePath.toString());
    if (HoodieFileFormat.PARQUET.getFileExtension().equals(extension)) {
      return HoodieFileFormat.PARQUET;
    }
    if (HoodieFileFormat.HFILE.getFileExtension().equals(extension)) {
      return HoodieFileFormat.HFILE;
    }
    if (HoodieFileFormat.ORC.getFileExtension().equals(extension)) {
      return HoodieFileFormat.ORC;
    }
    throw new UnsupportedOperationException(extension + " format not supported yet.");
  }

  /**
   * Builds a two-level merge. Log block iterators are first combined into one stream, which then
   * merges with the base file stream, if present, using the full recordMerger.
   */
  public ClosableIterator<HoodieRecord> getMergeIterator() {
    if (this.scanner == null) {
      throw new HoodieCompactException("No merge iterator available. Scanner not initialized.");
    }
    // Payload properties and partition/key field settings come from the scanner, so base and log
    // records are decoded with the same settings.
    TypedProperties payloadProps = this.scanner.payloadProps;
    Option<String> partitionNameOverrideOpt = this.scanner.getPartitionNameOverride();
    Option<Pair<String, String>> recordKeyPartitionPathFieldPair = this.scanner.getRecordKeyPartitionPathFieldPair();
    boolean withOperationField = this.scanner.isWithOperationField();
    boolean populateMetaFields = this.scanner.isPopulateMetaFields();
    List<IteratorWithPriority> logBlockReaderIterators;
    try {
      logBlockReaderIterators = this.scanner.getLogIterators(Option.empty());
    } catch (IOException ioException) {
      throw new HoodieCompactException(ioException.getMessage(), ioException);
    }
    List<IteratorWithPriority> allIterators = new ArrayList<>();
    // merge base iterator
    Option<ClosableIterator<HoodieRecord>> baseFileReaderOption = this.baseFilePathOption.map(e -> this.getBaseFileIterator(new StoragePath(e)));
    if (baseFileReaderOption.isPresent()) {
      IteratorWithPriority baseFileReader = new DefaultIteratorWithPriority(
          baseFileReaderOption.get(),
          readerSchema,
          engineSpecificRecordSchemaOption,
          fullConfig,
          partitionNameOverrideOpt,
          recordKeyPartitionPathFieldPair,
          withOperationField,
          populateMetaFields,
          byteExtractFunc,
          0,
          new AtomicLong(0)
      );
      allIterators.add(baseFileReader);
    }
    // Log blocks are first combined among themselves, either with the precombine merger in key
    // order or, under unmerged read style, without merging.
    LsmMergeIterator logBlockPreCombineIterator;
    if (writeConfig.getUnMergedReadStyle()) {
      logBlockPreCombineIterator = new UnMergeIterator(logBlockReaderIterators);
    } else {
      logBlockPreCombineIterator = new LsmMergeIterator(
          logBlockReaderIterators,
          precombineRecordMerger,
          readerSchema,
          engineSpecificRecordSchemaOption,
          payloadProps,
          iteratorComparator
      );
    }
    // Wraps the combined log stream as a single prioritized iterator with priority 1, so the final
    // stage has at most two inputs: the base file and the logs.
    WrappedIteratorWithPriority logBlocksIterator = new WrappedLogBlocksLsmIterator(
        logBlockPreCombineIterator,
        readerSchema,
        fullConfig,
        partitionNameOverrideOpt,
        recordKeyPartitionPathFieldPair,
        withOperationField,
        populateMetaFields,
        byteExtractFunc,
        1,
        new AtomicLong(0));
    allIterators.add(logBlocksIterator);
    // The final stage merges base and log records with recordMerger, or emits them without merging
    // under unmerged style; with no base file, the log iterator is the only input.
    if (writeConfig.getUnMergedReadStyle()) {
      return new UnMergeIterator(allIterators);
    } else {
      return new LsmMergeIterator(
          allIterators,
          recordMerger,
          readerSchema,
          engineSpecificRecordSchemaOption,
          payloadProps,
          iteratorComparator
      );
    }
  }

  /**
   * Immutable snapshot of the scanner's counters after a log read, holding the boxed Long values
   * exactly as passed in.
   */
  public static class UnMergedLogReadStatistic {
    private final Long totalRollBacks;
    private final Long totalLogBlocks;
    private final Long totalCorruptBlocks;
    private final Long totalLogFiles;
    private final Long totalRecords;

    public UnMergedLogReadStatistic(Long totalRollBacks,
                                    Long totalLogBlocks,
                                    Long totalCorruptBlocks,
                                    Long totalLogFiles,
                                    Long totalRecords) {
      this.totalRollBacks = totalRollBacks;
      this.totalLogBlocks = totalLogBlocks;
      this.totalCorruptBlocks = totalCorruptBlocks;
      this.totalLogFiles = totalLogFiles;
      this.totalRecords = totalRecords;
    }

    public Long getTotalRollBacks() {
      return totalRollBacks;
    }

    public Long getTotalLogBlocks() {
      return totalLogBlocks;
    }

    public Long getTotalCorruptBlocks() {
      return totalCorruptBlocks;
    }

    public Long getTotalLogFiles() {
      return totalLogFiles;
    }

    public Long getTotalRecords() {
      return totalRecords;
    }
  }
}
