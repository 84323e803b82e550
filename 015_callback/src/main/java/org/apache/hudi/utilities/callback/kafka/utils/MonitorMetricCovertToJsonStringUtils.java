package org.apache.hudi.utilities.callback.kafka.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.hudi.exception.HoodieException;

/**
 * Turns a monitor metric into the JSON text that is queued and sent to Kafka.
 */
public class MonitorMetricCovertToJsonStringUtils {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * @param metric a metric bean, or a text that is already queued
     * @return the JSON form of the metric
     */
    public static String convertToJsonString(Object metric) {
        try {
            if (metric instanceof String) {
                return (String) metric;
            }
            return OBJECT_MAPPER.writeValueAsString(metric);
        } catch (JsonProcessingException e) {
            throw new HoodieException("Failed to convert monitor metric to json", e);
        }
    }
}
