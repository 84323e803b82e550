/*
 * Tracks which batches each writing application has committed, so a repeated or older batch can be
 * rejected before it is written. The record is a ";"-joined list of "appId,batchId,commitTime"
 * entries kept in commit extra metadata under HOODIE_DLI_IDEMPOTENT_WRITE_PERSIST, and only the
 * latest completed commit's copy is read. verifyWriteStatus compares an incoming batch with the
 * highest batch recorded for its app id, while generateWriteString builds the record value for the
 * next commit by dropping entries older than the clean period and appending the current write.
 * Both return early when the write options lack an app id or batch id.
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
import org.apache.hudi.common.config.ConfigProperty;
import org.apache.hudi.common.model.HoodieCommitMetadata;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.table.timeline.HoodieActiveTimeline;
import org.apache.hudi.common.table.timeline.HoodieInstantTimeGenerator;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.exception.HoodieIOException;
import org.apache.hudi.hadoop.fs.HadoopFSUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdempotentWriter {
  private static final Logger LOG = LoggerFactory.getLogger(IdempotentWriter.class);

  /**
   * Extra metadata key under which the batch record is stored and looked up.
   */
  public static final String HOODIE_DLI_IDEMPOTENT_WRITE_PERSIST = "hoodie.dli.idempotent.writer.persist";
  public static final String HOODIE_DLI_PREFIX = "hoodie.dli";

  /** The writing application's id, a write option. */
  public static final ConfigProperty<String> HOODIE_DLI_WRITE_APP_ID = ConfigProperty
      .key(HOODIE_DLI_PREFIX + ".write.app.id").noDefaultValue();

  /** The batch number of the write within its application, a write option. */
  public static final ConfigProperty<String> HOODIE_DLI_WRITE_BATCH_ID = ConfigProperty
      .key(HOODIE_DLI_PREFIX + ".write.batch.id").noDefaultValue();

  /**
   * Only the latest completed commit is read. This returns "" when there is no completed commit
   * or that commit has no such extra metadata.
   */
  public String getHoodieDliIdempotentWritePersistFromCommit(HoodieTableMetaClient metaClient) {
    HoodieActiveTimeline hoodieActiveTimeline = metaClient.getActiveTimeline();

    // Takes the last completed instant of the commits timeline; an empty timeline leads to the ""
    // fallback.
    return hoodieActiveTimeline.getCommitsTimeline().filterCompletedInstants().lastInstant()
        .map(instant -> {
          HoodieCommitMetadata commitMetadata;
          try {
            commitMetadata = HoodieCommitMetadata.fromBytes(
                hoodieActiveTimeline.getInstantDetails(instant).get(), HoodieCommitMetadata.class);
          } catch (IOException e) {
            throw new HoodieIOException(
                String.format("Failed to fetch HoodieCommitMetadata for instant (%s)", instant),
                e);
          }
          return commitMetadata.getExtraMetadata().getOrDefault(HOODIE_DLI_IDEMPOTENT_WRITE_PERSIST, "");
        }).orElse("");
  }

  /**
   * Returns the highest batch id recorded for appId, or -1 when there is no record, the app is
   * absent, or any entry is malformed; for "a,3,t1;b,7,t2;a,5,t3" and appId "a" it returns 5.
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
        // One bad entry makes the whole record count as empty, so the check then accepts any batch
        // id above -1.
        return -1;
      }
      // App ids match case-insensitively; a non-numeric batch field makes Integer.valueOf throw
      // NumberFormatException.
      if (writeInfo[0].equalsIgnoreCase(appId)) {
        batchIds.add(Integer.valueOf(writeInfo[1]));
      }
    }
    return batchIds.stream().max(Integer::compareTo).orElse(-1);
  }

  public void verifyWriteStatus(Configuration conf, String tablePath, Map<String, String> params) {
    String appId = params.getOrDefault(HOODIE_DLI_WRITE_APP_ID.key(), "");
    // The default "-1" marks a missing batch id; a non-numeric value throws NumberFormatException
    // here.
    int batchId = Integer.valueOf(params.getOrDefault(HOODIE_DLI_WRITE_BATCH_ID.key(), "-1"));
    if (appId.isEmpty() || batchId == -1) {
      // write from other batch writer else
      return;
    }
    HoodieTableMetaClient hoodieTableMetaClient = HoodieTableMetaClient.builder()
            .setConf(HadoopFSUtils.getStorageConfWithCopy(conf))
            .setBasePath(tablePath).build();
    int latestBatchId = getLatestWriteBatchForGivenAppID(hoodieTableMetaClient, appId);
    // Equal batch ids are rejected too: with a latest batch of 5, batch 5 throws and batch 6
    // passes.
    if (batchId <= latestBatchId) {
      throw new HoodieDliException(String.format("failed to write current batch data, since current write batch is %s " +
              "but the latest write batch is %s",
          batchId, latestBatchId));
    } else {
      LOG.info(String.format("current dli write app_id is %s, batch_id is %s", appId, batchId));
    }
  }

  /**
   * Reads the previous record from the latest completed commit and delegates; writes without app
   * id or batch id get "", so no record is built for them.
   */
  public String generateWriteString(HoodieTableMetaClient hoodieTableMetaClient, Map<String, String> params, String currentCommitTime, long cleanPeriod) {
    String appId = params.getOrDefault(HOODIE_DLI_WRITE_APP_ID.key(), "");
    int batchId = Integer.valueOf(params.getOrDefault(HOODIE_DLI_WRITE_BATCH_ID.key(), "-1"));
    if (appId.isEmpty() || batchId == -1) {
      // write from other batch writer else
      return "";
    }
    String oldContent = getHoodieDliIdempotentWritePersistFromCommit(hoodieTableMetaClient);
    return generateWriteString(oldContent, appId, batchId, currentCommitTime, cleanPeriod);
  }

  /**
   * cleanPeriod is compared with a difference of Date.getTime values, so it is in milliseconds:
   * 3600000 keeps entries committed at most one hour before currentCommitTime. Entries with a
   * later time than the current commit give a negative difference and are always kept.
   */
  public String generateWriteString(String oldContent, String appId, int batchId, String currentCommitTime, long cleanPeriod) {
    if (StringUtils.isNullOrEmpty(oldContent)) {
      // With no previous record the result is one entry, such as "app1,4," followed by the commit
      // time.
      return appId + "," + batchId + "," + currentCommitTime;
    }
    List<String> saveContents = new ArrayList<>();
    String[] contents = oldContent.split(";");
    try {
      Date currentCommitDate =  HoodieInstantTimeGenerator.parseDateFromInstantTime(currentCommitTime);
      for (String content : contents) {
        String[] writeInfo = content.split(",");
        if (writeInfo.length != 3) {
          // Unlike the read path, which returns -1, a malformed entry here stops the write with an
          // exception.
          throw new HoodieDliException(String.format("failed to parse write content: %s from commit files", content));
        }
        Date oldCommitDate =  HoodieInstantTimeGenerator.parseDateFromInstantTime(writeInfo[2]);
        // keep only entries written within the clean period
        if (currentCommitDate.getTime() - oldCommitDate.getTime() <= cleanPeriod) {
          saveContents.add(content);
        }
      }
    } catch (ParseException e) {
      // A parse failure in either the current or a stored commit time is reported with the current
      // commit time in the message.
      throw new HoodieDliException(String.format("failed to parser current commit time: %s", currentCommitTime), e);
    }
    // Kept entries stay in their old order with the new entry last; earlier entries for the same
    // app are not removed, and the read path takes the maximum over all of them.
    saveContents.add(appId + "," + batchId + "," + currentCommitTime);
    return saveContents.stream().collect(Collectors.joining(";"));
  }
}
