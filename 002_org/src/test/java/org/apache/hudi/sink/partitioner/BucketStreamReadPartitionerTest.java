/*
 * Runs BucketStreamReadExample with four read tasks over five buckets of one partition. It checks
 * that the buckets are spread round-robin, starting from the subtask of bucket 0.
 */
package org.apache.hudi.sink.partitioner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class BucketStreamReadPartitionerTest {

  @Test
  void bucketsOfOnePartitionGoToConsecutiveReadTasks() throws Exception {
    List<String> lines = BucketStreamReadExample.run("/tmp/t", 4, true,
        Arrays.asList("2024/01/01:0", "2024/01/01:1", "2024/01/01:2", "2024/01/01:3", "2024/01/01:5"));
    Map<String, Integer> subtaskByBucket = lines.stream()
        .collect(Collectors.toMap(l -> l.split(" ")[1], l -> Integer.parseInt(l.split(" ")[0])));
    int first = subtaskByBucket.get("2024/01/01:0");
    for (int bucket : new int[] {1, 2, 3, 5}) {
      // Each output line reads 'subtask bucketId'. If bucket 0 lands on subtask 2, bucket 5 must
      // land on (2 + 5) % 4 = 3.
      assertEquals((first + bucket) % 4, subtaskByBucket.get("2024/01/01:" + bucket), "bucket " + bucket);
    }
  }
}
