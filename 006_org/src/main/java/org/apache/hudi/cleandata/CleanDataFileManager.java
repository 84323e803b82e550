/*
 * Manages the single cleanData run recorded under the table's meta folder, so that a run that
 * stopped part way can be found, moved forward or removed. The constructor finds the run folder
 * and wraps it in a CleanDataMetaData. It then drops the folder if no request file was ever
 * written. Each public method works on that shared instance and returns early or empty when no run
 * was found. A run's state is read from its request, inflight or commit file, each a properties
 * file that maps log paths to a stage value and may also hold a compactionTime entry.
 * transitionMetaDataState moves a run forward when a compaction plan touches its logs.
 * checkCleanDataValid and forceDeleteCleanData use the commit timeline to decide whether the run
 * folder may be removed.
 */
package org.apache.hudi.cleandata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hudi.avro.model.HoodieCompactionPlan;
import org.apache.hudi.common.fs.FSUtils;
import org.apache.hudi.common.model.CleanDataMetaData;
import org.apache.hudi.common.model.CompactionOperation;
import org.apache.hudi.common.model.HoodieFileGroupId;
import org.apache.hudi.common.model.HoodieLogFile;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.util.CompactionUtils;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.storage.StoragePath;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * recover from unsuccessful cleanData
 */
public class CleanDataFileManager {
    private static final Logger LOG = LogManager.getLogger(CleanDataFileManager.class);
    private HoodieTableMetaClient metaClient;
    /**
     * Null when no run folder exists; each public method checks this first and then treats the
     * table as having nothing to clean.
     */
    private CleanDataMetaData cleanDataMetaData;

    public CleanDataFileManager(HoodieTableMetaClient metaClient) {
        this.metaClient = metaClient;
        // Must run before doCleanFailedCleanData, which reads the cleanDataMetaData set here.
        initCleanDataState();
        // first need to delete failed write cleanData
        doCleanFailedCleanData();
    }

    /**
     * A run folder without a request file is taken as a write that failed before its request was
     * saved, and the folder is deleted; an IOException is rethrown as a HoodieException.
     */
    private void doCleanFailedCleanData() {
        if (cleanDataMetaData == null) {
            // no need to cleanData;
            return;
        }
        try {
            Path requestPath = new Path(cleanDataMetaData.getCleanDataMetaPath(),
                CleanDataMetaData.CLEAN_DATA_REQUEST);
            if (!((FileSystem) metaClient.getStorage().getFileSystem()).exists(requestPath)) {
                // without a request file the cleanData was never completely written
                ((FileSystem) metaClient.getStorage().getFileSystem()).delete(cleanDataMetaData.getCleanDataMetaPath());
            }
        } catch (IOException ioe) {
            throw new HoodieException("failed to delete cleanData", ioe);
        }
    }

    /**
     * Deletes the run folder unless the run is inflight and its compaction has not completed. When
     * an inflight file exists, the compactionTime read from it must equal, ignoring case, the
     * timestamp of a completed commit instant. A missing entry defaults to an empty string, and
     * the folder is kept unless some completed instant has that timestamp. When the folder is
     * kept, only a warning is logged.
     */
    public void forceDeleteCleanData() {
        if (cleanDataMetaData == null) {
            // no need to cleanData;
            return;
        }
        try {
            Path inflightPath = new Path(cleanDataMetaData.getCleanDataMetaPath(),
                CleanDataMetaData.CLEAN_DATA_INFLIGHT);
            if (((FileSystem) metaClient.getStorage().getFileSystem()).exists(inflightPath)) {
                // cause run cleanData must be inflight;
                cleanDataMetaData.readMetaData(inflightPath);
                String compactionTime = cleanDataMetaData.getProps().getProperty("compactionTime", "");
                if (!metaClient.getActiveTimeline().getCommitsTimeline().filterCompletedInstants()
                    .getInstants().stream().anyMatch(f -> f.getTimestamp().equalsIgnoreCase(compactionTime))) {
                    LOG.warn("Currently, cleanData is in execution status, please wait for its execution to complete");
                    return;
                }
            }
            ((FileSystem) metaClient.getStorage().getFileSystem()).delete(cleanDataMetaData.getCleanDataMetaPath());
        } catch (IOException ioe) {
            throw new HoodieException("failed to delete cleanData directory", ioe);
        }
    }


