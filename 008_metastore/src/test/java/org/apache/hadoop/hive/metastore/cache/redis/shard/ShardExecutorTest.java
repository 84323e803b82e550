/*
 * Splits 25 keys into shards of at most 10 and runs one task per shard, plus one task that throws,
 * through ShardExecutor. It then checks that execute returns with every shard's keys added to the
 * sum.
 */
package org.apache.hadoop.hive.metastore.cache.redis.shard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class ShardExecutorTest {

    @Test
    void runsEveryShardAndWaitsForAll() {
        List<Integer> keys = IntStream.range(0, 25).boxed().collect(Collectors.toList());
        List<List<Integer>> shards = ShardExecutor.ShardUtils.shardList(keys, 10);
        assertEquals(List.of(10, 10, 5), shards.stream().map(List::size).collect(Collectors.toList()));

        AtomicInteger sum = new AtomicInteger();
        List<Runnable> work = new ArrayList<>();
        for (List<Integer> shard : shards) {
            work.add(() -> shard.forEach(sum::addAndGet));
        }
        // a failing shard still counts down, so execute returns instead of hanging
        work.add(() -> {
            throw new IllegalStateException("shard failed");
        });
        ShardExecutor.getInstance().execute(work);
        // 0 + 1 + ... + 24 = 24 × 25 / 2 = 300, which is reached only if all three shards ran
        // before execute returned.
        assertEquals(300, sum.get());
    }
}
