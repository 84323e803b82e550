package org.apache.hudi.utilities.callback.cache;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.hudi.callback.common.metrics.BaseMonitorMetric;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.utilities.callback.kafka.HoodieWriteCommitKafkaCallbackConfig;
import org.apache.hudi.utilities.callback.kafka.utils.MonitorMetricCovertToJsonStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * monitorMetrics cache manager, The cache is divided into:
 * monitorMetric cache
 */
public class MonitorMetricsCacheManager {
    private static final Logger LOG = LoggerFactory.getLogger(MonitorMetricsCacheManager.class);

    /**
     * metricCache cache queue
     */
    private static volatile LinkedBlockingQueue<String> metricCache = null;

    /**
     * executor service: send monitor metric to kafka.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors
            .newFixedThreadPool(1, new MonitorMetricsSendThreadFactory("send-metrics-to-kafka"));

    /**
     * sendThreadRunFlag
     * <p>
     * default sendThreadRunFlag is false
     */
    private static volatile boolean sendThreadRunFlag = false;

    private static final Object LOCK = new Object();

    /**
     * add monitor metric to cache queue.
     *
     * @param metricList metricList
     */
    public static void addMonitorMetric(List<BaseMonitorMetric> metricList, HoodieWriteConfig hoodieWriteConfig) {
        // Double-checked creation. The field is volatile, so other threads see the queue only
        // after it is fully built. The capacity comes from whichever config arrives first, and
        // later configs never resize it.
        if (metricCache == null) {
            synchronized (LOCK) {
                if (metricCache == null) {
                    metricCache = new LinkedBlockingQueue<>(
                            hoodieWriteConfig.getIntOrDefault(HoodieWriteCommitKafkaCallbackConfig.METRIC_CACHE_CAPACITY));
                }
            }
        }

        // This is an unlocked fast-path check. startSendThread checks the flag again under the
        // class lock, so two callers racing here still submit only one sender.
        if (!sendThreadRunFlag) {
            // Only allow the send thread to be started once during job running.
            startSendThread(hoodieWriteConfig);
        }

        for (BaseMonitorMetric metric : metricList) {
            try {
                String metricStr = MonitorMetricCovertToJsonStringUtils.convertToJsonString(metric);
                // The full check and the put are two separate steps. If another producer fills the
                // queue in between, put blocks until the sender takes an element.
                if (!isFullQueue()) {
                    metricCache.put(metricStr);
                } else {
                    // When the queue is full, the oldest entry is dropped to make room for the
                    // newest. take does not block here because the queue was just seen as full.
                    String monitorMetric = metricCache.take();
                    LOG.warn(String.format("Cache Queue is full, oldest metric[%s] is will be discarded. ", monitorMetric));
                    // A concurrent producer may take the freed slot first. In that case
                    // reAddMonitorMetric drops the new metric and logs it, instead of blocking.
                    reAddMonitorMetric(metricStr);
                }
            } catch (InterruptedException e) {
                LOG.warn("add monitor metric to queue is error. will skip.", e);
            }
        }
    }

    /**
     * get monitor metric from metric cache queue.
     *
     * @return return metric, or null
     */
    public static String getMonitorMetric() {
        // This blocks until a metric is available. It must not be called before addMonitorMetric
        // has created the queue, because the field is null until then.
        try {
            return metricCache.take();
        } catch (InterruptedException e) {
            LOG.warn("take monitor metric from queue is error. will skip.", e);
            return null;
        }
    }

    /**
     * re add monitor metric to metric circle.
     *
     * @param monitorMetric monitorMetric
     */
    public static void reAddMonitorMetric(String monitorMetric) {
        // add would throw if the queue were full, so fullness is checked first. A race can still
        // fill the queue between the check and the add.
        if (!isFullQueue()) {
            metricCache.add(monitorMetric);
        } else {
            LOG.error(String.format("Cache Queue is full, metric[%s] is will be discarded. ", monitorMetric));
        }
    }

    /**
     * Is the queue full
     *
     * @return true: queue is full
     * false: queue is not full
     */
    public static boolean isFullQueue() {
        int remainCapacity = metricCache.remainingCapacity();
        return remainCapacity <= 0;
    }

    /**
     * @param hoodieWriteConfig
     * start send monitorMetrics thread
     */
    private static synchronized void startSendThread(HoodieWriteConfig hoodieWriteConfig) {
        // The second check under the class monitor makes sure the single-thread pool receives
        // exactly one sender. The flag is set only after the task is submitted.
        if (!sendThreadRunFlag) {
            // send monitorMetrics to kafka
            SendMonitorMetricsToKafkaThread sendThread = new SendMonitorMetricsToKafkaThread(hoodieWriteConfig);
            EXECUTOR_SERVICE.execute(sendThread);
            sendThreadRunFlag = true;
        }
    }
}
