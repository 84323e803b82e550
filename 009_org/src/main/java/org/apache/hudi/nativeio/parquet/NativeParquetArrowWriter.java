/*
 * Writes Arrow data to a Parquet file through a native writer handle. One of initLocal, initHdfs
 * or initObs first obtains the shared execution context and passes the schema field by field to
 * init_writer. After that, either write(VectorSchemaRoot) is called once per batch, or
 * write(Pointer) drains a native merge iterator in one call. Both write paths export data through
 * the Arrow C data interface as arrays of struct addresses and add to the record count;
 * write(Pointer) also adds a natively reported data size. write(Pointer) marks the writer closed
 * and drops its handle, while the batch path ends with close, which closes and then destroys the
 * native writer.
 */
package org.apache.hudi.nativeio.parquet;

import java.util.ArrayList;
import java.util.List;

import jnr.ffi.Pointer;

import org.apache.arrow.c.ArrowArray;
import org.apache.arrow.c.ArrowSchema;
import org.apache.arrow.c.Data;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.Schema;
import org.apache.hudi.nativeio.common.HoodieNativeLib;
import org.apache.hudi.nativeio.exception.HoodieNativeException;
import org.apache.hudi.nativeio.exception.HoodieNativeIOException;
import org.apache.hudi.nativeio.schema.AvroSchemaConverter;
import org.apache.hudi.nativeio.util.CloseUtil;

public class NativeParquetArrowWriter implements AutoCloseable {

    private final BufferAllocator allocator;
    private final HoodieNativeLib hoodieNativeLib;
    private Pointer writerPtr;
    /**
     * Fixed by init. Each write(root) exports exactly the first numFields vectors of the root.
     */
    private int numFields;
    private long recordWritten = 0;
    /**
     * Only write(Pointer) adds to this, so it stays zero when only batches are written.
     */
    private long dataSize = 0;
    private boolean isOpen;
    private final String compressionCodec;

    public NativeParquetArrowWriter(BufferAllocator allocator, HoodieNativeLib hoodieNativeLib, String compressionCodec) {
        this.allocator = allocator;
        this.hoodieNativeLib = hoodieNativeLib;
        this.compressionCodec = compressionCodec;
    }

    /**
     * A second init on an open writer is rejected, and complex schemas are refused before any
     * native call. isOpen becomes true only if init_writer returns without throwing.
     */
    protected void init(Pointer executionContextPointer, String filePath, Schema schema) {
        validate(!this.isOpen, "Already open");
        boolean isSchemaComplex = AvroSchemaConverter.isSchemaComplex(schema);
        if (isSchemaComplex) {
            throw new UnsupportedOperationException("Unsupported schema: " + schema);
        }

        this.numFields = schema.getFields().size();

        List<ArrowSchema> schemaAllocators = new ArrayList<>(numFields);
        long[] schemaPtrs = new long[numFields];
        try {
            preparePointers(schema, schemaAllocators, schemaPtrs);
            this.writerPtr =
                    this.hoodieNativeLib.init_writer(
                            executionContextPointer, filePath, schemaPtrs, numFields, this.compressionCodec);
            this.isOpen = true;
        } finally {
            // The exported schema structs are closed whether init_writer returns or throws, so
            // they live only for the duration of that call.
            CloseUtil.closeSchemas(schemaAllocators);
        }
    }

    public void initHdfs(String hdfsUrl, String filePath, Schema schema) {
        Pointer executionContextPointer =
                NativeExecutionContextFactory.getInstance().buildExecutionContextWithHdfs(hdfsUrl);
        init(executionContextPointer, filePath, schema);
    }

    public void initLocal(String filePath, Schema schema) {
        Pointer executionContextPointer =
                NativeExecutionContextFactory.getInstance().buildExecutionContextWithLocal();
        init(executionContextPointer, filePath, schema);
    }

