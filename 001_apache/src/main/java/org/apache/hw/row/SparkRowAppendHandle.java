/*
 * Appends Spark rows to a log file as a parquet data block built in memory. writeToBuffer checks
 * the partition, sets the record's new location, prepares the record by filling meta fields and
 * projecting it to the write schema, then writes a copy of the row into the InMemoryParquet
 * buffer; deletes are queued as delete records instead. Nothing is flushed per record:
 * appendDataAndDeleteBlocks turns the whole buffer into a parquet data block, adds a delete block
 * when asked, and appends them to the log writer. getBufferSize and getWriteFileSlice let the
 * owning bucket decide when to flush and report which slice it wrote.
 */
package org.apache.hw.row;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hudi.client.model.HoodieInternalRow;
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
import org.apache.hudi.exception.HoodieUpsertException;
import org.apache.hudi.io.HoodieAppendHandle;
import org.apache.hudi.io.HoodieWriteHandle;
import org.apache.hudi.table.HoodieTable;
import org.apache.spark.sql.HoodieInternalRowUtils;
import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.catalyst.expressions.BoundReference;
import org.apache.spark.sql.catalyst.expressions.Cast;
import org.apache.spark.sql.catalyst.expressions.Expression;
import org.apache.spark.sql.catalyst.expressions.UnsafeProjection;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.JavaConverters;
import scala.collection.Seq;
import scala.collection.mutable.Buffer;

/**
 * SparkRowAppendHandle, append row data to file in row format.
 *
 * @param <T> payload type
 * @param <I> input type
 * @param <K> key type
 * @param <O> output type
 */
public final class SparkRowAppendHandle<T extends HoodieRecordPayload, I, K, O> extends HoodieAppendHandle<T, I, K, O> {
  private static final Logger LOG = LoggerFactory.getLogger(SparkRowAppendHandle.class);
  /**
   * Spark struct form of the Avro write schema with meta fields; every record is projected to this
   * schema before its meta fields are prepended.
   */
  private final StructType sparkWriteSchemaWithMetaFields;
  private final boolean populateMetaFields;
  /**
   * Holds all data rows of this handle until appendDataAndDeleteBlocks turns them into one parquet
   * block.
   */
  private final InMemoryParquet inMemoryParquet;

  public SparkRowAppendHandle(HoodieWriteConfig config, String instantTime,
                              HoodieTable<T, I, K, O> hoodieTable, String partitionPath, String fileId,
                              TaskContextSupplier taskContextSupplier,
                              Option<FileSlice> latestFileSlice) {
    super(config, instantTime, hoodieTable, partitionPath, fileId, null, taskContextSupplier, latestFileSlice);
    this.sparkWriteSchemaWithMetaFields = HoodieInternalRowUtils.getCachedSchema(writeSchemaWithMetaFields);
    this.populateMetaFields = config.populateMetaFields();
    this.inMemoryParquet = new InMemoryParquet(hoodieTable.getMetaClient(), config, writeSchemaWithMetaFields);
    // init creates the byte stream and parquet writer, so it has to run before the first
    // writeRecord.
    this.inMemoryParquet.init();
    // don't need size estimate
    this.sizeEstimator = new SizeEstimator() {
      @Override
      public long sizeEstimate(final Object o) {
        return 0L;
      }
    };
  }

  @Override
  protected void writeToBuffer(HoodieRecord record) {
    // A record for another partition is marked failed and skipped without changing any counter,
    // including numberOfRecords.
    if (!partitionPath.equals(record.getPartitionPath())) {
      HoodieUpsertException failureEx = new HoodieUpsertException("mismatched partition path, record partition: "
              + record.getPartitionPath() + " but trying to insert into partition: " + partitionPath);
      writeStatus.markFailure(record, failureEx, record.getMetadata());
      return;
    }

    // update the new location of the record, so we know where to find it next
    if (needsUpdateLocation()) {
      // The record is unsealed only for the location update and sealed again right after.
      record.unseal();
      record.setNewLocation(newRecordLocation);
      record.seal();
    }
    Option<HoodieRecord> indexedRecord = prepareRowDataRecord(record);
    if (indexedRecord == null) {
      // preparing the record failed, it is already marked failed
      return;
    }
    if (indexedRecord.isPresent()) {
      try {
        // Skip the Ignore Record.
        if (!indexedRecord.get().shouldIgnore(writeSchema, recordProperties)) {
          // copy the row and write it as HoodieInternalRow
          HoodieSparkRecord sparkRecord = (HoodieSparkRecord) indexedRecord.get();
          inMemoryParquet.writeRecord((HoodieInternalRow) ((InternalRow) sparkRecord.getData()).copy());
        }
        // Records that shouldIgnore skips are still marked successful, although nothing is written
        // for them.
        writeStatus.markSuccess(record, record.getMetadata());
      } catch (IOException e) {
        // prepareRowDataRecord already counted the record as written and updated, so both counters
        // are rolled back when the write fails.
        recordsWritten--;
        updatedRecordsWritten--;
        writeStatus.markFailure(record, e, record.getMetadata());
        LOG.error("Error writing record  " + indexedRecord.get(), e);
      }
    } else {
      // the record is a delete
      Comparable orderingVal = (Comparable) record.getOrderingValue(writeSchema, recordProperties);
      // The ordering value is kept with the key so the delete block carries it.
      recordsToDelete.add(DeleteRecord.create(record.getKey(), orderingVal));
      writeStatus.markSuccess(record, record.getMetadata());
    }
    // Reached for written, ignored, deleted and write-failed records, but not for the
    // partition-mismatch or failed-preparation returns above.
    numberOfRecords++;
  }



