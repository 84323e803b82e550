package org.apache.hudi.common.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.VectorSchemaRoot;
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
}
