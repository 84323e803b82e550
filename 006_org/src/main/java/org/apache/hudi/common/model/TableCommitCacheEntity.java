/*
 * Serializable holder of a table's cached commit state: a last update time, a set of uncompleted
 * commits, a string-to-string commit instant map and a list of commits pending deletion. Getters
 * and setters hand over the stored collections themselves, with no copies, so changes made through
 * them show up in this object.
 */
package org.apache.hudi.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableCommitCacheEntity implements Serializable {

  private static final long serialVersionUID = 8288652472486230318L;
  private String lastUpdateTime;
  private Set<String> unCompletedCommit = new HashSet<>();
  /**
   * Null until set or passed to the three-argument constructor, while the set and the list start
   * empty.
   */
  private Map<String, String> commitInstantMap;
  private List<String> pendingDeleteCommits = new ArrayList<>();

  public TableCommitCacheEntity() {
  }

  /**
   * The given set replaces the empty default, and pendingDeleteCommits keeps its empty list.
   */
  public TableCommitCacheEntity(String lastUpdateTime, Set<String> unCompletedCommit, Map<String, String> commitInstantMap) {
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

  @Override
  public String toString() {
    return "TableCommitCacheEntity{" + "lastUpdateTime='" + lastUpdateTime + '\'' + ", unCompletedCommit=" + unCompletedCommit + ", commitInstantMap=" + commitInstantMap + ", pendingDeleteCommits=" + pendingDeleteCommits + '}';
  }
}
