package com.huawei.hudi.hst.source.split;

import java.io.Serializable;
import java.util.Objects;

import org.apache.flink.api.connector.source.SourceSplit;
import org.apache.flink.core.io.InputSplit;

/**
 * A source split of the Hudi source: one input split of the table's input format. It is Java-serialized in
 * checkpoints, so the wrapped input split must be Serializable.
 */
public class HoodieSourceSplit<SplitT extends InputSplit> implements SourceSplit, Serializable {
  private static final long serialVersionUID = 1L;

  private final SplitT inputSplit;

  public HoodieSourceSplit(SplitT inputSplit) {
    this.inputSplit = Objects.requireNonNull(inputSplit);
  }

  public SplitT getInputSplit() {
    return inputSplit;
  }

  @Override
  public String splitId() {
    return String.valueOf(inputSplit.getSplitNumber());
  }

  @Override
  public String toString() {
    return "HoodieSourceSplit{" + inputSplit + "}";
  }
}
