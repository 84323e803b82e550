/*
 * A Hadoop path that also carries a table base path and deletion bitmap, which the MOWFileSplit
 * constructor reads through both getters.
 */
package org.apache.hudi.hadoop.mow;

import org.apache.hadoop.fs.Path;
import org.apache.hudi.common.deletionvector.RoaringBitmapArray;

public class PathWithDV extends Path {
  private final String basePath;
  private final RoaringBitmapArray dvBitmap;

  public PathWithDV(Path parent, String child, String basePath, RoaringBitmapArray dvBitmap) {
    super(parent, child);
    this.basePath = basePath;
    this.dvBitmap = dvBitmap;
  }

  public String getBasePath() {
    return basePath;
  }

  /**
   * Passed on as the split's bitmap field.
   */
  public RoaringBitmapArray getDeletionVector() {
    return dvBitmap;
  }
}
