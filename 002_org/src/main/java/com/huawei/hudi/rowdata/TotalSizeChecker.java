package com.huawei.hudi.rowdata;

import java.util.Collection;

import org.apache.flink.configuration.Configuration;
import org.apache.hudi.common.util.ValidationUtils;
import org.apache.hudi.configuration.FlinkOptions;

/**
 * sample compute the total size of the buckets.
 */
class TotalSizeChecker {
    /**
     * The total size is sampled once every 100 calls, so the buffer can exceed the limit by up to
     * 99 records before a flush.
     */
    private static final int DENOMINATOR = 100;
    private long tracerCallsCount = 0;
    private final double maxBufferSize;

    TotalSizeChecker(Configuration conf) {
        long mergeReaderMem = 100; // constant 100MB
        long mergeMapMaxMem = conf.getInteger(FlinkOptions.WRITE_MERGE_MAX_MEMORY);
        // Merge reader and merge map memory are subtracted from the task limit and the result is
        // converted to bytes. For example, (1024 - 100 - 100) MB gives 824 * 1048576 = 864026624
        // bytes.
        this.maxBufferSize = (conf.getDouble(FlinkOptions.WRITE_TASK_MAX_SIZE)
                - mergeReaderMem - mergeMapMaxMem) * 1024 * 1024;
        final String errMsg = String.format("'%s' should be at least greater than '%s' plus merge reader memory(constant 100MB now)",
                FlinkOptions.WRITE_TASK_MAX_SIZE.key(), FlinkOptions.WRITE_MERGE_MAX_MEMORY.key());
        // A limit of zero or below fails construction, because otherwise every sample would
        // request a flush.
        ValidationUtils.checkState(this.maxBufferSize > 0, errMsg);
    }

    /**
     * Sample calculation every 100 calls to avoid large number of bucket.
     *
     * @param buckets The data buckets to measure
     * @return Returns true if the buffer size exceeds the maximum buffer size
     */
    public boolean check(Collection<DataBucket> buckets) {
        tracerCallsCount += 1;
        if (tracerCallsCount % DENOMINATOR == 0) {
            long totalBufferSize = buckets.stream().mapToLong(DataBucket::getTotalSize).sum();
            return totalBufferSize > this.maxBufferSize;
        }
        return false;
    }
}
