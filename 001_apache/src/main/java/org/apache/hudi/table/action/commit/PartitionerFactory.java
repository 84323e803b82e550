/*
 * Chooses the upsert partitioner from the table type. MERGE_ON_WRITE tables get
 * MOWUpsertPartitioner; any other type gets UpsertPartitioner, which also receives the engine
 * context and operation type.
 */
package org.apache.hudi.table.action.commit;

import org.apache.hudi.common.engine.HoodieEngineContext;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.model.WriteOperationType;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieUpsertException;
import org.apache.hudi.table.HoodieTable;
import org.apache.hudi.table.WorkloadProfile;

public class PartitionerFactory {

  public static SparkHoodiePartitioner getUpsertPartitioner(WorkloadProfile profile, HoodieTable<?, ?, ?, ?> table,
                                                            HoodieEngineContext context, HoodieWriteConfig config,
                                                            WriteOperationType operationType) {
    // A null profile fails fast with HoodieUpsertException before either partitioner is built.
    if (profile == null) {
      throw new HoodieUpsertException("Need workload profile to construct the upsert partitioner.");
    }
    if (table.getMetaClient().getTableType().equals(HoodieTableType.MERGE_ON_WRITE)) {
      return new MOWUpsertPartitioner(profile, table, config);
    } else {
      return new UpsertPartitioner(profile, context, table, config, operationType);
    }
  }

}
