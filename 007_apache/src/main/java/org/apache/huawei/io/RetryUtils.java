/*
 * Picks a free path for a temporary copy of a data file in a .tmp directory next to it, reusing
 * that directory when the file already sits in one. While the candidate exists, the third dash
 * part of the file name's write token is replaced with a random number below RANDOM_RANGE.
 */
package org.apache.huawei.io;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.exception.HoodieIOException;
import org.apache.hudi.storage.StoragePath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryUtils {
  private static final Logger LOG = LoggerFactory.getLogger(RetryUtils.class);
  public static int RANDOM_RANGE = 10000;
  public static int RETRY_TIMES = 3;

  public static StoragePath tryCreateTmpFilePath(HoodieTableMetaClient metaClient, StoragePath originPath) {
    boolean alreadyTmpPath = ".tmp".equals(originPath.getParent().getName());
    StoragePath newPath;
    if (alreadyTmpPath) {
      newPath = new StoragePath(originPath.getParent().getParent().toString() + "/" + ".tmp",
          originPath.getName());
    } else {
      newPath = new StoragePath(originPath.getParent().toString() + "/" + ".tmp",
          originPath.getName());
    }
    int retry = 0;
    try {
      while (metaClient.getStorage().exists(newPath)) {

        // The check runs before each new name, so up to RETRY_TIMES plus one random names are
        // tried before this throws; that is four names with the default of 3.
        if (retry > RETRY_TIMES) {
          throw new HoodieException("Cannot create tmp file path after retry " + RETRY_TIMES + " times");
        }
        String fileName = newPath.getName();
        String[] splits = fileName.split("_");
        // file name layout: <fileId>_<a>-<b>-<c>_<instantTime>.<ext>; the third write token part is replaced
        String[] writeTokens = splits[1].split("-");
        // Example: f1_1-0-1_100.parquet can become f1_1-0-42_100.parquet. A name with fewer
        // underscore or dash parts fails with an index error.
        writeTokens[2] = String.valueOf(new Random().nextInt(RANDOM_RANGE));
        splits[1] = Arrays.stream(writeTokens).collect(Collectors.joining("-"));
        String newName = Arrays.stream(splits).collect(Collectors.joining("_"));
        String tmpDir = alreadyTmpPath ? "" : "/.tmp";
        newPath = new StoragePath(originPath.getParent().toString() + tmpDir, newName);
        retry++;
      }
      return newPath;
    } catch (IOException ioException) {
      LOG.error("cannot create tmp file path", ioException);
      throw new HoodieIOException("failed to create new tmp file", ioException);
    }
  }
}
