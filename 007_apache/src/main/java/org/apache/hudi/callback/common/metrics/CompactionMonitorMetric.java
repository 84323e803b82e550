/*
 * Adds compaction figures to the base write statistics: duration, pending count, ratio, deletes,
 * and commit and schema sizes. All of them are plain fields with no derived values or checks.
 */
package org.apache.hudi.callback.common.metrics;

/**
 * compaction meta info
 *
 */
public class CompactionMonitorMetric extends BaseMonitorMetric {

  /**
   * compaction time
   */
  private long compactionDuration;

  /**
   * pending compactions
   */
  private int pendingCompactions;

  /**
   * compression ratio
   */
  private Double ioCompress;

  /**
   * The deleted count lives only here, not in the base class beside the insert and update counts.
   */
  private long deletedNum;

  private long currentCommitNums;

  private long currentCommitSize;

  private long schemaSize;

  public long getCompactionDuration() {
    return compactionDuration;
  }

  public void setCompactionDuration(long compactionDuration) {
    this.compactionDuration = compactionDuration;
  }

  /**
   * The pending count is an int, unlike the long counts around it.
   */
  public int getPendingCompactions() {
    return pendingCompactions;
  }

  public void setPendingCompactions(int pendingCompactions) {
    this.pendingCompactions = pendingCompactions;
  }

  /**
   * The ratio is a boxed Double, so it is null until set, unlike the primitive fields that default
   * to zero. Unboxing it while null throws NullPointerException.
   */
  public Double getIoCompress() {
    return ioCompress;
  }

  public void setIoCompress(Double ioCompress) {
    this.ioCompress = ioCompress;
  }

  public long getCurrentCommitNums() {
    return currentCommitNums;
  }

  public void setCurrentCommitNums(long currentCommitNums) {
    this.currentCommitNums = currentCommitNums;
  }

  public long getCurrentCommitSize() {
    return currentCommitSize;
  }

  public void setCurrentCommitSize(long currentCommitSize) {
    this.currentCommitSize = currentCommitSize;
  }

  public long getSchemaSize() {
    return schemaSize;
  }

  public void setSchemaSize(long schemaSize) {
    this.schemaSize = schemaSize;
  }

  public long getDeletedNum() {
    return deletedNum;
  }

  public void setDeletedNum(long deletedNum) {
    this.deletedNum = deletedNum;
  }
}
