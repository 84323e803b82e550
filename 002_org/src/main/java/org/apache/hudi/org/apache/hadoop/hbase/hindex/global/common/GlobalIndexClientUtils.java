package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common;

import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public final class GlobalIndexClientUtils {
  public static final String INDEX_TABLE_NAME_DELIMITER = ".";

  private GlobalIndexClientUtils() {
  }

  /**
   * The index table lives in the namespace of its data table and is named
   * {@code <data table qualifier>.<index name>}, e.g. ns:t1 and idx give ns:t1.idx.
   */
  public static TableName getIndexTableName(byte[] userTableName, byte[] indexName) {
    TableName userTable = TableName.valueOf(userTableName);
    return TableName.valueOf(userTable.getNamespaceAsString(),
        userTable.getQualifierAsString() + INDEX_TABLE_NAME_DELIMITER + Bytes.toString(indexName));
  }
}
