package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * State of a global index, stored as one byte in the index meta table. The states are those of
 * AlterTableIndexStateData.NewIndexStateOpType in HIndexProtos, with the same numbers.
 */
@InterfaceAudience.Private
public enum IndexState {
  ACTIVE((byte) 0),
  INACTIVE((byte) 1),
  BUILDING((byte) 2),
  DROPPING((byte) 3),
  UNUSABLE((byte) 4);

  private final byte state;

  IndexState(byte state) {
    this.state = state;
  }

  public byte getState() {
    return state;
  }

  public static IndexState get(byte state) {
    for (IndexState indexState : values()) {
      if (indexState.state == state) {
        return indexState;
      }
    }
    throw new IllegalArgumentException("Unknown index state " + state);
  }
}
