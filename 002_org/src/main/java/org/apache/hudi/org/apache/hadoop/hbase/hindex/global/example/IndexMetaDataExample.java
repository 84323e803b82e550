package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.example;

import java.io.IOException;
import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.cache.IndexBuildManager;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.cache.IndexMaintainer;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.IndexState;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.ValueType;
import org.apache.hudi.org.apache.hadoop.hbase.master.HIndexMetaDataManager;
import org.apache.hudi.org.apache.hadoop.hbase.standin.InMemoryConnection;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;

/**
 * The master's, a client's and a region server's part of the index metadata, on the stand-in
 * cluster: the master creates the index meta table and records an index of a table, the client
 * reads the table's indexes back, the region server loads them into its cache.
 * Usage: IndexMetaDataExample table index cf:qualifier:TYPE[,cf:qualifier:TYPE...]
 */
public final class IndexMetaDataExample {
  private IndexMetaDataExample() {
  }

  public static void main(String[] args) throws IOException {
    TableName table = TableName.valueOf(args[0]);
    HIndexSpecification spec = new HIndexSpecification(args[1]);
    for (String column : args[2].split(",")) {
      String[] parts = column.split(":");
      spec.addIndexColumn(Bytes.toBytes(parts[0]), Bytes.toBytes(parts[1]), ValueType.valueOf(parts[2]));
    }
    InMemoryConnection cluster = new InMemoryConnection(new Configuration());
    // the master
    cluster.createTable(HIndexMetaDataManager.createHIndexMetaTableDescriptor());
    IndexBuildManager.putsToIndexMetaTable(cluster,
        Collections.singletonList(IndexBuildManager.makePutForAddIndex(table, spec, IndexState.ACTIVE)));
    // a client
    for (IndexMaintainer index : IndexBuildManager.getIndexMetaData(cluster, table).getIndexMaintainers()) {
      System.out.println(Bytes.toString(index.getIndexName().get()) + " of " + table + ": index table "
          + index.getIndexTableNameInString() + ", " + index.getState() + ", " + index.getSpec());
    }
    // a region server's cache of the index metadata
    IndexBuildManager.getInstance().getIndexCache().updateIndexStatesAll(IndexBuildManager.getAllIndexMetaData(cluster));
    System.out.println("active indexes cached for " + table + ": "
        + IndexBuildManager.getInstance().getIndexCache().getActiveIndices(table.getNameAsString()).size());
  }
}
