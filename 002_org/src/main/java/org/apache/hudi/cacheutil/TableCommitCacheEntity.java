/*
 * Carries the mutable partition-cache state of one table: the last schedule time, instants seen
 * inflight, each instant's comma-joined partitions, instants marked by the last include lookup,
 * and partitions to keep when those instants are trimmed. Getters return the live collections, and
 * the cache code changes them directly. The no-arg constructor leaves the instant map null, so it
 * must be set before use, as the seeding path does.
 */
package org.apache.hudi.cacheutil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableCommitCacheEntity implements Serializable {
  private static final long serialVersionUID = 8288652472486230318L;
  /**
   * Lower bound of the next timeline scan. It is "000" after seeding and the compaction instant
   * after each schedule.
   */
  private String lastUpdateTime;
  /**
   * Instants found inflight, rechecked against the timeline on each include lookup.
   */
  private Set<String> unCompletedCommit = new HashSet<>();
  /**
   * Instant time to comma-joined partition paths. It is null until set unless the three-argument
   * constructor supplies it.
   */
  private Map<String, String> commitInstantMap;
  /**
   * Instants whose partitions went into the last returned list. The schedule step consumes them
   * and then resets the list.
   */
  private List<String> pendingDeleteCommits = new ArrayList<>();

  /**
   * Partitions that stay in a pending instant even when the new plan covers them. The schedule
   * step clears the set afterwards.
   */
  private Set<String> existPendingPlanPartitions = new HashSet<>();

  public TableCommitCacheEntity() {}

  /**
   * The pending list and the keep set are not parameters and start empty.
   */
  public TableCommitCacheEntity(String lastUpdateTime,
                                Set<String> unCompletedCommit,
                                Map<String, String> commitInstantMap) {
    this.lastUpdateTime = lastUpdateTime;
    this.unCompletedCommit = unCompletedCommit;
    this.commitInstantMap = commitInstantMap;
  }

  public String getLastUpdateTime() {
    return lastUpdateTime;
  }

  public void setLastUpdateTime(String lastUpdateTime) {
    this.lastUpdateTime = lastUpdateTime;
  }

  public Set<String> getUnCompletedCommit() {
    return unCompletedCommit;
  }

  public void setUnCompletedCommit(Set<String> unCompletedCommit) {
    this.unCompletedCommit = unCompletedCommit;
  }

  public Map<String, String> getCommitInstantMap() {
    return commitInstantMap;
  }

  public void setCommitInstantMap(Map<String, String> commitInstantMap) {
    this.commitInstantMap = commitInstantMap;
  }

  public List<String> getPendingDeleteCommits() {
    return pendingDeleteCommits;
  }

  public void setPendingDeleteCommits(List<String> pendingDeleteCommits) {
    this.pendingDeleteCommits = pendingDeleteCommits;
  }

  public Set<String> getExistPendingPlanPartitions() {
    return existPendingPlanPartitions;
  }

  public void setExistPendingPlanPartitions(Set<String> existPendingPlanPartitions) {
    this.existPendingPlanPartitions = existPendingPlanPartitions;
  }

  @Override
  public String toString() {
    // pendingDeleteCommits is not included in this text.
    return "TableCommitCacheEntity{"
        + "lastUpdateTime='" + lastUpdateTime + '\''
        + ", unCompletedCommit=" + unCompletedCommit
        + ", commitInstantMap=" + commitInstantMap
        + ", existPendingPlanPartitions=" + existPendingPlanPartitions
        + '}';
  }
}
