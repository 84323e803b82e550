package org.apache.hudi.org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;

import org.apache.hudi.org.apache.hadoop.hbase.Cell;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.common.collect.ImmutableList;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cell sink that writes all the provided cells into a single store file.
 */
@InterfaceAudience.Private
public class DefaultSingleFileWriter extends AbstractMultiFileWriter {
  private static final Logger LOG = LoggerFactory.getLogger(DefaultSingleFileWriter.class);

  // only one writer is used; it may be created later when its initialization is delayed.
  private StoreFileWriter writer = null;

  /**
   * Delegates with delayWriterInit false, so the writer is created right away.
   */
  @Override
  public void init(StoreScanner sourceScanner,
                   org.apache.hudi.org.apache.hadoop.hbase.regionserver.AbstractMultiFileWriter.WriterFactory factory) {
    init(sourceScanner, factory, false);
  }

  @Override
  public void init(StoreScanner sourceScanner,
      org.apache.hudi.org.apache.hadoop.hbase.regionserver.AbstractMultiFileWriter.WriterFactory factory, boolean delayWriterInit) {
    super.init(sourceScanner, factory);
    try {
      // A writer is created at most once. If creation fails, the IOException is only logged and
      // the writer stays null, so a later append throws NullPointerException unless initWriter
      // succeeds first.
      if (!delayWriterInit && writer == null) {
        writer = writerFactory.createWriter();
      }
    } catch (IOException io) {
      LOG.error("Failed to create storeFile writer", io);
    }
  }

  /**
   * Used after init was called with delayWriterInit true. It does nothing if a writer already
   * exists.
   */
  @Override
  public void initWriter() {
    try {
      if (writer == null) {
        writer = writerFactory.createWriter();
      }
    } catch (IOException io) {
      LOG.error("Failed to create storeFile writer", io);
      throw new UncheckedIOException(io);
    }
  }

  @Override
  protected Collection<StoreFileWriter> writers() {
    // Before the writer is created, this returns an empty list, so commit and abort have nothing
    // to act on.
    if (writer != null) {
      return ImmutableList.of(writer);
    } else {
      return ImmutableList.of();
    }
  }

  /**
   * This method will write the passed cell with the single writer.
   * @param cell data need to write to file
   */
  @Override
  public void append(Cell cell) throws IOException {
    writer.append(cell);
  }
}
