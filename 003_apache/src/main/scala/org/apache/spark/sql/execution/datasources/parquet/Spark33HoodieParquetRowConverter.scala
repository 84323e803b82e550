package org.apache.spark.sql.execution.datasources.parquet

import org.apache.parquet.schema.MessageType
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.util.RebaseDateTime.RebaseSpec
import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

import java.math.{BigDecimal, BigInteger}
import java.time.ZoneId
import java.util.{Map => JMap}
import scala.collection.JavaConverters._

/**
 * A [[ParquetRowConverter]] which adds the default value update logic
 * with the help of [[columnDefaultValues]] which store
 * the default values
 *
 * @param fileSchema          parquet file schema
 * @param schemaConverter     schema converter
 * @param parquetType         requested parquet schema
 * @param catalystType        requested catalyst schema
 * @param convertTz           time zone used for  Parquet INT96 rebase
 * @param datetimeRebaseMode  the rebase mode for Parquet DATE and TIMESTAMP LTZ
 * @param int96RebaseMode     the rebase mode for Parquet INT96 timestamps
 * @param updater             updater
 * @param columnDefaultValues a map which contains the default value for all columns
 */
class Spark33HoodieParquetRowConverter(
                                        fileSchema: MessageType,
                                        schemaConverter: ParquetToSparkSchemaConverter,
                                        parquetType: MessageType,
                                        catalystType: StructType,
                                        convertTz: Option[ZoneId],
                                        datetimeRebaseMode: RebaseSpec,
                                        int96RebaseMode: RebaseSpec,
                                        updater: ParentContainerUpdater,
                                        val columnDefaultValues: JMap[Integer, Any])
  extends ParquetRowConverter(
    schemaConverter,
    parquetType,
    catalystType,
    convertTz,
    datetimeRebaseMode,
    int96RebaseMode,
    updater) {
  // File schema field names, looked up case-insensitively.
  val fieldNames: CaseInsensitiveMap[Int] = CaseInsensitiveMap(fileSchema
    .getFields
    .asScala
    .map(_.getName)
    .zipWithIndex
    .toMap)

  /*
   * Data types of the requested fields that are not in the file schema (null for fields
   * present in the file), used to set their default values on the current row.
   */
  val missingColumnsDataType: Array[DataType] = catalystType
    .fields
    .zipWithIndex
    .map {
      // Each entry's position is the field's position in the requested schema, which is also the
      // key into columnDefaultValues. For example, requested (id, name, age) read against a file
      // with id and NAME gives [null, null, IntegerType], because names match ignoring case.
      fieldToIndex => {
        if (fieldNames.contains(fieldToIndex._1.name)) {
          null
        }
        else {
          fieldToIndex._1.dataType
        }
      }
    }

  override def currentRecord: InternalRow = {
    // Defaults are written into the row the parent returns, on every call.
    val currentRow = super.currentRecord
    for (i <- 0 until missingColumnsDataType.length) {
      // Fields present in the file, and missing fields with no default, keep what the parent
      // converter set. get(i) boxes i to an Integer key.
      if (missingColumnsDataType(i) != null && columnDefaultValues.get(i) != null) {
        val defaultVal = columnDefaultValues.get(i)
        updateDefaultValue(currentRow, missingColumnsDataType(i), i, defaultVal)
      }
    }
    currentRow
  }

  /*
   * Here will deal with default value cases
   */
  private def updateDefaultValue(currentRow: InternalRow, dataType: DataType, pos: Int, defaultVal: Any) = {
    // Most defaults are parsed from their toString form, so text that does not parse, such as
    // "abc" for IntegerType, throws NumberFormatException.
    dataType match {
      case BooleanType =>
        // Any text other than "true", ignoring case, gives false.
        currentRow.update(pos, java.lang.Boolean.valueOf(defaultVal.toString))
      case StringType =>
        currentRow.update(pos, UTF8String.fromString(defaultVal.toString))
      case BinaryType => currentRow.update(pos, defaultVal)
      case ByteType =>
        currentRow.update(pos, defaultVal.toString.toByte)
      case ShortType =>
        currentRow.update(pos, defaultVal.toString.toShort)
      case IntegerType =>
        currentRow.update(pos, defaultVal.toString.toInt)
      case LongType =>
        currentRow.update(pos, defaultVal.toString.toLong)
      case FloatType =>
        currentRow.update(pos, defaultVal.toString.toFloat)
      case DoubleType =>
        currentRow.update(pos, defaultVal.toString.toDouble)
      // Dates are held as an Int day count and timestamps as a Long microsecond count, so the
      // default must already be in that form.
      case DateType =>
        currentRow.update(pos, defaultVal.toString.toInt)
      case TimestampType =>
        currentRow.update(pos, defaultVal.toString.toLong)
      case d : DecimalType =>
        // The default must be a byte array holding the unscaled value in big-endian two's
        // complement, otherwise this throws ClassCastException. For example, bytes 0x04 0xD2 are
        // 1234, which becomes 12.34 with scale 2.
        val bigDecimal = new BigDecimal(new BigInteger(defaultVal.asInstanceOf[scala.Array[Byte]]), d.scale)
        val decimal = Decimal(bigDecimal, d.precision, d.scale)
        currentRow.update(pos, decimal)
        // TODO Support convert Array,Map,Struct,
      case CalendarIntervalType =>
      case _ =>
    }
  }

}
