package org.apache.hudi.storage.helper;

import java.net.URI;

import org.apache.hudi.nativeio.util.ObsUtil;
import org.apache.hudi.storage.StorageConfiguration;
import org.apache.hudi.storage.StoragePath;

/**
 * Tells which store a path lives on (HDFS, OBS or the local file system), the path inside that
 * store, and what the native writer needs to reach it. A path without a scheme is local.
 */
public class StoragePathHelper {
  public static final String HDFS_SCHEME = "hdfs";
  public static final String OBS_SCHEME = "obs";
  public static final String FILE_SCHEME = "file";

  public static final String OBS_ENDPOINT = "fs.obs.endpoint";
  public static final String OBS_ACCESS_KEY = "fs.obs.access.key";
  public static final String OBS_SECRET_KEY = "fs.obs.secret.key";
  public static final String OBS_SECURITY_TOKEN = "fs.obs.session.token";
  public static final String OBS_BUCKET_NAME = "fs.obs.bucket.name";

  private final StorageConfiguration<?> storageConf;
  private final URI uri;
  private final String scheme;

  public StoragePathHelper(StorageConfiguration<?> storageConf, StoragePath storagePath) {
    this.storageConf = storageConf;
    this.uri = storagePath.toUri();
    this.scheme = uri.getScheme() == null ? FILE_SCHEME : uri.getScheme();
  }

  public boolean isHdfs() {
    return HDFS_SCHEME.equals(scheme);
  }

  public boolean isObs() {
    return OBS_SCHEME.equals(scheme);
  }

  public boolean isFile() {
    return FILE_SCHEME.equals(scheme);
  }

  /**
   * The path inside its store, without scheme and authority.
   */
  public String getFilePath() {
    return uri.getPath();
  }

  public HdfsConf getHdfsConf() {
    return new HdfsConf(scheme + "://" + (uri.getAuthority() == null ? "" : uri.getAuthority()));
  }

  /**
   * Endpoint and credentials come from the storage configuration; the bucket from its setting or
   * else from the path.
   */
  public ObsConf getObsConf() {
    return new ObsConf(
        storageConf.getString(OBS_ENDPOINT, null),
        storageConf.getString(OBS_ACCESS_KEY, null),
        storageConf.getString(OBS_SECRET_KEY, null),
        storageConf.getString(OBS_SECURITY_TOKEN, null),
        ObsUtil.getBucketName(uri.toString(), storageConf.getString(OBS_BUCKET_NAME, null)));
  }

  public URI toUri() {
    return uri;
  }
}
