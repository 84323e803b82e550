package org.apache.hudi.org.apache.hadoop.hbase.replication;

import org.apache.hudi.org.apache.hadoop.hbase.security.access.PermissionStorage;
import org.apache.hudi.org.apache.hadoop.hbase.security.visibility.VisibilityConstants;
import org.apache.hudi.org.apache.hadoop.hbase.wal.WAL;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * A {@link WALEntryFilter} which filter WALEdits of hbase system table.
 */
@InterfaceAudience.Private
public class SystemTableWALEntryFilter implements WALEntryFilter {
  /**
   * Returning null drops the entry. The ACL and labels checks must run first: both are system
   * tables and would otherwise be dropped.
   */
  @Override public WAL.Entry filter(WAL.Entry entry) {
    // the acl and visibility label system tables are always replicated
    if (entry.getKey().getTableName().equals(PermissionStorage.ACL_TABLE_NAME) || entry.getKey()
        .getTableName().equals(VisibilityConstants.LABELS_TABLE_NAME)) {
      return entry;
    }

    // other system tables are not replicated
    return entry.getKey().getTableName().isSystemTable() ? null : entry;
  }
}
