/*
 * Gathers, per key, a declared parallelism and per-subtask counts from reported tuples, and
 * decides when two keys have matching details. update and merge both throw if a key arrives with a
 * parallelism different from the one first recorded. Once isReady finds true, the AtomicBoolean
 * caches it so later calls skip the comparison.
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

  /**
   * Keyed by tuple field f0; each entry keeps parallelism f1 and counts per subtask.
   */
  private final Map<String, IndexAlignmentTaskDetails> readyTaskSet = new HashMap<>();
  private AtomicBoolean isReady = new AtomicBoolean(false);

  public void update(Tuple4<String, Integer, Integer, Long> taskCount) {
    if (!readyTaskSet.containsKey(taskCount.f0)) {
      readyTaskSet.put(taskCount.f0, new IndexAlignmentTaskDetails(taskCount.f1));
    } else if (readyTaskSet.get(taskCount.f0).getParalleTasks() != taskCount.f1) {
      throw new HoodieIndexException("This is not possible.");
    }
    // Fields f2 and f3 are added to the entry, whether it was just created or already existed.
    readyTaskSet.get(taskCount.f0).addSubTaskCount(taskCount.f2, taskCount.f3);
  }

  public boolean isReady() {
    if (isReady.get()) {
      return isReady.get();
    }

    // Readiness needs exactly two keys; any other count returns false.
    if (readyTaskSet.size() != 2) {
      LOG.info("Now readyTaskSet contains: {}", readyTaskSet);
      return false;
    }

    List<String> keys = new ArrayList<>(readyTaskSet.keySet());
    isReady.set(IndexAlignmentTaskDetails.isReady(readyTaskSet.get(keys.get(0)), readyTaskSet.get(keys.get(1))));
    if (!isReady.get()) {
      LOG.info("Now readyTaskSet contains: {}", readyTaskSet);
    }
    return isReady.get();
  }

  public IndexAlignmentAccumulator merge(IndexAlignmentAccumulator acc) {
    if (acc == null) {
      return this;
    }
    acc.readyTaskSet.forEach((k, v) -> {
      if (!readyTaskSet.containsKey(k)) {
        readyTaskSet.put(k, v);
      } else if (readyTaskSet.get(k).getParalleTasks() != v.getParalleTasks()) {
        throw new HoodieIndexException("This is not possible.");
      } else {
        // For a shared key, the other accumulator's subtask entries overwrite matching ones here;
        // its cached ready flag is not merged.
        readyTaskSet.get(k).getSubTaskCount().putAll(v.getSubTaskCount());
      }
    });
    return this;
  }
}
