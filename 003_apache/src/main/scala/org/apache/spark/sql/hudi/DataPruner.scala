package org.apache.spark.sql.hudi

import org.apache.hudi.common.model.FileSlice
import org.apache.hudi.common.table.HoodieTableMetaClient
import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.Expression

case class DataPruner(spark: SparkSession, metaClient: HoodieTableMetaClient) extends Logging {

  val skippingBatches: Seq[DataSkipper] = Seq(
    new BucketDataSkipper(spark, metaClient)
  )

  /**
   * execute data skipping.
   *
   * @param filters        filters
   * @param candidateFiles files to be trimmed from last step
   * @return files to be processed in next step.
   */
  def eval(filters: Seq[Expression], candidateFiles: Seq[FileSlice]): Seq[FileSlice] = {

    skippingBatches.foldLeft(candidateFiles) { (files, skipper) =>
      val startTime = System.currentTimeMillis()
      val result = skipper.eval(filters, files)
      val runTime = System.currentTimeMillis() - startTime
      log.info(s"applying ${skipper.getClass.getName} costs $runTime ms and total file size: ${files.size} after prune left: ${result.size}")
      result
    }
  }
}
