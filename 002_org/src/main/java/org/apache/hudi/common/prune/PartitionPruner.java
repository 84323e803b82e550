/*
 * Keeps or drops partition paths by matching each '/'-separated segment, by position, to the
 * transforms parsed from a partitioning rule, and testing the conditions on that transform's
 * column. Conditions are fixed at construction, and getInstance builds each pruner and stores it
 * in the static lastInstance. Paths that don't fit the rule are kept, and a runtime failure while
 * filtering returns the input unchanged.
 */
package org.apache.hudi.common.prune;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.hudi.common.partition.transform.TransformInfo;
import org.apache.hudi.common.partition.utils.HiddenPartitionUtils;
import org.apache.hudi.common.prune.condition.Condition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartitionPruner implements Serializable {

  private static final Logger LOG = LoggerFactory.getLogger(PartitionPruner.class);
  private final List<Condition> conditions;
  private final @Nullable String defaultPartitioningRule;

  /**
   * Overwritten by every getInstance call, so it refers to the pruner built most recently.
   */
  public static PartitionPruner lastInstance;

  private PartitionPruner(List<Condition> conditions, @Nullable String defaultPartitioningRule) {
    this.conditions = conditions;
    this.defaultPartitioningRule = defaultPartitioningRule;
  }

  public Set<String> filterWithDefaultRule(Set<String> partitions) {
    if (defaultPartitioningRule == null) {
      return partitions;
    }
    return filterWithRule(defaultPartitioningRule, partitions);
  }

  public Set<String> filterWithRule(@Nullable String partitionRule, Set<String> partitions) {
    if (partitionRule == null) {
      return partitions;
    }

    // True only if every segment of every path holds '='. For example, {"a=1/b=2"} is Hive style,
    // but adding "3/4" makes the whole set plain, so all values are then read as whole segments.
    boolean hiveStyle =
        partitions.stream().allMatch(partition -> Arrays.stream(partition.split("/")).allMatch(p -> p.contains("=")));
    List<TransformInfo> ruleTransforms = HiddenPartitionUtils.parsePartitionRule(partitionRule);
    // Only failures while evaluating paths are caught here; the rule is parsed before this try.
    try {
      return partitions.stream()
          .filter(partition -> retainPartition(partition, ruleTransforms, hiveStyle))
          .collect(Collectors.toSet());
    } catch (RuntimeException exception) {
      LOG.warn("Unable to filter partition paths", exception);
      return partitions;
    }
  }

  private boolean retainPartition(String partition, List<TransformInfo> ruleTransforms, boolean isHiveStyle) {
    String[] partitionStrArray = partition.split("/");
    // A path whose segment count differs from the rule's transform count, such as "a=1" against
    // two transforms, cannot be mapped and is kept.
    if (
        partitionStrArray.length != ruleTransforms.size()
            || ruleTransforms.isEmpty()
    ) {
      return true;
    }

    for (int i = 0; i < ruleTransforms.size(); i++) {
      TransformInfo transformInfo = ruleTransforms.get(i);
      String columnName = ruleTransforms.get(i).getColumnName();
      String columnValue = isHiveStyle ? partitionStrArray[i].split("=", 2)[1] : partitionStrArray[i];
      for (Condition condition : conditions) {
        if (
            condition.getColumnName().equals(columnName) &&
                !transformInfo.evaluateCondition(columnValue, condition)
        ) {
          return false;
        }
      }
    }
    return true;
  }

  public static PartitionPruner getInstance(List<Condition> conditions) {
    return getInstance(conditions, null);
  }

  public static PartitionPruner getInstance(List<Condition> conditions, @Nullable String defaultPartitioningRule) {
    PartitionPruner pruner = new PartitionPruner(conditions, defaultPartitioningRule);
    lastInstance = pruner;
    return pruner;
  }


}
