/*
 * Builds a Comparator that orders InternalRows by the single column at a given position, reading
 * values with the getter that matches how Spark stores that type internally. The type match runs
 * once per comparator, not once per comparison.
 */
package org.apache.spark.sql

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types._

import java.util.Comparator

object CompareConverter {

  // Builds a comparator over the column at `index`, chosen by the field's Spark type
  def createCompactorFromSparkType(field: StructField, index: Int): Comparator[InternalRow] =
    field.dataType match {
      case ShortType => (o1: InternalRow, o2: InternalRow) => {
        o1.getShort(index) compareTo o2.getShort(index)
      }
      case IntegerType => (o1: InternalRow, o2: InternalRow) => {
        o1.getInt(index) compareTo o2.getInt(index)
      }
      case LongType => (o1: InternalRow, o2: InternalRow) => {
        o1.getLong(index) compareTo o2.getLong(index)
      }
      // Float and double compareTo follow java.lang ordering, so NaN sorts above every number and
      // -0.0 below 0.0.
      case FloatType => (o1: InternalRow, o2: InternalRow) => {
        o1.getFloat(index) compareTo o2.getFloat(index)
      }
      case DoubleType => (o1: InternalRow, o2: InternalRow) => {
        o1.getDouble(index) compareTo o2.getDouble(index)
      }
      case StringType => (o1: InternalRow, o2: InternalRow) => {
        o1.getUTF8String(index) compareTo o2.getUTF8String(index)
      }
      // getDecimal needs the precision and scale taken from the matched type to read the value.
      case DecimalType.Fixed(p, s) => (o1: InternalRow, o2: InternalRow) => {
        o1.getDecimal(index, p, s) compareTo o2.getDecimal(index, p, s)
      }
      // Timestamps are stored as long microseconds, so numeric order is chronological.
      case TimestampType => (o1: InternalRow, o2: InternalRow) => {
        o1.getLong(index) compareTo o2.getLong(index)
      }
      case TimestampNTZType => (o1: InternalRow, o2: InternalRow) => {
        o1.getLong(index) compareTo o2.getLong(index)
      }
      // Dates are stored as int days since the epoch, so int order matches date order.
      case DateType => (o1: InternalRow, o2: InternalRow) => {
        o1.getInt(index) compareTo o2.getInt(index)
      }
      // Other types, such as binary or arrays, fail when the comparator is built, not when it
      // compares.
      case _ => throw new UnsupportedOperationException("unsupported column comparator")
    }
}
