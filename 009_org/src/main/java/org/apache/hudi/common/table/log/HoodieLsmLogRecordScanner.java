/*
 * Scans a set of log files and, instead of merging records while reading, turns each data or
 * delete block into its own iterator tagged with a priority, for a caller to merge. The Builder
 * collects storage, paths, schemas and options and passes them to the constructor, which forwards
 * most of them to AbstractHoodieLogRecordReader. getLogIterators runs the inherited scanInternal
 * and then drains the collected block deque from its tail, numbering blocks 1, 2, 3 and so on. For
 * data blocks it picks a wrapping or a default iterator according to needWrapRecordWithPayload.
 * The per-record callbacks of the base reader throw, so records are read only through these
 * iterators.
 */
package org.apache.hudi.common.table.log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.model.DeleteRecord;
import org.apache.hudi.common.model.EngineSpecificRecordSchema;
import org.apache.hudi.common.model.HoodiePreCombineAvroRecordMerger;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieRecordMerger;
import org.apache.hudi.common.prune.LogFilter;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.table.log.block.HoodieDataBlock;
import org.apache.hudi.common.table.log.block.HoodieDeleteBlock;
import org.apache.hudi.common.table.log.block.HoodieLogBlock;
import org.apache.hudi.common.table.log.lsm.DefaultIteratorWithPriority;
import org.apache.hudi.common.table.log.lsm.DeleteRecordsIteratorWithPriority;
import org.apache.hudi.common.table.log.lsm.IteratorWithPriority;
import org.apache.hudi.common.table.log.lsm.WrappedIteratorWithPriority;
import org.apache.hudi.common.util.HoodieRecordUtils;
import org.apache.hudi.common.util.HoodieTimer;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.ValidationUtils;
import org.apache.hudi.common.util.collection.ClosableIterator;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.internal.schema.InternalSchema;
import org.apache.avro.Schema;
import org.apache.hudi.storage.HoodieStorage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HoodieLsmLogRecordScanner extends AbstractHoodieLogRecordReader {
  private static final Logger LOG = LoggerFactory.getLogger(HoodieLsmLogRecordScanner.class);
  /**
   * Passed only to DefaultIteratorWithPriority, the path used when records are not wrapped with a
   * payload.
   */
  private final Option<EngineSpecificRecordSchema> engineSpecificReaderSchemaOption;
  private final TypedProperties config;
  /**
   * When true, data blocks get WrappedIteratorWithPriority; when false, they get
   * DefaultIteratorWithPriority.
   */
  private final Boolean needWrapRecordWithPayload;
  /**
   * Handed unchanged to every iterator built here, for data and delete blocks alike.
   */
  private final Function<String, byte[]> byteExtractFunc;

  public HoodieLsmLogRecordScanner(
      HoodieStorage storage,
      String basePath,
      List<String> logFilePaths,
      Schema readerSchema,
      LogFilter filter,
      String latestInstantTime,
      boolean reverseReader,
      int bufferSize,
      Option<InstantRange> instantRange,
      InternalSchema internalSchema,
      HoodieRecordMerger recordMerger,
      LogIndex logIndex,
      Option<HoodieTableMetaClient> hoodieTableMetaClientOption,
      Option<EngineSpecificRecordSchema> engineSpecificReaderSchemaOption,
      TypedProperties config,
      boolean needWrapRecordWithPayload,
      Function<String, byte[]> byteExtractFunc,
      Option<String> partitionPathOpt) {
    // The forwarded settings are mixed with fixed boolean flags and an empty Option, which are the
    // same for every scanner this class creates.
    super(
        storage,
        basePath,
        logFilePaths,
        readerSchema,
        filter,
        latestInstantTime,
        reverseReader,
        bufferSize,
        instantRange,
        false,
        true,
        partitionPathOpt,
        internalSchema,
        Option.empty(),
        true,
        recordMerger,
        logIndex,
        hoodieTableMetaClientOption);
    this.engineSpecificReaderSchemaOption = engineSpecificReaderSchemaOption;
    this.config = config;
    this.needWrapRecordWithPayload = needWrapRecordWithPayload;
    this.byteExtractFunc = byteExtractFunc;
  }

  @Override
  public <T> void processNextRecord(HoodieRecord<T> hoodieRecord) throws Exception {
    // Records are never pushed one at a time here, because getLogIterators hands them out, so this
    // callback is rejected.
    throw new HoodieException("processNextRecord not supported");
  }

  @Override
  protected void processNextDeletedRecord(DeleteRecord deleteRecord) {
    throw new HoodieException("processNextDeletedRecord not supported");
  }

  public List<IteratorWithPriority> getLogIterators(Option<KeySpec> keySpecOpt) throws IOException {
    final List<IteratorWithPriority> iterators = new ArrayList<>();
    HoodieTimer hoodieTimer = new HoodieTimer();
    // Held on this for the whole scan and drain, so concurrent calls on one scanner do not
    // interleave on the block deque.
    synchronized (this) {
      int priority = 0;
      hoodieTimer.startTimer();
      // keySpecOpt limits both this scan and, later, the records each data block iterator returns.
      scanInternal(keySpecOpt, true);
      Deque<HoodieLogBlock> logBlocks = getCurrentInstantLogBlocks();
      // The elapsed time logged here covers only the scan, not the creation of iterators.
      LOG.info(
          "Start preparing Iterators for log blocks. Total log blocks count {}, cost {} ms",
          logBlocks.size(),
          hoodieTimer.endTimer());
      while (!logBlocks.isEmpty()) {
        // The priority rises before the type check, so a skipped corrupt or unknown block still
        // uses up a number. Blocks taken as data, corrupt, delete get priorities 1 and 3.
        priority++;
        LOG.debug("Number of remaining logblocks to get iterator {}", logBlocks.size());
        // Blocks are taken from the tail, so the last block in the deque gets priority 1 and the
        // first block gets the highest number.
        HoodieLogBlock lastBlock = logBlocks.pollLast();
        switch (lastBlock.getBlockType()) {
          case AVRO_DATA_BLOCK:
          case HFILE_DATA_BLOCK:
          case PARQUET_DATA_BLOCK:
            HoodieDataBlock dataBlock = (HoodieDataBlock) lastBlock;
            Pair<ClosableIterator<HoodieRecord>, Schema> iteratorWithSchema = getRecordsIterator(dataBlock, keySpecOpt);
            Option<Pair<String, String>> recordKeyPartitionPathFieldPair = getRecordKeyPartitionPathFieldPair();
            final WrappedIteratorWithPriority wrappedIteratorWithPriority;
            // Both iterator kinds receive the block's records and schema, the partition override,
            // the operation and meta-field flags, and the running totalLogRecords.
            if (needWrapRecordWithPayload) {
              wrappedIteratorWithPriority = new WrappedIteratorWithPriority(
                  iteratorWithSchema.getLeft(), iteratorWithSchema.getRight(),
                  config, partitionNameOverrideOpt, recordKeyPartitionPathFieldPair,
                  withOperationField, populateMetaFields, byteExtractFunc, priority, totalLogRecords);
            } else {
              wrappedIteratorWithPriority = new DefaultIteratorWithPriority(
                  iteratorWithSchema.getLeft(), iteratorWithSchema.getRight(),
                  engineSpecificReaderSchemaOption,
                  config, partitionNameOverrideOpt, recordKeyPartitionPathFieldPair,
                  withOperationField, populateMetaFields, byteExtractFunc, priority, totalLogRecords);
            }
            iterators.add(wrappedIteratorWithPriority);
            break;
          case DELETE_BLOCK:
            // Delete blocks yield their records to delete using the same priority numbering as
            // data blocks.
            IteratorWithPriority deleteLogBlockIterator = new DeleteRecordsIteratorWithPriority(
                ((HoodieDeleteBlock) lastBlock).getRecordsToDelete(), priority, byteExtractFunc);
            iterators.add(deleteLogBlockIterator);
            break;
          case CORRUPT_BLOCK:
            // Corrupt blocks produce no iterator and are only logged.
            LOG.warn("Found a corrupt block which was not rolled back");
            break;
          default:
            break;
        }
      }
    }
    // The list is in rising priority order, starting at 1. It is empty if the scan found no data
    // or delete blocks.
    return iterators;
  }

  /**
   * Collects settings field by field. Nothing is checked until build, which checks only that a
   * merger is set.
   */
  public static class Builder extends AbstractHoodieLogRecordReader.Builder {
    private HoodieStorage storage;
    private String basePath;
    private List<String> logFilePaths;
    private Schema readerSchema;
    private Option<EngineSpecificRecordSchema> engineSpecificReaderSchemaOption;
    private InternalSchema internalSchema;
    private String latestInstantTime;
    private boolean reverseReader;
    private int bufferSize;
    // specific configurations
    private Option<InstantRange> instantRange = Option.empty();
    /**
     * The merger used when withRecordMerger is never called.
     */
    private HoodieRecordMerger recordMerger = HoodiePreCombineAvroRecordMerger.INSTANCE;
    /**
     * An empty index unless withLogIndex supplies one.
     */
    private LogIndex logIndex = LogIndex.getEmptyIndex();

    private HoodieTableMetaClient hoodieTableMetaClient;
    private TypedProperties config;
    private boolean needWrapRecordWithPayload;
    private Function<String, byte[]> byteExtractFunc;
    private LogFilter filter;
    private String partitionPath;

    @Override
    public Builder withPartition(String partitionPath) {
      this.partitionPath = partitionPath;
      return this;
    }

    public Builder withByteExtractFunc(Function<String, byte[]> byteExtractFunc) {
      this.byteExtractFunc = byteExtractFunc;
      return this;
    }

    public Builder withNeedWrapRecordWithPayload(boolean needWrapRecordWithPayload) {
      this.needWrapRecordWithPayload = needWrapRecordWithPayload;
      return this;
    }

    public Builder withConfig(TypedProperties config) {
      this.config = config;
      return this;
    }

    @Override
    public Builder withStorage(HoodieStorage storage) {
      this.storage = storage;
      return this;
    }

    @Override
    public Builder withBasePath(String basePath) {
      this.basePath = basePath;
      return this;
    }

    @Override
    public Builder withLogFilePaths(List<String> logFilePaths) {
      // Paths ending in .cdc are dropped before scanning. The list itself must not be null, since
      // stream() is called on it.
      this.logFilePaths = logFilePaths.stream()
          .filter(p -> !p.endsWith(".cdc"))
          .collect(Collectors.toList());
      return this;
    }

    @Override
    public Builder withReaderSchema(Schema schema) {
      this.readerSchema = schema;
      return this;
    }

    public Builder withEngineSpecificReaderSchema(Option<EngineSpecificRecordSchema> engineSpecificReaderSchemaOption) {
      this.engineSpecificReaderSchemaOption = engineSpecificReaderSchemaOption;
      return this;
    }

    @Override
    public Builder withInternalSchema(InternalSchema internalSchema) {
      this.internalSchema = internalSchema;
      return this;
    }

    @Override
    public Builder withLatestInstantTime(String latestInstantTime) {
      this.latestInstantTime = latestInstantTime;
      return this;
    }

    @Override
    public Builder withReverseReader(boolean reverseReader) {
      this.reverseReader = reverseReader;
      return this;
    }

    @Override
    public Builder withBufferSize(int bufferSize) {
      this.bufferSize = bufferSize;
      return this;
    }

    @Override
    public Builder withInstantRange(Option<InstantRange> instantRange) {
      this.instantRange = instantRange;
      return this;
    }

    @Override
    public Builder withRecordMerger(HoodieRecordMerger recordMerger) {
      // The merger is passed through mergerToPreCombineMode before it is stored, so the stored
      // merger may differ from the argument.
      this.recordMerger = HoodieRecordUtils.mergerToPreCombineMode(recordMerger);
      return this;
    }

    @Override
    public Builder withTableMetaClient(HoodieTableMetaClient hoodieTableMetaClient) {
      this.hoodieTableMetaClient = hoodieTableMetaClient;
      return this;
    }

    public Builder withLogIndex(LogIndex logIndex) {
      this.logIndex = logIndex;
      return this;
    }

    public Builder withFilter(LogFilter filter) {
      this.filter = filter;
      return this;
    }

    @Override
    public HoodieLsmLogRecordScanner build() {
      // Only the merger is checked. Other fields that were never set reach the constructor as null
      // or as their defaults.
      ValidationUtils.checkArgument(recordMerger != null);

      // A null meta client or partition path becomes Option.empty().
      return new HoodieLsmLogRecordScanner(
          storage,
          basePath,
          logFilePaths,
          readerSchema,
          filter,
          latestInstantTime,
          reverseReader,
          bufferSize,
          instantRange,
          internalSchema,
          recordMerger,
          logIndex,
          Option.ofNullable(hoodieTableMetaClient),
          engineSpecificReaderSchemaOption,
          config,
          needWrapRecordWithPayload,
          byteExtractFunc,
          Option.ofNullable(partitionPath));
    }
  }

  /**
   * Returns the builder for {@code HoodieLsmLogRecordScanner}.
   */
  public static HoodieLsmLogRecordScanner.Builder newBuilder() {
    // Each call returns a new Builder that starts from the defaults above.
    return new HoodieLsmLogRecordScanner.Builder();
  }
}
