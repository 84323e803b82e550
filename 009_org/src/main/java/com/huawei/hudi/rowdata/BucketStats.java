/*
 * Records System.nanoTime timestamps per bucket id, once when a bucket is created and again on
 * each flush, and turns them into a one-off log summary. getSummaryAndClear reports the average
 * size of the given buckets and the average interval between consecutive timestamps. It then drops
 * all timestamps, so each summary covers only the period since the previous one.
 */
package com.huawei.hudi.rowdata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.flink.configuration.MemorySize;

class BucketStats {
    private final Map<String, List<Long>> flushTimes;

    BucketStats() {
        this.flushTimes = new HashMap<>();
    }

    /**
     * Creation is recorded exactly like a flush, so the first flush interval of a bucket is
     * measured from its creation.
     */
    void created(DataBucket bucket) {
        flushed(bucket);
    }

    void flushed(DataBucket bucket) {
        flushTimes.computeIfAbsent(bucket.getBucketId(), k -> new ArrayList<>()).add(System.nanoTime());
    }

    String getSummaryAndClear(Collection<DataBucket> buckets) {
        StringBuilder sb = new StringBuilder(String.format("%s flushes %d buckets:\n", Thread.currentThread().getName(), buckets.size()));
        OptionalDouble avgBucketSize = buckets.stream().mapToLong(DataBucket::getTotalSize).average();
        // The size average covers only the buckets passed in, not every id that has timestamps.
        sb.append("avg. bucket size: ").append(avgBucketSize.isPresent() ? new MemorySize((long) avgBucketSize.getAsDouble()).toHumanReadableString() : "no buckets").append("\n");
        long avgBucketFlush = calculateAvgBucketFlushIntervalMs();
        sb.append("avg. bucket flush interval: ").append(avgBucketFlush).append("ms");
        clear();
        return sb.toString();
    }

    private long calculateAvgBucketFlushIntervalMs() {
        OptionalDouble avgBucketFlushInterval = flushTimes.values().stream().map(bucketFlushTimes -> {
                    // For timestamps 0, 10,000,000 and 30,000,000 ns, the gaps are 10 ms and 20
                    // ms, so this bucket averages 15 ms. A bucket with a single timestamp has no
                    // gaps and gives an empty average.
                    List<Long> flushDiffs = IntStream.range(1, bucketFlushTimes.size()).mapToObj(i -> bucketFlushTimes.get(i) - bucketFlushTimes.get(i - 1))
                            .collect(Collectors.toList());
                    return flushDiffs.stream().mapToLong(Long::longValue).average();
                }).filter(OptionalDouble::isPresent).mapToDouble(OptionalDouble::getAsDouble).average();
        if (avgBucketFlushInterval.isPresent()) {
            // Nanoseconds are divided by 1e6 and truncated to whole milliseconds. The method
            // returns 0 when no bucket had two timestamps.
            return (long) (avgBucketFlushInterval.getAsDouble() / 1e6);
        }
        return 0;
    }

    private void clear() {
        flushTimes.clear();
    }
}
