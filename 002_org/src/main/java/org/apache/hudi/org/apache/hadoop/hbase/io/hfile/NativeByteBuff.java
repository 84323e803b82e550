/*
 * Wraps a single NIO buffer from an AllocatedMemory as a SingleByteBuff. Reference counting is
 * delegated to that memory, which slices and duplicates share. Retaining or releasing any view
 * therefore changes one count, and release always returns true whether or not the count reached
 * zero.
 */
package org.apache.hudi.org.apache.hadoop.hbase.io.hfile;

import com.huawei.boostkit.hbase.index.AllocatedMemory;

import java.nio.ByteBuffer;

import org.apache.hudi.org.apache.hadoop.hbase.nio.SingleByteBuff;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class NativeByteBuff extends SingleByteBuff {

    /**
     * Allocated memory backing the buffer; shared by slices and duplicates
     */
    private AllocatedMemory memory;

    private NativeByteBuff(AllocatedMemory memory, ByteBuffer buffer) {
        super(buffer);
        this.memory = memory;
    }

    public NativeByteBuff(AllocatedMemory memory) {
        this(memory, memory.getBuf());
    }

    @Override
    public NativeByteBuff slice() {
        // The new view has its own position and limit over the same bytes and keeps the same
        // AllocatedMemory, so its refCnt matches the original's.
        return new NativeByteBuff(memory, nioByteBuffers()[0].slice());
    }

    @Override
    public NativeByteBuff duplicate() {
        return new NativeByteBuff(memory, nioByteBuffers()[0].duplicate());
    }

    @Override
    public SingleByteBuff retain() {
        memory.retain();
        return this;
    }

    @Override
    public boolean release() {
        memory.release();
        return true;
    }

    @Override
    public int refCnt() {
        return this.memory.refCnt();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
