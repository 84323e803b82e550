/*
 * Checks the source-side filters built by WALEntryFilterExample. With the system variant and a
 * base time of 100, an entry written at 100 passes and one written at 99 is dropped. With the acl
 * variant, hbase:acl and user tables pass, while hbase:labels and hbase:meta are dropped.
 */
package org.apache.hudi.org.apache.hadoop.hbase.replication;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.junit.jupiter.api.Test;

class WALEntryFilterTest {
  @Test
  void entriesWrittenBeforeTheBaseTimeAreNotShipped() {
    WALEntryFilter filter = WALEntryFilterExample.sourceFilter("system", 100L);
    // The boundary is inclusive: a write time equal to the base time is still shipped.
    assertNotNull(filter.filter(WALEntryFilterExample.entry(TableName.valueOf("ns:t1"), 100L)));
    assertNull(filter.filter(WALEntryFilterExample.entry(TableName.valueOf("ns:t1"), 99L)));
  }

  @Test
  void aclVariantShipsOnlyTheAclTableAmongSystemTables() {
    WALEntryFilter filter = WALEntryFilterExample.sourceFilter("acl", 0L);
    assertNotNull(filter.filter(WALEntryFilterExample.entry(TableName.valueOf("hbase:acl"), 1L)));
    assertNull(filter.filter(WALEntryFilterExample.entry(TableName.valueOf("hbase:labels"), 1L)));
    assertNull(filter.filter(WALEntryFilterExample.entry(TableName.META_TABLE_NAME, 1L)));
    assertNotNull(filter.filter(WALEntryFilterExample.entry(TableName.valueOf("t2"), 1L)));
  }
}
