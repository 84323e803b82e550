package org.apache.hudi.io;

import java.util.ArrayList;
import java.util.List;

import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.common.engine.TaskContextSupplier;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.table.HoodieTable;

/**
 * A create handle used by compaction of MOW tables.
 *
 * Collects deletion vector stats and adds them to the write status when the handle is closed.
 */
public class HoodieMOWCompactionHandle<T, I, K, O> extends HoodieCreateHandle<T, I, K, O> {
  /**
   * Each pair is a deletion vector path and its byte size, in the order added; duplicates are
   * kept.
   */
  List<Pair<String, Integer>> dvStats = new ArrayList<>();

  public HoodieMOWCompactionHandle(HoodieWriteConfig config, String instantTime, HoodieTable<T, I, K, O> hoodieTable,
      String partitionPath, String fileId, TaskContextSupplier taskContextSupplier) {
    super(config, instantTime, hoodieTable, partitionPath, fileId, taskContextSupplier, false);
  }

  public void addDvStat(Pair<String, Integer> dvStat) {
    dvStats.add(dvStat);
  }

  @Override
  public List<WriteStatus> close() {
    // Stats must be attached before the parent close builds and returns the write status, or they
    // would be missing from it.
    dvStats.forEach(dvStat -> writeStatus.getStat().addDV(dvStat.getLeft(), dvStat.getRight()));
    return super.close();
  }
}
