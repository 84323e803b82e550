/*
 * Hands out source splits from its own copy of the given collection, taking them from the end of
 * the list, so the most recently added split goes first and the requesting hostname is ignored.
 */
package com.huawei.hudi.hst.source.enumerator;

import com.huawei.hudi.hst.source.split.HoodieSourceSplit;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.flink.core.io.InputSplit;
import org.apache.hudi.common.util.Option;

public class SimpleHoodieSplitAssigner<SplitT extends InputSplit> implements HoodieSplitAssigner<SplitT> {
    private final ArrayList<HoodieSourceSplit<SplitT>> splits;

    public SimpleHoodieSplitAssigner(Collection<HoodieSourceSplit<SplitT>> splits) {
        this.splits = new ArrayList<HoodieSourceSplit<SplitT>>(splits);
    }

    @Override
    public Option<HoodieSourceSplit<SplitT>> getNext(String hostname) {
        final int size = splits.size();
        // Removing the last element avoids shifting the list. An empty list yields an empty Option
        // rather than an error.
        return size == 0 ? Option.empty() : Option.of(splits.remove(size - 1));
    }

    @Override
    public void addSplits(Collection<HoodieSourceSplit<SplitT>> splits) {
        this.splits.addAll(splits);
    }

    @Override
    public Collection<HoodieSourceSplit<SplitT>> remainingSplits() {
        // Returns the live internal list, so later getNext or addSplits calls change what the
        // caller holds.
        return splits;
    }

    @Override
    public String toString() {
        return "SimpleSplitAssigner " + splits;
    }
}