    public void initObs(String endpoint, String ak, String sk, String sessionToken, String bucketName, String filePath, Schema schema) {
        Pointer executionContextPointer =
                NativeExecutionContextFactory.getInstance().buildExecutionContextWithObs(endpoint, ak, sk, sessionToken, bucketName);
        init(executionContextPointer, filePath, schema);
    }

    /**
     * Exports one ArrowSchema per field, with no dictionary provider, and keeps it in the list so
     * the caller's finally can close it. For example, a schema with three fields yields three
     * addresses in field order.
     */
    private void preparePointers(
            Schema schema, List<ArrowSchema> schemaAllocators, long[] schemaPtrs) {
        for (int i = 0; i < this.numFields; i++) {
            Field field = schema.getFields().get(i);
            ArrowSchema arrowSchema = ArrowSchema.allocateNew(this.allocator);
            Data.exportField(this.allocator, field, null, arrowSchema);
            schemaPtrs[i] = arrowSchema.memoryAddress();
            schemaAllocators.add(arrowSchema);
        }
    }

    private void validate(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * The root is closed in finally, so the caller gives up the batch even when the native write
     * fails. recordWritten grows only after write_batch_multicol returns; a 1000-row batch adds
     * 1000.
     */
    public void write(VectorSchemaRoot root) {
        validate(this.isOpen, "Not open");

        List<ArrowArray> arrayAllocators = new ArrayList<>(numFields);
        long[] arrayPtrs = new long[numFields];

        try {
            for (int i = 0; i < this.numFields; i++) {
                FieldVector vector = root.getVector(i);
                ArrowArray arrowArray = ArrowArray.allocateNew(this.allocator);
                Data.exportVector(this.allocator, vector, null, arrowArray);
                arrayAllocators.add(arrowArray);
                arrayPtrs[i] = arrowArray.memoryAddress();
            }
            this.hoodieNativeLib.write_batch_multicol(this.writerPtr, arrayPtrs, this.numFields);
            this.recordWritten += root.getRowCount();
        } finally {
            CloseUtil.closeArrays(arrayAllocators);
            root.close();
        }
    }

    public void write(Pointer mergeIteratorPointer) {
        validate(this.isOpen, "Not open");

        // Filled by the native side: [0] records written, [1] data size
        long[] statsArray = new long[2];

        try {
            this.hoodieNativeLib.write_merge_iterator(this.writerPtr, mergeIteratorPointer, statsArray);
            recordWritten += statsArray[0];
            dataSize += statsArray[1];
        } catch (Exception e) {
            // This must run before finally clears writerPtr, or destroy_writer would receive null.
            tryDestroy();
            throw new HoodieNativeIOException(e.getMessage(), e);
        } finally {
            // Runs on success and on failure, so a later close() is a no-op and the writer cannot
            // be written again.
            this.isOpen = false;
            this.writerPtr = null;
        }
    }

    public long getRecordWritten() {
        return recordWritten;
    }

    public long getDataSize() {
        return dataSize;
    }

    private void tryDestroy() {
        try {
            this.hoodieNativeLib.destroy_writer(this.writerPtr);
        } catch (Exception ex) {
            // If destroying fails, this exception replaces whichever one the caller was about to
            // throw.
            throw new HoodieNativeException(ex.getMessage(), ex);
        }
    }

    @Override
    public void close() {
        // This returns immediately for a writer that was never initialized, was already closed, or
        // was finished by write(Pointer).
        if (!this.isOpen) {
            return;
        }
        // isOpen is cleared before the native call, so a second close returns early even if
        // close_writer throws.
        this.isOpen = false;
        try {
            this.hoodieNativeLib.close_writer(this.writerPtr);
        } catch (Exception e) {
            // The native writer is destroyed on both paths. If destroying fails, that exception
            // propagates instead of the wrapped close error.
            tryDestroy();
            throw new HoodieNativeException(e.getMessage(), e);
        }
        tryDestroy();
        this.writerPtr = null;
    }
}
