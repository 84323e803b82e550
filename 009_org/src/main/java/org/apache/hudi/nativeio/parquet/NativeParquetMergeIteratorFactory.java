/*
 * Configures and builds a native merge iterator through a native builder handle. Exactly one of
 * setLocal, setHdfs or setObs must come first: it ensures the shared execution context exists and
 * creates the builder. After that, the with methods set the precombine field, schema, merge type
 * and group settings, and setBaseFile, setLogBlock and setDeleteBlock register inputs under ids
 * chosen by the caller. buildMergeIterator pairs the builder with the shared execution context and
 * returns a native iterator pointer of the kind that NativeMergeIterator and
 * NativeParquetArrowWriter.write(Pointer) take. Arrow schemas and arrays cross over as arrays of C
 * data struct addresses, which are closed as soon as each native call returns.
 */
package org.apache.hudi.nativeio.parquet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jnr.ffi.Pointer;

import org.apache.arrow.c.ArrowArray;
import org.apache.arrow.c.ArrowSchema;
import org.apache.arrow.c.Data;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.Schema;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import org.apache.hudi.nativeio.arrow.ArrowMemoryBufferHolder;
import org.apache.hudi.nativeio.common.HoodieNativeLib;
import org.apache.hudi.nativeio.common.JnrLoader;
import org.apache.hudi.nativeio.common.MergeType;
import org.apache.hudi.nativeio.exception.HoodieNativeException;
import org.apache.hudi.nativeio.schema.AvroSchemaConverter;
import org.apache.hudi.nativeio.util.CloseUtil;

public class NativeParquetMergeIteratorFactory implements AutoCloseable {

  /**
   * Its allocator is used for every schema and array exported to the native side.
   */
  public final ArrowMemoryBufferHolder bufferHolder;
  private final HoodieNativeLib hoodieNativeLib = JnrLoader.get();
  /**
   * Null until one of the set methods runs. Every other method checks it, and a second set call is
   * rejected.
   */
  private Pointer builder;
  /**
   * Set only by withSchema. getSchema returns null if the builder exists but withSchema has not
   * run yet.
   */
  private Schema schema;

  public NativeParquetMergeIteratorFactory() {
    this.bufferHolder = ArrowMemoryBufferHolder.getInstance();
  }

  public Schema getSchema() {
    checkBuilderIsSet();
    return schema;
  }

  public void setLocal() {
    checkBuilderIsNotSet();
    // The context is built before the builder is created. If building the context throws, builder
    // stays null and a set method can be called again.
    NativeExecutionContextFactory.getInstance().buildExecutionContextWithLocal();
    builder = hoodieNativeLib.create_merge_iterator_builder();
  }

  public void setHdfs(String endpoint) {
    checkBuilderIsNotSet();
    NativeExecutionContextFactory.getInstance().buildExecutionContextWithHdfs(endpoint);
    builder = hoodieNativeLib.create_merge_iterator_builder();
  }

  public void setObs(String endpoint, String ak, String sk, String sessionToken, String bucketName) {
    checkBuilderIsNotSet();
    NativeExecutionContextFactory.getInstance().buildExecutionContextWithObs(endpoint, ak, sk, sessionToken, bucketName);
    builder = hoodieNativeLib.create_merge_iterator_builder();
  }

  public void withPrecombineField(String precombineField) {
    checkBuilderIsSet();
    hoodieNativeLib.with_precombine_field(builder, precombineField);
  }

  public void withSchema(org.apache.avro.Schema schema) {
    checkBuilderIsSet();
    Schema arrowSchema = AvroSchemaConverter.convert(schema, null);
    // The converted schema is stored before the native call, so it is kept even if with_schema
    // throws.
    this.schema = arrowSchema;
    int numColumns = arrowSchema.getFields().size();
    long[] schemaPtrs = new long[numColumns];
    List<ArrowSchema> schemaAllocators = new ArrayList<>(numColumns);
    try {
      prepareSchemaPointers(arrowSchema, schemaAllocators, schemaPtrs);
      hoodieNativeLib.with_schema(builder, schemaPtrs, numColumns);
    } finally {
      CloseUtil.closeSchemas(schemaAllocators);
    }
  }

