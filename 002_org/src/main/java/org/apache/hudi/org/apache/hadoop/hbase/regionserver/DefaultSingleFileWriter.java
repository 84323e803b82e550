/*
 * Sends every appended cell to one store file writer. The writer is made by the factory during
 * init(). writers() exposes it as a one-element list, or as an empty list if no writer exists.
 */
package org.apache.hudi.org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.Collection;

import org.apache.hudi.org.apache.hadoop.hbase.Cell;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.common.collect.ImmutableList;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link AbstractMultiFileWriter} that writes all cells into a single
 * store file writer.
 */
@InterfaceAudience.Private
public class DefaultSingleFileWriter extends AbstractMultiFileWriter {
  private static final Logger LOG = LoggerFactory.getLogger(DefaultSingleFileWriter.class);

  private StoreFileWriter writer = null;

  @Override
  public void init(StoreScanner sourceScanner, WriterFactory factory) {
    super.init(sourceScanner, factory);
    try {
      // When init() runs more than once, the writer made by the first call is kept.
      if (writer == null) {
        writer = writerFactory.createWriter();
      }
    } catch (IOException io) {
      // The exception is logged and not rethrown, so the writer stays null and writers() returns
      // an empty list.
      LOG.error("Failed to create storeFile writer", io);
    }
  }

  @Override
  protected Collection<StoreFileWriter> writers() {
    if (writer != null) {
      return ImmutableList.of(writer);
    } else {
      return ImmutableList.of();
    }
  }

  @Override
  public void append(Cell cell) throws IOException {
    // Cells go straight to the single writer, so init() must have made one before append() is
    // called.
    this.writer.append(cell);
  }
}
