package org.apache.spark.sql.hudi

import org.apache.hudi.common.model.FileSlice
import org.apache.spark.sql.catalyst.expressions.Expression

trait DataSkipper {
  /**
   * The default keeps every candidate file, so nothing is skipped.
   */
  def eval(filters: Seq[Expression], candidateFiles: Seq[FileSlice]): Seq[FileSlice] = candidateFiles
}
