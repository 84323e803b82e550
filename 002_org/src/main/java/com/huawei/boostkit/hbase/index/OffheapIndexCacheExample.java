package com.huawei.boostkit.hbase.index;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.hudi.org.apache.hadoop.hbase.HConstants;
import org.apache.hudi.org.apache.hadoop.hbase.io.ByteBuffAllocator;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.BlockCacheKey;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.BlockType;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.Cacheable;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.HFileBlock;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.HFileContext;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.HFileContextBuilder;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.NativeByteBuff;
import org.apache.hudi.org.apache.hadoop.hbase.nio.ByteBuff;
import org.apache.hudi.org.apache.hadoop.hbase.nio.SingleByteBuff;

/**
 * Start of the off-heap index cache: does the region server's part. It builds one HFile index
 * block per payload argument, caches them in an {@link OffheapLruCache}, which copies each block
 * into memory counted by its {@link NativeMaxLimitAllocator}, reads them back, and lets the
 * eviction thread free the least recently used ones.
 *
 * <p>Usage: {@code OffheapIndexCacheExample <maxBytes> <reserveRatio> <payload>...}
 */
public final class OffheapIndexCacheExample {
  private OffheapIndexCacheExample() {
  }

  public static void main(String[] args) throws Exception {
    long maxBytes = Long.parseLong(args[0]);
    float reserveRatio = Float.parseFloat(args[1]);
    OffheapLruCache<BlockCacheKey> cache = new OffheapLruCache<BlockCacheKey>(maxBytes, reserveRatio, 0).init();
    for (int i = 2; i < args.length; i++) {
      BlockCacheKey key = new BlockCacheKey("example.hfile", i, true, BlockType.LEAF_INDEX);
      try {
        cache.cacheBlock(key, indexBlock(args[i].getBytes(StandardCharsets.UTF_8), i));
      } catch (InsufficientMemoryException e) {
        System.out.println("block " + i + " does not fit, " + e.memoryGap + " bytes short; evicting");
        cache.runEviction();
      }
    }
    System.out.println("cached blocks=" + cache.getBlockCount() + " used=" + cache.getCurrentSize()
        + " free=" + cache.getFreeSize());
    for (int i = 2; i < args.length; i++) {
      BlockCacheKey key = new BlockCacheKey("example.hfile", i, true, BlockType.LEAF_INDEX);
      Cacheable block = cache.getBlock(key, true, false, true);
      if (block == null) {
        System.out.println("block " + i + ": not cached");
      } else {
        System.out.println("block " + i + ": " + payload((HFileBlock) block));
        cache.returnCache((OffheapReplaceableCache) block);
      }
    }
    cache.shutdown();
  }

  /** An index block as the region server reads it from an HFile: header and payload. */
  static OffheapBlock indexBlock(byte[] payload, long offset) {
    int headerSize = HConstants.HFILEBLOCK_HEADER_SIZE;
    ByteBuffer buf = ByteBuffer.allocate(headerSize + payload.length);
    buf.position(headerSize);
    buf.put(payload);
    buf.rewind();
    return new OffheapBlock(new SingleByteBuff(buf), payload.length, offset,
        new HFileContextBuilder().build());
  }

  static String payload(HFileBlock block) {
    ByteBuff data = block.getBufferWithoutHeader();
    byte[] bytes = new byte[data.remaining()];
    data.get(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /**
   * The region server's HFile block as the off-heap cache takes it: it copies itself into the
   * allocator's memory and is then backed by a {@link NativeByteBuff}, whose release hands the
   * memory back.
   */
  static final class OffheapBlock extends HFileBlock implements OffheapReplaceableCache {
    private final int payloadSize;
    private final long offset;

    OffheapBlock(ByteBuff buf, int payloadSize, long offset, HFileContext context) {
      super(BlockType.LEAF_INDEX, payloadSize, payloadSize, -1L, buf, true, offset, -1,
          HConstants.HFILEBLOCK_HEADER_SIZE + payloadSize, context, ByteBuffAllocator.HEAP);
      this.payloadSize = payloadSize;
      this.offset = offset;
    }

    @Override
    public int dataSize() {
      return HConstants.HFILEBLOCK_HEADER_SIZE + payloadSize;
    }

    @Override
    public OffheapReplaceableCache replace(AllocatedMemory memory) {
      ByteBuffer target = memory.getBuf();
      ByteBuff source = getBufferReadOnly();
      for (int i = 0; i < dataSize(); i++) {
        target.put(i, source.get(i));
      }
      target.limit(dataSize());
      return new OffheapBlock(new NativeByteBuff(memory), payloadSize, offset, getHFileContext());
    }
  }
}
