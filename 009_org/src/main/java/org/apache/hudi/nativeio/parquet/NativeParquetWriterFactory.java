/*
 * Creates NativeParquetArrowWriter instances that share the allocator of the
 * ArrowMemoryBufferHolder singleton and the native library handle loaded once per factory.
 * getBufferAllocator exposes that same allocator to callers.
 */
package org.apache.hudi.nativeio.parquet;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.hudi.nativeio.arrow.ArrowMemoryBufferHolder;
import org.apache.hudi.nativeio.common.HoodieNativeLib;
import org.apache.hudi.nativeio.common.JnrLoader;

public class NativeParquetWriterFactory {

    private final ArrowMemoryBufferHolder bufferHolder;
    private final HoodieNativeLib hoodieNativeLib = JnrLoader.get();

    public NativeParquetWriterFactory() {
        this.bufferHolder = ArrowMemoryBufferHolder.getInstance();
    }

    public NativeParquetArrowWriter createArrowWriter(String compressionCodec) {
        return new NativeParquetArrowWriter(bufferHolder.getAllocator(), hoodieNativeLib, compressionCodec);
    }

    public BufferAllocator getBufferAllocator() {
        return bufferHolder.getAllocator();
    }
}
