/*
 * Sorts base-file records ascending by record key inside a running Spark task, feeding (key,
 * record) pairs to an ExternalSorter that may spill to disk and is stopped when the task
 * completes.
 */
package org.apache.spark.sort

import org.apache.hudi.common.model.HoodieRecord
import org.apache.spark.TaskContext
import org.apache.spark.internal.Logging
import org.apache.spark.util.collection.ExternalSorter

class ParquetFileSortReader extends Logging {
  val sorter = {
    val context = TaskContext.get
    val s = new ExternalSorter[String, HoodieRecord[_], HoodieRecord[_]](context, None, None, Some(Ordering[String]))
    context.addTaskCompletionListener[Unit](_ => s.stop())
    s
  }

  def sort(iter: Iterator[HoodieRecord[_]]): Iterator[HoodieRecord[_]] = {
    logInfo("build parquet sort reader")
    sorter.insertAll(iter.map(record => (record.getRecordKey, record)))
    sorter.iterator.map(x => x._2)
  }
}
