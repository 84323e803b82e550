/*
 * Holds partition paths grouped by the partitioning rule that produced them. Jackson serialises it
 * as the single ruleToPartitions map.
 */
package org.apache.hudi.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class HiddenPartitionMetadata {

  private Map<String, Set<String>> ruleToPartitions = new HashMap<>();

  HiddenPartitionMetadata() {
  }

  HiddenPartitionMetadata(String partitionRule, Collection<String> partitions) {
    addPartitions(partitionRule, partitions);
  }

  public void addPartitions(String partitionRule, Collection<String> partitions) {
    // Each rule keeps a set, so adding a path again under the same rule changes nothing. The same
    // path can still appear under several rules.
    if (ruleToPartitions.containsKey(partitionRule)) {
      ruleToPartitions.get(partitionRule).addAll(partitions);
    } else {
      ruleToPartitions.put(partitionRule, new HashSet<>(partitions));
    }
  }

  public void removePartitions(Collection<String> partitions) {
    // Removes the paths from every rule. A rule whose set becomes empty is kept, not dropped.
    for (Set<String> partitionsSet : ruleToPartitions.values()) {
      partitionsSet.removeAll(partitions);
    }
  }

  public List<String> allPartitions() {
    // Joins all rule sets without removing duplicates, so a path listed under two rules appears
    // twice.
    return ruleToPartitions.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
  }

  @JsonProperty("ruleToPartitions")
  public void setRuleToPartitions(Map<String, Set<String>> ruleToPartitions) {
    this.ruleToPartitions = ruleToPartitions;
  }

  @JsonProperty("ruleToPartitions")
  public Map<String, Set<String>> getRuleToPartitions() {
    return ruleToPartitions;
  }

  @Override
  public String toString() {
    return ruleToPartitions.toString();
  }

}
