/*
 * Static helpers over the HBase HFile API that read file-info metadata, build HFile writers and
 * open HFile readers. The two lookup methods both go through getFileInfo, so they see the same map
 * the reader holds. The four writer overloads each build an HFileContext from an optional block
 * size and compression, then pass it to one of two factory methods: one writes into an already
 * open output stream, the other writes to a filesystem path. The reader method must build its
 * HFileInfo before creating the reader, and initialize it with that reader before returning it.
 */
package org.apache.hudi.adapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.CellComparator;
import org.apache.hadoop.hbase.io.FSDataInputStreamWrapper;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileContext;
import org.apache.hadoop.hbase.io.hfile.HFileContextBuilder;
import org.apache.hadoop.hbase.io.hfile.HFileInfo;
import org.apache.hadoop.hbase.io.hfile.ReaderContext;
import org.apache.hadoop.hbase.io.hfile.ReaderContextBuilder;

public class HFileUtils {

  /**
   * Hands back the reader's own file info as a map with no lookup of its own, so both key-lookup
   * helpers below depend on it.
   */
  public static Map<byte[], byte[]> getFileInfo(HFile.Reader reader) throws IOException {
    return reader.getHFileInfo();
  }

  /**
   * Raw-byte lookup; unlike the string variant, the stored value is returned as is, without
   * decoding.
   */
  public static byte[] getFileInfoWithBytes(HFile.Reader reader, byte[] key) throws IOException {
    // Returns null when the key is absent; the file info map orders its byte[] keys by content.
    return getFileInfo(reader).get(key);
  }

  public static String getFileInfoWithStr(HFile.Reader reader, String key) throws IOException {
    // The file info map orders its byte[] keys by content, so a freshly encoded key finds its entry.
    byte[] fileInfoValue = getFileInfo(reader).get(key.getBytes(StandardCharsets.UTF_8));
    // A missing key yields null here, and null is returned for it.
    return fileInfoValue == null ? null : new String(fileInfoValue, StandardCharsets.UTF_8);
  }

  /**
   * Sets only the block size; compression and every other context setting stay at the builder's
   * defaults.
   */
  public static HFile.Writer createHFileWriter(Configuration conf, CacheConfig cacheConf, FSDataOutputStream fout,
                                               CellComparator comparator, int blockSize) throws IOException {
    HFileContext context = new HFileContextBuilder().withBlockSize(blockSize).build();
    return createHFileWriterWithStream(conf, cacheConf, fout, comparator, context);
  }

  /**
   * Same as the stream overload above, but also sets the compression algorithm the writer applies
   * to blocks.
   */
  public static HFile.Writer createHFileWriter(Configuration conf, CacheConfig cacheConf, FSDataOutputStream fout,
                                               CellComparator comparator, int blockSize,
                                               Compression.Algorithm compression) throws IOException {
    HFileContext context = new HFileContextBuilder()
        .withBlockSize(blockSize)
        .withCompression(compression)
        .build();
    return createHFileWriterWithStream(conf, cacheConf, fout, comparator, context);
  }

  /**
   * Path overload with an empty context, so block size and compression both come from the
   * builder's defaults.
   */
  public static HFile.Writer createHFileWriter(Configuration conf, CacheConfig cacheConf, FileSystem fs, Path path,
                                               CellComparator comparator) throws IOException {
    HFileContext context = new HFileContextBuilder().build();
    return createHFileWriterWithPath(conf, cacheConf, fs, path, comparator, context);
  }

  public static HFile.Writer createHFileWriter(Configuration conf, CacheConfig cacheConf, FileSystem fs, Path path,
                                               CellComparator comparator, int blockSize,
                                               Compression.Algorithm compression) throws IOException {
    HFileContext context = new HFileContextBuilder()
        .withBlockSize(blockSize)
        .withCompression(compression)
        .build();
    return createHFileWriterWithPath(conf, cacheConf, fs, path, comparator, context);
  }

  /**
   * Builds a new context from the given one and adds the comparator, so callers never set the
   * comparator on the context they pass in.
   */
  public static HFile.Writer createHFileWriterWithStream(Configuration conf, CacheConfig cacheConf,
                                                         FSDataOutputStream fout, CellComparator comparator, HFileContext context) throws IOException {
    return HFile.getWriterFactory(conf, cacheConf)
        .withOutputStream(fout)
        .withFileContext(new HFileContextBuilder(context).withCellComparator(comparator).build())
        .create();
  }

  /**
   * Same context handling as the stream variant, but the writer targets the file at path on fs
   * instead of an existing stream.
   */
  public static HFile.Writer createHFileWriterWithPath(Configuration conf, CacheConfig cacheConf, FileSystem fs,
                                                       Path path, CellComparator comparator, HFileContext context) throws IOException {
    return HFile.getWriterFactory(conf, cacheConf)
        .withPath(fs, path)
        .withFileContext(new HFileContextBuilder(context).withCellComparator(comparator).build())
        .create();
  }

  public static org.apache.hadoop.hbase.io.hfile.HFile.Reader createHFileReader(FileSystem fs, Path path,
                                                                                FSDataInputStreamWrapper fsdis, long size, CacheConfig cacheConf, boolean primaryReplicaReader,
                                                                                Configuration conf) throws IOException {
    // The context bundles every input the reader needs: path, stream wrapper, byte size,
    // filesystem and the primary-replica flag.
    ReaderContext context = new ReaderContextBuilder().withFilePath(path).withInputStreamWrapper(fsdis)
        .withFileSize(size).withFileSystem(fs).withPrimaryReplicaReader(primaryReplicaReader).build();
    HFileInfo fileInfo = new HFileInfo(context, conf);
    HFile.Reader reader = HFile.createReader(context, fileInfo, cacheConf, conf);
    // initMetaAndIndex takes the reader as its argument, so it can only run after createReader; it
    // runs before return so the reader is handed out with its file info set up.
    fileInfo.initMetaAndIndex(reader);
    return reader;
  }

}
