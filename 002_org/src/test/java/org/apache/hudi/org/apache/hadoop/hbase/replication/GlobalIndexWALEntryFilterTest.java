/*
 * Registers a plain table and one marked IS_GLOBAL_INDEX in an in-memory cluster, then feeds
 * single-cell WAL entries to a GlobalIndexWALEntryFilter built over that cluster's table
 * descriptors. Entries for the data table or for an unregistered table pass through. Ordinary
 * edits to the index table are dropped (null), while a bulk-load marker cell passes even on the
 * index table.
 */
package org.apache.hudi.org.apache.hadoop.hbase.replication;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.KeyValue;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hudi.org.apache.hadoop.hbase.standin.InMemoryConnection;
import org.apache.hudi.org.apache.hadoop.hbase.standin.StandInRegionServer;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.hudi.org.apache.hadoop.hbase.wal.WAL;
import org.apache.hudi.org.apache.hadoop.hbase.wal.WALEdit;
import org.apache.hudi.org.apache.hadoop.hbase.wal.WALKeyImpl;
import org.junit.jupiter.api.Test;

class GlobalIndexWALEntryFilterTest {

  /**
   * Each entry carries one cell in row r with value v, under a fixed region name and sequence id
   * 1. Only the table and the family/qualifier vary between cases.
   */
  private static WAL.Entry entry(TableName table, byte[] family, byte[] qualifier) {
    WALEdit edit = new WALEdit();
    edit.add(new KeyValue(Bytes.toBytes("r"), family, qualifier, Bytes.toBytes("v")));
    return new WAL.Entry(new WALKeyImpl(Bytes.toBytes("region"), table, 1L), edit);
  }

  @Test
  void indexTableEditsAreNotReplicatedExceptBulkLoads() {
    Configuration conf = new Configuration();
    InMemoryConnection cluster = new InMemoryConnection(conf);
    TableName data = TableName.valueOf("t");
    TableName index = TableName.valueOf("t.idx");
    cluster.createTable(TableDescriptorBuilder.newBuilder(data).build());
    cluster.createTable(TableDescriptorBuilder.newBuilder(index).setValue("IS_GLOBAL_INDEX", "true").build());
    GlobalIndexWALEntryFilter filter =
        new GlobalIndexWALEntryFilter(StandInRegionServer.create(conf, cluster.getTableDescriptors()));

    byte[] f = Bytes.toBytes("f");
    assertNotNull(filter.filter(entry(data, f, f)));
    assertNull(filter.filter(entry(index, f, f)));
    // Filtering the same index-table entry a second time must give the same result.
    assertNull(filter.filter(entry(index, f, f)));
    assertNotNull(filter.filter(entry(index, WALEdit.METAFAMILY, WALEdit.BULK_LOAD)));
    assertNotNull(filter.filter(entry(TableName.valueOf("unknown"), f, f)));
  }
}