  /**
   * Returns the record with meta fields filled in and its row projected to the write schema, or
   * null when any step throws. With nullifyPayload false the record is always kept and counted as
   * an updated record.
   */
  private Option<HoodieRecord> prepareRowDataRecord(HoodieRecord hoodieRecord) {
    Option<Map<String, String>> recordMetadata = hoodieRecord.getMetadata();
    try {
      boolean isUpdateRecord = true;
      boolean nullifyPayload = false;
      // Put the record as is
      Option<HoodieRecord> finalRecordOpt = nullifyPayload ? Option.empty() : Option.of(hoodieRecord);
      // Check for delete
      if (finalRecordOpt.isPresent()) {
        HoodieRecord finalRecord = finalRecordOpt.get();
        // Populate meta fields
        MetadataValues metadataValues = populateMetadataFields(finalRecord);
        // Prepend meta-fields
        HoodieRecord populatedRecord = prependMetaFields((HoodieSparkRecord) finalRecord, metadataValues);
        finalRecordOpt = Option.of(populatedRecord);
        // Update the counts
        if (isUpdateRecord || isLogCompaction) {
          updatedRecordsWritten++;
        } else {
          insertRecordsWritten++;
        }
        recordsWritten++;
      } else {
        finalRecordOpt = Option.empty();
        // used only for metadata
        hoodieRecord.unseal();
        hoodieRecord.clearNewLocation();
        hoodieRecord.seal();
        recordsDeleted++;
      }
      // Success is marked by writeToBuffer once the record has been written.
      return finalRecordOpt;
    } catch (Exception e) {
      // The record is marked failed here, so writeToBuffer only has to return when it sees null.
      LOG.error("Error writing record  " + hoodieRecord, e);
      writeStatus.markFailure(hoodieRecord, e, recordMetadata);
    }
    // null tells writeToBuffer that preparing the record failed
    return null;
  }

  /**
   * With meta fields off this returns empty values. RECORD_COUNTER advances for every record when
   * meta fields are on, even during log compaction, where commit time and sequence number are left
   * unset.
   */
  @Override
  protected MetadataValues populateMetadataFields(HoodieRecord<T> hoodieRecord) {
    MetadataValues metadataValues = new MetadataValues();
    if (populateMetaFields) {
      final String seqId =
          HoodieRecord.generateSequenceId(instantTime, getPartitionId(), RECORD_COUNTER.getAndIncrement());
      metadataValues.setFileName(fileId);
      metadataValues.setPartitionPath(partitionPath);
      metadataValues.setRecordKey(hoodieRecord.getRecordKey());
      if (!isLogCompaction) {
        metadataValues.setCommitTime(instantTime);
        metadataValues.setCommitSeqno(seqId);
      }
    }
    return metadataValues;
  }

  /**
   * Projection runs first so the row layout matches the struct schema handed to the prepend call.
   */
  private HoodieRecord prependMetaFields(HoodieSparkRecord record, MetadataValues metadataValues) {
    HoodieSparkRecord projectedRecord = projectAndCast(record, sparkWriteSchemaWithMetaFields);
    return projectedRecord.prependMetaFieldsUseStructType(sparkWriteSchemaWithMetaFields, metadataValues, recordProperties, false);
  }

  /**
   * Builds one expression per target field in target order, found by name in the source; e.g.
   * source (b:int, a:string) and target (a:string, b:long) give [ref 1, cast(ref 0 as long)]. A
   * target field absent from the source makes fieldIndex throw, which prepareRowDataRecord turns
   * into a failed record.
   */
  private HoodieSparkRecord projectAndCast(HoodieSparkRecord sourceRecord, StructType targetSchema) {
    StructType sourceSchema = sourceRecord.getSchema();
    if (sourceSchema.equals(targetSchema)) {
      // Return the original HoodieSparkRecord if schemas are the same
      return sourceRecord;
    }

    // Prepare projection expressions
    List<Expression> exprs = new ArrayList<>();
    for (StructField targetField : targetSchema.fields()) {
      int sourceIndex = sourceSchema.fieldIndex(targetField.name());
      StructField sourceField = sourceSchema.fields()[sourceIndex];

      Expression sourceRef =
          new BoundReference(sourceIndex, sourceField.dataType(), sourceField.nullable());
      Expression expr;
      if (!sourceField.dataType().sameType(targetField.dataType())) {
        // Casts use UTC as the time zone, which affects date and timestamp conversions.
        expr = new Cast(
            sourceRef,
            targetField.dataType(),
            scala.Option.apply("UTC"));
      } else {
        expr = sourceRef;
      }
      exprs.add(expr);
    }
    Seq<Expression> scalaExprs = ((Buffer) JavaConverters.asScalaBufferConverter(exprs).asScala()).toSeq();
    UnsafeProjection projection = UnsafeProjection.create(scalaExprs);
    return new HoodieSparkRecord(projection.apply((InternalRow) sourceRecord.getData()));
  }

