/*
 * Turns a stream of records with empty payloads into delete entries and writes them as delete
 * blocks into a log file under the table's clean data path, in a subdirectory named by the instant
 * time and then the partition path. The first record processed fixes the partition path and file
 * ID and opens the log writer, and every later record must carry the same pair or writing stops
 * with an exception. doAppend buffers keys and flushes a block whenever the buffered count reaches
 * the estimated block capacity, then once more at the end. close flushes any remainder, closes the
 * writer and returns the non-empty log file paths collected.
 */
package org.apache.hudi.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hadoop.fs.Path;
import org.apache.hudi.common.config.HoodieStorageConfig;
import org.apache.hudi.common.fs.FSUtils;
import org.apache.hudi.common.model.CleanDataMetaData;
import org.apache.hudi.common.model.DeleteRecord;
import org.apache.hudi.common.model.EmptyHoodieRecordPayload;
import org.apache.hudi.common.model.FileSlice;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieLogFile;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.table.log.AppendResult;
import org.apache.hudi.common.table.log.HoodieLogFormat;
import org.apache.hudi.common.table.log.block.HoodieDeleteBlock;
import org.apache.hudi.common.table.log.block.HoodieLogBlock;
import org.apache.hudi.common.util.DefaultSizeEstimator;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.SizeEstimator;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieAppendException;
import org.apache.hudi.exception.HoodieUpsertException;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Writes the keys of cleaned records as delete blocks into log files
 * under the clean data path.
 */
public class CleanDataAppendHandle {
    private static final Logger LOG = LogManager.getLogger(CleanDataAppendHandle.class);


    /**
     * Every 100 buffered records the average key size is sampled again, so block capacity follows
     * changing key sizes.
     */
    private static final int NUMBER_OF_RECORDS_TO_ESTIMATE_RECORD_SIZE = 100;
    /**
     * Added to the base log version when no existing log file supplies one, so a new clean log
     * starts at LOGFILE_BASE_VERSION plus 1000.
     */
    public static final int CLEAN_LOG_VERSION = 1000;

    private HoodieTableMetaClient metaClient;
    /**
     * Deletes buffered since the last written block; cleared only after a successful append.
     */
    private final List<DeleteRecord> recordsToDelete = new ArrayList<>();
    protected Iterator<HoodieRecord<EmptyHoodieRecordPayload>> recordItr;
    protected HoodieLogFormat.Writer writer;
    protected long recordsDeleted = 0;
    private long averageRecordSize = 0;
    /**
     * Guards init so the partition path, file ID and writer come from the first record only.
     */
    private boolean doInit = true;
    protected long estimatedNumberOfBytesWritten;
    /**
     * Count of keys in the current buffer, reset after each size-triggered flush; it drives both
     * the re-estimation and the flush checks.
     */
    private int numberOfRecords = 0;
    private final int maxBlockSize;
    /**
     * One header map reused for every block; each flush rewrites its instant time and schema
     * entries before building the block.
     */
    protected final Map<HoodieLogBlock.HeaderMetadataType, String> header = new HashMap<>();
    private SizeEstimator<HoodieKey> sizeEstimator;
    private final String instantTime;
    private final HoodieWriteConfig writeConfig;
    private String partitionPath;
    private String fileId;
    private final String writeToken;
    /**
     * Paths returned by each flush made from doAppend; a flush with nothing buffered adds an empty
     * string, which close filters out.
     */
    private List<String> appendFiles = new ArrayList<>();

    public CleanDataAppendHandle(HoodieTableMetaClient metaClient,
                                 Iterator<HoodieRecord<EmptyHoodieRecordPayload>> recordItr,
                                 HoodieWriteConfig writeConfig,
                                 String instantTime,
                                 String writeToken) {
        this.metaClient = metaClient;
        this.recordItr = recordItr;
        this.writeConfig = writeConfig;
        this.writeToken = writeToken;
        // Upper bound in bytes for one delete block, divided by the average key size to get how
        // many keys fit.
        this.maxBlockSize = writeConfig.getInt(HoodieStorageConfig.LOGFILE_DATA_BLOCK_MAX_SIZE);
        this.instantTime = instantTime;
        this.sizeEstimator = new DefaultSizeEstimator<>();
    }

