/*
 * Finds which partitions are being written by inflight instants on a Hudi timeline and rejects a
 * new commit whose partitions overlap them. For each INFLIGHT instant, the partition names are
 * read from the instant's inflight metadata file under the table's meta path.
 * handleInflightInstants also sends instants with expired heartbeats to a rollback list instead of
 * counting their partitions. Callers gather the busy partitions first, then pass them to
 * validateInflightInstants along with the partitions the new commit needs.
 */
package org.apache.hudi.table.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hadoop.fs.Path;
import org.apache.hudi.client.heartbeat.HoodieHeartbeatClient;
import org.apache.hudi.common.fs.HoodieWrapperFileSystem;
import org.apache.hudi.common.model.HoodieCommitMetadata;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.table.timeline.HoodieInstant;
import org.apache.hudi.common.table.timeline.HoodieTimeline;
import org.apache.hudi.common.util.FileIOUtils;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.table.HoodieTable;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class PartitionLockUtils {
  private static final Logger LOG = LogManager.getLogger(PartitionLockUtils.class);

  /**
   * The heartbeat check comes first, so an expired instant goes to rollbackList even when it is
   * INFLIGHT and adds no partitions. A live instant in any other state adds nothing. Both
   * collections belong to the caller and are only added to.
   */
  public static void handleInflightInstants(HoodieTable table, HoodieTimeline inflightTimeline,
                                             HoodieHeartbeatClient heartbeatClient, List<String> rollbackList, Set<String> filterSet,
                                             HoodieWrapperFileSystem fs) throws IOException {
    // Copying the stream into a list lets the loop body throw the checked IOException, which a
    // stream lambda could not pass on.
    for (HoodieInstant item: inflightTimeline.getInstants().collect(Collectors.toList())) {
      if (heartbeatClient.isHeartbeatExpired(item.getTimestamp())) {
        rollbackList.add(item.getTimestamp());
      } else if (HoodieInstant.State.INFLIGHT.equals(item.getState())) {
        filterSet.addAll(getInflightInstanPartitions(table, item, fs));
      }
    }
  }

  /**
   * Gathers the same partitions as handleInflightInstants, but ignores heartbeats, and returns a
   * new set instead of filling one.
   */
  public static Set<String> getAllInflightPartition(HoodieTable table, HoodieTimeline inflightTimeline,
                                             HoodieWrapperFileSystem fs) throws IOException {
    Set<String> filterSet = new HashSet<>();
    for (HoodieInstant item: inflightTimeline.getInstants().collect(Collectors.toList())) {
      if (HoodieInstant.State.INFLIGHT.equals(item.getState())) {
        filterSet.addAll(getInflightInstanPartitions(table, item, fs));
      }
    }

    return filterSet;
  }

  private static Set<String> getInflightInstanPartitions(HoodieTable table, HoodieInstant item, HoodieWrapperFileSystem fs) throws IOException {
    String inflightPath;
    // The file name depends on the table type. For instant "001", a copy-on-write table reads
    // "<metaPath>/001.inflight" and a merge-on-read table reads
    // "<metaPath>/001.deltacommit.inflight". Any other type throws.
    if (HoodieTableType.COPY_ON_WRITE.equals(table.getMetaClient().getTableType())) {
      inflightPath = table.getMetaClient().getMetaPath() + "/" + item.getTimestamp()+ ".inflight";
    } else if (HoodieTableType.MERGE_ON_READ.equals(table.getMetaClient().getTableType())) {
      inflightPath = table.getMetaClient().getMetaPath() + "/" + item.getTimestamp()+ ".deltacommit.inflight";
    } else {
      throw new HoodieException(String.format("Error to get table type for table path %s", table.getMetaClient().getBasePath()));
    }

    String jsonString;
    // An IOException from opening or reading the file, such as a missing file, goes to the caller.
    // Parse errors below are handled differently.
    try (InputStream inputStream = fs.open(new Path(inflightPath))) {
      jsonString = FileIOUtils.readAsUTFString(inputStream);
    }
    // Parse failures are only logged. A null or write-stat-free metadata also falls through, so
    // the instant counts as touching no partitions.
    try {
      HoodieCommitMetadata hoodieCommitMetadata = HoodieCommitMetadata.fromJsonString(jsonString, HoodieCommitMetadata.class);
      if (hoodieCommitMetadata != null && !hoodieCommitMetadata.getPartitionToWriteStats().isEmpty()) {
        return hoodieCommitMetadata.getPartitionToWriteStats().keySet();
      }
    } catch (Exception e) {
      LOG.error(String.format("Failed to read inflight file %s, plean check if it`s a json file. Got exception %s", inflightPath, e.getMessage()));
    }

    return new HashSet<>();
  }

  /**
   * Throws on the first partition found in both sets, so the message names only one conflict. If
   * either set is empty, the check passes.
   */
  public static void validateInflightInstants(Set<String> existingInFlightPartitions, Set<String> partitionNeedForSave, String commitInstantTime) {
    for (String item: existingInFlightPartitions) {
      if (partitionNeedForSave.contains(item)) {
        throw new HoodieException(String.format("Failed to generate inflight commit %s, find conflict partition %s, please retry later.", commitInstantTime, item));
      }
    }
  }
}
