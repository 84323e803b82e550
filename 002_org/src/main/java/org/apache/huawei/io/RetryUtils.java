/*
 * Picks a path for a file inside a ".tmp" directory and, while storage already holds a file at
 * that path, rewrites one token of the file name with a random number until the path is free or
 * the retries run out.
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
  /**
   * nextInt uses this as its exclusive upper bound, so the substituted token is between 0 and
   * 9999.
   */
  public static int RANDOM_RANGE = 10000;
  public static int RETRY_TIMES = 3;

  public static StoragePath tryCreateTmpFilePath(HoodieTableMetaClient metaClient, StoragePath originPath) {
    StoragePath newPath;
    // If the file already sits in a ".tmp" directory, that same directory is reused rather than
    // nesting another ".tmp" inside it.
    if (".tmp".equals(originPath.getParent().getName())) {
      newPath = new StoragePath(originPath.getParent().getParent().toUri() + "/" + ".tmp",
          originPath.getName());
    } else {
      newPath = new StoragePath(originPath.getParent().toUri() + "/" + ".tmp",
          originPath.getName());
    }

    try {
      int retry = 0;
      while (metaClient.getStorage().exists(newPath)) {
        // The check runs before each rename and retry starts at 0, so up to four renamed
        // candidates are tried before this throws.
        if (retry > RETRY_TIMES) {
          throw new HoodieException("cannot create tmp file path after retry 3 times");
        }
        String fileName = newPath.getName();
        String[] splits = fileName.split("_");
        // The name must have at least one "_" and its second segment at least three "-" tokens,
        // otherwise the indexing fails. For example "a_1-2-3_b" becomes "a_1-2-57_b" when the
        // random value is 57.
        String[] writeTokens = splits[1].split("-");
        writeTokens[2] = String.valueOf(new Random().nextInt(RANDOM_RANGE));
        splits[1] = Arrays.stream(writeTokens).collect(Collectors.joining("-"));
        String newName = Arrays.stream(splits).collect(Collectors.joining("_"));
        // Stay in the tmp directory chosen above.
        newPath = new StoragePath(newPath.getParent().toUri().toString(), newName);
        retry++;
      }
    } catch (IOException ioException) {
      LOG.error("cannot create tmp file path", ioException);
      throw new HoodieIOException("failed to create new tmp file", ioException);
    }
    return newPath;
  }
}
