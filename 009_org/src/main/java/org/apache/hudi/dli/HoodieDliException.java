/*
 * Exception thrown by the idempotent write checks when a batch is stale or its stored write record
 * cannot be parsed; each constructor forwards to HoodieException.
 */
package org.apache.hudi.dli;

import org.apache.hudi.exception.HoodieException;

public class HoodieDliException extends HoodieException {

  public HoodieDliException() {
    super();
  }

  public HoodieDliException(String message) {
    super(message);
  }

  public HoodieDliException(String message, Throwable t) {
    super(message, t);
  }

  public HoodieDliException(Throwable t) {
    super(t);
  }

}
