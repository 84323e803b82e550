/*
 * Holds one batch of compaction operations for a partition, keyed by an integer group id and
 * tagged with a bucket type. Every field is set once in a constructor and then only read through
 * getters, so the operation list the caller passes in is the list later handed back.
 */
package org.apache.hudi.common.model;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class CompactionOperationGroup implements Serializable {

  private final String partitionPath;

  private final int groupId;

  private final List<CompactionOperation> compactionOperations;

  private final BucketType bucketType;

  public CompactionOperationGroup(String partitionPath, int groupId,
                                  List<CompactionOperation> compactionOperations) {
    // Callers that give no bucket type get STZE.
    this(partitionPath, groupId, compactionOperations, BucketType.STZE);
  }

  public CompactionOperationGroup(String partitionPath, int groupId,
                                  List<CompactionOperation> compactionOperations, BucketType bucketType) {
    this.partitionPath = partitionPath;
    this.groupId = groupId;
    this.compactionOperations = compactionOperations;
    this.bucketType = bucketType;
  }

  public String getPartitionPath() {
    return partitionPath;
  }

  public int getGroupId() {
    return groupId;
  }

  public List<CompactionOperation> getCompactionOperations() {
    return compactionOperations;
  }

  public BucketType getBucketType() {
    return bucketType;
  }

  @Override
  public String toString() {
    // Builds the string by reflection over every field, so the output includes the operation list.
    return ToStringBuilder.reflectionToString(this);
  }

  public enum BucketType {
    HASH, STZE;
  }
}
