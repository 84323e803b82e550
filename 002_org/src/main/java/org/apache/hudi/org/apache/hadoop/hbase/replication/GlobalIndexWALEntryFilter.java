/*
 * Replication filter that drops WAL entries of tables whose descriptor sets IS_GLOBAL_INDEX to
 * "true", except entries carrying a bulk load marker cell. Descriptors come from the region server
 * and are cached by table name string. Entries for tables with no descriptor pass through
 * unchanged.
 */
package org.apache.hudi.org.apache.hadoop.hbase.replication;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.hudi.org.apache.hadoop.hbase.CellUtil;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.HRegionServer;
import org.apache.hudi.org.apache.hadoop.hbase.wal.WAL;
import org.apache.hudi.org.apache.hadoop.hbase.wal.WALEdit;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.common.cache.Cache;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.common.cache.CacheBuilder;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * A {@link WALEntryFilter} which filters WALEdits for global index table.
 */
@InterfaceAudience.Private
public class GlobalIndexWALEntryFilter implements WALEntryFilter {

  private final HRegionServer server;
  /**
   * Entries expire a fixed time after being written, so a changed descriptor is seen again once
   * its cached copy ages out.
   */
  private final Cache<String, TableDescriptor> tableDescriptorCache;

  public GlobalIndexWALEntryFilter(HRegionServer server) {
    this.server = server;
    // The default of 86400 seconds keeps a descriptor for one day.
    long tableDescriptorExpiryInterval = server.getConfiguration()
        .getLong("hbase.gsi.wal.entry.filter.cache.expiry.time", 86400L);
    this.tableDescriptorCache = CacheBuilder.newBuilder()
            .expireAfterWrite(tableDescriptorExpiryInterval, TimeUnit.SECONDS).build();
  }

  @Override
  public WAL.Entry filter(WAL.Entry entry) {
    TableName tableName = entry.getKey().getTableName();
    TableDescriptor tableDescriptor;
    try {
      // getIfPresent never loads, so a miss falls through to getTableDescriptor, which queries the
      // server and fills the cache.
      tableDescriptor = tableDescriptorCache.getIfPresent(tableName.getNameAsString());
      if (tableDescriptor == null) {
        tableDescriptor = getTableDescriptor(tableName);
        if(tableDescriptor == null){
          // Nothing is cached in this case, so every later entry for the table queries the server
          // again.
          return entry;
        }
      }
    } catch (IOException e) {
      // filter cannot throw IOException, so the lookup failure is wrapped unchecked.
      throw new RuntimeException("Exception in getting table descriptor information for table: "
          + tableName, e);
    }

    // A missing value compares unequal to "true", so such tables are treated as not being global
    // indexes.
    if (!"true".equals(tableDescriptor.getValue("IS_GLOBAL_INDEX"))) {
      return entry;
    }
    // bulk load markers of a global index table are still replicated
    if (entry.getEdit().getCells().stream().anyMatch(cell ->
        CellUtil.matchingQualifier(cell, WALEdit.BULK_LOAD))) {
      return entry;
    }
    // all other entries of a global index table are not replicated
    return null;
  }

  private TableDescriptor getTableDescriptor(TableName tableName) throws IOException{
    TableDescriptor tableDescriptor = server.getTableDescriptors().get(tableName);
    // Guava caches reject null values, so only found descriptors are stored.
    if (tableDescriptor != null) {
      tableDescriptorCache.put(tableName.getNameAsString(), tableDescriptor);
    }
    return tableDescriptor;
  }

}
