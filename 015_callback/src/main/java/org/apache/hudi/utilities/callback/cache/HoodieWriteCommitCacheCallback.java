package org.apache.hudi.utilities.callback.cache;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.hudi.callback.HoodieWriteCommitCallback;
import org.apache.hudi.callback.common.HoodieWriteCommitCallbackMessage;
import org.apache.hudi.callback.common.metrics.BaseMonitorMetric;
import org.apache.hudi.callback.common.metrics.CommitOrCompactionMonitorMetrics;
import org.apache.hudi.client.utils.MonitorMetricExtractingUtils;
import org.apache.hudi.config.HoodieWriteConfig;

/**
 * A cache callback  hook, which collects infos per commit towards a Hudi datasets and add them into local queue.
 * Users should extend it and override {@link #call(HoodieWriteCommitCallbackMessage)} if they wish to implement their own
 * logic.
 */
public class HoodieWriteCommitCacheCallback implements HoodieWriteCommitCallback {
    private final HoodieWriteConfig hoodieWriteConfig;

    /**
     * The config is kept for the whole lifetime of the callback and is passed on every call, but
     * the shared cache only uses it the first time, to size the queue and start the single send
     * thread.
     */
    public HoodieWriteCommitCacheCallback(HoodieWriteConfig config) {
        this.hoodieWriteConfig = config;
    }

    @Override
    public void call(HoodieWriteCommitCallbackMessage callbackMessage) {
        // Every metric in the message is queued. An empty list queues nothing, but it still
        // creates the cache and starts the send thread if that has not happened yet.
        List<BaseMonitorMetric> hoodieMetrics = getHoodieCommitOrCompactionMetrics(callbackMessage);
        // Add the metrics of this write to the local cache queue
        MonitorMetricsCacheManager.addMonitorMetric(hoodieMetrics, this.hoodieWriteConfig);
    }

    /**
     * The metrics of the commit, worked out from the write stats of the message.
     */
    private List<BaseMonitorMetric> getHoodieCommitOrCompactionMetrics(HoodieWriteCommitCallbackMessage message) {
        return Optional.ofNullable(MonitorMetricExtractingUtils.getCommitMetricFromStat(hoodieWriteConfig,
                message.getHoodieWriteStat(), message.getCommitTime()))
                .map(CommitOrCompactionMonitorMetrics::getMetrics).orElse(Collections.emptyList());
    }
}
