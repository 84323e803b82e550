package org.apache.spark.sql.execution.datasources.parquet

import org.apache.hadoop.conf.Configuration
import org.apache.parquet.hadoop.api.ReadSupport.ReadContext
import org.apache.parquet.hadoop.api.InitContext
import org.apache.parquet.io.api.RecordMaterializer
import org.apache.parquet.schema.MessageType
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.util.RebaseDateTime.RebaseSpec
import org.apache.spark.sql.execution.datasources.parquet.ParquetReadSupport.expandUDT
import org.apache.spark.sql.types.StructType

import java.time.ZoneId
import java.util
import java.util.{Map => JMap}

/**
 * This class passes [[columnDefaultValues]] on to the record materializer,
 * so that columns missing from the file can be filled with their default values.
 *
 * @param convertTz             a optional time zone used for  Parquet INT96 rebase
 * @param enableVectorizedReader Whether to use vectorized reader to read the parquet file.
 * @param datetimeRebaseMode    the rebase mode for Parquet DATE and TIMESTAMP LTZ
 * @param int96RebaseMode       the rebase mode for Parquet INT96 timestamps
 * @param columnDefaultValues   a map which contains the default value for all columns
 */
class Spark33HoodieParquetReadSupport(
                                       override val convertTz: Option[ZoneId],
                                       enableVectorizedReader: Boolean,
                                       datetimeRebaseMode: RebaseSpec,
                                       int96RebaseMode: RebaseSpec,
                                       val columnDefaultValues: JMap[Integer, Any]) extends
  ParquetReadSupport(convertTz, enableVectorizedReader, datetimeRebaseMode, int96RebaseMode) {
  /**
   * Catalyst form of the requested schema. prepareForRead hands it to the materializer, so it is
   * only usable once init has run.
   */
  private var catalystRequestedSchema: StructType = _

  override def init(context: InitContext): ReadContext = {
    val conf = context.getConfiguration
    catalystRequestedSchema = {
      val schemaString = conf.get(org.apache.spark.sql.execution.datasources.parquet.ParquetReadSupport.SPARK_ROW_REQUESTED_SCHEMA)
      // A missing requested schema stops the read here rather than during row conversion.
      assert(schemaString != null, "Parquet requested schema not set.")
      StructType.fromString(schemaString)
    }
    // The parent still builds the ReadContext, and its requested Parquet schema is what
    // prepareForRead reads back.
    super.init(context)
  }

  override def prepareForRead(
                               conf: Configuration,
                               keyValueMetaData: util.Map[String, String],
                               fileSchema: MessageType,
                               readContext: ReadContext): RecordMaterializer[InternalRow] = {
    val parquetRequestedSchema = readContext.getRequestedSchema
    // fileSchema is passed along so the row converter can tell which requested columns this file
    // lacks.
    new Spark33HoodieParquetRecordMaterializer(
      fileSchema,
      parquetRequestedSchema,
      expandUDT(catalystRequestedSchema),
      new ParquetToSparkSchemaConverter(conf),
      convertTz,
      datetimeRebaseMode,
      int96RebaseMode,
      columnDefaultValues)
  }
}
