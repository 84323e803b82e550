package com.huawei.hudi.hst.source.enumerator;

import com.huawei.hudi.hst.source.split.HoodieSourceSplit;

import java.io.Serializable;
import java.util.Collection;

import javax.annotation.Nullable;

import org.apache.flink.core.io.InputSplit;
import org.apache.hudi.common.util.Option;

/**
 * Hoodie SplitAssigner base interface.
 */
public interface HoodieSplitAssigner<SplitT extends InputSplit> {

  /**
   * Gets the next split, or an empty {@code Option} when no splits are left.
   */
  Option<HoodieSourceSplit<SplitT>> getNext(@Nullable String hostname);

  /**
   * Adds a set of splits to this assigner, for example splits given back by a reader.
   */
  void addSplits(Collection<HoodieSourceSplit<SplitT>> splits);

  /**
   * Gets the remaining splits.
   */
  Collection<HoodieSourceSplit<SplitT>> remainingSplits();

  /** Factory for the {@code HoodieSplitAssigner}. */
  @FunctionalInterface
  interface Provider<SplitT extends InputSplit> extends Serializable {
    /**
     * Builds an assigner that starts with the given splits. The factory is Serializable so it can
     * be shipped with the job.
     */
    HoodieSplitAssigner<SplitT> create(Collection<HoodieSourceSplit<SplitT>> splits);
  }
}
