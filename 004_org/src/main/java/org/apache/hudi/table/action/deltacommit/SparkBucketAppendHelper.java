/*
 * Keeps one open BucketAppendHandle per partition path and bucket id for a single writer, so
 * records routed to the same bucket reuse one handle, then closes every still-open handle together
 * and gathers their write statuses. Callers get handles through getBucketAppendCreateHandle while
 * writing and call close once at the end; close empties the cache, so a later lookup builds fresh
 * handles.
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
   * Keyed by partition path, then bucket id; filled only by getBucketAppendCreateHandle and
   * emptied only by close.
   */
  private Map<String, Map<Integer, BucketAppendHandle>> bucketHandles =  new HashMap<>();
  private List<Future<List<WriteStatus>>> futures = new ArrayList<>();
  private final String instantTime;
  protected final HoodieWriteConfig config;
  private final HoodieTable hoodieTable;
  private TaskContextSupplier taskContextSupplier;

  public SparkBucketAppendHelper(HoodieTable hoodieTable, String instantTime, TaskContextSupplier taskContextSupplier,
                                 HoodieWriteConfig config) {
    this.hoodieTable = hoodieTable;
    this.instantTime = instantTime;
    this.taskContextSupplier = taskContextSupplier;
    this.config = config;
  }

  public BucketAppendHandle getBucketAppendCreateHandle(String partitionPath, int bucketId, String fileId, Option<FileSlice> latestFileSlice) throws IOException {
    Map<Integer, BucketAppendHandle> bucketHandleMap = bucketHandles.getOrDefault(partitionPath, new HashMap<>());
    // The cache is keyed by bucket id alone, so a repeat call for the same path and bucket returns
    // the first handle even if fileId or latestFileSlice differ, and it may return a handle the
    // caller has already closed.
    if (!bucketHandleMap.isEmpty() && bucketHandleMap.containsKey(bucketId)) {
      return bucketHandleMap.get(bucketId);
    }
    // The handle starts with an empty record iterator; records are pushed into it later through
    // writeRecord.
    BucketAppendHandle appendHandle = new BucketAppendHandle(config, instantTime, hoodieTable, partitionPath, fileId, Collections.emptyIterator(),
        taskContextSupplier, latestFileSlice);
    bucketHandleMap.put(bucketId, appendHandle);
    // Needed because getOrDefault hands back a new, unstored map for a path seen for the first
    // time.
    bucketHandles.put(partitionPath, bucketHandleMap);
    return appendHandle;
  }

  public Iterator<WriteStatus> close() {
    List<WriteStatus> writeStatusList = new ArrayList<>();
    for (Map<Integer, BucketAppendHandle> entry : bucketHandles.values()) {
      for (BucketAppendHandle rowCreateHandle : entry.values()) {
        // Handles the caller closed itself are skipped, so their statuses are not collected twice.
        if (!rowCreateHandle.isClosed()) {
          rowCreateHandle.close().forEach(f -> writeStatusList.add((WriteStatus) f));
        }
      }
      entry.clear();
    }
    bucketHandles.clear();
    return writeStatusList.iterator();
  }

}
