/*
 * Builds a Flink in-memory binary sort buffer for rows of a given schema. It sorts by
 * NormalizedRecordKeyComputer and takes its pages from UnlimitedHeapMemorySegmentPool.
 */
package com.huawei.hudi.rowdata;

import com.huawei.hudi.rowdata.memory.UnlimitedHeapMemorySegmentPool;

import org.apache.flink.table.runtime.generated.NormalizedKeyComputer;
import org.apache.flink.table.runtime.generated.RecordComparator;
import org.apache.flink.table.runtime.operators.sort.BinaryInMemorySortBuffer;
import org.apache.flink.table.runtime.typeutils.BinaryRowDataSerializer;
import org.apache.flink.table.runtime.typeutils.RowDataSerializer;
import org.apache.flink.table.runtime.util.MemorySegmentPool;
import org.apache.flink.table.types.logical.RowType;

class SortBufferFactory {
    /**
     * Each memory segment is 65536 bytes.
     */
    private static final int DEFAULT_PAGE_SIZE = 1024 * 64;

    static BinaryInMemorySortBuffer createInMemorySortBuffer(RowType rowType) {
        NormalizedKeyComputer normalizedKeyComputer = new NormalizedRecordKeyComputer();
        // A second instance of the same class serves as the record comparator, so that class must
        // implement both interfaces.
        RecordComparator keyComparator = new NormalizedRecordKeyComputer();
        // 创建序列化器
        RowDataSerializer serializer = new RowDataSerializer(rowType);
        // The binary serializer needs only the number of fields, not their types.
        BinaryRowDataSerializer binarySerializer = new BinaryRowDataSerializer(rowType.getFieldCount());
        // 创建内存池
        MemorySegmentPool unlimitedMemoryPool = new UnlimitedHeapMemorySegmentPool(DEFAULT_PAGE_SIZE);
        // 创建 BinaryInMemorySortBuffer
        return BinaryInMemorySortBuffer.createBuffer(normalizedKeyComputer, serializer, binarySerializer, keyComparator,
                unlimitedMemoryPool);
    }
}