    private void init(HoodieRecord record) {
        if (doInit) {
            this.partitionPath = record.getKey().getPartitionPath();
            this.fileId = record.getCurrentLocation().getFileId();
            // The slice is built from this record's file ID and the instant time and handed to
            // createLogWriter, which reads its latest log file to pick the starting version and
            // size.
            Option<FileSlice> fileSlice = Option.of(new FileSlice(partitionPath, instantTime, fileId));
            LOG.info("New AppendHandle for partition :" + partitionPath);
            // Initialize the average size of the record
            this.averageRecordSize = sizeEstimator.sizeEstimate(record.getKey());
            try {
                this.writer = createLogWriter(fileSlice, instantTime, partitionPath, fileId);
            } catch (Exception e) {
                throw new HoodieUpsertException("Failed to initialize CleanDataAppendHandle for FileId: "
                        + fileId + " on commit "
                        + instantTime + " on HDFS path " + metaClient.getBasePath() + "/" + partitionPath, e);
            }
        }
        // Set after the first call whether or not the body ran, so later records reuse the first
        // record's location and writer.
        doInit = false;
    }

    /**
     * Log files are placed under the clean data path, in a directory named
     * after the instant time, followed by the partition path.
     */
    protected HoodieLogFormat.Writer createLogWriter(Option<FileSlice> fileSlice,
                                                     String baseCommitTime,
                                                     String partitionPath,
                                                     String fileId) throws IOException {
        // Without an existing log file the writer starts at version LOGFILE_BASE_VERSION +
        // CLEAN_LOG_VERSION with size 0; otherwise it continues from that file's version and size.
        Option<HoodieLogFile> latestLogFile = fileSlice.isPresent() ? fileSlice.get().getLatestLogFile() : Option.empty();
        // The parent directory is the clean data path, then instantTime, then partitionPath;
        // rollover at getLogFileMaxSize reuses the same write token as the first file.
        return HoodieLogFormat.newWriterBuilder().onParentPath(FSUtils.constructAbsolutePath(new Path(CleanDataMetaData.getCleanDataPath(metaClient), instantTime).toString(), partitionPath))
                .withFileId(fileId)
                .overBaseCommit(baseCommitTime)
                .withLogVersion(
                        latestLogFile.map(HoodieLogFile::getLogVersion).orElse(HoodieLogFile.LOGFILE_BASE_VERSION + CLEAN_LOG_VERSION))
                .withFileSize(latestLogFile.map(HoodieLogFile::getFileSize).orElse(0L))
                .withSizeThreshold(writeConfig.getLogFileMaxSize())
                .withStorage(metaClient.getStorage())
                .withRolloverLogWriteToken(writeToken)
                .withLogWriteToken(writeToken)
                .withFileExtension(HoodieLogFile.DELTA_EXTENSION).build();
    }

    /**
     * Consumes the whole iterator and must run before close, since init is what opens the writer.
     */
    public void doAppend() {
        while (recordItr.hasNext()) {
            HoodieRecord record = recordItr.next();
            // init runs first on every record because the flush check divides by the average size
            // it sets from the first key, and writeToBuffer compares against the location it
            // stores.
            init(record);
            // Checking before buffering means the record that triggers a flush goes into the next
            // block.
            flushToDiskIfRequired(record);
            writeToBuffer(record);
        }
        // Writes whatever is left after the loop; with nothing buffered, an empty string is
        // recorded.
        appendFiles.add(appendDataAndDeleteBlocks(header));
    }

