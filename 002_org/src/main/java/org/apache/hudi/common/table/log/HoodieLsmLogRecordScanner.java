/*
 * Reads log files through the inherited scan but, instead of merging records, hands back one
 * iterator per log block for a caller to combine. getLogIterators runs the scan, then drains the
 * collected blocks from the tail of the deque. It numbers each block with a rising priority and
 * wraps data blocks as record iterators and delete blocks as delete-key iterators. The builder
 * gathers storage, paths, schemas and reader settings, drops '.cdc' paths, and converts the record
 * merger to pre-combine mode before construction. The base reader's per-record callbacks throw, so
 * this class does not process records one at a time.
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
   * Passed only to DefaultIteratorWithPriority, the non-payload branch.
   */
  private final Option<EngineSpecificRecordSchema> engineSpecificReaderSchemaOption;
  private final TypedProperties config;
  /**
   * Chooses, for each data block, between WrappedIteratorWithPriority (payload API) and
   * DefaultIteratorWithPriority.
   */
  private final Boolean needWrapRecordWithPayload;
  /**
   * Given to every data and delete iterator this scanner builds.
   */
  private final Function<String, byte[]> byteExtractFunc;

  public HoodieLsmLogRecordScanner(HoodieStorage storage, String basePath, List<String> logFilePaths,
      Schema readerSchema, LogFilter filter, String latestInstantTime, boolean reverseReader, int bufferSize,
      Option<InstantRange> instantRange, InternalSchema internalSchema, HoodieRecordMerger recordMerger,
      LogIndex logIndex, Option<HoodieTableMetaClient> hoodieTableMetaClientOption,
      Option<EngineSpecificRecordSchema> engineSpecificReaderSchemaOption, TypedProperties config,
      boolean needWrapRecordWithPayload, Function<String, byte[]> byteExtractFunc) {
    // Forwards the reader settings to the base class along with fixed flags and empty options that
    // this scanner's constructor does not take as parameters.
    super(storage, basePath, logFilePaths, readerSchema, filter, latestInstantTime, reverseReader, bufferSize,
        instantRange, false, true, Option.empty(), internalSchema, Option.empty(), true, recordMerger, logIndex,
        hoodieTableMetaClientOption);
    this.engineSpecificReaderSchemaOption = engineSpecificReaderSchemaOption;
    this.config = config;
    this.needWrapRecordWithPayload = needWrapRecordWithPayload;
    this.byteExtractFunc = byteExtractFunc;
  }

  @Override
  public <T> void processNextRecord(HoodieRecord<T> hoodieRecord) throws Exception {
    throw new HoodieException("processNextRecord not supported");
  }

  @Override
  protected void processNextDeletedRecord(DeleteRecord deleteRecord) {
    throw new HoodieException("processNextDeletedRecord not supported");
  }

  /**
   * Returns one iterator per data or delete block, in the order blocks leave the deque's tail,
   * with rising priority. The counter is increased before the block type is checked, so skipped
   * blocks still use a number. For example, a tail-to-head order of data, corrupt, delete gives
   * priorities 1 and 3. Nothing here closes the iterators, so they pass to the caller.
   */
  public List<IteratorWithPriority> getLogIterators(Option<KeySpec> keySpecOpt) throws IOException {
    List<IteratorWithPriority> iterators = new ArrayList<>();
    HoodieTimer hoodieTimer = new HoodieTimer();
    // Holds this scanner's lock across scanInternal and the draining of the returned block deque,
    // so concurrent calls on one scanner run one after another.
    synchronized (this) {
      int priority = 0;
      hoodieTimer.startTimer();
      scanInternal(keySpecOpt, true);
      Deque<HoodieLogBlock> logBlocks = getCurrentInstantLogBlocks();
      // The logged cost covers only scanInternal, since endTimer runs before any iterator is
      // built.
      LOG.info("Start preparing Iterators for log blocks. Total log blocks count {}, cost {} ms", logBlocks.size(), hoodieTimer.endTimer());
      while (!logBlocks.isEmpty()) {
        priority++;
        LOG.debug("Number of remaining logblocks to get iterator {}", logBlocks.size());
        // poll the element at the bottom of the stack since that's the order it was inserted
        HoodieLogBlock lastBlock = logBlocks.pollLast();
        switch (lastBlock.getBlockType()) {
          case AVRO_DATA_BLOCK:
          case HFILE_DATA_BLOCK:
          case PARQUET_DATA_BLOCK:
            HoodieDataBlock dataBlock = (HoodieDataBlock) lastBlock;
            // Record iterator for this block, built with the same key spec given to scanInternal
            // and paired with the schema its wrapper reads it with.
            Pair<ClosableIterator<HoodieRecord>, Schema> iteratorWithSchema = getRecordsIterator(dataBlock, keySpecOpt);
            Option<Pair<String, String>> recordKeyPartitionPathFieldPair = getRecordKeyPartitionPathFieldPair();

            WrappedIteratorWithPriority wrappedIteratorWithPriority;

            // Both branches get the same arguments except engineSpecificReaderSchemaOption, which
            // only the default iterator receives; each carries this block's priority and the
            // inherited totalLogRecords.
            if (needWrapRecordWithPayload) { // payload API
              wrappedIteratorWithPriority = new WrappedIteratorWithPriority(iteratorWithSchema.getLeft(),
                  iteratorWithSchema.getRight(),
                  config,
                  partitionNameOverrideOpt,
                  recordKeyPartitionPathFieldPair,
                  withOperationField,
                  populateMetaFields,
                  byteExtractFunc,
                  priority,
                  totalLogRecords);
            } else {
              // DefaultIteratorWithPriority is assignable to WrappedIteratorWithPriority, so both
              // branches share one variable.
              wrappedIteratorWithPriority = new DefaultIteratorWithPriority(iteratorWithSchema.getLeft(),
                  iteratorWithSchema.getRight(),
                  engineSpecificReaderSchemaOption,
                  config,
                  partitionNameOverrideOpt,
                  recordKeyPartitionPathFieldPair,
                  withOperationField,
                  populateMetaFields,
                  byteExtractFunc,
                  priority,
                  totalLogRecords);
            }
            iterators.add(wrappedIteratorWithPriority);
            break;
          case DELETE_BLOCK:
            // The block's delete keys become their own iterator, sharing the priority sequence
            // with data blocks.
            IteratorWithPriority deleteLogBlockIterator = new DeleteRecordsIteratorWithPriority(
                ((HoodieDeleteBlock) lastBlock).getRecordsToDelete(), priority, byteExtractFunc);
            iterators.add(deleteLogBlockIterator);
            break;
          // A corrupt block yields no iterator and is only logged, though its priority number is
          // used up.
          case CORRUPT_BLOCK:
            LOG.warn("Found a corrupt block which was not rolled back");
            break;
          // Any other block type is skipped without a log entry, also using up a priority number.
          default:
            break;
        }
      }
    }
    return iterators;
  }

  /**
   * Collects constructor arguments. Setters only store values, except withLogFilePaths and
   * withRecordMerger, which transform their input. Unset fields stay null, false or 0, apart from
   * the defaults given below.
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
     * Default used when withRecordMerger is never called; it is not passed through
     * mergerToPreCombineMode.
     */
    private HoodieRecordMerger recordMerger = HoodiePreCombineAvroRecordMerger.INSTANCE;
    /**
     * An empty index is used unless withLogIndex supplies one.
     */
    private LogIndex logIndex = LogIndex.getEmptyIndex();

    private HoodieTableMetaClient hoodieTableMetaClient;
    private TypedProperties config;
    private boolean needWrapRecordWithPayload;
    private Function<String, byte[]> byteExtractFunc;
    /**
     * Stays null if withFilter is never called, and is passed to the base reader as it is.
     */
    private LogFilter filter;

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
      // Drops paths ending in '.cdc': ["f.log.1", "f.log.1.cdc"] becomes ["f.log.1"]. The argument
      // must be non-null, and a new list is stored, so later changes to the argument are not seen.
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
      // Stores the pre-combine form returned by HoodieRecordUtils, not the argument itself.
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
      // The only check before construction: the merger, whether default or converted, must be
      // non-null; all other fields are passed unchecked.
      ValidationUtils.checkArgument(recordMerger != null);

      // Only the meta client is wrapped with Option.ofNullable, so an unset client becomes an
      // empty Option; the other fields go through as stored.
      return new HoodieLsmLogRecordScanner(storage, basePath, logFilePaths, readerSchema,
          filter, latestInstantTime, reverseReader, bufferSize, instantRange,
          internalSchema, recordMerger, logIndex,
          Option.ofNullable(hoodieTableMetaClient), engineSpecificReaderSchemaOption, config, needWrapRecordWithPayload, byteExtractFunc);
    }
  }

  /**
   * Each call returns a fresh builder holding the defaults above.
   */
  public static HoodieLsmLogRecordScanner.Builder newBuilder() {
    return new HoodieLsmLogRecordScanner.Builder();
  }

}
