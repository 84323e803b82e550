package org.apache.spark.sql.execution.datasources.parquet

import org.apache.parquet.io.api.{GroupConverter, RecordMaterializer}
import org.apache.parquet.schema.MessageType
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.util.RebaseDateTime.RebaseSpec
import org.apache.spark.sql.types.StructType

import java.time.ZoneId
import java.util.{Map => JMap}

/**
 * This class will convert and update the default value through
 * [[Spark33HoodieParquetRowConverter]]
 *
 * @param parquetfileSchema        parquet file schema for this file
 * @param parquetSchema            requested parquet schema
 * @param catalystSchema           requested catalyst schema
 * @param schemaConverter          schema converter
 * @param convertTz                a optional time zone used for  Parquet INT96 rebase
 * @param datetimeRebaseMode       the rebase mode for Parquet DATE and TIMESTAMP LTZ
 * @param int96RebaseMode          the rebase mode for Parquet INT96 timestamps
 * @param columnDefaultValues      a map which contains the default value for all columns
 */
class Spark33HoodieParquetRecordMaterializer(
                                              parquetfileSchema: MessageType,
                                              parquetSchema: MessageType,
                                              catalystSchema: StructType,
                                              schemaConverter: ParquetToSparkSchemaConverter,
                                              convertTz: Option[ZoneId],
                                              datetimeRebaseMode: RebaseSpec,
                                              int96RebaseMode: RebaseSpec,
                                              val columnDefaultValues: JMap[Integer, Any]
                                            ) extends RecordMaterializer[InternalRow] {
  /**
   * This is the top-level record converter. It has no parent container to write into, hence
   * NoopUpdater.
   */
  private val rootConverter = new Spark33HoodieParquetRowConverter(
    parquetfileSchema,
    schemaConverter,
    parquetSchema,
    catalystSchema,
    convertTz,
    datetimeRebaseMode,
    int96RebaseMode,
    NoopUpdater,
    columnDefaultValues)

  /**
   * This goes through the row converter's currentRecord, which fills default values into columns
   * missing from the file before returning the row.
   */
  override def getCurrentRecord: InternalRow = rootConverter.currentRecord

  /**
   * Parquet feeds values through this same instance, so assembled values and later defaults end up
   * in one row.
   */
  override def getRootConverter: GroupConverter = rootConverter
}
