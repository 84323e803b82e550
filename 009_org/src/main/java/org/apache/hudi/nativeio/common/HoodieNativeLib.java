/*
 * Declares native functions that jnr-ffi binds by name, so each method name must match an exported
 * symbol. Opaque Pointer handles flow between calls: a context builder yields an execution context
 * for local, HDFS or OBS storage, and writers and merge iterators use it. A merge-iterator builder
 * is configured with the with_ and merge_with_ calls before build_merge_iterator.
 */
package org.apache.hudi.nativeio.common;

import javax.annotation.Nullable;

import jnr.ffi.Pointer;
import jnr.ffi.annotations.LongLong;
import jnr.ffi.annotations.Out;
import jnr.ffi.byref.IntByReference;

public interface HoodieNativeLib {
  Pointer create_execution_context_builder(long nativeBufferSize, long vcores);

  void destroy_execution_context(Pointer contextModifierPointer, Pointer contextPointer);

  Pointer build_execution_context_with_local(Pointer contextModifierPointer);

  /**
   * The user argument is nullable, so null may be passed for it.
   */
  Pointer build_execution_context_with_hdfs(Pointer contextModifierPointer, String url, @Nullable String user);

  Pointer build_execution_context_with_obs(Pointer contextModifierPointer, String endpoint, String ak,
                                                    String sk, String mode, String regionName);

  Pointer init_writer(Pointer contextPointer, String path, long[] schema, int schemaSize, String rowGroupSize);

  void write_batch_multicol(Pointer writerPointer, long[] groupPrimitive, int nul);

  void close_writer(Pointer writerPointer);

  void destroy_writer(Pointer writerPointer);

  Pointer create_merge_iterator_builder();

  void with_precombine_field(Pointer builderPtr, String preCombineField);

  void with_schema(Pointer builderPtr, long[] schema, int orderingVal);

  /**
   * jnr-ffi passes the enum as an integer from its ordinal, so MergeType's constant order is what
   * native code sees.
   */
  void with_merge_type(Pointer builderPtr, MergeType mergeType);

  void with_sequence_group_conf(Pointer builderPtr, String base64Data);

  void with_latest_id_mapping(Pointer builderPtr, String base64Data);

  void merge_with_base_file(Pointer builderPtr, long value, String filePath, String partitionName);

  void merge_with_log_block(Pointer builderPtr, long value, String filePath, long startPos,
                                      long totalSize, boolean isAllColumnsArePartColumns, String filePartitionName);

  void merge_with_delete_block(Pointer builderPtr, long value, long[] longs, long[] longs2);

  Pointer build_merge_iterator(Pointer builderPtr, Pointer contextPtr);

  void write_merge_iterator(Pointer builderPtr, Pointer batchSize, @Out long[] pointer);

  void close_merger_iterator_builder(Pointer builderPtr);

  String merger_iterator_next(Pointer ptr, @LongLong long val, @Out IntByReference int1);

  String close_merger_iterator(Pointer iterPtr);
}
