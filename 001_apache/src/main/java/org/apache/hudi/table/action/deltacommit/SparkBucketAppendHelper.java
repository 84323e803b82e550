/*
 * Caches one BucketAppendHandle per partition path and bucket id for a single instant, so repeated
 * requests for the same bucket append through the same handle. Handles are created lazily with an
 * empty record iterator and the given file id and latest file slice. close then closes every
 * handle that is still open, gathers their WriteStatus results and empties the cache.
 */
package org.apache.hudi.table.action.deltacommit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.common.engine.TaskContextSupplier;
import org.apache.hudi.common.model.FileSlice;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.io.BucketAppendHandle;
import org.apache.hudi.table.HoodieTable;

public class SparkBucketAppendHelper {
  /**
   * The outer key is the partition path and the inner key is the bucket id; close empties both
   * levels.
   */
  private Map<String, Map<Integer, BucketAppendHandle>> bucketHandles = new HashMap<>();
  private List<Future<List<WriteStatus>>> futures = new ArrayList<>();
  private final String instantTime;
  protected final HoodieWriteConfig config;
  private final HoodieTable hoodieTable;
  private TaskContextSupplier taskContextSupplier;

  public SparkBucketAppendHelper(HoodieTable hoodieTable,
                                 String instantTime,
                                 TaskContextSupplier taskContextSupplier,
                                 HoodieWriteConfig config) {
    this.hoodieTable = hoodieTable;
    this.instantTime = instantTime;
    this.taskContextSupplier = taskContextSupplier;
    this.config = config;
  }

  public BucketAppendHandle getBucketAppendCreateHandle(String partitionPath, int bucketId, String fileId, Option<FileSlice> latestFileSlice) throws IOException {
    // For a partition not yet cached, this yields a new map that is stored only by the put below,
    // once a handle has been created.
    Map<Integer, BucketAppendHandle> bucketHandleMap = bucketHandles.getOrDefault(partitionPath, new HashMap<>());
    if (!bucketHandleMap.isEmpty() && bucketHandleMap.containsKey(bucketId)) {
      // An existing handle is returned as is, and the fileId and latestFileSlice arguments are
      // then ignored.
      return bucketHandleMap.get(bucketId);
    } else {
      BucketAppendHandle appendHandle = new BucketAppendHandle(config, instantTime, hoodieTable,
              partitionPath, fileId, Collections.emptyIterator(), taskContextSupplier, latestFileSlice);
      bucketHandleMap.put(bucketId, appendHandle);
      bucketHandles.put(partitionPath, bucketHandleMap);
      return appendHandle;
    }
  }

  public Iterator<WriteStatus> close() {
    List<WriteStatus> writeStatusList = new ArrayList<>();
    for (Map<Integer, BucketAppendHandle> entry : bucketHandles.values()) {
      for (BucketAppendHandle rowCreateHandle : entry.values()) {
        // Handles that are already closed are skipped; each status returned by close is cast to
        // WriteStatus.
        if (!rowCreateHandle.isClosed()) {
          rowCreateHandle.close().forEach(f -> writeStatusList.add((WriteStatus) f));
        }
      }
      entry.clear();
    }

    // After clearing, a later getBucketAppendCreateHandle call builds new handles instead of
    // returning closed ones.
    bucketHandles.clear();
    return writeStatusList.iterator();
  }
}
