package org.apache.hudi.metrics;

/**
 * Types of the metrics reporter.
 */
public enum MetricsReporterType {
  /**
   * One constant for each metrics reporter backend that can be chosen.
   */
  GRAPHITE, INMEMORY, JMX, DATADOG, CONSOLE, PROMETHEUS_PUSHGATEWAY, PROMETHEUS, CLOUDWATCH
}