    /**
     * Returns true when there is no run, when the commit file exists, or when the inflight run's
     * compactionTime matches a completed commit instant; in the last two cases it deletes the run
     * folder. It returns false while the run only has a request file, or is inflight with its
     * compaction not completed. Example: with request and inflight files and compactionTime 100,
     * where instant 100 is still pending, the result is false and the folder stays.
     */
    public boolean checkCleanDataValid() {
        if (cleanDataMetaData == null) {
            // no need to cleanData;
            return true;
        }
        try {
            Path commitPath = new Path(cleanDataMetaData.getCleanDataMetaPath(),
                CleanDataMetaData.CLEAN_DATA_COMMIT);
            Path inflightPath = new Path(cleanDataMetaData.getCleanDataMetaPath(),
                CleanDataMetaData.CLEAN_DATA_INFLIGHT);
            // The commit file is checked first because writing it leaves the request and inflight
            // files in place, so a finished run also has an inflight file.
            if (((FileSystem) metaClient.getStorage().getFileSystem()).exists(commitPath)) {
                // successfully run cleanData
                ((FileSystem) metaClient.getStorage().getFileSystem()).delete(cleanDataMetaData.getCleanDataMetaPath());
                return true;
            } else if (((FileSystem) metaClient.getStorage().getFileSystem()).exists(inflightPath)) {
                // cause run cleanData must be inflight;
                cleanDataMetaData.readMetaData(inflightPath);
                String compactionTime = cleanDataMetaData.getProps().getProperty("compactionTime", "");
                if (!metaClient.getActiveTimeline().getCommitsTimeline().filterCompletedInstants()
                    .getInstants().stream().anyMatch(f -> f.getTimestamp().equalsIgnoreCase(compactionTime))) {
                    return false;
                }
                ((FileSystem) metaClient.getStorage().getFileSystem()).delete(cleanDataMetaData.getCleanDataMetaPath());
                return true;
            } else {
                // Only the request file remains, so the run was never moved to inflight and is
                // reported as not valid.
                return false;
            }
        } catch (IOException ioe) {
            throw new HoodieException("failed to check valid of cleanData", ioe);
        }
    }

    /**
     * Looks for run folders directly under the .cleanData folder, keeping directories only so that
     * plain files are ignored. A missing folder or no sub-folder leaves cleanDataMetaData null.
     * Two or more sub-folders throw a HoodieException that names them all.
     */
    private void initCleanDataState() {
        FileSystem fs = ((FileSystem) metaClient.getStorage().getFileSystem());
        try {
            if (!fs.exists(new Path(CleanDataMetaData.getCleanDataPath(metaClient)))) {
                return;
            }
            List<Path> cleanDataPaths = Arrays
                .stream(fs.listStatus(new Path(CleanDataMetaData.getCleanDataPath(metaClient))))
                    .filter(FileStatus::isDirectory)
                    .map(f -> f.getPath())
                    .collect(Collectors.toList());
            if (cleanDataPaths.isEmpty()) {
                return;
            }
            // now only allow one cleanData run, ensure cleanDataPaths.size() == 1;
            if (cleanDataPaths.size() > 1) {
                throw new HoodieException(String.format("expected only one cleanData, but find %s cleanData",
                    cleanDataPaths.stream().map(Path::toString).collect(Collectors.joining(","))));
            }
            cleanDataMetaData = new CleanDataMetaData(((FileSystem) metaClient.getStorage().getFileSystem()), cleanDataPaths.get(0));
        } catch (IOException ioe) {
            throw new HoodieException("failed to check cleanData directory", ioe);
        }
    }

