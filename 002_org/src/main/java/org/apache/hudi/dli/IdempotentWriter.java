/*
 * Tracks, for each application id, the highest batch id already committed to a Hudi table, so that
 * a batch is not written twice. The state lives in the extra metadata of the last completed
 * commit, under HOODIE_DLI_IDEMPOTENT_WRITE_PERSIST, as ";"-separated "appId,batchId,commitTime"
 * entries. verifyWriteStatus reads that string before a write and rejects a batch id that is not
 * above the latest one recorded for its app. generateWriteString builds the replacement string for
 * the new commit: it drops entries older than a clean period and appends the current one. A
 * missing app id, or a batch id of -1, turns both steps off.
 */
package org.apache.hudi.dli;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.common.model.HoodieCommitMetadata;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.table.timeline.HoodieActiveTimeline;
import org.apache.hudi.common.table.timeline.HoodieInstantTimeGenerator;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieIOException;
import org.apache.hudi.hadoop.fs.HadoopFSUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdempotentWriter {

  private static final Logger LOG = LoggerFactory.getLogger(IdempotentWriter.class);

  public static final String HOODIE_DLI_IDEMPOTENT_WRITE_PERSIST = "hoodie.dli.idempotent.writer.persist";
  public static final String HOODIE_DLI_PREFIX = "hoodie.dli";

  public IdempotentWriter() {
  }

  /**
   * Reads only the latest completed instant on the commits timeline. An empty timeline, or a
   * commit without the key, yields "". Metadata bytes that fail to deserialize are rethrown as
   * HoodieIOException.
   */
  public String getHoodieDliIdempotentWritePersistFromCommit(HoodieTableMetaClient metaClient) {
    HoodieActiveTimeline hoodieActiveTimeline = metaClient.getActiveTimeline();
    return hoodieActiveTimeline
        .getCommitsTimeline()
        .filterCompletedInstants()
        .lastInstant()
        .map(instant -> {
          try {
            HoodieCommitMetadata commitMetadata = HoodieCommitMetadata.fromBytes(hoodieActiveTimeline.getInstantDetails(instant).get(),
                HoodieCommitMetadata.class);
            return commitMetadata.getExtraMetadata().getOrDefault(HOODIE_DLI_IDEMPOTENT_WRITE_PERSIST, "");
          } catch (IOException e) {
            throw new HoodieIOException(String.format("Failed to fetch HoodieCommitMetadata for instant (%s)", instant), e);
          }
        }).orElse("");
  }

  /**
   * Returns -1 when nothing is recorded, and also when any entry does not split into exactly three
   * fields, so one malformed entry makes the whole result -1. Example:
   * "app1,4,t1;app2,9,t2;app1,6,t3" with appId "APP1" matches the two app1 entries
   * case-insensitively and returns max(4, 6) = 6.
   */
  private int getLatestWriteBatchForGivenAppID(HoodieTableMetaClient metaClient, String appId) {
    String writeContents = getHoodieDliIdempotentWritePersistFromCommit(metaClient);
    if (StringUtils.isNullOrEmpty(writeContents)) {
      return -1;
    }

    String[] contents = writeContents.split(";");
    List<Integer> batchIds = new ArrayList<>();
    for (String content : contents) {
      String[] writeInfo = content.split(",");
      if (writeInfo.length != 3) {
        LOG.warn(String.format("failed to parse write content: %s from commit files", content));
        return -1;
      }

      if (writeInfo[0].equalsIgnoreCase(appId)) {
        batchIds.add(Integer.valueOf(writeInfo[1]));
      }
    }
    return batchIds.stream().max(Integer::compareTo).orElse(-1);
  }

  public void verifyWriteStatus(Configuration conf, String tablePath, Map<String, String> params) {
    String appId = params.getOrDefault(HoodieWriteConfig.HOODIE_DLI_WRITE_APP_ID.key(), "");
    // -1 is the "not set" default; a batch id that is not numeric makes Integer.valueOf throw
    // NumberFormatException.
    int batchId = Integer.valueOf(params.getOrDefault(HoodieWriteConfig.HOODIE_DLI_WRITE_BATCH_ID.key(), "-1"));
    if (appId.isEmpty() || batchId == -1) {
      return;
    }

    HoodieTableMetaClient hoodieTableMetaClient = HoodieTableMetaClient.builder()
        .setConf(HadoopFSUtils.getStorageConfWithCopy(conf))
        .setBasePath(tablePath)
        .build();
    int latestBatchId = getLatestWriteBatchForGivenAppID(hoodieTableMetaClient, appId);
    // Equal batch ids are rejected as well as smaller ones: with a latest of 6, batch 6 throws
    // HoodieDliException and batch 7 passes. When nothing is recorded the latest is -1, so any
    // batch id above -1 passes.
    if (batchId <= latestBatchId) {
      throw new HoodieDliException(String.format("failed to write current batch data, "
              + "since current write batch is %s but the latest write batch is %s", batchId, latestBatchId));
    }
    LOG.info(String.format("current dli write app_id is %s, batch_id is %s", appId, batchId));
  }

  public String generateWriteString(HoodieTableMetaClient hoodieTableMetaClient, Map<String, String> params,
                                    String currentCommitTime, long cleanPeriod) {
    String appId = params.getOrDefault(HoodieWriteConfig.HOODIE_DLI_WRITE_APP_ID.key(), "");
    int batchId = Integer.valueOf(params.getOrDefault(HoodieWriteConfig.HOODIE_DLI_WRITE_BATCH_ID.key(), "-1"));
    // Uses the same sentinels as verifyWriteStatus; without an app id or batch id, the commit
    // carries "" and no entry.
    if (appId.isEmpty() || batchId == -1) {
      return "";
    }
    String oldContent = getHoodieDliIdempotentWritePersistFromCommit(hoodieTableMetaClient);
    return generateWriteString(oldContent, appId, batchId, currentCommitTime, cleanPeriod);
  }

  /**
   * Unlike the reader above, a malformed old entry here throws rather than yielding -1.
   * cleanPeriod is compared against a difference of getTime values, so it is in milliseconds.
   * Example: with cleanPeriod 3600000, an entry written 30 minutes before the current commit is
   * kept (1800000 <= 3600000), and one written two hours before is dropped (7200000).
   */
  public String generateWriteString(String oldContent, String appId, int batchId,
                                    String currentCommitTime, long cleanPeriod) {
    if (StringUtils.isNullOrEmpty(oldContent)) {
      return appId + "," + batchId + "," + currentCommitTime;
    }

    List<String> saveContents = new ArrayList<>();
    String[] contents = oldContent.split(";");
    try {
      Date currentCommitDate = HoodieInstantTimeGenerator.parseDateFromInstantTime(currentCommitTime);
      for (String content : contents) {
        String[] writeInfo = content.split(",");
        if (writeInfo.length != 3) {
          throw new HoodieDliException(String.format("failed to parse write content: %s from commit files", content));
        }
        Date oldCommitDate = HoodieInstantTimeGenerator.parseDateFromInstantTime(writeInfo[2]);
        if (currentCommitDate.getTime() - oldCommitDate.getTime() <= cleanPeriod) {
          saveContents.add(content);
        }
      }
    } catch (ParseException e) {
      throw new HoodieDliException(String.format("failed to parser current commit time: %s", currentCommitTime), e);
    }
    // The current entry is appended even when the same app id already has entries. The reader
    // takes the maximum batch id, so older entries for that app stay until they age out.
    saveContents.add(appId + "," + batchId + "," + currentCommitTime);
    return saveContents.stream().collect(Collectors.joining(";"));
  }
}
