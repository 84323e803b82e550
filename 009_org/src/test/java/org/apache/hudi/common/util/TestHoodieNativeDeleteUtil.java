/*
 * Checks HoodieNativeDeleteUtil.getDeleteRoot, which turns an array of DeleteRecord into an Arrow
 * batch with recordKey, partitionPath and orderingVal columns, one row per record in array order.
 * Each test uses ordering values of a single Java type (byte buffers, longs, BigDecimals or an
 * Instant). It then reads back the column type or values. The allocator and root are opened
 * together in try-with-resources.
 */
package org.apache.hudi.common.util;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.TimeStampVector;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.types.TimeUnit;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.hudi.common.model.DeleteRecord;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Delete records become the Arrow batch that the native merge takes as a delete block.
 */
class TestHoodieNativeDeleteUtil {

  @Test
  void binaryOrderingValuesFillTheOrderingColumn() {
    DeleteRecord[] records = {
        DeleteRecord.create("k1", "p1", ByteBuffer.wrap("a".getBytes(StandardCharsets.UTF_8))),
        DeleteRecord.create("k2", "p2", ByteBuffer.wrap("xbc".getBytes(StandardCharsets.UTF_8), 1, 2))};
    // The root is declared after the allocator so it closes first, releasing its buffers before
    // the allocator closes.
    try (BufferAllocator allocator = new RootAllocator();
         VectorSchemaRoot root = HoodieNativeDeleteUtil.getDeleteRoot(records, allocator)) {
      assertEquals(2, root.getRowCount());
      assertEquals("k2", root.getVector("recordKey").getObject(1).toString());
      assertEquals("p1", root.getVector("partitionPath").getObject(0).toString());
      VarBinaryVector ordering = (VarBinaryVector) root.getVector("orderingVal");
      assertArrayEquals("a".getBytes(StandardCharsets.UTF_8), ordering.get(0));
      assertArrayEquals("bc".getBytes(StandardCharsets.UTF_8), ordering.get(1));
    }
  }

  @Test
  void aBatchOfManyDeletesWithLongKeys() {
    // Each key is 28 fixed characters plus the index, up to 32 bytes. Across 5000 rows that is
    // about 159 thousand bytes of key data, far more than the two-row case.
    DeleteRecord[] records = new DeleteRecord[5000];
    for (int i = 0; i < records.length; i++) {
      records[i] = DeleteRecord.create("key-00000000-0000-0000-0000-" + i, "2024/01/01", (long) i);
    }
    try (BufferAllocator allocator = new RootAllocator();
         VectorSchemaRoot root = HoodieNativeDeleteUtil.getDeleteRoot(records, allocator)) {
      assertEquals(5000, root.getRowCount());
      assertEquals("key-00000000-0000-0000-0000-4999", root.getVector("recordKey").getObject(4999).toString());
      // Long ordering values read back as a Long equal to the record's index.
      assertEquals(4999L, root.getVector("orderingVal").getObject(4999));
    }
  }

  @Test
  void decimalOrderingValuesOfOtherPrecisionAndScaleShareTheColumn() {
    DeleteRecord[] records = {
        DeleteRecord.create("k1", "p1", new BigDecimal("12.50")),
        DeleteRecord.create("k2", "p1", new BigDecimal("123.5"))};
    try (BufferAllocator allocator = new RootAllocator();
         VectorSchemaRoot root = HoodieNativeDeleteUtil.getDeleteRoot(records, allocator)) {
      assertEquals(new BigDecimal("12.50"), root.getVector("orderingVal").getObject(0));
      assertEquals(new BigDecimal("123.50"), root.getVector("orderingVal").getObject(1));
    }
  }

  @Test
  void instantOrderingValuesAreMillisecondTimestamps() {
    Instant time = Instant.parse("2024-01-01T00:00:00.250Z");
    DeleteRecord[] records = {DeleteRecord.create("k1", "p1", time)};
    try (BufferAllocator allocator = new RootAllocator();
         VectorSchemaRoot root = HoodieNativeDeleteUtil.getDeleteRoot(records, allocator)) {
      // the column's unit is that of the values written, as for the data's timestamp-millis columns
      assertEquals(new ArrowType.Timestamp(TimeUnit.MILLISECOND, "UTC"), root.getSchema().findField("orderingVal").getType());
      // The stored long equals toEpochMilli of the same instant, so the 250 ms fraction survives
      // in the millisecond column.
      assertEquals(time.toEpochMilli(), ((TimeStampVector) root.getVector("orderingVal")).get(0));
    }
  }
}
