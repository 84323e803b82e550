package org.apache.hudi.nativeio.util;

import org.apache.hudi.nativeio.exception.HoodieNativeException;

public class ObsUtil {
  public static String getBucketNameFromPath(String obsPath) {
    if (!obsPath.startsWith("obs://")) {
      throw new HoodieNativeException("Invalid obs path format: " + obsPath);
    }
    String pathWithoutObs = obsPath.replace("obs://", "");
    String[] split = pathWithoutObs.split("/");
    if (split.length == 0) {
      throw new HoodieNativeException("Can't extract bucket name from: " + obsPath);
    }
    return split[0];
  }

  /**
   * An explicit bucket name wins, and then the path is not validated at all.
   */
  public static String getBucketName(String obsPath, String bucketName) {
    if (bucketName != null) {
      return bucketName;
    }
    return getBucketNameFromPath(obsPath);
  }
}