  /**
   * This mirrors the writer's field-by-field export: each field becomes one ArrowSchema whose
   * address lands at the same index in schemaPtrs.
   */
  private void prepareSchemaPointers(
      Schema schema, List<ArrowSchema> schemaAllocators, long[] schemaPtrs) {
    for (int i = 0; i < schema.getFields().size(); i++) {
      Field field = schema.getFields().get(i);
      ArrowSchema arrowSchema = ArrowSchema.allocateNew(bufferHolder.getAllocator());
      Data.exportField(bufferHolder.getAllocator(), field, null, arrowSchema);
      schemaPtrs[i] = arrowSchema.memoryAddress();
      schemaAllocators.add(arrowSchema);
    }
  }

  public void withMergeType(MergeType mergeType) {
    checkBuilderIsSet();
    hoodieNativeLib.with_merge_type(builder, mergeType);
  }

  public void withSequenceGroupConf(String sequenceGroupConf) {
    checkBuilderIsSet();
    hoodieNativeLib.with_sequence_group_conf(builder, sequenceGroupConf);
  }

  public void withLatestIdMapping(String sequenceGroupConf) {
    checkBuilderIsSet();
    hoodieNativeLib.with_latest_id_mapping(builder, sequenceGroupConf);
  }

  public void setBaseFile(long id, String baseFilePath, Map<String, Integer> baseFileMapping) {
    checkBuilderIsSet();
    hoodieNativeLib.merge_with_base_file(
        builder, id, baseFilePath, getMappingJson(baseFileMapping));
  }

  public void setLogBlock(
      long id,
      String logFilePath,
      long offset,
      long length,
      Map<String, Integer> logBlockMapping) {
    checkBuilderIsSet();
    hoodieNativeLib.merge_with_log_block(
        builder, id, logFilePath, offset, length, false, getMappingJson(logBlockMapping));
  }

  private String getMappingJson(Map<String, Integer> mapping) {
    // A new mapper is created per call. A mapping such as a→0 becomes a pretty-printed JSON object
    // with key "a" and value 0, and a null map becomes the text null.
    ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
    try {
      return ow.writeValueAsString(mapping);
    } catch (JsonProcessingException e) {
      throw new RuntimeException("Unable to parse schema field mapping", e);
    }
  }

  /**
   * Exports each vector as an ArrowArray and each field as an ArrowSchema, giving two pointer
   * arrays of equal length in the same field order. In finally, the structs are closed and the
   * root is closed, so the caller gives up the root.
   */
  public void setDeleteBlock(long id, VectorSchemaRoot root) {
    checkBuilderIsSet();
    int numFields = root.getFieldVectors().size();
    List<ArrowArray> arrayAllocators = new ArrayList<>(numFields);
    long[] schemaPtrs = new long[numFields];
    List<ArrowSchema> schemaAllocators = new ArrayList<>(numFields);
    long[] arrayPtrs = new long[numFields];

    try {
      for (int i = 0; i < numFields; i++) {
        FieldVector vector = root.getVector(i);
        ArrowArray arrowArray = ArrowArray.allocateNew(bufferHolder.getAllocator());
        Data.exportVector(bufferHolder.getAllocator(), vector, null, arrowArray);
        arrayAllocators.add(arrowArray);
        arrayPtrs[i] = arrowArray.memoryAddress();
      }

      prepareSchemaPointers(root.getSchema(), schemaAllocators, schemaPtrs);
      hoodieNativeLib.merge_with_delete_block(builder, id, arrayPtrs, schemaPtrs);
    } finally {
      CloseUtil.closeArrays(arrayAllocators);
      CloseUtil.closeSchemas(schemaAllocators);
      root.close();
    }
  }

  /**
   * getExecutionContext throws if no context exists. The set method that created the builder has
   * already built one.
   */
  public Pointer buildMergeIterator() {
    checkBuilderIsSet();
    Pointer executionContextPointer =
        NativeExecutionContextFactory.getInstance().getExecutionContext();
    return hoodieNativeLib.build_merge_iterator(builder, executionContextPointer);
  }

  @Override
  public void close() throws Exception {
    // Closing a factory whose builder was never created throws instead of doing nothing.
    checkBuilderIsSet();
    hoodieNativeLib.close_merger_iterator_builder(builder);
  }

  public ArrowMemoryBufferHolder getBufferHolder() {
    return bufferHolder;
  }

  private void checkBuilderIsSet() {
    if (builder == null) {
      throw new HoodieNativeException(
          "Merge iterator builder not initialized. Call methods for initialize builder first.");
    }
  }

  private void checkBuilderIsNotSet() {
    if (builder != null) {
      throw new HoodieNativeException("Native Merge iterator builder already initialized.");
    }
  }
}
