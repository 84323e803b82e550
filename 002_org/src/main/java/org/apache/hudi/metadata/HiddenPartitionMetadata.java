/*
 * Pairs one partitioning rule with the set of partition paths created under it;
 * GlobalPartitionMetadataUtils reads and writes lists of these as JSON, merging paths per rule.
 */
package org.apache.hudi.metadata;

import java.util.ArrayList;
import java.util.Set;

public class HiddenPartitionMetadata {

  private String partitioningRule;
  private Set<String> paths;

  /**
   * Jackson needs this constructor and the setters to rebuild instances from the metadata file.
   */
  public HiddenPartitionMetadata() {}

  public HiddenPartitionMetadata(String partitioningRule, Set<String> paths) {
    this.partitioningRule = partitioningRule;
    // The set is stored by reference, so changes made through getPaths() change this object.
    this.paths = paths;
  }

  public String getPartitioningRule() {
    return partitioningRule;
  }

  @SuppressWarnings("unused")
  public void setPartitioningRule(String partitioningRule) {
    this.partitioningRule = partitioningRule;
  }

  public Set<String> getPaths() {
    return paths;
  }

  @SuppressWarnings("unused")
  public void setPaths(Set<String> paths) {
    this.paths = paths;
  }

  @Override
  public String toString() {
    return "Partitioning Rule:'" + partitioningRule + "', paths:" + new ArrayList<>(paths);
  }

}
