package org.apache.hudi.client.clustering.plan.strategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hudi.client.common.HoodieFlinkEngineContext;
import org.apache.hudi.common.engine.HoodieEngineContext;
import org.apache.hudi.common.model.HoodieRecordPayload;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.table.HoodieFlinkMergeOnReadTable;
import org.apache.hudi.table.HoodieTable;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Clusters only the partitions under one prefix, counted back from the latest prefix.
 *
 * @param <T> ${@link HoodieRecordPayload}
 */
public class FlinkLatestPartitionClusteringPlanStrategy<T extends HoodieRecordPayload<T>>
        extends FlinkSizeBasedClusteringPlanStrategy<T> {
    private static final Logger LOG = LogManager.getLogger(FlinkLatestPartitionClusteringPlanStrategy.class);

    public static final String CONF_SKIP_LATEST_PARTITION = "hoodie.clustering.plan.strategy.cluster.skip.latest.partition";

    public static final String CLUSTERING_PLAN_STRATEGY_SKIP_PARTITIONS_FROM_LATEST =
            "hoodie.clustering.plan.strategy.cluster.fetch.partition.number";

    public FlinkLatestPartitionClusteringPlanStrategy(HoodieTable table, HoodieEngineContext engineContext,
                                                      HoodieWriteConfig writeConfig) {
        super(table, engineContext, writeConfig);
    }

    public FlinkLatestPartitionClusteringPlanStrategy(HoodieFlinkMergeOnReadTable<T> table, HoodieFlinkEngineContext engineContext,
                                                      HoodieWriteConfig writeConfig) {
        super(table, engineContext, writeConfig);
    }

    @Override
    protected List<String> filterPartitionPaths(List<String> partitionPaths) {
        Integer sortLayers = getWriteConfig().getProps().getInteger("hoodie.clustering.partition.sort.layers", 3);
        Integer skipNumber = getWriteConfig().getProps().getInteger("hoodie.clustering.skiped.partition.number", 1);

        // Keeps each path up to the start of its segment at index sortLayers. With the default 3,
        // "a/b/c/d/e" gives "a/b/c/". A path with sortLayers or fewer segments is kept whole.
        Set<String> partitionPrefixes = partitionPaths.stream().map(item -> {
            String[] split = item.split("/");
            if (split.length <= sortLayers) {
                return item;
            }
            return item.substring(0, item.indexOf(split[sortLayers], String.join("/", Arrays.copyOf(split, sortLayers)).length()));
        }).collect(Collectors.toSet());

        // Descending string order puts the latest prefix first, assuming prefixes sort lexically
        // by time.
        List<String> sortedPrefixes = partitionPrefixes.stream().sorted(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o2.compareTo(o1);
            }
        }).collect(Collectors.toList());
        // With zero or one prefix, nothing is clustered, so the only (latest) prefix is never
        // touched.
        if (sortedPrefixes.size() <= 1 || skipNumber >= sortedPrefixes.size()) {
            return new ArrayList<String>();
        }
        // Picks the prefix skipNumber places back from the latest. With the default 1 that is the
        // second-latest. If skipNumber is at least the prefix count, nothing is clustered.
        String filteredPartitionPrefix = sortedPrefixes.get(skipNumber);

        // startsWith matching also takes in any other path that merely begins with the same
        // characters.
        List<String> filteredPartitions = partitionPaths.stream().filter(item -> item.startsWith(filteredPartitionPrefix)).collect(Collectors.toList());

        LOG.info("Filtered to the following partitions: " + filteredPartitions);
        return filteredPartitions;
    }
}
