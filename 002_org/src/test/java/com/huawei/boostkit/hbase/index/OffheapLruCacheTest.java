/*
 * Exercises the off-heap LRU block cache and its allocator. Blocks are copied into counted memory,
 * each block's footprint is rounded up, and replacing a key frees the old copy. A full cache
 * throws InsufficientMemoryException, which reports the shortfall, and an eviction run frees the
 * least recently used blocks. The allocator is checked on its own for limits and reference
 * counting.
 */
package com.huawei.boostkit.hbase.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.BlockCacheKey;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.BlockType;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.HFileBlock;
import org.junit.jupiter.api.Test;

class OffheapLruCacheTest {
  private static BlockCacheKey key(long offset) {
    return new BlockCacheKey("t.hfile", offset, true, BlockType.LEAF_INDEX);
  }

  private static void put(OffheapLruCache<BlockCacheKey> cache, long offset, String payload) {
    // Every key shares one file name and differs only by offset, so equal offsets replace the same
    // entry.
    cache.cacheBlock(key(offset), OffheapIndexCacheExample.indexBlock(payload.getBytes(StandardCharsets.UTF_8), offset));
  }

  @Test
  void blocksAreCopiedIntoCountedMemoryAndFreedOnReplace() {
    OffheapLruCache<BlockCacheKey> cache = new OffheapLruCache<>(1000, 0.1f, 0);
    put(cache, 1, "alpha");
    put(cache, 2, "beta!");
    // 33 header bytes + 5 payload bytes, rounded up to 40
    assertEquals(80, cache.getCurrentSize());
    assertEquals(2, cache.getBlockCount());
    HFileBlock block = (HFileBlock) cache.getBlock(key(1), true, false, true);
    assertEquals("alpha", OffheapIndexCacheExample.payload(block));
    // The count of 2 includes the reference handed to this reader, which returnCache gives back
    // before the same key is overwritten.
    assertEquals(2, block.refCnt());
    cache.returnCache((OffheapReplaceableCache) block);
    put(cache, 1, "gamma");
    // The size stays at 80 after replacing key 1, so the memory of the old "alpha" copy was
    // released rather than added to.
    assertEquals(80, cache.getCurrentSize());
    assertEquals(2, cache.getBlockCount());
    assertEquals("gamma", OffheapIndexCacheExample.payload((HFileBlock) cache.getBlock(key(1), true, false, true)));
  }

  @Test
  void aZeroBlockSizeEstimateTakesALimitBeyondTheIntRange() {
    // 3L << 30 is 3 GiB, above Integer.MAX_VALUE (about 2.1e9), so the limit must be carried as a
    // long.
    OffheapLruCache<BlockCacheKey> cache = new OffheapLruCache<>(3L << 30, 0.1f, 0);
    put(cache, 1, "alpha");
    assertEquals(1, cache.getBlockCount());
  }

  @Test
  void evictionFreesLeastRecentlyUsedUntilReserveIsBack() throws Exception {
    OffheapLruCache<BlockCacheKey> cache = new OffheapLruCache<>(160, 0.3f, 0);
    try {
      put(cache, 1, "aaaaa");
      put(cache, 2, "bbbbb");
      put(cache, 3, "ccccc");
      put(cache, 4, "ddddd");
      // Four 40-byte blocks fill the 160 limit exactly, so a fifth 40-byte block is short by 40.
      InsufficientMemoryException full = assertThrows(InsufficientMemoryException.class, () -> put(cache, 5, "eeeee"));
      assertEquals(40, full.memoryGap);
      // Reading key 1 makes it the most recently used block, so eviction takes keys 2 and 3, the
      // two least recently used.
      cache.returnCache((OffheapReplaceableCache) cache.getBlock(key(1), true, false, true));
      cache.runEviction();
      // Eviction runs in the background, so this waits up to 100 × 20 ms for the count to drop to
      // two.
      for (int i = 0; i < 100 && cache.getBlockCount() > 2; i++) {
        Thread.sleep(20);
      }
      // With a 0.3 reserve, 48 of the 160 bytes must be free. Evicting one block frees only 40, so
      // two are evicted and 80 bytes remain.
      assertEquals(80, cache.getCurrentSize());
      assertTrue(cache.containsBlock(key(1)));
      assertFalse(cache.containsBlock(key(2)));
      assertFalse(cache.containsBlock(key(3)));
      assertTrue(cache.containsBlock(key(4)));
      assertNull(cache.getBlock(key(2), true, false, true));
    } finally {
      cache.shutdown();
    }
  }

  @Test
  void allocatorRefusesRequestsOutsideItsLimit() {
    NativeMaxLimitAllocator allocator = new NativeMaxLimitAllocator(100);
    assertThrows(IllegalMemoryRequestException.class, () -> allocator.allocate(101));
    assertThrows(IllegalMemoryRequestException.class, () -> allocator.allocate(-1));
    AllocatedMemory memory = allocator.allocate(60, true);
    assertEquals(60, allocator.getDataBlockSize());
    // With 60 of 100 bytes in use, another 60 would reach 120, which is 20 over the limit.
    assertEquals(20, assertThrows(InsufficientMemoryException.class, () -> allocator.allocate(60)).memoryGap);
    // retain raises the count to two, so the first release leaves the memory held and only the
    // second frees it back to zero.
    memory.retain();
    assertFalse(memory.release());
    assertTrue(memory.release());
    assertEquals(0, allocator.getMemoryUsed());
    assertEquals(0, allocator.getDataBlockSize());
  }
}
