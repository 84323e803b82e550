/*
 * Buffers Spark rows for one log file and writes them as a Parquet data block instead of flushing
 * record by record. writeToBuffer checks the partition and stamps metadata through
 * prepareRowDataRecord. It then keeps a copy of each row and raises a sampled byte estimate that
 * callers read through getBufferSize. Records with no payload become deletes.
 * appendDataAndDeleteBlocks serializes the whole buffer in memory through writeBufferToOut and
 * appends it, with any delete block, in one call. The log writer callback always allows the file
 * to be opened for append.
 */
package org.apache.hw.row;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.client.model.HoodieInternalRow;
import org.apache.hudi.common.config.HoodieStorageConfig;
import org.apache.hudi.common.engine.TaskContextSupplier;
import org.apache.hudi.common.model.DeleteRecord;
import org.apache.hudi.common.model.FileSlice;
import org.apache.hudi.common.model.HoodieFileGroupId;
import org.apache.hudi.common.model.HoodieLogFile;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieRecordPayload;
import org.apache.hudi.common.model.HoodieSparkRecord;
import org.apache.hudi.common.model.MetadataValues;
import org.apache.hudi.common.table.log.AppendResult;
import org.apache.hudi.common.table.log.HoodieLogFileWriteCallback;
import org.apache.hudi.common.table.log.block.HoodieDeleteBlock;
import org.apache.hudi.common.table.log.block.HoodieLogBlock;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.SizeEstimator;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieAppendException;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.exception.HoodieIOException;
import org.apache.hudi.exception.HoodieUpsertException;
import org.apache.hudi.io.HoodieAppendHandle;
import org.apache.hudi.io.HoodieWriteHandle;
import org.apache.hudi.io.storage.HoodieSparkFileWriterFactory;
import org.apache.hudi.io.storage.HoodieSparkParquetStreamWriter;
import org.apache.hudi.table.HoodieTable;
import org.apache.spark.sql.HoodieInternalRowUtils;
import org.apache.spark.sql.catalyst.expressions.UnsafeRow;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("checkstyle:LineLength")
public final class SparkRowAppendHandle<T extends HoodieRecordPayload, I, K, O>
    extends HoodieAppendHandle<T, I, K, O> {
  private static final Logger LOG = LoggerFactory.getLogger(SparkRowAppendHandle.class);
  /**
   * Holds row copies until appendDataAndDeleteBlocks serializes them; starts with room for 10,240
   * rows.
   */
  private List<HoodieInternalRow> buffer = new ArrayList<>(1024 * 10);
  /**
   * Sampled estimate in bytes, raised only by estimateSize and never lowered in this class.
   */
  private long bufferSize = 0L;
  /**
   * Carries the Parquet codec, compression ratio and dictionary setting read from the write
   * config.
   */
  private Map<String, String> paramsMap = new HashMap<>();
  private StructType sparkWriteSchema;
  private StructType sparkWriteSchemaWithMetaFields;
  /**
   * Latest per-row header size reported by estimateHeadSize, refreshed at each sampling point.
   */
  private int internalRowHeadSize = 0;

  private boolean populateMetaFields = true;
  private boolean allowOperationMetadataField = false;

  public SparkRowAppendHandle(
      HoodieWriteConfig config,
      String instantTime,
      HoodieTable<T, I, K, O> hoodieTable,
      String partitionPath,
      String fileId,
      TaskContextSupplier taskContextSupplier,
      Option<FileSlice> latestFileSlice) {
    super(
        config, instantTime, hoodieTable, partitionPath, fileId, null, taskContextSupplier,
        latestFileSlice);
    this.paramsMap.put(
        HoodieStorageConfig.PARQUET_COMPRESSION_CODEC_NAME.key(),
        config.getParquetCompressionCodec());
    this.paramsMap.put(
        HoodieStorageConfig.PARQUET_COMPRESSION_RATIO_FRACTION.key(),
        String.valueOf(config.getParquetCompressionRatio()));
    this.paramsMap.put(
        HoodieStorageConfig.PARQUET_DICTIONARY_ENABLED.key(),
        String.valueOf(config.parquetDictionaryEnabled()));
    this.sparkWriteSchema = HoodieInternalRowUtils.getCachedSchema(writeSchema);
    this.sparkWriteSchemaWithMetaFields =
        HoodieInternalRowUtils.getCachedSchema(writeSchemaWithMetaFields);
    this.populateMetaFields = config.populateMetaFields();
    this.allowOperationMetadataField = config.allowOperationMetadataField();
    // Installs an estimator that reports zero for every object, because this handle keeps its own
    // byte estimate in bufferSize.
    this.sizeEstimator =
        new SizeEstimator() {
          @Override
          public long sizeEstimate(Object o) {
            return 0L;
          }
        };
  }

  @Override
  protected void writeToBuffer(HoodieRecord<T> record) {
    // A record for another partition is marked failed and returns early, so it is not counted in
    // numberOfRecords.
    if (!partitionPath.equals(record.getPartitionPath())) {
      HoodieUpsertException failureEx =
          new HoodieUpsertException(
              "mismatched partition path, record partition: "
                  + record.getPartitionPath()
                  + " but trying to insert into partition: "
                  + partitionPath);
      writeStatus.markFailure(record, failureEx, record.getMetadata());
      return;
    }

    // update the new location of the record, so we know where to find it next
    if (needsUpdateLocation()) {
      record.unseal();
      record.setNewLocation(newRecordLocation);
      record.seal();
    }
    Option<HoodieRecord> indexedRecord = prepareRowDataRecord(record);
    if (indexedRecord != null && indexedRecord.isPresent()) {
      try {
        // skip records that should be ignored
        if (!indexedRecord.get().shouldIgnore(writeSchema, recordProperties)) {
          // Stores a copy so that later changes to the record's row cannot alter buffered data.
          // The estimate call uses the original row only for its header size.
          HoodieSparkRecord sparkRecord = (HoodieSparkRecord) indexedRecord.get();
          buffer.add((HoodieInternalRow) sparkRecord.getData().copy());
          estimateSize((HoodieInternalRow) sparkRecord.getData());
        }
      } catch (IOException e) {
        // A failure while checking shouldIgnore marks only this record; processing continues with
        // later ones.
        writeStatus.markFailure(record, e, record.getMetadata());
        LOG.error("Error writing record  " + indexedRecord.get(), e);
      }
    } else if (indexedRecord != null) {
      // no record to write: keep it as a delete
      Comparable<?> orderingVal = record.getOrderingValue(writeSchema, recordProperties);
      recordsToDelete.add(DeleteRecord.create(record.getKey(), orderingVal));
    }
    // Counts every record that passed the partition check, including failed and ignored ones.
    numberOfRecords++;
  }

  /**
   * Samples only when the buffer length reaches a positive multiple of 2000. Between those points
   * the estimate stays unchanged.
   */
  public void estimateSize(HoodieInternalRow internalRow) {
    // every 2000 record get a size
    if (buffer.size() % 2000 == 0 && buffer.size() != 0) {
      internalRowHeadSize = internalRow.estimateHeadSize();
      int rowSizes = 0;
      // sum the sizes of the last 100 rows in the buffer
      for (int i = buffer.size() - 1; i >= buffer.size() - 100; i--) {
        rowSizes +=
            (internalRowHeadSize + 4 + ((UnsafeRow) buffer.get(i).getSourceRow()).getSizeInBytes());
      }
      // scale the 100-row sample up to the 2000 rows added since the last estimate
      bufferSize += rowSizes * 20;
      LOG.debug("estimate buffer size is " + this.bufferSize);
    }
  }

  /**
   * Stamps the metadata fields onto the record and counts it as written; an empty result means the
   * record becomes a delete, and null means it failed.
   */
  private Option<HoodieRecord> prepareRowDataRecord(HoodieRecord hoodieRecord) {
    Option<Map<String, String>> recordMetadata = hoodieRecord.getMetadata();
    try {
      // Both flags are fixed here, so each stamped record is counted as an update.
      boolean isUpdateRecord = true;
      boolean nullifyPayload = false;
      Option<HoodieRecord> finalRecordOpt =
          nullifyPayload ? Option.empty() : Option.of(hoodieRecord);

      // Populate the Metadata Fields
      if (finalRecordOpt.isPresent()) {
        HoodieRecord finalRecord = finalRecordOpt.get();
        MetadataValues metadataValues = populateMetadataFields(finalRecord);
        HoodieRecord populatedRecord =
            prependMetaFields((HoodieSparkRecord) finalRecord, metadataValues);
        finalRecordOpt = Option.of(populatedRecord);
        if (isUpdateRecord || isLogCompaction) {
          updatedRecordsWritten++;
        } else {
          insertRecordsWritten++;
        }
        recordsWritten++;
      } else {
        finalRecordOpt = Option.empty();
        hoodieRecord.unseal();
        hoodieRecord.clearNewLocation();
        hoodieRecord.seal();
        recordsDeleted++;
      }

      // Success is marked for the original record after stamping, whether it was kept or turned
      // into a delete.
      writeStatus.markSuccess(hoodieRecord, recordMetadata);
      return finalRecordOpt;
    } catch (Exception e) {
      LOG.error("Error writing record  " + hoodieRecord, e);
      writeStatus.markFailure(hoodieRecord, e, recordMetadata);
      return null;
    }
  }

  @Override
  protected MetadataValues populateMetadataFields(HoodieRecord<T> hoodieRecord) {
    MetadataValues metadataValues = new MetadataValues();
    // The sequence id draws from a shared counter on every call, even when it is not stored
    // because log compaction is running.
    if (populateMetaFields) {
      String seqId =
          HoodieRecord.generateSequenceId(
              instantTime, getPartitionId(), RECORD_COUNTER.getAndIncrement());
      metadataValues.setFileName(fileId);
      metadataValues.setPartitionPath(partitionPath);
      metadataValues.setRecordKey(hoodieRecord.getRecordKey());

      // Log compaction keeps the record's existing commit time and sequence number.
      if (!isLogCompaction) {
        metadataValues.setCommitTime(instantTime);
        metadataValues.setCommitSeqno(seqId);
      }
    }
    if (allowOperationMetadataField) {
      metadataValues.setOperation(hoodieRecord.getOperation().getName());
    }

    return metadataValues;
  }

  /**
   * Rebuilds the row against the Spark schema that includes meta fields, so the buffered rows
   * match writeSchemaWithMetaFields used when serializing.
   */
  protected HoodieRecord prependMetaFields(
      HoodieSparkRecord record, MetadataValues metadataValues) {
    return record.prependMetaFieldsUseStructType(
        sparkWriteSchemaWithMetaFields, metadataValues, recordProperties, allowOperationMetadataField);
  }

  /**
   * Left empty so writing a record never triggers a flush; buffered rows reach the log only
   * through appendDataAndDeleteBlocks.
   */
  @Override
  protected void flushToDiskIfRequired(HoodieRecord record, boolean appendDeleteBlocks) {}

  /**
   * Serializes every buffered row into one in-memory Parquet stream and leaves the buffer itself
   * unchanged. An empty buffer yields zero bytes, which the caller reads as no data block.
   */
  public byte[] writeBufferToOut() {
    if (this.buffer.size() == 0) {
      return new byte[0];
    }
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    HoodieSparkFileWriterFactory fileWriterFactory =
        new HoodieSparkFileWriterFactory(hoodieTable.getStorage());
    HoodieSparkParquetStreamWriter parquetWriter = null;
    try {
      parquetWriter =
          (HoodieSparkParquetStreamWriter)
              fileWriterFactory.newParquetFileWriter(
                  outputStream,
                  config,
                  writeSchemaWithMetaFields);
      for (HoodieInternalRow record : buffer) {
        parquetWriter.writeRow(null, record);
      }
      outputStream.flush();
    } catch (IOException ioException) {
      throw new HoodieIOException("failed to serialize spark record", ioException);
    } finally {
      // Closing the Parquet writer completes the file in the stream, so the bytes are read only
      // after this finally block.
      if (parquetWriter != null) {
        try {
          parquetWriter.close();
        } catch (IOException ioException) {
          throw new HoodieIOException("failed to close memory parquet write", ioException);
        }
      }
    }
    return outputStream.toByteArray();
  }

  @Override
  protected void appendDataAndDeleteBlocks(
      Map<HoodieLogBlock.HeaderMetadataType, String> header, boolean appendDeleteBlocks) {
    try {
      // Both header entries are set on the shared map, so the data block and the delete block
      // carry the same instant and schema.
      header.put(HoodieLogBlock.HeaderMetadataType.INSTANT_TIME, instantTime);
      header.put(HoodieLogBlock.HeaderMetadataType.SCHEMA, writeSchemaWithMetaFields.toString());
      List<HoodieLogBlock> blocks = new ArrayList<>(2);
      byte[] logBlockByteArray = writeBufferToOut();

      if (logBlockByteArray.length > 0) {
        // The key field is the record-key meta column when meta fields are populated, otherwise
        // the table's configured record key field.
        String keyField =
            config.populateMetaFields()
                ? HoodieRecord.RECORD_KEY_METADATA_FIELD
                : hoodieTable.getMetaClient().getTableConfig().getRecordKeyFieldProp();
        blocks.add(
            getBlock(config, pickLogDataBlockFormat(), logBlockByteArray, header, keyField));
      }

      // Deletes are written only when the caller asks for them and some are pending.
      if (appendDeleteBlocks && recordsToDelete.size() > 0) {
        blocks.add(new HoodieDeleteBlock(recordsToDelete.toArray(new DeleteRecord[0]), header));
      }

      if (blocks.size() > 0) {
        // One append call writes the data block and the delete block together. Nothing is appended
        // when neither exists.
        AppendResult appendResult = writer.appendBlocks(blocks);
        processAppendResult(appendResult, null);
        // Pending deletes are cleared only after a successful append that included them. On
        // failure they remain and the error names the log file path.
        if (appendDeleteBlocks) {
          recordsToDelete.clear();
        }
      }
    } catch (Exception e) {
      throw new HoodieAppendException(
          "Failed while appending records to " + writer.getLogFile().getPath(), e);
    }
  }

  private static HoodieLogBlock getBlock(
      HoodieWriteConfig writeConfig,
      HoodieLogBlock.HoodieLogBlockType logDataBlockFormat,
      byte[] bytes,
      Map<HoodieLogBlock.HeaderMetadataType, String> header,
      String keyField) {
    // Only the Parquet block format is supported; any other configured format throws before
    // anything is appended.
    switch (logDataBlockFormat) {
      case PARQUET_DATA_BLOCK:
        return new HoodieRowParquetDataBlock(
            bytes,
            header,
            keyField,
            writeConfig.getParquetCompressionCodec(),
            writeConfig.getParquetCompressionRatio(),
            writeConfig.parquetDictionaryEnabled());
      default:
        throw new HoodieException("Data block format " + logDataBlockFormat + " not implemented");
    }
  }

  @Override
  public List<WriteStatus> close() {
    return super.close();
  }

  public long getBufferSize() {
    return this.bufferSize;
  }

  public FileSlice getWriteFileSlice() {
    // Describes the file group as this partition plus the log file's id, with no base file and the
    // current log file as the only log.
    HoodieLogFile logFile = this.writer.getLogFile();
    return new FileSlice(
        new HoodieFileGroupId(partitionPath, logFile.getFileId()),
        logFile.getBaseCommitTime(),
        null,
        Collections.singletonList(logFile));
  }

  @Override
  protected HoodieLogFileWriteCallback getLogWriteCallback() {
    return new AppendRowLogWriteCallback();
  }

  /**
   * Log write callback that always allows the log file to be opened for append.
   */
  protected class AppendRowLogWriteCallback
      extends HoodieWriteHandle<T, I, K, O>.AppendLogWriteCallback {
    protected AppendRowLogWriteCallback() {
      super();
    }

    /**
     * Runs the parent check for its side effects but returns true whatever that check reports.
     */
    @Override
    public boolean preLogFileOpen(HoodieLogFile logFileToAppend) {
      super.preLogFileOpen(logFileToAppend);
      return true;
    }
  }
}
