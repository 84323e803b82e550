package org.apache.hudi.common.prune;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hudi.common.partition.transform.TransformInfo;
import org.apache.hudi.common.partition.utils.HiddenPartitionUtils;
import org.apache.hudi.common.prune.condition.Condition;

/**
 * Keeps partition paths whose segments satisfy every condition on the column they were built from.
 */
public class PartitionPruner {

  private final List<Condition> conditions;

  public PartitionPruner(List<Condition> conditions) {
    this.conditions = conditions;
  }

  /**
   * Filters partition paths based on provided partition rule and {@param conditions}.
   *
   * @param partitionRule   string describing rules for getting a partition path
   * @param partitions      set of partition paths to filter
   * @return List of partition paths that fulfils evaluated {@param conditions}
   */
  public List<String> filterWithRule(String partitionRule, Set<String> partitions) {
    List<TransformInfo> ruleTransforms = HiddenPartitionUtils.parsePartitionRule(partitionRule);
    return partitions.stream()
        .filter(partition -> retainPartition(partition, ruleTransforms))
        .collect(Collectors.toList());
  }

  private boolean retainPartition(String partition, List<TransformInfo> ruleTransforms) {
    // Segment i is matched to rule transform i, so the rule must list transforms in the same order
    // used to build the paths.
    String[] partitionStrArray = partition.split("/");
    // A partition with more segments than the rule has transforms is kept, as no segment can be
    // matched to its transform with certainty.
    if (partitionStrArray.length > ruleTransforms.size()) {
      return true;
    }
    for (int i = 0; i < partitionStrArray.length; i++) {
      TransformInfo transformInfo = ruleTransforms.get(i);
      String columnName = ruleTransforms.get(i).getColumnName();
      // Hive-style "col=value" segments are reduced to the value part.
      String columnValue = partitionStrArray[i].contains("=")
          ? partitionStrArray[i].split("=", 2)[1] : partitionStrArray[i];
      for (Condition condition : conditions) {
        if (condition.getColumnName().equals(columnName)) {
          try {
            boolean shouldRetain = transformInfo.evaluateCondition(columnValue, condition);
            if (!shouldRetain) {
              return false;
            }
          } catch (IllegalArgumentException e) {
            // Continue to check other conditions
          }
        }
      }
    }
    return true;
  }
}
