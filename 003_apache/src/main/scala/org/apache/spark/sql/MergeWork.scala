/*
 * Pairs the existing file slices with the new file to write and the merge strategy to use.
 */
package org.apache.spark.sql

import org.apache.hudi.common.model.FileSlice
import org.apache.spark.sql.MergeMode.MergeMode

case class MergeWork(oldFiles: Seq[FileSlice], newFile: WriteInfo, mode: MergeMode) {

}
