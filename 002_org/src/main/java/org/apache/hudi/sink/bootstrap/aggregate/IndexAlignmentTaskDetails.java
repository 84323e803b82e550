package org.apache.hudi.sink.bootstrap.aggregate;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The counts that the subtasks of one group (one transformer) report to the index alignment aggregate: the
 * group's parallelism and the last count of each subtask.
 */
public class IndexAlignmentTaskDetails implements Serializable {
  private static final long serialVersionUID = 1L;

  private final int paralleTasks;
  private final Map<Integer, Long> subTaskCount = new HashMap<>();

  public IndexAlignmentTaskDetails(int paralleTasks) {
    this.paralleTasks = paralleTasks;
  }

  public int getParalleTasks() {
    return paralleTasks;
  }

  public Map<Integer, Long> getSubTaskCount() {
    return subTaskCount;
  }

  public void addSubTaskCount(Integer subTaskId, Long count) {
    subTaskCount.put(subTaskId, count);
  }

  private boolean allSubTasksReported() {
    return subTaskCount.size() == paralleTasks;
  }

  private long totalCount() {
    return subTaskCount.values().stream().mapToLong(Long::longValue).sum();
  }

  /**
   * Two groups line up once every subtask of both has reported and both report the same total count.
   */
  public static boolean isReady(IndexAlignmentTaskDetails details1, IndexAlignmentTaskDetails details2) {
    return details1.allSubTasksReported() && details2.allSubTasksReported()
        && details1.totalCount() == details2.totalCount();
  }

  @Override
  public String toString() {
    return "IndexAlignmentTaskDetails{paralleTasks=" + paralleTasks + ", subTaskCount=" + subTaskCount + "}";
  }
}
