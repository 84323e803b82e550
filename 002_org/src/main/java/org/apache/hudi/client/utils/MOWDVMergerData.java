/*
 * Merges deletion vectors for write results held as engine data. Tables that are not
 * merge-on-write are left untouched. Otherwise the statuses are collected to a list and merged
 * under the base class lock, and the commit metadata, write stats and write statuses are then
 * rebuilt from that list.
 */
package org.apache.hudi.client.utils;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.common.data.HoodieData;
import org.apache.hudi.common.engine.HoodieEngineContext;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.storage.HoodieStorage;
import org.apache.hudi.table.HoodieTable;
import org.apache.hudi.table.action.HoodieWriteMetadata;

public class MOWDVMergerData extends MOWDVMerger<HoodieData<WriteStatus>> {
  public MOWDVMergerData(HoodieWriteConfig config, HoodieStorage storage) {
    super(config, storage);
  }

  @Override
  public void mergeDVByWriteStatus(HoodieTable table, HoodieWriteMetadata<HoodieData<WriteStatus>> result, HoodieEngineContext context, String commitTime) {
    if (isNotMOW(table)) {
      return;
    }

    // All statuses are collected to the driver; a null merged-stats list means only the stats
    // inside these statuses are updated in place.
    List<WriteStatus> statuses = mergeDVInternal(table, result.getWriteStatuses().collectAsList(), commitTime, null, context);

    updateCommitMetadata(result.getCommitMetadata(), statuses);
    result.setWriteStats(statuses.stream().map(WriteStatus::getStat).collect(Collectors.toList()));
    // Re-parallelized because the result holds engine data, not a plain list.
    result.setWriteStatuses(context.parallelize(statuses));
  }
}
