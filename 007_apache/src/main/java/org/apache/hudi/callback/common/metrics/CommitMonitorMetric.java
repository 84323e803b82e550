package org.apache.hudi.callback.common.metrics;

/**
 * commit meta info
 *
 */
public class CommitMonitorMetric extends BaseMonitorMetric {

  /**
   * cost time of upsert
   */
  private long upsertDuration;

  /**
   * records written, kept separately from the base metric
   */
  private long recordsWritten;

  /**
   * the commit cost
   */
  private long commitDuration;

  public long getCommitDuration() {
    return commitDuration;
  }

  public void setCommitDuration(long commitDuration) {
    this.commitDuration = commitDuration;
  }

  public long getUpsertDuration() {
    return upsertDuration;
  }

  public void setUpsertDuration(long upsertDuration) {
    this.upsertDuration = upsertDuration;
  }

  /**
   * Overridden to use the subclass field, so setRecordsWritten here never updates the base field,
   * which stays 0 and is unseen by base-class code reading it directly.
   */
  @Override
  public long getRecordsWritten() {
    return recordsWritten;
  }

  @Override
  public void setRecordsWritten(long recordsWritten) {
    this.recordsWritten = recordsWritten;
  }
}
