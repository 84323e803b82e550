package org.apache.hudi.org.apache.hadoop.hbase;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * Task information that is exposed in the monitoring UI.
 */
@InterfaceAudience.Public
public interface ServerTask {
  /**
   * Description of the task. e.g. RPC call being processed or compaction.
   */
  String getDescription();

  /**
   * Current status of the task. More detailed description of current status
   * message.
   */
  String getStatus();

  /**
   * Different states a task can be in.
   */
  enum State {
    /**
     * RUNNING and WAITING are the in-progress states; COMPLETE and ABORTED are terminal, so a task
     * in either has a completion time.
     */
    RUNNING,
    WAITING,
    COMPLETE,
    ABORTED;
  }

  /**
   * Get the current state of the task.
   */
  State getState();

  /**
   * Get the start time of the task.
   */
  long getStartTime();

  /**
   * Get the completion time of the task.
   */
  long getCompletionTime();
}
