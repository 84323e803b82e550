/*
 * Checks the IndexAlignment aggregate that lines up index transformers. The first test runs it
 * inside a Flink job through IndexAlignmentExample, and the second drives the accumulator by hand,
 * including a merge.
 */
package org.apache.hudi.sink.bootstrap.aggregate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.apache.flink.api.java.tuple.Tuple4;
import org.apache.hudi.exception.HoodieIndexException;
import org.junit.jupiter.api.Test;

class IndexAlignmentTest {

  @Test
  void transformersLineUpInAFlinkJobOnlyWhenTheirCountsAgree() throws Exception {
    assertTrue(IndexAlignmentExample.run(2, Arrays.asList("a", "b", "c", "d", "e")));
    assertFalse(IndexAlignmentExample.run(2, Arrays.asList("a", "b", "-c", "d")));
  }

  @Test
  void waitsForEverySubtaskAndRejectsAnotherParallelism() {
    IndexAlignment aggregate = new IndexAlignment();
    IndexAlignmentAccumulator acc = aggregate.createAccumulator();
    aggregate.add(Tuple4.of("bootstrap", 2, 0, 3L), acc);
    aggregate.add(Tuple4.of("write", 1, 0, 3L), acc);
    // Only subtask 0 of the bootstrap side's two subtasks has reported, so the result stays false.
    assertFalse(aggregate.getResult(acc));
    IndexAlignmentAccumulator other = aggregate.createAccumulator();
    aggregate.add(Tuple4.of("bootstrap", 2, 1, 0L), other);
    // After the merge, both bootstrap subtasks are in and their counts, 3 + 0, match the write
    // side's 3.
    assertTrue(aggregate.getResult(aggregate.merge(acc, other)));
    // write was first seen with parallelism 1, so a report claiming 2 is rejected.
    assertThrows(HoodieIndexException.class, () -> aggregate.add(Tuple4.of("write", 2, 1, 1L), acc));
  }
}
