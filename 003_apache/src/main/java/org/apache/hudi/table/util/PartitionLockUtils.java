/*
 * Works out which partitions are held by in-flight writes on a table, so that a new commit
 * touching any of them can be refused. For each instant on the given timeline, it either queues
 * the instant for rollback when its heartbeat has expired, or reads that instant's in-flight
 * commit metadata file from the meta path and collects the partition names recorded there.
 * validateInflightInstants then checks the collected set against the partitions of an incoming
 * commit. Callers own the rollback list and the partition set, and both are filled in place.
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
import org.apache.hudi.hadoop.fs.HoodieWrapperFileSystem;
import org.apache.hudi.common.model.HoodieCommitMetadata;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.table.timeline.HoodieInstant;
import org.apache.hudi.common.table.timeline.HoodieTimeline;
import org.apache.hudi.common.util.FileIOUtils;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.table.HoodieTable;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Utils for getting inflight instant partitions.
 */
public class PartitionLockUtils {

  private static final Logger LOG = LogManager.getLogger(PartitionLockUtils.class);

  /**
   * Makes one pass over the instants. An instant with an expired heartbeat only has its timestamp
   * appended to rollbackList and adds no partitions. A live instant adds its partitions only when
   * its state is INFLIGHT, and live instants in any other state are ignored. Both collections are
   * appended to, so anything they already held is kept.
   */
  public static void handleInflightInstants(HoodieTable table, HoodieTimeline inflightTimeline,
      HoodieHeartbeatClient heartbeatClient, List<String> rollbackList,
      Set<String> lockedPartitionSet, HoodieWrapperFileSystem fs) throws IOException {
    for (HoodieInstant item : inflightTimeline.getInstants().stream().collect(Collectors.toList())) {
      if (heartbeatClient.isHeartbeatExpired(item.getTimestamp())) {
        rollbackList.add(item.getTimestamp());
      } else {
        if (HoodieInstant.State.INFLIGHT.equals(item.getState())) {
          lockedPartitionSet.addAll(getInflightInstanPartitions(table, item, fs));
        }
      }
    }
  }

  /**
   * Collects partitions the same way as handleInflightInstants but without heartbeat checks, so an
   * INFLIGHT instant counts even if its writer has stopped. Returns a new set, which is empty when
   * no instant is INFLIGHT.
   */
  public static Set<String> getAllInflightPartition(HoodieTable table, HoodieTimeline inflightTimeline,
                                                    HoodieWrapperFileSystem fs) throws IOException {
    Set<String> lockedPartitionSet = new HashSet<>();
    for (HoodieInstant item : inflightTimeline.getInstants().stream().collect(Collectors.toList())) {
      if (HoodieInstant.State.INFLIGHT.equals(item.getState())) {
        lockedPartitionSet.addAll(getInflightInstanPartitions(table, item, fs));
      }
    }
    return lockedPartitionSet;
  }

  private static Set<String> getInflightInstanPartitions(HoodieTable table, HoodieInstant item,
      HoodieWrapperFileSystem fs) throws IOException {
    String inflightPath;
    // The file name depends on table type: for timestamp T, a copy-on-write table reads
    // <metaPath>/T.inflight and a merge-on-read table reads <metaPath>/T.deltacommit.inflight. Any
    // other type throws instead of reading a path.
    if (HoodieTableType.COPY_ON_WRITE.equals(table.getMetaClient().getTableType())) {
      inflightPath = table.getMetaClient().getMetaPath() + "/" + item.getTimestamp() + ".inflight";
    } else if (HoodieTableType.MERGE_ON_READ.equals(table.getMetaClient().getTableType())) {
      inflightPath = table.getMetaClient().getMetaPath() + "/" + item.getTimestamp() + ".deltacommit.inflight";
    } else {
      throw new HoodieException(String.format("Error to get table type for table path %s",
          table.getMetaClient().getBasePath()));
    }

    String jsonString;
    // A failure to open or read the file propagates as IOException; only the JSON parse below is
    // caught.
    try (InputStream inputStream = fs.open(new Path(inflightPath))) {
      jsonString = FileIOUtils.readAsUTFString(inputStream);
    }

    // Parse errors are logged and swallowed, so an unparseable file yields an empty set and its
    // instant locks no partitions.
    try {
      HoodieCommitMetadata hoodieCommitMetadata =
          HoodieCommitMetadata.fromJsonString(jsonString, HoodieCommitMetadata.class);
      // The result is the key set of the parsed partition-to-write-stats map. Metadata with no
      // write stats falls through to an empty set.
      if (hoodieCommitMetadata != null && !hoodieCommitMetadata.getPartitionToWriteStats().isEmpty()) {
        return hoodieCommitMetadata.getPartitionToWriteStats().keySet();
      }
    } catch (Exception e) {
      LOG.error(String.format("Failed to read inflight file %s, plean check if it`s a json file. Got exception %s",
          inflightPath, e.getMessage()));
    }

    return new HashSet<>();
  }

  /**
   * Throws on the first locked partition that the incoming commit also writes. If either set is
   * empty, nothing is thrown.
   */
  public static void validateInflightInstants(Set<String> lockedPartitionSet,
      Set<String> incommingPartitionSet, String commitInstantTime) {
    for (String partition : lockedPartitionSet) {
      if (incommingPartitionSet.contains(partition)) {
        throw new HoodieException(String.format("Failed to generat inflight commit %s, "
            + "find conflict partition %s, please retry later.", commitInstantTime, partition));
      }
    }
  }
}
