/*
 * Task unit for MultiRSExecutor handlers: run does the work, any failure is stored with
 * setThrowable, then handleCompletion is called.
 */
package org.apache.hudi.org.apache.hadoop.hbase.ipc;

import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public abstract class MultiCallRunner {
  private Throwable th;

  public abstract void run();

  public void setThrowable(Throwable th) {
    this.th = th;
  }

  public Throwable getThrowable() {
    return th;
  }

  public abstract void handleCompletion();
}
