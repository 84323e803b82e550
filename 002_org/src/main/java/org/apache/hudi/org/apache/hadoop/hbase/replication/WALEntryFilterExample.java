package org.apache.hudi.org.apache.hadoop.hbase.replication;

import java.util.UUID;

import org.apache.hudi.org.apache.hadoop.hbase.KeyValue;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.hudi.org.apache.hadoop.hbase.wal.WAL;
import org.apache.hudi.org.apache.hadoop.hbase.wal.WALEdit;
import org.apache.hudi.org.apache.hadoop.hbase.wal.WALKeyImpl;

/**
 * Start of the replication WAL filters: does the replication source's part. It builds one WAL
 * entry per argument, chains the system-table filter (all system tables but the ACL and labels
 * tables dropped, or with {@code acl} all but the ACL table) with the write-time filter, and
 * prints which entries would be shipped to the peer.
 *
 * <p>Usage: {@code WALEntryFilterExample <system|acl> <oldestWriteTime> <table>@<writeTime>...}
 */
public final class WALEntryFilterExample {
  private WALEntryFilterExample() {
  }

  public static void main(String[] args) {
    WALEntryFilter filter = sourceFilter(args[0], Long.parseLong(args[1]));
    for (int i = 2; i < args.length; i++) {
      String[] tableAndTime = args[i].split("@");
      WAL.Entry entry = entry(TableName.valueOf(tableAndTime[0]), Long.parseLong(tableAndTime[1]));
      System.out.println(args[i] + (filter.filter(entry) == null ? " dropped" : " replicated"));
    }
  }

  /** The chain the replication source runs over every entry it reads from the WAL. */
  static WALEntryFilter sourceFilter(String systemTables, long oldestWriteTime) {
    WALEntryFilter systemTableFilter = "acl".equals(systemTables)
        ? new SystemTableWALEntryFilterAllowACL() : new SystemTableWALEntryFilter();
    return new ChainWALEntryFilter(systemTableFilter, new WALKeyWriteTimeBasedFilter(oldestWriteTime));
  }

  /** A WAL entry as the region server appends it: one put of one cell. */
  static WAL.Entry entry(TableName table, long writeTime) {
    WALKeyImpl key = new WALKeyImpl(Bytes.toBytes("region"), table, 1L, writeTime, UUID.randomUUID());
    WALEdit edit = new WALEdit();
    edit.add(new KeyValue(Bytes.toBytes("row"), Bytes.toBytes("f"), Bytes.toBytes("q"), writeTime,
        Bytes.toBytes("v")));
    return new WAL.Entry(key, edit);
  }
}