  // no-op: records stay in the in-memory parquet buffer until the blocks are appended
  @Override
  protected void flushToDiskIfRequired(HoodieRecord record, boolean appendDeleteBlocks) {

  }

  /**
   * asByte closes the in-memory parquet writer and marks the buffer used, so no further rows can
   * be written to it after this call. The data block is added only when the serialized bytes are
   * non-empty.
   */
  @Override
  protected void appendDataAndDeleteBlocks(Map<HoodieLogBlock.HeaderMetadataType, String> header,
                                           boolean appendDeleteBlocks) {
    try {
      header.put(HoodieLogBlock.HeaderMetadataType.INSTANT_TIME, instantTime);
      header.put(HoodieLogBlock.HeaderMetadataType.SCHEMA, writeSchemaWithMetaFields.toString());

      List<HoodieLogBlock> blocks = new ArrayList<>(2);
      byte[] logBlockByteArray = inMemoryParquet.asByte();
      if (logBlockByteArray.length > 0) {
        // Key field is the record key meta column when meta fields are populated, otherwise the
        // table's configured record key field.
        String keyField = config.populateMetaFields()
                ? HoodieRecord.RECORD_KEY_METADATA_FIELD
                : hoodieTable.getMetaClient().getTableConfig().getRecordKeyFieldProp();

        blocks.add(getBlock(config, pickLogDataBlockFormat(), logBlockByteArray, header, keyField));
      }
      // Queued deletes are cleared only after an append made with appendDeleteBlocks set;
      // otherwise they stay queued for a later call.
      if (appendDeleteBlocks && recordsToDelete.size() > 0) {
        blocks.add(new HoodieDeleteBlock(recordsToDelete.toArray(new DeleteRecord[0]), header));
      }
      // When neither block was added, the writer is not called and no append result is processed.
      if (blocks.size() > 0) {
        AppendResult appendResult = writer.appendBlocks(blocks);
        processAppendResult(appendResult, null);
        if (appendDeleteBlocks) {
          recordsToDelete.clear();
        }
      }
    } catch (Exception e) {
      // Any failure, including a parquet close error raised from asByte, is wrapped together with
      // the log file path.
      throw new HoodieAppendException("Failed while appending records to " + writer.getLogFile().getPath(), e);
    }
  }

  private static HoodieLogBlock getBlock(HoodieWriteConfig writeConfig,
                                         HoodieLogBlock.HoodieLogBlockType logDataBlockFormat, byte[] bytes,
                                         Map<HoodieLogBlock.HeaderMetadataType, String> header,
                                         String keyField) {
    // Only PARQUET_DATA_BLOCK is handled, since the buffer holds parquet bytes; any other
    // configured format throws.
    switch (logDataBlockFormat) {
      case PARQUET_DATA_BLOCK:
        return new
                HoodieRowParquetDataBlock(
                bytes, header,
                keyField, writeConfig.getParquetCompressionCodec(),
                writeConfig.getParquetCompressionRatio(),
                writeConfig.parquetDictionaryEnabled());
      default:
        throw new HoodieException("Data block format " + logDataBlockFormat + " not implemented");
    }
  }

  /**
   * Get current buffer size in bytes.
   *
   * @return the buffered size, -1 before it has been measured
   */
  public long getBufferSize() {
    // Returns -1 until 1000 rows have been written to the buffer, then the size sampled at the
    // most recent multiple of 1000 rows.
    return inMemoryParquet.getMemSize();
  }

  /**
   * Return write file slice for data writes in a bucket.
   *
   * @return file slice of the current log file
   */
  public FileSlice getWriteFileSlice() {
    // The slice has no base file and exactly one log file, the one the writer currently points at,
    // under this handle's partition.
    HoodieLogFile logFile = this.writer.getLogFile();
    return new FileSlice(new HoodieFileGroupId(partitionPath, logFile.getFileId()),
            logFile.getBaseCommitTime(), null, Collections.singletonList(logFile));
  }

  @Override
  protected HoodieLogFileWriteCallback getLogWriteCallback() {
    return new AppendRowLogWriteCallback();
  }

  protected class AppendRowLogWriteCallback extends HoodieWriteHandle.AppendLogWriteCallback {
    protected AppendRowLogWriteCallback() {
      super();
    }

    @Override
    public boolean preLogFileOpen(HoodieLogFile logFileToAppend) {
      super.preLogFileOpen(logFileToAppend);
      return true;
    }
  }
}
