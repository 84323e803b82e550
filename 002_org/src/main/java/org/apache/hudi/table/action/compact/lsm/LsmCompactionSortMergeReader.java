/*
 * Produces the merged record stream for an LSM compaction. An optional base file and a set of log
 * files are read as priority-tagged iterators and merged by record key. Construction picks the
 * record merger, decides whether log records need a payload wrapper, and builds one key-bytes
 * comparator and key extractor that every iterator shares. setUpLogReader must run before
 * getMergeIterator; otherwise getMergeIterator closes the base reader and throws. Log blocks are
 * first precombined among themselves at priority 1, then merged with the base file at priority 0.
 * In unmerged read style, UnMergeIterator is used at both stages instead.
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
import org.apache.hudi.common.model.CompactionOperation;
import org.apache.hudi.common.model.EngineSpecificRecordSchema;
import org.apache.hudi.common.model.HoodieAvroRecordMerger;
import org.apache.hudi.common.model.HoodieBaseFile;
import org.apache.hudi.common.model.HoodieEngineSpecificRecordMerger;
import org.apache.hudi.common.model.HoodieFileFormat;
import org.apache.hudi.common.model.HoodieLsmAvroRecordMerger;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieRecord.HoodieRecordType;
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
import org.apache.hudi.io.storage.HoodieIOFactory;
import org.apache.hudi.keygen.FastRecordKeyComparator;
import org.apache.avro.Schema;
import org.apache.hudi.storage.StoragePath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LsmCompactionSortMergeReader {

  private static final Logger LOG = LoggerFactory.getLogger(LsmCompactionSortMergeReader.class);
  /**
   * This name is compared with the merger's runtime class name, so no class dependency on the
   * partial-update merger is needed.
   */
  protected static final String PARTIAL_UPDATE_MERGER_CLASS_NAME =
      "org.apache.hudi.common.model.HoodiePartialUpdateRecordMerger";
  private final HoodieTableMetaClient metaClient;
  private final Schema readerSchema;
  private final Option<EngineSpecificRecordSchema> engineSpecificRecordSchemaOption;
  /**
   * Not final, because checkNeedWrapRecordWithPayload can replace it during construction.
   */
  private HoodieRecordMerger recordMerger;
  private final HoodieRecordMerger precombineRecordMerger;
  private final HoodieWriteConfig writeConfig;
  private final Option<InstantRange> instantRange;
  /**
   * Stays null until setUpLogReader runs; getMergeIterator and getUnMergedLogReadStatistic both
   * read from it.
   */
  private HoodieLsmLogRecordScanner scanner;
  /**
   * Set by each public constructor after the shared constructor returns. Any base file reader is
   * opened right away, so it stays open until it is consumed or closed.
   */
  private Option<ClosableIterator<HoodieRecord>> baseFileReaderOption;
  private final TypedProperties fullConfig;

  private final Boolean needWrapRecordWithPayload;
  private final Comparator<IteratorWithPriority> iteratorComparator;
  private final Function<String, byte[]> byteExtractFunc;
  private LogFilter filter;

  /**
   * Takes the base file from the compaction operation; if the operation has no base file, only the
   * log files are merged.
   */
  public LsmCompactionSortMergeReader(CompactionOperation operation,
                                      HoodieTableMetaClient metaClient,
                                      Schema readerSchema,
                                      HoodieWriteConfig writeConfig,
                                      Option<InstantRange> instantRange) {
    this(metaClient, readerSchema, writeConfig, instantRange, new LogFilter());
    Option<HoodieBaseFile> oldDataFileOpt =
        operation.getBaseFile(metaClient.getBasePath(), operation.getPartitionPath());
    baseFileReaderOption = getBaseFileIteratorOption(oldDataFileOpt);
  }

  /**
   * An empty basePath means no base file iterator, and the merge uses log records only.
   */
  public LsmCompactionSortMergeReader(Option<String> basePath,
                                      HoodieTableMetaClient metaClient,
                                      Schema readerSchema,
                                      HoodieWriteConfig writeConfig,
                                      Option<InstantRange> instantRange) {
    this(metaClient, readerSchema, writeConfig, instantRange, new LogFilter());
    baseFileReaderOption = basePath.map(path -> getBaseFileIterator(new StoragePath(path)));
  }

  /**
   * Same as the basePath constructor, but with a caller-supplied filter that is passed to both the
   * base file reader and the log scanner.
   */
  public LsmCompactionSortMergeReader(Option<String> basePath,
                                      HoodieTableMetaClient metaClient,
                                      Schema readerSchema,
                                      HoodieWriteConfig writeConfig,
                                      Option<InstantRange> instantRange,
                                      LogFilter filter) {
    this(metaClient, readerSchema, writeConfig, instantRange, filter);
    baseFileReaderOption = basePath.map(path -> getBaseFileIterator(new StoragePath(path)));
  }

  private LsmCompactionSortMergeReader(HoodieTableMetaClient metaClient, Schema readerSchema,
                                       HoodieWriteConfig writeConfig, Option<InstantRange> instantRange,
                                       LogFilter filter) {
    this.metaClient = metaClient;
    this.writeConfig = writeConfig;
    this.filter = filter;

    // The LSM factory's choice takes precedence; the write config's merger is used only when the
    // factory finds no match.
    Option<HoodieRecordMerger> recordMergerOptional = HoodieLsmRecordMergerFactory.buildRecordMerger(writeConfig, metaClient);
    if (recordMergerOptional.isPresent()) {
      recordMerger = recordMergerOptional.get();
    } else {
      recordMerger = this.writeConfig.getRecordMerger();
    }

    // init for engine specific schema.
    if (recordMerger instanceof HoodieEngineSpecificRecordMerger
        && writeConfig.isEngineSpecificSchemaOptimizedEnable()) {
      HoodieEngineSpecificRecordMerger<?> engineSpecificRecordMerger =
          (HoodieEngineSpecificRecordMerger<?>) recordMerger;
      EngineSpecificRecordSchema<?> engineSpecificSchema = engineSpecificRecordMerger.getEngineSpecificSchema(readerSchema);
      engineSpecificRecordSchemaOption = Option.of(engineSpecificSchema);
    } else {
      engineSpecificRecordSchemaOption = Option.empty();
    }

    // Must run before precombineRecordMerger is derived below, because it may swap recordMerger.
    // That way the log message and the precombine merger both reflect the final merger.
    needWrapRecordWithPayload = checkNeedWrapRecordWithPayload();

    LOG.info("Record merger initialized: {}", recordMerger.getClass().getName());
    precombineRecordMerger = HoodieRecordUtils.mergerToPreCombineMode(recordMerger);
    this.readerSchema = readerSchema;
    this.instantRange = instantRange;

    // Table properties go in first and write properties after, so write config values win on
    // shared keys.
    this.fullConfig = new TypedProperties();
    fullConfig.putAll(this.metaClient.getTableConfig().getProps());
    fullConfig.putAll(this.writeConfig.getProps());
    LOG.info("Record payload in config: {}", fullConfig.getString(HoodiePayloadConfig.PAYLOAD_CLASS_NAME.key()));

    // One comparator instance supplies both the ordering and the key-byte extraction, so the bytes
    // the iterators produce are exactly the bytes the comparator expects.
    FastRecordKeyComparator fastRecordKeyComparator = new FastRecordKeyComparator();
    this.iteratorComparator = IteratorComparatorFactory.createComparatorByKeyBytes(fastRecordKeyComparator);
    this.byteExtractFunc = fastRecordKeyComparator::getRecordKeyBytes;
  }

  /**
   * The checks run in order and the first match decides: partial-update merger by class name,
   * Spark record type, LSM Avro merger, then plain Avro merger. Only an unrecognised merger needs
   * payload wrapping. The plain Avro case also replaces recordMerger with an event-time LSM
   * merger, built from the write config properties alone.
   */
  private boolean checkNeedWrapRecordWithPayload() {
    if (PARTIAL_UPDATE_MERGER_CLASS_NAME.equals(recordMerger.getClass().getName())) {
      LOG.info("No need wrap record with payload. Record merger is: {}", PARTIAL_UPDATE_MERGER_CLASS_NAME);
      return false;
    }

    HoodieRecordType recordType = recordMerger.getRecordType();
    if (HoodieRecordType.SPARK.equals(recordType)) {
      LOG.info("No need wrap record with payload. Record type is: {}", HoodieRecordType.SPARK);
      boolean engineSpecificSchemaIsEnabled = writeConfig.isEngineSpecificSchemaOptimizedEnable();
      if (!engineSpecificSchemaIsEnabled) {
        LOG.warn("Spark specific record merger enabled. But engine specific schema optimisation not enabled.");
      }
      return false;
    }

    if (recordMerger instanceof HoodieLsmAvroRecordMerger) {
      LOG.info("No need wrap record with payload. Record merger is: {}", recordMerger.getClass().getName());
      return false;
    }

    if (recordMerger instanceof HoodieAvroRecordMerger) {
      LOG.info("convert HoodieAvroRecordMerger to HoodieLsmEventTimeAvroRecordMerger");
      recordMerger = HoodieLsmRecordMergerFactory.createEventTimeRecordMerger(writeConfig.getProps());
      return false;
    }

    LOG.warn(String.format("No LSM style optimized record merger, use standard Record merger %s, "
            + " Will wrap record with payload %s", recordMerger.getClass().getName(), writeConfig.getPayloadClass()));
    return true;
  }

  public boolean isNeedWrapRecordWithPayload() {
    return needWrapRecordWithPayload;
  }

  public void setUpLogReader(List<String> logFiles, String maxInstantTime, Option<InternalSchema> internalSchema) {
    Option<InternalSchema> internalSchemaOption = internalSchema;
    // An explicitly passed internal schema wins. Otherwise the JSON in the write config is parsed,
    // and if neither exists the empty internal schema is used.
    if (!internalSchemaOption.isPresent() && !StringUtils.isNullOrEmpty(writeConfig.getInternalSchema())) {
      internalSchemaOption = SerDeHelper.fromJson(writeConfig.getInternalSchema());
    }
    // The scanner gets the final recordMerger, the merged properties and the shared key extractor,
    // so log iterators match the base file iterator in ordering and record form. Reading is
    // forward, not reversed.
    scanner = HoodieLsmLogRecordScanner.newBuilder()
        .withStorage(metaClient.getStorage())
        .withBasePath(metaClient.getBasePath())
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
        .build();
  }

  /**
   * Every count comes from the scanner, so this is meaningful only after setUpLogReader.
   */
  public UnMergedLogReadStatistic getUnMergedLogReadStatistic() {
    return new UnMergedLogReadStatistic(scanner.getTotalRollbacks(), scanner.getTotalLogBlocks(),
        scanner.getTotalCorruptBlocks(), scanner.getTotalLogFiles(), scanner.getTotalLogRecords());
  }

  private Option<ClosableIterator<HoodieRecord>> getBaseFileIteratorOption(Option<HoodieBaseFile> oldDataFileOpt) {
    return oldDataFileOpt.map(f -> getBaseFileIterator(f.getStoragePath()));
  }

  /**
   * The reader factory is selected by the merger's record type, so base file records come back in
   * the same representation the merger works on. IOExceptions are rethrown as HoodieIOException.
   */
  public ClosableIterator<HoodieRecord> getBaseFileIterator(StoragePath storagePath) {
    try {
      return HoodieIOFactory
          .getIOFactory(metaClient.getStorage())
          .getReaderFactory(recordMerger.getRecordType())
          .getFileReader(writeConfig, storagePath, getFileFormat(storagePath), Option.empty(), filter)
          .getRecordIterator(readerSchema);
    } catch (IOException ioException) {
      throw new HoodieIOException(String.format("failed to build parquet reader for parquet file %s",
          storagePath), ioException);
    }
  }

  /**
   * The path's extension is matched against each supported format's extension; any other extension
   * throws UnsupportedOperationException.
   */
  private HoodieFileFormat getFileFormat(StoragePath storagePath) {
    String extension = FSUtils.getFileExtension(storagePath.toString());
    if (HoodieFileFormat.PARQUET.getFileExtension().equals(extension)) {
      return HoodieFileFormat.PARQUET;
    } else if (HoodieFileFormat.HFILE.getFileExtension().equals(extension)) {
      return HoodieFileFormat.HFILE;
    } else if (HoodieFileFormat.ORC.getFileExtension().equals(extension)) {
      return HoodieFileFormat.ORC;
    }
    throw new UnsupportedOperationException(extension + " format not supported yet.");
  }

  public ClosableIterator<HoodieRecord> getMergeIterator() {
    // The base file reader was opened at construction, so it is closed here before failing rather
    // than left open.
    if (scanner == null) {
      baseFileReaderOption.ifPresent(ClosableIterator::close);
      throw new HoodieCompactException("No merge iterator available. Scanner not initialized.");
    }

    // Settings are taken from the scanner so that the base file iterator and the log iterators
    // build records in the same way.
    TypedProperties payloadProps = scanner.payloadProps;
    Option<String> partitionNameOverrideOpt = scanner.getPartitionNameOverride();
    Option<Pair<String, String>> recordKeyPartitionPathFieldPair = scanner.getRecordKeyPartitionPathFieldPair();
    boolean withOperationField = scanner.isWithOperationField();
    boolean populateMetaFields = scanner.isPopulateMetaFields();
    List<IteratorWithPriority> logBlockReaderIterators;
    try {
      logBlockReaderIterators = scanner.getLogIterators(Option.empty());
    } catch (IOException e) {
      // Same cleanup as the missing-scanner case: a failure to open the log iterators must not
      // leak the open base file reader.
      baseFileReaderOption.ifPresent(ClosableIterator::close);
      throw new HoodieCompactException(e.getMessage(), e);
    }

    // add iterators from baseFile and logBlock and build compact merge iterators
    List<IteratorWithPriority> allIterators = new ArrayList<>();
    if (baseFileReaderOption.isPresent()) {
      // The base file takes priority 0, so on a key tie it sorts ahead of the log result at
      // priority 1. Each iterator gets its own AtomicLong counter starting at zero.
      IteratorWithPriority iterator = new DefaultIteratorWithPriority(baseFileReaderOption.get(), readerSchema,
          engineSpecificRecordSchemaOption, fullConfig, partitionNameOverrideOpt, recordKeyPartitionPathFieldPair,
          withOperationField, populateMetaFields, byteExtractFunc, 0, new AtomicLong(0));
      allIterators.add(iterator);
    }
    // logRecord can not be compared, so we call precombine to merge.
    LsmMergeIterator logBlockPreCombineIterator = writeConfig.getUnMergedReadStyle()
        ? new UnMergeIterator(logBlockReaderIterators)
        : new LsmMergeIterator(logBlockReaderIterators, precombineRecordMerger, readerSchema,
            engineSpecificRecordSchemaOption, payloadProps, iteratorComparator);
    WrappedIteratorWithPriority logBlocksIterator = new WrappedLogBlocksLsmIterator(logBlockPreCombineIterator,
        readerSchema, fullConfig, partitionNameOverrideOpt, recordKeyPartitionPathFieldPair, withOperationField,
        populateMetaFields, byteExtractFunc, 1, new AtomicLong(0));
    allIterators.add(logBlocksIterator);

    // The final stage combines the base record with the precombined log record using the full
    // recordMerger and the same key-bytes comparator.
    return writeConfig.getUnMergedReadStyle() ? new UnMergeIterator(allIterators)
        : new LsmMergeIterator(allIterators, recordMerger, readerSchema, engineSpecificRecordSchemaOption, payloadProps,
            iteratorComparator);
  }

  /**
   * Immutable snapshot of the scanner's counters for rollbacks, log blocks, corrupt blocks, log
   * files and log records.
   */
  public static class UnMergedLogReadStatistic {
    private final Long totalRollBacks;
    private final Long totalLogBlocks;
    private final Long totalCorruptBlocks;
    private final Long totalLogFiles;
    private final Long totalRecords;

    public UnMergedLogReadStatistic(Long totalRollBacks, Long totalLogBlocks, Long totalCorruptBlocks,
                                    Long totalLogFiles, Long totalRecords) {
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
