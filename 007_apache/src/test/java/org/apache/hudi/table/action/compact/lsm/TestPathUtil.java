package org.apache.hudi.table.action.compact.lsm;

import org.apache.hudi.exception.HoodieCompactionException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The file paths that the sort-merge compaction hands to its reader: relative to the storage endpoint, or local.
 */
public class TestPathUtil {

  @Test
  void pathsRelativeToTheStorageEndpoint() {
    assertEquals("warehouse/t1/p1/f1.parquet",
        PathUtil.getFilePath("hdfs://nn:8020", "hdfs://nn:8020/warehouse/t1/p1/f1.parquet"));
    assertEquals("t1/p1/.f1.log.1", PathUtil.getFilePath("obs://bucket", "obs://bucket/t1/p1/.f1.log.1"));
    // an endpoint ending in "/" leaves no slash to strip
    assertEquals("warehouse/t1/f1.parquet", PathUtil.getFilePath("hdfs://nn:8020/", "hdfs://nn:8020/warehouse/t1/f1.parquet"));
    assertEquals("///tmp/t1/f1.parquet", PathUtil.getFilePath("file:///", "file:///tmp/t1/f1.parquet"));
    // a path that is the endpoint itself, or an endpoint of no known scheme, is refused
    assertThrows(HoodieCompactionException.class, () -> PathUtil.getFilePath("hdfs://nn:8020", "hdfs://nn:8020"));
    assertThrows(HoodieCompactionException.class, () -> PathUtil.getFilePath("s3://bucket", "s3://bucket/t1/f1"));
  }
}
