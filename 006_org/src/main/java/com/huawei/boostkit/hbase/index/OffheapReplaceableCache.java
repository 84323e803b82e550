/*
 * Declares a cache entry that retains and releases an HBase file block, reports its data size, and
 * yields a replacement built from given memory.
 */
package com.huawei.boostkit.hbase.index;

import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.HFileBlock;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public interface OffheapReplaceableCache {
    HFileBlock retain();
    boolean release();
    int dataSize();
    OffheapReplaceableCache replace(AllocatedMemory mem);
}
