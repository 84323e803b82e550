/*
 * Merges deletion vectors for write results already held as a plain list. Non-merge-on-write
 * tables are skipped. Otherwise the list is merged in place under the base class lock, and the
 * commit metadata and write stats are rebuilt from the updated statuses.
 */
package org.apache.hudi.client.utils;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.common.engine.HoodieEngineContext;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.table.HoodieTable;
import org.apache.hudi.table.action.HoodieWriteMetadata;

public class MOWDVMergerList extends MOWDVMerger<List<WriteStatus>> {
  public MOWDVMergerList(HoodieWriteConfig config, HoodieStorage storage) {
    super(config, storage);
  }

  @Override
  public void mergeDVByWriteStatus(HoodieTable table, HoodieWriteMetadata<List<WriteStatus>> result, HoodieEngineContext context, String commitTime) {
    if (isNotMOW(table)) {
      return;
    }

    // mergeDVInternal returns the same list it was given, with each stat's deletion vector entries
    // updated.
    List<WriteStatus> statuses = mergeDVInternal(table, result.getWriteStatuses(), commitTime, null, context);

    updateCommitMetadata(result.getCommitMetadata(), statuses);
    result.setWriteStats(statuses.stream().map(WriteStatus::getStat).collect(Collectors.toList()));
    // No re-parallelizing is needed since the result type is a list.
    result.setWriteStatuses(statuses);
  }
}
