package org.apache.hw;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hudi.common.util.io.ByteBufferBackedInputStream;
import org.apache.parquet.hadoop.util.HadoopStreams;
import org.apache.parquet.io.DelegatingSeekableInputStream;
import org.apache.parquet.io.InputFile;
import org.apache.parquet.io.SeekableInputStream;

/**
 * Parquet input backed by a Hadoop FileSystem; the status is captured once, so length and path
 * never refresh after construction.
 */
public class HoodieInputFile implements InputFile {
  private final FileSystem fs;
  private final FileStatus stat;
  private final Configuration conf;

  /**
   * Opens the given {@link Path} as a {@link InputFile}.
   *
   * @param path the {@link Path} to open
   * @param conf the {@link Configuration} for the {@link FileSystem}
   * @return an Input file
   * @throws IOException if the {@link FileSystem} method throws an IOException
   */
  public static HoodieInputFile fromPath(Path path, Configuration conf)
      throws IOException {
    FileSystem fs = path.getFileSystem(conf);
    // Resolves the status now, so a missing path fails here rather than at first read.
    return new HoodieInputFile(fs, fs.getFileStatus(path), conf);
  }

  /**
   * Opens the given {@link FileStatus} as a {@link InputFile}.
   *
   * @param stat the {@link FileStatus} to open
   * @param conf the {@link Configuration} for the {@link FileSystem}
   * @return an Input file
   * @throws IOException if the {@link FileSystem} method throws an IOException
   */
  public static HoodieInputFile fromStatus(FileStatus stat, Configuration conf)
      throws IOException {
    FileSystem fs = stat.getPath().getFileSystem(conf);
    return new HoodieInputFile(fs, stat, conf);
  }

  private HoodieInputFile(FileSystem fs, FileStatus stat, Configuration conf) {
    this.fs = fs;
    this.stat = stat;
    this.conf = conf;
  }

  /**
   * @return the Configuration for the underlying FileSystem
   */
  public Configuration getConfiguration() {
    return conf;
  }

  public Path getPath() {
    return stat.getPath();
  }

  public long getLength() {
    return stat.getLen();
  }

  /**
   * Below the size threshold the whole file is read into one heap array and served from memory;
   * the cast to int is only reached for lengths that fit.
   */
  public SeekableInputStream newStream() throws IOException {
    // Files too large for a single byte array are streamed directly; smaller ones are read fully into memory
    if (stat.getLen() >= 2143289343L) {
      // Large files stay on a live Hadoop stream, which the caller must close.
      return HadoopStreams.wrap(fs.open(stat.getPath()));
    }
    byte[] buffer = new byte[(int) stat.getLen()];
    // The source stream is closed right after the full read; the returned stream holds only the
    // buffer.
    try (FSDataInputStream fsDataInputStream = fs.open(stat.getPath())) {
      fsDataInputStream.readFully(buffer, 0, (int) stat.getLen());
    }

    return new DelegatingSeekableInputStream(
        new ByteBufferBackedInputStream(buffer)) {
      // Position and seek go straight to the in-memory stream, so seeks cost no I/O.
      @Override
      public long getPos() {
        return ((ByteBufferBackedInputStream) getStream()).getPosition();
      }

      @Override
      public void seek(long newPos) {
        ((ByteBufferBackedInputStream) getStream())
            .seek(newPos);
      }
    };
  }

  @Override
  public String toString() {
    return stat.getPath().toString();
  }
}
