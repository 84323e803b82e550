package org.apache.hudi.org.apache.hadoop.hbase.replication;

import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.security.access.PermissionStorage;
import org.apache.hudi.org.apache.hadoop.hbase.wal.WAL;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Skip over WAL entries belonging to system tables other than the ACL table.
 * User table and ACL table edits are allowed to pass.
 */
@InterfaceAudience.Private
public class SystemTableWALEntryFilterAllowACL implements WALEntryFilter {

  /**
   * Returns null to drop the entry from replication, or the same entry unchanged. User tables and
   * the ACL table pass, while every other system table is dropped.
   */
  @Override
  public WAL.Entry filter(WAL.Entry entry) {
    TableName tableName = entry.getKey().getTableName();
    // Among system tables, only edits of the ACL table pass.
    if (tableName.isSystemTable() && !PermissionStorage.ACL_TABLE_NAME.equals(tableName)) {
      return null;
    }
    return entry;
  }
}
