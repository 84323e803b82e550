/*
 * Picks a connection-pool data source provider for a configuration by asking each known provider
 * in fixed order, BoneCP first and HikariCP second, whether it supports it. The first that answers
 * yes is returned.
 */
package org.apache.hadoop.hive.metastore.datasource;

import com.google.common.collect.ImmutableList;

import org.apache.hadoop.conf.Configuration;

public abstract class DataSourceProviderFactory {

  private static final ImmutableList<DataSourceProvider> FACTORIES = ImmutableList.<DataSourceProvider>builder()
      .add(
          new BoneCPDataSourceProvider(), new HikariCPDataSourceProvider()
      )
      .build() ;

  public static DataSourceProvider getDataSourceProvider(Configuration hdpConfig) {
    for (DataSourceProvider factory: FACTORIES) {
      if (factory.supports(hdpConfig)) {
        return factory;
      }
    }

    // Reached when no provider supports the configuration, so callers must handle null.
    return null;
  }
}
