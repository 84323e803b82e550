/*
 * Drops a table registered in the Spark session catalog by first removing its base directory, then
 * unregistering it and any matching companion tables. call resolves the table name to catalog
 * metadata and a location, and hands that directory to ProcedureHelpers.moveToTrash with the
 * clear_directly flag. It touches the catalog only if that call returns true; a false return
 * raises HoodieException and leaves every catalog entry in place.
 */
package org.apache.spark.sql.hudi.command.procedures

import org.apache.hudi.hadoop.fs.HadoopFSUtils
import org.apache.hudi.exception.HoodieException
import org.apache.spark.internal.Logging
import org.apache.spark.sql.Row
import org.apache.spark.sql.hudi.HoodieSqlCommonUtils
import org.apache.spark.sql.types.{DataTypes, Metadata, StructField, StructType}

import java.util.function.Supplier

class ForceDropProcedure extends BaseProcedure with ProcedureBuilder with Logging {

  private val PARAMETERS = Array[ProcedureParameter](
    ProcedureParameter.required(0, "table", DataTypes.StringType),
    ProcedureParameter.optional(1, "clear_directly", DataTypes.BooleanType, false)
  )

  private val OUTPUT_TYPE = new StructType(Array[StructField](
    StructField("result", DataTypes.StringType, nullable = true, Metadata.empty))
  )

  override def parameters: Array[ProcedureParameter] = PARAMETERS

  override def outputType: StructType = OUTPUT_TYPE

  override def call(args: ProcedureArgs): Seq[Row] = {
    super.checkArgs(PARAMETERS, args)

    // The .get calls rely on checkArgs rejecting a missing table and on clear_directly falling
    // back to its declared default of false.
    val tableName = getArgValueOrDefault(args, PARAMETERS(0)).get.asInstanceOf[String]
    val clearDirectly = getArgValueOrDefault(args, PARAMETERS(1)).get.asInstanceOf[Boolean]

    val tableIdentifier = ProcedureHelpers.getTableIdentifier(sparkSession, tableName)
    val table = sparkSession.sessionState.catalog.getTableMetadata(tableIdentifier)
    val basePath = HoodieSqlCommonUtils.getTableLocation(table, sparkSession)
    val catalog = sparkSession.sessionState.catalog

    // Used only in log lines and the failure message.
    val execution = if (clearDirectly) s"force delete '${basePath}'" else s"move to trash '${basePath}'"

    val target = new org.apache.hadoop.fs.Path(basePath)
    val fs = HadoopFSUtils.getFs(target, sparkSession.sparkContext.hadoopConfiguration)
    logInfo(s"Start to ${execution}")

    if (ProcedureHelpers.moveToTrash(fs, target, fs.getConf, clearDirectly)) {
      logInfo(s"Successfully ${execution}")
      // For a table named t, the candidates are t_rt and t_ro in the same database.
      val rtIdt = tableIdentifier.copy(table = tableIdentifier.table + "_rt")
      val roIdt = tableIdentifier.copy(table = tableIdentifier.table + "_ro")

      // Drop the companion _rt / _ro tables only if they point at the same location
      if (catalog.tableExists(rtIdt)) {
        val rtTable = catalog.getTableMetadata(rtIdt)
        // A suffixed table stored at another location is treated as unrelated and kept.
        if (rtTable.storage.locationUri == table.storage.locationUri) {
          rtTable.storage.properties.get("hoodie.query.as.ro.table") match {
            // The match ignores case, and a missing property keeps the table.
            case Some(v) if (v.equalsIgnoreCase("false")) =>
              catalog.dropTable(rtIdt, true, false)
            case _ =>
          }
        }
      }

      if (catalog.tableExists(roIdt)) {
        val roTable = catalog.getTableMetadata(roIdt)
        if (roTable.storage.locationUri == table.storage.locationUri) {
          roTable.storage.properties.get("hoodie.query.as.ro.table") match {
            case Some(v) if (v.equalsIgnoreCase("true")) =>
              catalog.dropTable(roIdt, true, false)
            case _ =>
          }
        }
      }

      // The flags mean ignore-if-missing and no purge, since the directory was already handled
      // above.
      catalog.dropTable(tableIdentifier, true, false)

      // No row is returned, even though outputType declares a result column.
      Seq.empty[Row]
    } else {
      throw new HoodieException(s"Failed: Could not ${execution}")
    }
  }

  override def build: Procedure = new ForceDropProcedure()

}

object ForceDropProcedure {
  val NAME = "force_drop_table"

  /**
   * Each get returns a new instance, as build does.
   */
  def builder: Supplier[ProcedureBuilder] = new Supplier[ProcedureBuilder] {
    override def get() = new ForceDropProcedure
  }
}
