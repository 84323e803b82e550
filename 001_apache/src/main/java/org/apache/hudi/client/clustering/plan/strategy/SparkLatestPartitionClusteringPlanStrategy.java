/*
 * Narrows the partitions considered for clustering to a single group of paths. Each partition path
 * is cut to its first few levels, and the distinct prefixes are sorted from greatest to smallest.
 * A configured number of the greatest prefixes are skipped, and only the paths under the next
 * prefix are returned. The depth and the skip count come from the write config props; the rest of
 * plan building stays with the size-based parent strategy.
 */
package org.apache.hudi.client.clustering.plan.strategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hudi.client.common.HoodieSparkEngineContext;
import org.apache.hudi.common.engine.HoodieEngineContext;
import org.apache.hudi.common.model.HoodieRecordPayload;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.table.HoodieTable;
import org.apache.hudi.table.HoodieSparkMergeOnReadTable;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SparkLatestPartitionClusteringPlanStrategy<T extends HoodieRecordPayload<T>>
    extends SparkSizeBasedClusteringPlanStrategy<T> {

  private static final Logger LOG = LogManager.getLogger(SparkLatestPartitionClusteringPlanStrategy.class);

  public SparkLatestPartitionClusteringPlanStrategy(HoodieTable table,
                                                    HoodieEngineContext engineContext,
                                                    HoodieWriteConfig writeConfig) {
    super(table, engineContext, writeConfig);
  }

  public SparkLatestPartitionClusteringPlanStrategy(HoodieSparkMergeOnReadTable<T> table,
      HoodieSparkEngineContext engineContext,
      HoodieWriteConfig writeConfig) {
    super(table, engineContext, writeConfig);
  }

  @Override
  protected List<String> filterPartitionPaths(List<String> partitionPaths) {
    LOG.info("list partitions is " + partitionPaths.toString());
    // By default a prefix is three levels deep and one prefix is skipped.
    Integer sortLayers = getWriteConfig().getProps().getInteger("hoodie.clustering.partition.sort.layers", 3);
    Integer skipNumber = getWriteConfig().getProps().getInteger("hoodie.clustering.skiped.partition.number", 1);
    Set<String> partitionPrefixes = partitionPaths.stream().map(item -> {
      String[] split = item.split("/");
      // Keeps the path text before the segment at index sortLayers (its first sortLayers levels), e.g.
      // "2023/01/05/x/y" with 3 layers becomes "2023/01/05/". A path with no more than sortLayers
      // segments is kept whole.
      if (split.length <= sortLayers) {
        return item;
      }
      return item.substring(0, item.indexOf(split[sortLayers], String.join("/", Arrays.copyOf(split, sortLayers)).length()));
    }).collect(Collectors.toSet());
    LOG.info("subedPartitions partitions is " + partitionPrefixes.toString());

    // The sort is in descending string order. With the prefixes "2023/01/04/", "2023/01/05/" and
    // "2023/01/06/" and a skip of 1, the chosen prefix is "2023/01/05/".
    List<String> sortedPrefixes = partitionPrefixes.stream().sorted(new Comparator<String>() {
      @Override
      public int compare(String o1, String o2) {
        return o2.compareTo(o1);
      }
    }).collect(Collectors.toList());

    // When there are no more distinct prefixes than the skip count, nothing is left to pick and
    // clustering gets an empty list; an empty input also ends here.
    if (sortedPrefixes.size() <= skipNumber) {
      LOG.info(String.format("partition list size <= %s, allPartition is %s", skipNumber, sortedPrefixes.toString()));
      return new ArrayList<>();
    }
    String filteredPartitionPrefix = sortedPrefixes.get(skipNumber);
    // This filters the original full paths, not the prefixes, so each deeper partition under the
    // chosen prefix is returned in input order.
    List<String> filteredPartitions = partitionPaths.stream().filter(item -> item.startsWith(filteredPartitionPrefix)).collect(Collectors.toList());
    LOG.info("Filtered to the following partitions: " + filteredPartitions);
    return filteredPartitions;
  }
}
