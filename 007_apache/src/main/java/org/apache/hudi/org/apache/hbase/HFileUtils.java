/*
 * Static helpers around HFile: they build writers, open readers and fetch file-info entries. Each
 * createHFileWriter overload fills an HFileContext from the comparator and, where given, block
 * size and compression. It then passes that context to either the stream-based or the path-based
 * factory method. Reading builds a stream-type ReaderContext first, then an HFileInfo, then the
 * reader, and finally loads meta and index. The file-info getters look up keys in the reader's
 * HFileInfo.
 */
package org.apache.hudi.org.apache.hbase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hudi.org.apache.hadoop.hbase.CellComparator;
import org.apache.hudi.org.apache.hadoop.hbase.io.FSDataInputStreamWrapper;
import org.apache.hudi.org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.HFileContext;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.HFileContextBuilder;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.HFileInfo;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.ReaderContext;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.ReaderContextBuilder;

public class HFileUtils {

  /**
   * Both file-info getters below go through this, so their lookups see the same HFileInfo the
   * reader holds.
   */
  public static HFileInfo getFileInfo(HFile.Reader reader) throws IOException {
    return reader.getHFileInfo();
  }

  /**
   * The key is matched as raw bytes, so it must equal the stored key exactly, with no charset
   * conversion.
   */
  public static byte[] getFileInfoWithBytes(HFile.Reader reader,
      byte[] key) throws IOException {
    HFileInfo fileInfo = getFileInfo(reader);
    return fileInfo.get(key);
  }

  public static String getFileInfoWithStr(HFile.Reader reader,
      String key) throws IOException {
    HFileInfo fileInfo = getFileInfo(reader);
    byte[] fileInfoValue = fileInfo.get(key.getBytes(StandardCharsets.UTF_8));
    // Both the key and the value are treated as UTF-8. A missing key yields null here, and null is
    // returned for it.
    return fileInfoValue == null ? null : new String(fileInfoValue, StandardCharsets.UTF_8);
  }

  /**
   * Only block size and comparator are set here; compression and every other context field keep
   * the builder's defaults.
   */
  public static HFile.Writer createHFileWriter(Configuration conf,
      CacheConfig cacheConf,
      FSDataOutputStream fout,
      CellComparator comparator,
      int blockSize) throws IOException {

    HFileContext context = new HFileContextBuilder()
        .withBlockSize(blockSize)
        .withCellComparator(comparator)
        .build();

    return createHFileWriterWithStream(conf, cacheConf, fout, context);
  }

  public static HFile.Writer createHFileWriter(Configuration conf,
      CacheConfig cacheConf,
      FSDataOutputStream fout,
      CellComparator comparator,
      int blockSize,
      Compression.Algorithm compression) throws IOException {

    HFileContext context = new HFileContextBuilder()
        .withBlockSize(blockSize)
        .withCompression(compression)
        .withCellComparator(comparator)
        .build();

    return createHFileWriterWithStream(conf, cacheConf, fout, context);
  }

  /**
   * Only the comparator is set, so block size and compression also come from the builder's
   * defaults.
   */
  public static HFile.Writer createHFileWriter(Configuration conf,
      CacheConfig cacheConf,
      FileSystem fs, Path path,
      CellComparator comparator) throws IOException {

    HFileContext context = new HFileContextBuilder()
        .withCellComparator(comparator)
        .build();

    return createHFileWriterWithPath(conf, cacheConf, fs, path, context);
  }

  public static HFile.Writer createHFileWriter(Configuration conf,
      CacheConfig cacheConf,
      FileSystem fs, Path path,
      CellComparator comparator,
      int blockSize,
      Compression.Algorithm compression) throws IOException {

    HFileContext context = new HFileContextBuilder()
        .withBlockSize(blockSize)
        .withCompression(compression)
        .withCellComparator(comparator)
        .build();

    return createHFileWriterWithPath(conf, cacheConf, fs, path, context);
  }

  /**
   * All stream-based overloads end here. The factory receives the caller's already-open output
   * stream rather than a path.
   */
  public static HFile.Writer createHFileWriterWithStream(Configuration conf,
      CacheConfig cacheConf,
      FSDataOutputStream fout,
      HFileContext context) throws IOException {

    return HFile.getWriterFactory(conf, cacheConf)
        .withOutputStream(fout)
        .withFileContext(context)
        .create();
  }

  /**
   * The factory gets a filesystem and path and opens the output itself, unlike the stream variant,
   * which writes to a stream supplied by the caller.
   */
  public static HFile.Writer createHFileWriterWithPath(Configuration conf,
      CacheConfig cacheConf,
      FileSystem fs, Path path,
      HFileContext context) throws IOException {

    return HFile.getWriterFactory(conf, cacheConf)
        .withPath(fs, path)
        .withFileContext(context)
        .create();
  }

  /**
   * The size is passed through as the file length in the reader context. The reader type is fixed
   * to STREAM whatever the caller's setup.
   */
  public static HFile.Reader createHFileReader(FileSystem fs, Path path,
      FSDataInputStreamWrapper fsdis,
      long size,
      CacheConfig cacheConf,
      boolean primaryReplicaReader,
      Configuration conf) throws IOException {

    ReaderContext context = new ReaderContextBuilder()
        .withFilePath(path)
        .withInputStreamWrapper(fsdis)
        .withFileSize(size)
        .withFileSystem(fs)
        .withPrimaryReplicaReader(primaryReplicaReader)
        .withReaderType(ReaderContext.ReaderType.STREAM)
        .build();

    // The file info must exist before the reader, because createReader takes it as an argument.
    // Its meta and index are filled in only after that call.
    HFileInfo fileInfo = new HFileInfo(context, conf);
    HFile.Reader reader = HFile.createReader(context, fileInfo, cacheConf, conf);
    // Meta and index blocks can only be loaded once the reader exists
    fileInfo.initMetaAndIndex(reader);

    return reader;
  }
}
