/*
 * Non-instantiable holder for the message reporting that a request was refused while relogin is in
 * progress.
 */
package org.apache.hudi.org.apache.hadoop.hbase.ipc;

import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public final class RpcConnectionConstants {

  private RpcConnectionConstants() {
  }

  public static final String RELOGIN_IS_IN_PROGRESS = "Can not send request because relogin is in progress.";
}
