/*
 * Recognizes the three storage URI prefixes the native merge supports and turns full file paths
 * into the form it expects: a local path without "file:", or for HDFS and OBS the path with the
 * storage URI removed and no leading slash.
 */
package org.apache.hudi.table.action.compact.lsm;

import java.util.HashSet;
import java.util.Set;

import org.apache.hudi.exception.HoodieCompactionException;

public class PathUtil {
  public static final String FILE = "file:///";
  public static final String HDFS = "hdfs://";
  public static final String OBS = "obs://";
  /**
   * The prefixes do not overlap, so the unordered HashSet iteration in validateStorageUri cannot
   * change its outcome.
   */
  public static final Set<String> ALLOWED_ENDPOINTS = new HashSet<>();

  static {
    ALLOWED_ENDPOINTS.add(HDFS);
    ALLOWED_ENDPOINTS.add(OBS);
    ALLOWED_ENDPOINTS.add(FILE);
  }

  /**
   * Accepts a URI only if it is non-null and starts with one of the allowed prefixes; anything
   * else throws HoodieCompactionException.
   */
  public static void validateStorageUri(String storageUri) {
    if (storageUri == null) {
      throw new HoodieCompactionException("Invalid path storage Uri: " + storageUri);
    }
    for (String allowedEndpoint: ALLOWED_ENDPOINTS) {
      if (storageUri.startsWith(allowedEndpoint)) {
        return;
      }
    }
    throw new HoodieCompactionException("Invalid storage Uri specified: " + storageUri);
  }

  public static String getFilePath(String storageUri, String fullPath) {
    validateStorageUri(storageUri);
    if (fullPath == null || fullPath.isEmpty()) {
      throw new HoodieCompactionException("File path is null or empty");
    }
    if (storageUri.startsWith(FILE)) {
      // Every "file:" occurrence is removed, e.g. "file:/tmp/t/a.parquet" becomes
      // "/tmp/t/a.parquet", and the leading slash is kept for local paths.
      return fullPath.replace("file:", "");
    } else if (storageUri.startsWith(OBS)) {
      // fullPath = obs://bucket_name/xxx
      String pathWithoutEndpoint = fullPath.replace(storageUri, "");
      // pathWithoutEndpoint = /xxx
      if (pathWithoutEndpoint.isEmpty()) {
        throw new HoodieCompactionException("Wrong base file full path: " + fullPath);
      }
      // remove the first "/"
      return pathWithoutEndpoint.startsWith("/") ? pathWithoutEndpoint.substring(1) : pathWithoutEndpoint;
    } else if (storageUri.startsWith(HDFS)) {
      // fullPath = hdfs://xxx/xxx
      String pathWithoutEndpoint = fullPath.replace(storageUri, "");
      if (pathWithoutEndpoint.isEmpty()) {
        throw new HoodieCompactionException("Wrong base file full path: " + fullPath);
      }
      // remove the first "/"
      return pathWithoutEndpoint.startsWith("/") ? pathWithoutEndpoint.substring(1) : pathWithoutEndpoint;
    } else {
      throw new HoodieCompactionException("Wrong storage Uri: " + storageUri);
    }
  }
}
