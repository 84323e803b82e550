/*
 * Adapts Hudi's read-only table path filter to Flink file enumeration. Flink's filterPath returns
 * true for paths to skip, so the Hudi accept result is negated. clearCache swaps in a fresh filter
 * built with the same Hadoop configuration.
 */
package org.apache.hudi.table.format.cow;

import org.apache.flink.api.common.io.FilePathFilter;
import org.apache.flink.core.fs.Path;
import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.hadoop.HoodieROTablePathFilter;

public class LatestFileFilter extends FilePathFilter {

  private HoodieROTablePathFilter hoodieFilter;

  public LatestFileFilter(Configuration hadoopConf) {
    this.hoodieFilter = new HoodieROTablePathFilter(hadoopConf);
  }

  @Override
  public boolean filterPath(Path filePath) {
    return !this.hoodieFilter.accept(new org.apache.hadoop.fs.Path(filePath.toUri()));
  }

  public void clearCache() {
    this.hoodieFilter = new HoodieROTablePathFilter(this.hoodieFilter.getConf());
  }
}