    /**
     * Returns the logs of the current stage, keyed by file name and mapped to the full path
     * string. The inflight file is read when present, otherwise the request file, and only entries
     * whose value equals that stage are kept. Keying by name lets transitionMetaDataState match
     * the result against a compaction plan's delta file names. Example: the entry
     * <run>/p1/a.log.1=request gives a.log.1 mapped to <run>/p1/a.log.1.
     */
    public Map<String, String> getLogsMap() {
        if (cleanDataMetaData == null) {
            // no need to cleanData;
            return Collections.emptyMap();
        }
        try {
            boolean readResult = false;
            boolean readFromInflight = false;
            Path inflightPath = new Path(cleanDataMetaData.getCleanDataMetaPath(),
                CleanDataMetaData.CLEAN_DATA_INFLIGHT);
            if (((FileSystem) metaClient.getStorage().getFileSystem()).exists(inflightPath)) {
                // cause run cleanData must be inflight;
                readResult = cleanDataMetaData.readMetaData(inflightPath);
                readFromInflight = true;
            } else {
                readResult = cleanDataMetaData.readMetaData();
            }
            // A read failure becomes a HoodieException rather than an empty map, so callers never
            // mistake it for having nothing to clean.
            if (!readResult) {
                throw new HoodieException("failed to read metaData");
            }
            String filterValue = readFromInflight ? "inflight" : "request";
            Map<String, String> result = new HashMap<>();
            for (Map.Entry<Object, Object> entry : cleanDataMetaData.getProps().entrySet()) {
                String value = (String) entry.getValue();
                String key = (String) entry.getKey();
                // compactionTime is skipped because it holds an instant time, not a log path.
                if (value.equals(filterValue) && !key.equals("compactionTime")) {
                    Path logPath = new Path(key);
                    result.put(logPath.getName(), logPath.toString());
                }
            }
            return result;
        } catch (IOException ioe) {
            throw new HoodieException("failed to read metaData");
        }
    }

    /**
     * Groups the current stage's logs by file group. The key is built from the partition path
     * relative to the run folder and the file id parsed from the log path. Unlike getLogsMap, it
     * returns an empty map without reading anything when the request file is missing.
     */
    public Map<HoodieFileGroupId, List<HoodieLogFile>> getUnMergedLogs() {
        if (cleanDataMetaData == null) {
            // no need to cleanData;
            return Collections.emptyMap();
        }
        try {
            boolean readResult = false;
            boolean readFromInflight = false;
            Path inflightPath = new Path(cleanDataMetaData.getCleanDataMetaPath(),
                CleanDataMetaData.CLEAN_DATA_INFLIGHT);
            Path requestPath = new Path(cleanDataMetaData.getCleanDataMetaPath(),
                CleanDataMetaData.CLEAN_DATA_REQUEST);
            if (!((FileSystem) metaClient.getStorage().getFileSystem()).exists(requestPath)) {
                return Collections.emptyMap();
            }
            if (((FileSystem) metaClient.getStorage().getFileSystem()).exists(inflightPath)) {
                // cause run cleanData must be inflight;
                readResult = cleanDataMetaData.readMetaData(inflightPath);
                readFromInflight = true;
            } else {
                readResult = cleanDataMetaData.readMetaData();
            }
            if (!readResult) {
                throw new HoodieException("failed to read metaData");
            }
            String filterValue = readFromInflight ? "inflight" : "request";
            Map<HoodieFileGroupId, List<HoodieLogFile>> result = new HashMap<>();
            for (Map.Entry<Object, Object> entry : cleanDataMetaData.getProps().entrySet()) {
                String value = (String) entry.getValue();
                String key = (String) entry.getKey();
                if (value.equals(filterValue) && !key.equals("compactionTime")) {
                    HoodieFileGroupId fileGroupId = createFileGroup(key);
                    HoodieLogFile hoodieLogFile = createHoodieLogFile(key);
                    // getOrDefault hands back a new list for an unseen group, so the put below is
                    // what stores it; for a known group the put stores the same list again.
                    List<HoodieLogFile> logFiles = result.getOrDefault(fileGroupId, new ArrayList<>());
                    logFiles.add(hoodieLogFile);
                    result.put(fileGroupId,logFiles);
                }
            }
            return result;
        } catch (IOException ioe) {
            throw new HoodieException("failed to read metaData");
        }
    }

