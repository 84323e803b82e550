package org.apache.hadoop.hive.metastore.utils;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.MetaException;

/**
 * Stand-in for the vendor's data-lake catalog utility (outside code that no registry serves). The vendor
 * catalog serves the metastore API; this stand-in turns the catalog client on with the setting
 * {@value #CATALOG_CLIENT_ENABLE} (default off) and then hands on to the served HiveMetaStoreClient at the
 * configured metastore URIs.
 */
public final class DLCatalogUtil {
  public static final String CATALOG_CLIENT_ENABLE = "metastore.dlcatalog.client.enable";

  private DLCatalogUtil() {
  }

  public static boolean isCatalogClientEnable(Configuration conf) {
    return conf.getBoolean(CATALOG_CLIENT_ENABLE, false);
  }

  public static IMetaStoreClient getDLCatalogMSClient(Configuration conf) throws MetaException {
    return new HiveMetaStoreClient(conf);
  }
}
