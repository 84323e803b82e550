/*
 * Sorts Spark rows ascending by the record-key meta column with Spark's UnsafeExternalRowSorter,
 * which can spill to disk. The constructor builds the sorter once, from either the required or the
 * full schema, together with a projection that turns incoming rows into UnsafeRows. sort feeds the
 * projected rows in and returns the sorted iterator.
 */
package org.apache.spark.sort

import org.apache.hudi.common.model.HoodieRecord
import org.apache.spark.SparkEnv
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.expressions.{Ascending, AttributeReference, BindReferences, RowOrdering, SortOrder, SortPrefix, UnsafeProjection}
import org.apache.spark.sql.execution.{SortPrefixUtils, UnsafeExternalRowSorter}
import org.apache.spark.sql.execution.UnsafeExternalRowSorter.PrefixComputer
import org.apache.spark.sql.types.StructType

/**
 * Sorts rows by record key with an unsafe external sorter.
 */
class UnsafeSortReader(fullSchema: StructType, requiredSchema: StructType, supportColumnPrune: Boolean) extends Logging {
  val (parquetSorter, project) = {
    val sortSchema = if (supportColumnPrune) {
      this.requiredSchema
    } else {
      this.fullSchema
    }
    val output = sortSchema.fields.map(field => AttributeReference(field.name, field.dataType, field.nullable)()).toSeq
    // The schema must contain the record-key meta column; otherwise .get throws and construction
    // fails.
    val recordExpress = output.find(x => x.name == HoodieRecord.RECORD_KEY_METADATA_FIELD).get
    val sortOrder = List(SortOrder(recordExpress, Ascending))
    val ordering = RowOrdering.create(sortOrder, output)

    // Prefix comparator.
    val boundSortExpression = BindReferences.bindReference(sortOrder.head, output)
    val prefixComparator = SortPrefixUtils.getPrefixComparator(boundSortExpression)
    // Radix sort is enabled only when the single key can be ordered by its 64-bit prefix alone;
    // otherwise the full row ordering breaks ties between equal prefixes.
    val canUseRadixSort = sortOrder.length == 1 && SortPrefixUtils.canSortFullyWithPrefix(boundSortExpression)

    // Generator of prefixes used to speed up sorting.
    val prefixExpr = SortPrefix(boundSortExpression)
    val prefixProjection = UnsafeProjection.create(Seq(prefixExpr))
    val prefixComputer = new PrefixComputer {
      // One Prefix object is reused for every row, so each computed prefix is valid only until the
      // next call.
      private val result = new UnsafeExternalRowSorter.PrefixComputer.Prefix

      override def computePrefix(row: org.apache.spark.sql.catalyst.InternalRow):
      UnsafeExternalRowSorter.PrefixComputer.Prefix = {
        val prefix = prefixProjection.apply(row)
        result.isNull = prefix.isNullAt(0)
        result.value = if (result.isNull) prefixExpr.nullValue else prefix.getLong(0)
        result
      }
    }
    // The page size comes from SparkEnv, so a Spark environment must exist in the running JVM.
    val pageSize = SparkEnv.get.memoryManager.pageSizeBytes
    val rowSorter = UnsafeExternalRowSorter.create(sortSchema, ordering, prefixComparator,
      prefixComputer, pageSize, canUseRadixSort)
    (rowSorter, UnsafeProjection.create(output, output))
  }

  def sort(unsafeIter: Iterator[org.apache.spark.sql.catalyst.InternalRow]): Iterator[org.apache.spark.sql.catalyst.InternalRow] = {
    logInfo("build parquet unSafe sort reader")
    parquetSorter.sort(unsafeIter.map(x => project.apply(x)))
  }
}
