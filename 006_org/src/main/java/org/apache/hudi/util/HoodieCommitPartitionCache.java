/*
 * Holds a single process-wide cache of TableCommitCacheEntity objects keyed by string, which is
 * created on the first request.
 */
package org.apache.hudi.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import org.apache.hudi.common.model.TableCommitCacheEntity;

public class HoodieCommitPartitionCache {
  private static Cache<String, TableCommitCacheEntity> partitionCache;

  /**
   * Synchronized so that concurrent first calls build only one cache. No size limit or expiry is
   * set, so entries stay until removed. The loader makes an empty entity for a missing key,
   * although the field is typed as plain Cache.
   */
  public synchronized static Cache<String, TableCommitCacheEntity> getCommitPartitionCache() {
    if (partitionCache == null) {
      partitionCache = CacheBuilder.newBuilder()
          .build(new CacheLoader<String, TableCommitCacheEntity>() {
            @Override
            public TableCommitCacheEntity load(String key) throws Exception {
              return new TableCommitCacheEntity();
            }
          });
    }
    return partitionCache;
  }


  public static final String INIT_START_TIMESTAMP = "000";

}
