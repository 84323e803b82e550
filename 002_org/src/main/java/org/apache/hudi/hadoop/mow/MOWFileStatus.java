/*
 * Copies a file status and attaches a table base path and deletion bitmap, exposing both through
 * the path it reports.
 */
package org.apache.hudi.hadoop.mow;

import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hudi.common.deletionvector.RoaringBitmapArray;

public class MOWFileStatus extends FileStatus {
  private final String basePath;
  private final RoaringBitmapArray dvBitmap;

  public MOWFileStatus(FileStatus fileStatus, String basePath, RoaringBitmapArray dvBitmap) throws IOException {
    super(fileStatus);
    this.basePath = basePath;
    this.dvBitmap = dvBitmap;
  }

  @Override
  public Path getPath() {
    Path path = super.getPath();
    // A new PathWithDV is built from parent and name on each call.
    return new PathWithDV(path.getParent(), path.getName(), basePath, dvBitmap);
  }
}
