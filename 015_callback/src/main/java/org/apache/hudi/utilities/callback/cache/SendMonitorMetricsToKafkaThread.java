/*
 * Drains the metric queue shared through MonitorMetricsCacheManager and publishes each JSON string
 * to Kafka. run creates the producer on first use through HoodieWriteCommitKafkaCallback, then
 * loops: a blocking take from the queue, a skip for null or empty strings, and an asynchronous
 * send whose outcome KafkaSendCallback logs. The loop lasts until stopSendThread clears the run
 * flag. The queue must exist before run starts, since getMonitorMetric reads it directly;
 * addMonitorMetric creates it before it starts this task.
 */
package org.apache.hudi.utilities.callback.cache;

import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.utilities.callback.kafka.HoodieWriteCommitKafkaCallback;
import org.apache.hudi.utilities.callback.kafka.utils.MonitorMetricCovertToJsonStringUtils;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repeatedly get metric from metricsCacheQueue and send it to kafka.
 */
public class SendMonitorMetricsToKafkaThread implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(SendMonitorMetricsToKafkaThread.class);

    private final HoodieWriteConfig hoodieWriteConfig;
    /**
     * Volatile so that a stopSendThread call from another thread is seen by the loop in run.
     */
    private volatile boolean threadRunFlag = false;
    private final HoodieWriteCommitKafkaCallback callback;
    private volatile KafkaProducer<String, String> kafkaProducer;

    public SendMonitorMetricsToKafkaThread(HoodieWriteConfig hoodieWriteConfig) {
        this.hoodieWriteConfig = hoodieWriteConfig;
        this.callback = new HoodieWriteCommitKafkaCallback(hoodieWriteConfig);
    }

    @Override
    public void run() {
        if (kafkaProducer == null) {
            // lazy load kafkaProducer
            kafkaProducer = callback.createProducer(hoodieWriteConfig);
        }

        // Set at each start of run, so a stopSendThread call made before run begins does not keep
        // the loop from running.
        threadRunFlag = true;
        while (threadRunFlag) {
            // Blocks until a metric is queued; an interrupt yields null, which the check below
            // skips before the loop takes again.
            String monitorMetric = MonitorMetricsCacheManager.getMonitorMetric();
            try {
                if (!StringUtils.isNullOrEmpty(monitorMetric)) {
                    sendMonitorMetricToKafka(monitorMetric);
                }
            } catch (Exception exception) {
                // Any exception from building or sending the record is logged with the metric, and
                // the loop goes on to the next one.
                LOG.warn(String.format("Send kafka callback msg: [%s] failed : ",
                    MonitorMetricCovertToJsonStringUtils.convertToJsonString(monitorMetric)), exception);
            }
        }
    }

    /**
     * @param metric metric
     *               <p>
     *               send monitorMetric to kafka
     */
    public void sendMonitorMetricToKafka(String metric) {
        // send returns without waiting for the broker; the result arrives later in
        // KafkaSendCallback, and a failed metric is not put back in the queue.
        kafkaProducer.send(callback.buildProducerRecord(hoodieWriteConfig, metric), new KafkaSendCallback(metric));
    }

    public void stopSendThread() {
        threadRunFlag = false;
    }

    /**
     * Send callback.
     */
    private static class KafkaSendCallback implements Callback {

        private String metric;

        public KafkaSendCallback(String metric) {
            this.metric = metric;
        }

        @Override
        public void onCompletion(RecordMetadata metadata, Exception exception) {
            // A failed send is only logged, so that metric is lost; a success is logged at info
            // level.
            if (exception != null) {
                LOG.warn(String.format("Send kafka callback metric failed, metric[%s] is will be discarded. ",
                        metric),
                        exception.getMessage());
            } else {
                LOG.info("Send callback message succeed: " + metric);
            }
        }
    }
}
