/*
 * Immutable, serializable pairing of a record with its key, a deletion flag and an old position,
 * all fixed at construction.
 */
package org.apache.hudi.client;

import java.io.Serializable;

import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieRecord;

public class MergedRecordInfo<T> implements Serializable {

  private static final long serialVersionUID = 1L;

  private final HoodieRecord<T> record;

  private final boolean isDeleted;

  private final HoodieKey recordKey;

  // 旧记录的元组偏移
  private final Long oldPosition;

  /**
   * The constructor stores every argument as given, without checks. The old position is a boxed
   * Long and may be null.
   */
  public MergedRecordInfo(HoodieRecord<T> record, boolean isDeleted, HoodieKey recordKey, Long oldPosition) {
    this.record = record;
    this.isDeleted = isDeleted;
    this.recordKey = recordKey;
    this.oldPosition = oldPosition;
  }

  public HoodieRecord<T> getRecord() {
    return this.record;
  }

  public HoodieKey getRecordKey() {
    return this.recordKey;
  }

  public Long getOldPosition() {
    return this.oldPosition;
  }

  public boolean isDeleted() {
    return this.isDeleted;
  }
}
