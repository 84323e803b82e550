/*
 * Contract for a block the offheap cache can hold: retain and release, its data size, replace to
 * produce a version backed by given AllocatedMemory, and a block type that defaults to null, which
 * the cache counts as non-data.
 */
package com.huawei.boostkit.hbase.index;

import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.BlockType;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.HFileBlock;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public interface OffheapReplaceableCache {
  HFileBlock retain();
  boolean release();
  int dataSize();
  OffheapReplaceableCache replace(AllocatedMemory memory);
  default BlockType getBlockType() {
    return null;
  }
}
