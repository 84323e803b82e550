/*
 * Minimal writer contract: write objects, report the written record count and data size, then
 * close.
 */
package org.apache.hudi.io.hadoop;

import java.io.IOException;

public interface ParquetWriter<T> {

  long getDataSize();

  void write(T object) throws IOException;

  long getWrittenRecordCount();

  void close() throws IOException;

}
