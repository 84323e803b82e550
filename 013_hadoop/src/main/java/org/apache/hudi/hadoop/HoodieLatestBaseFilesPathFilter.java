/*
 * Adapts a read-only table path filter to the storage path filter interface, either wrapping a
 * caller-built instance or building one, and forwards each accept call to it.
 */
package org.apache.hudi.hadoop;

import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.table.timeline.HoodieTimeline;
import org.apache.hudi.storage.StorageConfiguration;
import org.apache.hudi.storage.StoragePath;
import org.apache.hudi.storage.StoragePathFilter;

/**
 * Path filter that delegates to a {@link HoodieROTablePathFilter} to accept only latest base file paths.
 */
public class HoodieLatestBaseFilesPathFilter implements StoragePathFilter {
  /**
   * Set by either constructor and never reassigned here.
   */
  private HoodieROTablePathFilter roTablePathFilter;

  public HoodieLatestBaseFilesPathFilter(HoodieROTablePathFilter roTablePathFilter) {
    this.roTablePathFilter = roTablePathFilter;
  }

  /**
   * Builds a fresh delegate from these arguments instead of sharing one with the caller.
   */
  public HoodieLatestBaseFilesPathFilter(StorageConfiguration conf, HoodieTableMetaClient metaClient, HoodieTimeline completedTimeline) {
    this.roTablePathFilter = new HoodieROTablePathFilter(conf, metaClient, completedTimeline);
  }

  @Override
  public boolean accept(StoragePath path) {
    // Returns exactly the delegate's answer for the same path.
    return roTablePathFilter.accept(path);
  }
}
