/*
 * Chooses the row write handle from the configured table type and passes identical constructor
 * arguments through. MERGE_ON_WRITE tables get the handle that records a Bloom filter and a key
 * range; every other table type gets the plain HoodieRowCreateHandle.
 */
package org.apache.hudi.io.storage.row;

import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.table.HoodieTable;
import org.apache.spark.sql.types.StructType;

public class HoodieRowCreateHandleFactory {

  public static HoodieRowCreateHandle create(
      HoodieTable table, HoodieWriteConfig writeConfig, String partitionPath, String fileId, String instantTime, int taskPartitionId, long taskId, long taskEpochId,
      StructType structType, boolean shouldPreserveHoodieMetadata) {
    if (writeConfig.getTableType().equals(HoodieTableType.MERGE_ON_WRITE)) {
      return new HoodieMOWRowCreateHandle(table, writeConfig, partitionPath, fileId, instantTime, taskPartitionId, taskId, taskEpochId, structType, shouldPreserveHoodieMetadata);
    } else {
      return new HoodieRowCreateHandle(table, writeConfig, partitionPath, fileId, instantTime, taskPartitionId, taskId, taskEpochId, structType, shouldPreserveHoodieMetadata);
    }
  }

}
