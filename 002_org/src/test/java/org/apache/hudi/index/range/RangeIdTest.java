package org.apache.hudi.index.range;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.hudi.common.model.HoodieKey;
import org.junit.jupiter.api.Test;

/**
 * A record key maps to its range id, and a new file id built from that id carries it back.
 */
class RangeIdTest {

  @Test
  void rangeIdRoundTripsThroughANewFileId() {
    long rangeId = RangeId.getRangeId(new HoodieKey("id:-250", "p"), "id", 100);
    assertEquals(2, rangeId);
    assertEquals(rangeId, RangeId.getRangeId(new HoodieKey("250", "p"), "id", 100));
    String fileId = RangeId.newRangeFileIdPrefix(RangeId.prefixFromRangeId(rangeId)) + "-0";
    assertTrue(RangeId.isValidFileId(fileId));
    assertEquals(rangeId, RangeId.rangeIdFromFileId(fileId));
  }
}
