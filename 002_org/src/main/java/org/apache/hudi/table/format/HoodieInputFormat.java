/*
 * Extends Flink's InputFormat so implementations emit RowData over splits of type SplitT and can
 * also report a list of commit metadata.
 */
package org.apache.hudi.table.format;

import java.util.List;

import org.apache.flink.api.common.io.InputFormat;
import org.apache.flink.core.io.InputSplit;
import org.apache.flink.table.data.RowData;
import org.apache.hudi.common.model.HoodieCommitMetadata;

public interface HoodieInputFormat<SplitT extends InputSplit> extends InputFormat<RowData, SplitT> {
  /**
   * Return the commits metadata.
   */
  List<HoodieCommitMetadata> getCommitsMetadata();
}
