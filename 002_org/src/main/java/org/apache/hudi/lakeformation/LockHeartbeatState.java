package org.apache.hudi.lakeformation;

/**
 * The states of a lock heartbeat that the lock provider logs, beside Hudi's {@link org.apache.hudi.common.lock.LockState}.
 */
public enum LockHeartbeatState {
  REFRESHING,
  REFRESHED,
  FAILED_TO_FRESH
}
