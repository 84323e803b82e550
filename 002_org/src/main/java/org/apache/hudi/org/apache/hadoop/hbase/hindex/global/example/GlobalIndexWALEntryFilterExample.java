package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.example;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.KeyValue;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.GlobalIndexClientUtils;
import org.apache.hudi.org.apache.hadoop.hbase.replication.GlobalIndexWALEntryFilter;
import org.apache.hudi.org.apache.hadoop.hbase.standin.InMemoryConnection;
import org.apache.hudi.org.apache.hadoop.hbase.standin.StandInRegionServer;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.hudi.org.apache.hadoop.hbase.wal.WAL;
import org.apache.hudi.org.apache.hadoop.hbase.wal.WALEdit;
import org.apache.hudi.org.apache.hadoop.hbase.wal.WALKeyImpl;

/**
 * A region server's replication source passing WAL entries through the global index filter: a
 * data table and its index table (marked IS_GLOBAL_INDEX as the master creates it) on the
 * stand-in cluster, one edit of each, and a bulk load marker of the index table.
 * Usage: GlobalIndexWALEntryFilterExample table index
 */
public final class GlobalIndexWALEntryFilterExample {
  private GlobalIndexWALEntryFilterExample() {
  }

  public static void main(String[] args) {
    Configuration conf = new Configuration();
    InMemoryConnection cluster = new InMemoryConnection(conf);
    TableName dataTable = TableName.valueOf(args[0]);
    TableName indexTable = GlobalIndexClientUtils.getIndexTableName(dataTable.getName(), Bytes.toBytes(args[1]));
    cluster.createTable(TableDescriptorBuilder.newBuilder(dataTable).build());
    cluster.createTable(TableDescriptorBuilder.newBuilder(indexTable).setValue("IS_GLOBAL_INDEX", "true").build());
    GlobalIndexWALEntryFilter filter =
        new GlobalIndexWALEntryFilter(StandInRegionServer.create(conf, cluster.getTableDescriptors()));

    show(filter, dataTable, new KeyValue(Bytes.toBytes("r1"), Bytes.toBytes("f"), Bytes.toBytes("q"), Bytes.toBytes("v")));
    show(filter, indexTable, new KeyValue(Bytes.toBytes("v\u0000r1"), Bytes.toBytes("f"), Bytes.toBytes("q"), Bytes.toBytes("v")));
    show(filter, indexTable, new KeyValue(Bytes.toBytes("r1"), WALEdit.METAFAMILY, WALEdit.BULK_LOAD, Bytes.toBytes("load")));
  }

  private static void show(GlobalIndexWALEntryFilter filter, TableName table, KeyValue cell) {
    WALEdit edit = new WALEdit();
    edit.add(cell);
    WAL.Entry entry = new WAL.Entry(new WALKeyImpl(Bytes.toBytes("region"), table, System.currentTimeMillis()), edit);
    System.out.println(table + " " + Bytes.toString(cell.getQualifierArray(), cell.getQualifierOffset(),
        cell.getQualifierLength()) + ": " + (filter.filter(entry) == null ? "not replicated" : "replicated"));
  }
}
