/*
 * Names three lock kinds: compaction, write and concurrency.
 */
package org.apache.hudi.client.transaction;

public enum LockType {
  COMPACTION,
  WRITE,

  CONCURRENCY
}
