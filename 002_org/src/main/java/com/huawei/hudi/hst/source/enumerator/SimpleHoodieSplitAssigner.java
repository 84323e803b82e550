/*
 * Keeps pending splits in one list and serves them last in, first out: getNext pops the last
 * element, addSplits appends, and remainingSplits exposes the list itself.
 */
package com.huawei.hudi.hst.source.enumerator;

import com.huawei.hudi.hst.source.split.HoodieSourceSplit;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.flink.core.io.InputSplit;
import org.apache.hudi.common.util.Option;

/** A simple hoodie split assigner. */
public class SimpleHoodieSplitAssigner<SplitT extends InputSplit>
    implements HoodieSplitAssigner<SplitT> {
  private final ArrayList<HoodieSourceSplit<SplitT>> splits;

  public SimpleHoodieSplitAssigner(Collection<HoodieSourceSplit<SplitT>> splits) {
    // Copied so that removals never touch the caller's collection, which may be immutable, such as
    // the empty list from HoodieSource.
    this.splits = new ArrayList<>(splits);
  }

  @Override
  public Option<HoodieSourceSplit<SplitT>> getNext(String ignoredHostname) {
    int size = splits.size();
    // hands out splits from the end of the list, ignoring host locality
    return size == 0 ? Option.empty() : Option.of(splits.remove(size - 1));
  }

  @Override
  public void addSplits(Collection<HoodieSourceSplit<SplitT>> newSplits) {
    // For [a, b, c], getNext gives c and then b; adding c back yields [a, c], and c comes out
    // next.
    splits.addAll(newSplits);
  }

  @Override
  public Collection<HoodieSourceSplit<SplitT>> remainingSplits() {
    return splits;
  }

  @Override
  public String toString() {
    return "SimpleSplitAssigner " + splits;
  }
}
