/*
 * Reads Hudi log files up to a given instant and sorts their blocks into Parquet data blocks and
 * delete blocks for a caller to process. getLogBlocks runs the scanner, drains the blocks it
 * collected and numbers them in the order they are taken, and getInlinePathPair turns each Parquet
 * block's location into an inline path string plus its size. Both kinds of block land in one
 * BlockPair and share a single running index, so their relative order stays known across the two
 * lists.
 */
package org.apache.hw.sort.util;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.table.log.HoodieLsmLogRecordScanner;
import org.apache.hudi.common.table.log.block.HoodieDeleteBlock;
import org.apache.hudi.common.table.log.block.HoodieLogBlock;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieCompactionException;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.storage.inline.InLineFSUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkLogReaderUtils {

  private static final Logger LOG = LoggerFactory.getLogger(SparkLogReaderUtils.class);
  static public BlockPair getLogBlocks(HoodieTableMetaClient metaClient, HoodieWriteConfig wc, List<String> logFiles, String maxInstantTime) {
    BlockPair res = new BlockPair();
    long startScanTime = System.currentTimeMillis();
    HoodieLsmLogRecordScanner scanner = HoodieLsmLogRecordScanner.newBuilder()
        .withStorage(metaClient.getStorage())
        .withBasePath(metaClient.getBasePath())
        .withTableMetaClient(metaClient)
        .withLogFilePaths(logFiles)
        .withLatestInstantTime(maxInstantTime)
        .withReverseReader(false)
        .withBufferSize(wc.getMaxDFSStreamBufferSize())
        .build();

    // The scan has to run first, because the block deque read on the next line comes from this
    // scanner.
    scanner.scanInternal(Option.empty(), true);

    Deque<HoodieLogBlock> logBlocks = scanner.getCurrentInstantLogBlocks();
    int index = 0;
    while (!logBlocks.isEmpty()) {
      // Blocks are taken from the tail, so the last block in the deque gets index 1; for a deque
      // [A, B, C], C is 1, B is 2 and A is 3.
      HoodieLogBlock dataBlock = logBlocks.pollLast();
      index++;
      switch (dataBlock.getBlockType()) {
        case PARQUET_DATA_BLOCK:
          if (dataBlock.getBlockContentLocation().isEmpty()) {
            throw new HoodieCompactionException("Parquet data block is empty.");
          }
          res.parquetBlocks.add(Pair.of(getInlinePathPair(dataBlock.getBlockContentLocation().get()), index));
          break;
        case DELETE_BLOCK:
          if (dataBlock.getBlockContentLocation().isEmpty()) {
            throw new HoodieCompactionException("Parquet delete data block is empty.");
          }
          res.deleteBlocks.add(Pair.of((HoodieDeleteBlock)dataBlock, index));
          break;
        case CORRUPT_BLOCK:
          // Any corrupt block aborts the whole call, and nothing collected so far is returned.
          String path = dataBlock.getBlockContentLocation().get().getLogFile().getPath().toString();
          throw new HoodieException("Found a corrupt block which was not rolled back. Path: " + path);
        // Any block type other than Parquet data or delete stops the read with an exception.
        default:
          throw new HoodieException("Unsupported data block type: " + dataBlock.getBlockType());
      }
    }
    LOG.info("scanner cost " + (System.currentTimeMillis() - startScanTime));
    return res;
  }

  private static Pair<String, Long> getInlinePathPair(HoodieLogBlock.HoodieLogBlockContentLocation blockContentLoc) {
    // The inline path names the log file, its URI scheme, the block's byte offset and its length,
    // so the block can be read as a standalone file.
    StoragePath inlineLogFilePath = InLineFSUtils.getInlineFilePath(
        blockContentLoc.getLogFile().getPath(),
        blockContentLoc.getLogFile().getPath().toUri().getScheme(),
        blockContentLoc.getContentPositionInLogFile(),
        blockContentLoc.getBlockSize());
    return Pair.of(inlineLogFilePath.toUri().toString(), blockContentLoc.getBlockSize());
  }

  /**
   * Each entry keeps the index given in getLogBlocks, letting a caller merge the two lists back
   * into one order.
   */
  public static class BlockPair {
    public List<Pair<Pair<String, Long>, Integer>> parquetBlocks;
    public List<Pair<HoodieDeleteBlock, Integer>> deleteBlocks;
    public BlockPair() {
      parquetBlocks = new LinkedList<>();
      deleteBlocks = new LinkedList<>();
    }
  }
}