    /**
     * Moves the run to inflight or to complete for the compaction at instantTime. This only
     * happens when some operation in that instant's compaction plan lists a delta file whose name
     * is among the run's logs; otherwise nothing changes. With no run, getLogsMap is empty, so the
     * method also returns early. state is compared with CLEAN_DATA_INFLIGHT, the inflight file
     * name, and any other value takes the complete branch.
     */
    public void transitionMetaDataState(String instantTime,String state) {
        // first check compaction instant
        try {
            LOG.info(String.format("start transitionMetaDataState to %s at compactionTime: %s", state, instantTime));
            HoodieCompactionPlan compactionPlan = CompactionUtils.getCompactionPlan(metaClient, instantTime);
            List<CompactionOperation> operations = compactionPlan.getOperations().stream()
                .map(CompactionOperation::convertFromAvroRecordInstance).collect(Collectors.toList());
            Map<String,String> cleanLogs = getLogsMap();
            boolean hitCleanLogs = operations.stream().anyMatch(f -> f.getDeltaFileNames().stream()
                .anyMatch(cleanLogs::containsKey));
            if (!hitCleanLogs) {
                return;
            }
            if (state.equals(CleanDataMetaData.CLEAN_DATA_INFLIGHT)) {
                // Every key loaded so far, including any earlier compactionTime, is marked
                // inflight before compactionTime is overwritten below.
                Map<String,String> newProp = cleanDataMetaData.getProps().entrySet().stream()
                    .collect(Collectors.toMap(f -> (String) f.getKey(),
                        f -> "inflight"));
                // compactionTime determines whether the instantTime task is completed
                newProp.put("compactionTime", instantTime);
                if (!cleanDataMetaData.transitionRequestToInflight(newProp)) {
                    throw new HoodieException("failed to transitionRequestToInflight");
                }
            } else {
                // Every key, compactionTime included, is marked commit; the commit file is then
                // written from the inflight entries, and afterwards the whole run folder is
                // deleted.
                Map<String,String> newProp = cleanDataMetaData.getProps().entrySet().stream()
                    .collect(Collectors.toMap(f -> (String) f.getKey(), f -> "commit"));
                cleanDataMetaData.transitionInflightToComplete(newProp);
                ((FileSystem) metaClient.getStorage().getFileSystem()).delete(cleanDataMetaData.getCleanDataMetaPath());
            }
        } catch (IOException e) {
            throw new HoodieException("failed to clean old files", e);
        }
    }

    /**
     * Derives the file group from a stored log path, which must lie under the run folder. The
     * partition is the parent path with the run folder prefix and the following slash removed, or
     * empty when the log sits directly in the run folder. Example: run folder /m/.cleanData/r and
     * log /m/.cleanData/r/p1/p2/x.log give partition p1/p2.
     */
    private HoodieFileGroupId createFileGroup(String logFile) {
        Path logPath = new Path(logFile);
        String parent = logPath.getParent().toString();
        String logName = logPath.getName();
        String fileID = FSUtils.getFileIdFromLogPath(new StoragePath(logPath.toUri()));
        String partition;
        // Only lengths are compared, so a parent of equal length is taken to be the run folder
        // itself.
        if (parent.length() == cleanDataMetaData.getCleanDataMetaPath().toString().length()) {
            partition = "";
        } else {
            partition = parent.substring(cleanDataMetaData.getCleanDataMetaPath().toString().length() + 1);
        }
        return new HoodieFileGroupId(partition, fileID);
    }

    private HoodieLogFile createHoodieLogFile(String logFile) {
        return new HoodieLogFile(logFile);
    }
}
