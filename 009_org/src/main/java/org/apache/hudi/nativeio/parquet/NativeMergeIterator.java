/*
 * Adapts a native merge iterator to a Java Iterator of Arrow batches. hasNext asks the native side
 * for the next batch through the Arrow C data interface, imports it into a VectorSchemaRoot built
 * from the reader schema, and marks it pending. next hands out that same root. The following
 * hasNext closes the root and creates a fresh one before fetching again. close releases the root
 * and the native iterator, logging failures instead of throwing them.
 */
package org.apache.hudi.nativeio.parquet;

import java.util.Iterator;

import jnr.ffi.Pointer;
import jnr.ffi.byref.IntByReference;

import org.apache.arrow.c.ArrowArray;
import org.apache.arrow.c.Data;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.types.pojo.Schema;
import org.apache.hudi.nativeio.arrow.ArrowMemoryBufferHolder;
import org.apache.hudi.nativeio.common.HoodieNativeLib;
import org.apache.hudi.nativeio.common.JnrLoader;
import org.apache.hudi.nativeio.exception.HoodieNativeException;
import org.apache.hudi.nativeio.exception.HoodieNativeIOException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeMergeIterator implements Iterator<VectorSchemaRoot>, AutoCloseable {

  private static final Logger LOG = LoggerFactory.getLogger(NativeMergeIterator.class);
  private final Pointer mergeIteratorPointer;
  private final HoodieNativeLib hoodieNativeLib;
  private BufferAllocator allocator;
  private Schema readerSchema;
  private VectorSchemaRoot root;
  /**
   * finished is set on exhaustion, on a native error, or by close. batchPending is true between a
   * successful fetch and the next() call that hands the batch out.
   */
  private boolean finished = false;
  private boolean batchPending = false;

  public NativeMergeIterator(Pointer mergeIteratorPointer, Schema readerSchema) {
    this.mergeIteratorPointer = mergeIteratorPointer;
    this.hoodieNativeLib = JnrLoader.get();
    this.allocator = ArrowMemoryBufferHolder.getInstance().getAllocator();
    this.readerSchema = readerSchema;
    // Every batch is imported into a root with this schema, so the native batches must match the
    // reader schema field for field.
    root = VectorSchemaRoot.create(this.readerSchema, allocator);
  }

  @Override
  public void close() throws Exception {
    if (!finished) {
      finished = true;
      try {
        root.close();
      } catch (Exception e) {
        LOG.error("Error while closing native merge iterator", e);
      }

      try {
        // A null return means success. Otherwise the returned message is wrapped and thrown, then
        // caught and logged just below.
        String error = hoodieNativeLib.close_merger_iterator(mergeIteratorPointer);
        if (error != null) {
          throw new HoodieNativeIOException(error);
        }
      } catch (Exception e) {
        LOG.error("Error while closing native merge iterator", e);
      }
    } else {
      LOG.warn("Native merge iterator has already been closed");
    }
  }

  @Override
  public boolean hasNext() {
    // A fetched batch that next() has not yet handed out stays in place
    if (batchPending && !finished) {
      return true;
    }
    // Release the previously returned batch before fetching the next one
    if (root.getRowCount() > 0) {
      // Because the root returned by the previous next() is closed here, a caller must finish with
      // a batch before calling hasNext again.
      root.close();
      root = VectorSchemaRoot.create(readerSchema, allocator);
    }
    if (finished) {
      return false;
    }

    // Filled in by merger_iterator_next with the batch row count, or with zero or a negative value
    // as handled below.
    IntByReference rowCount = new IntByReference();
    // Try-with-resources closes the C struct when the block exits, after its buffers have been
    // imported into root.
    try (ArrowArray arrowArray = ArrowArray.allocateNew(allocator)) {
      String error =
          hoodieNativeLib.merger_iterator_next(
              mergeIteratorPointer, arrowArray.memoryAddress(), rowCount);

      // Zero rows means the iterator is exhausted, a negative count signals an error
      if (rowCount.getValue() == 0) {
        finished = true;
        return false;
      } else if (rowCount.getValue() <= 0) {
        finished = true;
        throw new HoodieNativeException(
            "Failed to get next batch from iterator", new HoodieNativeIOException(error));
      }

      Data.importIntoVectorSchemaRoot(allocator, arrowArray, root, null);
      // The row count comes from the native value. For example, a batch of 500 rows sets 500, and
      // the next hasNext sees it as nonzero and replaces the root.
      root.setRowCount(rowCount.getValue());
    }
    batchPending = true;
    return true;
  }

  @Override
  public VectorSchemaRoot next() {
    // There is no check here, so calling next without a preceding successful hasNext returns
    // whatever root is current.
    batchPending = false;
    return root;
  }
}
