package org.apache.hw.io;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.fs.Path;
import org.apache.parquet.schema.MessageType;

/**
 * The interface of Hoodie Parquet Binary Copier
 */
public interface HoodieFileBinaryCopier {

  /**
   * Binary copy files
   *
   * @param inputFiles  input files
   * @param outputFiles output files
   * @param schema      schema of copied data
   * @param meta        metadata of output files
   * @return rewritten record numbers
   * @throws IOException if meeting exception in binary copy
   */
  long binaryCopy(List<Path> inputFiles, List<Path> outputFiles, MessageType schema, Properties meta) throws IOException;

  /**
   * Close file copier
   */
  void close() throws IOException;
}