    /**
     * With maxBlockSize 1000 and an average of 50 bytes the capacity is 1000 / 50 = 20 keys, so
     * when the 21st record arrives with numberOfRecords at 20, the 20 buffered keys are written
     * first. The average is also refreshed at counts 0, 100, 200 and so on, including the very
     * first record, where blending with its own size leaves it about unchanged.
     */
    private void flushToDiskIfRequired(HoodieRecord record) {
        // Periodically re-estimate the average record size
        if (numberOfRecords >= (int) (maxBlockSize / averageRecordSize) || numberOfRecords % NUMBER_OF_RECORDS_TO_ESTIMATE_RECORD_SIZE == 0) {
            // Blend the current record's size into the running average
            long recordSize = sizeEstimator.sizeEstimate(record.getKey());
            // Moving average weighting the new sample by a fifth: an average of 50 and a sample of
            // 100 give 50 * 0.8 + 100 * 0.2 = 60, truncated to a long.
            averageRecordSize = (long) (averageRecordSize * 0.8 + recordSize * 0.2);
        }
        // Append if max number of records reached to achieve block size
        if (numberOfRecords >= (int) (maxBlockSize / averageRecordSize)) {
            // Log the current average record size
            LOG.info("Flush log block to disk, the current avgRecordSize => " + averageRecordSize);
            // Write the buffered deletes as a block
            appendFiles.add(appendDataAndDeleteBlocks(header));
            // we must try to estimate how many bytes was already written
            estimatedNumberOfBytesWritten += averageRecordSize * numberOfRecords;
            // Resetting the count restarts the capacity check for the next block, while
            // estimatedNumberOfBytesWritten keeps growing across blocks.
            numberOfRecords = 0;
        }
    }

    /**
     * Returns the path of the log file the block went to, or an empty string when no deletes are
     * buffered, in which case nothing is written.
     */
    private String appendDataAndDeleteBlocks(Map<HoodieLogBlock.HeaderMetadataType, String> header) {
        try {
            // Overwritten on each call, so every block carries this handle's instant time and the
            // configured schema.
            header.put(HoodieLogBlock.HeaderMetadataType.INSTANT_TIME, instantTime);
            header.put(HoodieLogBlock.HeaderMetadataType.SCHEMA, writeConfig.getSchema());
            List<HoodieLogBlock> blocks = new ArrayList<>(2);
            if (recordsToDelete.size() > 0) {
                blocks.add(new HoodieDeleteBlock(recordsToDelete.toArray(new DeleteRecord[0]), header));
            }
            if (blocks.size() > 0 && recordsToDelete.size() > 0) {
                // The buffer is cleared only after appendBlocks returns, so a failed append leaves
                // the deletes buffered.
                AppendResult appendResult = writer.appendBlocks(blocks);
                recordsToDelete.clear();
                return appendResult.logFile().getPath().toString();
            }
        } catch (Exception e) {
            // Any exception while building or appending the block is wrapped with the current log
            // file path.
            throw new HoodieAppendException("Failed while appending records to " + writer.getLogFile().getPath(), e);
        }
        return "";
    }

    private void writeToBuffer(HoodieRecord<EmptyHoodieRecordPayload> record) {
        // Both partition path and file ID must match the first record's, because the single writer
        // targets that one partition and file ID.
        if (partitionPath.equals(record.getKey().getPartitionPath())
                && fileId.equals(record.getCurrentLocation().getFileId())) {
            // The payload's ordering value is stored with each key in its DeleteRecord.
            Comparable<?> orderingVal = record.getData()
                    .getOrderingValue();
            recordsToDelete.add(DeleteRecord.create(record.getKey(), orderingVal));
            numberOfRecords++;
        } else {
            throw new HoodieUpsertException("mismatched partition path, record partition: "
                    + record.getPartitionPath() + " but trying to insert into partition: " + partitionPath);
        }
    }

    public List<String> close() {
        try {
            appendDataAndDeleteBlocks(header);
            recordItr = null;
            // Null when no record was ever processed, since only init opens the writer; nulling it
            // makes a repeated close skip this step.
            if (writer != null) {
                writer.close();
                writer = null;
            }
            // Paths are not deduplicated, so several blocks written to the same log file give
            // repeated entries.
            return appendFiles.stream().filter(f -> !f.isEmpty()).collect(Collectors.toList());
        } catch (IOException e) {
            throw new HoodieUpsertException("Failed to close CleanDataAppendHandle", e);
        }
    }
}
