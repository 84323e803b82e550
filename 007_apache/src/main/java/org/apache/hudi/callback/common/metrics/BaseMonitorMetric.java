/*
 * Holds the write statistics that commit and compaction reports share, as a mutable bean. Each
 * field starts at zero or null and changes only through its setter. Nothing checks ranges or
 * consistency between fields.
 */
package org.apache.hudi.callback.common.metrics;

import java.util.Set;

/**
 * common metrics
 */
public class BaseMonitorMetric {

  /**
   * the bytes of all write
   */
  private long bytesWritten;

  /**
   * the bytes of max write
   */
  private long maxBytesBucket;

  /**
   * the bytes of min write
   */
  private long minBytesBucket;

  /**
   * The caller's set is stored as given, so later changes to that set show through the getter; it
   * is null until set.
   */
  private Set<String> totalWritePartitions;

  private long insertNum;

  private long updateNum;

  /**
   * CommitMonitorMetric overrides this getter and setter with a field of its own, so on that
   * subclass this field stays at zero.
   */
  private long recordsWritten;

  /**
   * The table name, base path and instant time are plain strings kept as passed and null until
   * set; nothing here checks their format.
   */
  private String tableName;

  private String tableBasePath;

  private String instantTime;

  public long getBytesWritten() {
    return bytesWritten;
  }

  public void setBytesWritten(long bytesWritten) {
    this.bytesWritten = bytesWritten;
  }

  public long getMaxBytesBucket() {
    return maxBytesBucket;
  }

  public void setMaxBytesBucket(long maxBytesBucket) {
    this.maxBytesBucket = maxBytesBucket;
  }

  public long getMinBytesBucket() {
    return minBytesBucket;
  }

  public void setMinBytesBucket(long minBytesBucket) {
    this.minBytesBucket = minBytesBucket;
  }

  public Set<String> getTotalWritePartitions() {
    return totalWritePartitions;
  }

  public void setTotalWritePartitions(Set<String> totalWritePartitions) {
    this.totalWritePartitions = totalWritePartitions;
  }

  public long getInsertNum() {
    return insertNum;
  }

  public void setInsertNum(long insertNum) {
    this.insertNum = insertNum;
  }

  public long getUpdateNum() {
    return updateNum;
  }

  public void setUpdateNum(long updateNum) {
    this.updateNum = updateNum;
  }

  public long getRecordsWritten() {
    return recordsWritten;
  }

  public void setRecordsWritten(long recordsWritten) {
    this.recordsWritten = recordsWritten;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getTableBasePath() {
    return tableBasePath;
  }

  public void setTableBasePath(String tableBasePath) {
    this.tableBasePath = tableBasePath;
  }

  public String getInstantTime() {
    return instantTime;
  }

  public void setInstantTime(String instantTime) {
    this.instantTime = instantTime;
  }
}
