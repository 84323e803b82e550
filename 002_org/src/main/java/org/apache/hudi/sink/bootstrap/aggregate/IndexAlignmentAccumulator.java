/*
 * Tracks a details object for each key taken from the tuple's first field, holding the declared
 * parallelism and per-subtask counts, and decides alignment once exactly two keys are present.
 * update and merge both throw when a key's parallelism disagrees with the value first recorded for
 * it. isReady latches to true after the first successful check, so later calls skip the
 * comparison.
 */
package org.apache.hudi.sink.bootstrap.aggregate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.flink.api.java.tuple.Tuple4;
import org.apache.hudi.exception.HoodieIndexException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexAlignmentAccumulator implements Serializable {
  private static final Logger LOG = LoggerFactory.getLogger(IndexAlignmentAccumulator.class);
  private static final long serialVersionUID = 1L;
  private final Map<String, IndexAlignmentTaskDetails> readyTaskSet;
  private AtomicBoolean isReady;

  public IndexAlignmentAccumulator() {
    this.readyTaskSet = new HashMap<>();
    this.isReady = new AtomicBoolean(false);
  }

  /**
   * The first report for a key fixes its parallelism, and later reports must match it. For
   * example, ("a",4,0,10) followed by ("a",2,1,5) throws.
   */
  public void update(Tuple4<String, Integer, Integer, Long> taskCount) {
    if (!this.readyTaskSet.containsKey(taskCount.f0)) {
      this.readyTaskSet.put(taskCount.f0, new IndexAlignmentTaskDetails(taskCount.f1));
    } else if (this.readyTaskSet.get(taskCount.f0).getParalleTasks() != taskCount.f1.intValue()) {
      throw new HoodieIndexException("This is not possible.");
    }
    // Runs for new and existing keys alike, so the first report's count is recorded as well.
    this.readyTaskSet.get(taskCount.f0).addSubTaskCount(taskCount.f2, taskCount.f3);
  }

  public boolean isReady() {
    if (this.isReady.get()) return this.isReady.get();
    // Readiness needs exactly two keys; with one or three keys it logs the map and answers false.
    if (this.readyTaskSet.size() != 2) {
      LOG.info("Now readyTaskSet contains: {}", this.readyTaskSet);
      return false;
    }
    List<String> keys = new ArrayList<>(this.readyTaskSet.keySet());
    if (!this.isReady.get()) {
      this.isReady.set(IndexAlignmentTaskDetails.isReady(this.readyTaskSet.get(keys.get(0)), this.readyTaskSet.get(keys.get(1))));
    }
    if (!this.isReady.get()) {
      LOG.info("Now readyTaskSet contains: {}", this.readyTaskSet);
    }
    return this.isReady.get();
  }

  public IndexAlignmentAccumulator merge(IndexAlignmentAccumulator acc) {
    if (acc == null) return this;
    acc.readyTaskSet.forEach((k, v) -> {
      if (!this.readyTaskSet.containsKey(k)) {
        this.readyTaskSet.put(k, v);
      } else {
        if (this.readyTaskSet.get(k).getParalleTasks() != v.getParalleTasks()) {
          throw new HoodieIndexException("This is not possible.");
        }
        // Per-subtask entries from acc replace same-keyed entries here rather than being added to
        // them.
        this.readyTaskSet.get(k).getSubTaskCount().putAll(v.getSubTaskCount());
      }
    });
    return this;
  }
}
