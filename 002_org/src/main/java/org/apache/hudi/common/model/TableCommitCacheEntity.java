/*
 * Serializable bean holding cached commit state for one table: a last-update time string,
 * uncompleted commits, a commit-to-instant map, pending delete commits and parquet partitions.
 * Getters and setters pass the collections themselves, not copies, so every caller shares and
 * mutates the same instances. All collections except commitInstantMap start out empty.
 */
package org.apache.hudi.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableCommitCacheEntity implements Serializable {
    /**
     * Fixed serialization version; changing it makes instances serialized under the old value
     * unreadable.
     */
    private static final long serialVersionUID = 8288652472486230318L;
    private String lastUpdateTime;
    private Set<String> unCompletedCommit = new HashSet<>();
    /**
     * Unlike the other collections, this stays null after the no-argument constructor until it is
     * set.
     */
    private Map<String, String> commitInstantMap;
    private List<String> pendingDeleteCommits = new ArrayList<>();

    private Set<String> allParquetPartitions = new HashSet<>();

    /**
     * Leaves lastUpdateTime and commitInstantMap null and the other three collections empty.
     */
    public TableCommitCacheEntity() {

    }

    /**
     * Stores the given set and map as passed, replacing the default empty set;
     * pendingDeleteCommits and allParquetPartitions keep their empty defaults, and null arguments
     * are stored as null.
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

    public Set<String> getAllParquetPartitions() {
        return allParquetPartitions;
    }

    public void setAllParquetPartitions(Set<String> allParquetPartitions) {
        this.allParquetPartitions = allParquetPartitions;
    }

    @Override
    public String toString() {
        // Prints four of the five fields; allParquetPartitions does not appear in the output.
        return "TableCommitCacheEntity{" +
                "lastUpdateTime='" + lastUpdateTime + '\'' +
                ", unCompletedCommit=" + unCompletedCommit +
                ", commitInstantMap=" + commitInstantMap +
                ", pendingDeleteCommits=" + pendingDeleteCommits +
                '}';
    }
}
