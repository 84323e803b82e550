package org.apache.hudi.metadata;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Metadata for hidden partitioning: mapping of partition rule -> partitions.
 * We keep mapping of partition rule -> partitions, so that
 * when we change rule between different commits, we can retrieve all partitions
 * that each rule has been applied.
 */
public class HiddenPartitionMetadata {

  /**
   * One partition may sit under several rules.
   */
  private Map<String, Set<String>> ruleToPartitions = new HashMap<>();

  // Need to define, for jackson deserialization
  HiddenPartitionMetadata() {
  }

  HiddenPartitionMetadata(String partitionRule, Collection<String> partitions) {
    addPartitions(partitionRule, partitions);
  }

  /**
   * Partitions are merged into the rule's existing set, or copied into a new set, so later changes
   * to the argument don't affect this map.
   */
  public void addPartitions(String partitionRule, Collection<String> partitions) {
    if (ruleToPartitions.containsKey(partitionRule)) {
      ruleToPartitions.get(partitionRule).addAll(partitions);
    } else {
      ruleToPartitions.put(partitionRule, new HashSet<>(partitions));
    }
  }

  /**
   * Removes from every rule's set; a rule whose set becomes empty stays as a key.
   */
  public void removePartitions(Collection<String> partitions) {
    for (Set<String> partitionsSet: ruleToPartitions.values()) {
      partitionsSet.removeAll(partitions);
    }
  }

  /**
   * A partition listed under two rules appears twice, so the size counts rule and partition pairs,
   * not distinct partitions.
   */
  public List<String> allPartitions() {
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
