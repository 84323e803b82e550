/*
 * Checks how IncrementalUtils.filterCommitMetaDataList splits commits over an instant range into
 * groups, each a sub-list of commits paired with the range it covers, and how commits flagged with
 * DISABLE_STREAM_READ drop out of every group.
 */
package org.apache.hudi.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.apache.hudi.common.model.HoodieCommitMetadata;
import org.apache.hudi.common.table.log.InstantRange;
import org.apache.hudi.common.util.collection.Pair;
import org.junit.jupiter.api.Test;

class IncrementalUtilsTest {

  /**
   * Makes commit metadata stamped with the given commit time, adding the DISABLE_STREAM_READ flag
   * set to "true" only when asked.
   */
  private static HoodieCommitMetadata commit(String time, boolean streamReadDisabled) {
    HoodieCommitMetadata metadata = new HoodieCommitMetadata();
    if (streamReadDisabled) {
      metadata.addMetadata(IncrementalUtils.DISABLE_STREAM_READ, "true");
    }
    return IncrementalUtils.fillCommitTime(metadata, time);
  }

  private static InstantRange range(String start, String end, InstantRange.RangeType type) {
    return InstantRange.builder().startInstant(start).endInstant(end).rangeType(type).build();
  }

  /**
   * Commits 002, 004 (flagged) and 006 over 001..009, closed at both ends, give two groups. The
   * first is [002], with a range that still holds 001 and ends at 002. The second is [006], with a
   * range that starts after 004, so 004 is out and 005 in, and ends at 009.
   */
  @Test
  void aStreamReadDisabledCommitSplitsTheRangeAndIsLeftOut() {
    List<HoodieCommitMetadata> commits = Arrays.asList(commit("002", false), commit("004", true), commit("006", false));
    List<Pair<List<HoodieCommitMetadata>, InstantRange>> groups =
        IncrementalUtils.filterCommitMetaDataList(commits, range("001", "009", InstantRange.RangeType.CLOSE_CLOSE));

    assertEquals(2, groups.size());
    assertEquals(commits.subList(0, 1), groups.get(0).getLeft());
    InstantRange first = groups.get(0).getRight();
    assertTrue(first.isInRange("001"));
    assertEquals("002", first.getEndInstant());
    assertEquals(commits.subList(2, 3), groups.get(1).getLeft());
    InstantRange second = groups.get(1).getRight();
    assertFalse(second.isInRange("004"));
    assertTrue(second.isInRange("005"));
    assertEquals("009", second.getEndInstant());
  }

  /**
   * With an open start, 001 stays outside the single group's range while 002 is inside, so the
   * split keeps the caller's start bound type.
   */
  @Test
  void anOpenStartStaysOpen() {
    List<HoodieCommitMetadata> commits = Arrays.asList(commit("002", false), commit("003", false));
    List<Pair<List<HoodieCommitMetadata>, InstantRange>> groups =
        IncrementalUtils.filterCommitMetaDataList(commits, range("001", "009", InstantRange.RangeType.OPEN_CLOSE));

    assertEquals(1, groups.size());
    assertEquals(commits, groups.get(0).getLeft());
    assertFalse(groups.get(0).getRight().isInRange("001"));
    assertTrue(groups.get(0).getRight().isInRange("002"));
  }
}
