/*
 * Turns the merged records of an LSM compaction sort-merge reader into Spark InternalRow values.
 * Each doHasNext call takes one merged record from the nested iterator and chooses a path by
 * record kind. Avro-backed records go through an Avro projection and then the deserializer. Spark
 * records go through an unsafe row projection. The resulting row is stored in nextRecord.
 */
package org.apache.hudi

import _root_.org.apache.avro.Schema
import _root_.org.apache.avro.generic.GenericRecord
import _root_.org.apache.hudi.HoodieDataSourceHelper.AvroDeserializerSupport
import _root_.org.apache.hudi.common.config.TypedProperties
import _root_.org.apache.hudi.common.model.{HoodieAvroIndexedRecord, HoodieAvroRecord, HoodieDeleteRecordDump, HoodieRecord, HoodieSparkRecord}
import _root_.org.apache.hudi.common.util.collection.ClosableIterator
import _root_.org.apache.hudi.exception.HoodieCompactException
import _root_.org.apache.hudi.table.action.compact.lsm.LsmCompactionSortMergeReader
import _root_.org.apache.hudi.util.CachingIterator
import _root_.org.apache.spark.sql.HoodieCatalystExpressionUtils.generateUnsafeProjection
import _root_.org.apache.spark.sql.catalyst.InternalRow
import _root_.org.apache.spark.sql.types.StructType

class LsmMergeIterator(nested: LsmCompactionSortMergeReader,
                       schema: Schema,
                       readerSchema: StructType,
                       structType: StructType,
                       props: TypedProperties) extends CachingIterator[InternalRow] with AvroDeserializerSupport {

  override protected val avroSchema: Schema = schema
  override protected val structTypeSchema: StructType = structType
  /**
   * The cast lets the match below dispatch on HoodieRecord subclasses of whatever the reader's
   * merge iterator yields.
   */
  private val nestedIterator: ClosableIterator[HoodieRecord[_]] = nested.getMergeIterator.asInstanceOf[ClosableIterator[HoodieRecord[_]]]
  private val requiredSchemaAvroProjection: AvroProjection = AvroProjection.create(avroSchema)
  /**
   * Projects rows in structTypeSchema onto readerSchema columns; only Spark-native records use it,
   * so they skip Avro entirely.
   */
  private val requiredSchemaRowProjection = generateUnsafeProjection(readerSchema, structTypeSchema)

  override protected def doHasNext: Boolean = {
    if (!nestedIterator.hasNext) {
      return false
    }
    // The catch-all HoodieRecord case must stay last, or it would catch the specific record kinds
    // before their own cases.
    nestedIterator.next() match {
      case avroRecord: HoodieAvroIndexedRecord =>
        val data = avroRecord.getData.asInstanceOf[GenericRecord]
        val projectedAvroRecord = requiredSchemaAvroProjection(data).asInstanceOf[GenericRecord]
        nextRecord = deserialize(projectedAvroRecord)
      case rowRecord: HoodieSparkRecord => {
        val data = rowRecord.getData
        nextRecord = requiredSchemaRowProjection(data)
      }
      case avroRecord: HoodieAvroRecord[_] => {
        // Payload-backed records are first turned into indexed Avro records using the writer
        // schema and props, then take the same projection path as indexed records.
        val data = avroRecord.toIndexedRecord(schema, props).get().getData.asInstanceOf[GenericRecord]
        val projectedAvroRecord = requiredSchemaAvroProjection(data).asInstanceOf[GenericRecord]
        nextRecord = deserialize(projectedAvroRecord)
      }
      // deleted records are emitted as null rows
      case _: HoodieDeleteRecordDump => nextRecord = null
      // Any other record kind fails the compaction read instead of being skipped.
      case rec: HoodieRecord[_] => throw new HoodieCompactException(s"Unsupported record type: ${rec.getClass.getName}");
    }
    // Returns true for deletes too, so a null row still counts as an element.
    true
  }
}
