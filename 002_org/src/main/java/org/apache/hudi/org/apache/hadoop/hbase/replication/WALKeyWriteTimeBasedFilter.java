package org.apache.hudi.org.apache.hadoop.hbase.replication;

import org.apache.hudi.org.apache.hadoop.hbase.wal.WAL;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * A {@link WALEntryFilter} which discard the entry that write time earlier then a certain time.
 */
@InterfaceAudience.Private
public class WALKeyWriteTimeBasedFilter implements WALEntryFilter {
  private long baseWriteTime = Long.MIN_VALUE;

  /**
   * Entries written strictly before currentTime are dropped; one written exactly at currentTime is
   * kept.
   */
  public WALKeyWriteTimeBasedFilter(long currentTime) {
    this.baseWriteTime = currentTime;
  }

  @Override
  public WAL.Entry filter(WAL.Entry entry) {
    long curWriteTime = entry.getKey().getWriteTime();
    // discard the replication source's old entries
    if (curWriteTime < baseWriteTime) {
      return null;
    }
    return entry;
  }
}
