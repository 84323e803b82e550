/*
 * Wraps one list of metrics, which can mix commit and compaction subclasses of BaseMonitorMetric,
 * stored by reference.
 */
package org.apache.hudi.callback.common.metrics;

import java.util.List;

public class CommitOrCompactionMonitorMetrics {

  private List<BaseMonitorMetric> metrics;

  public List<BaseMonitorMetric> getMetrics() {
    return metrics;
  }

  public void setMetrics(List<BaseMonitorMetric> metrics) {
    this.metrics = metrics;
  }
}
