/*
 * A HoodieRecord subtype that carries a list of WriteStatus objects through a setter that returns
 * this for chaining; its newInstance returns null.
 */
package org.apache.hudi.common.model;

import java.util.List;

import org.apache.hudi.client.WriteStatus;

public class HoodieDumpRecord<T extends HoodieRecordPayload> extends HoodieRecord<T> {

  private List<WriteStatus> writeStatuses;

  public HoodieRecord<T> newInstance() {
    return null;
  }

  public List<WriteStatus> getWriteStatuses() {
    return writeStatuses;
  }

  public HoodieDumpRecord<T> setWriteStatuses(List<WriteStatus> writeStatuses) {
    this.writeStatuses = writeStatuses;
    return this;
  }
}
