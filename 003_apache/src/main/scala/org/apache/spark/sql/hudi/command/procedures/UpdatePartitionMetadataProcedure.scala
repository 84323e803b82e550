/*
 * Sets one property in the partition metadata of every table partition that matches a spec, and
 * returns one row per matched partition. call checks the arguments, validates spec, property and
 * value, then passes the resolved base path to updatePartitionMetadata. updatePartitionMetadata
 * lists all partitions, rewrites the metadata of each match, and maps each partition to either
 * "property=value" or a failure note. Validation runs first, so invalid input throws before any
 * metadata file is written.
 */
package org.apache.spark.sql.hudi.command.procedures

import org.apache.hudi.common.fs.FSUtils
import org.apache.hudi.common.model.HoodiePartitionMetadata
import org.apache.hudi.common.table.timeline.HoodieInstantTimeGenerator
import org.apache.hudi.common.table.ttl.TtlPolicyUtils
import org.apache.hudi.common.util.StringUtils
import org.apache.hudi.storage.StoragePath
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

import java.util
import java.util.function.Supplier
import scala.collection.JavaConversions._

class UpdatePartitionMetadataProcedure extends BaseProcedure with ProcedureBuilder {
  /**
   * call reads these by array index 0 to 4, so the order must match the declared positions. Table
   * and path are both optional and are passed together to getBasePath.
   */
  private val PARAMETERS = Array[ProcedureParameter](
    ProcedureParameter.optional(0, "table", DataTypes.StringType),
    ProcedureParameter.optional(1, "path", DataTypes.StringType),
    ProcedureParameter.required(2, "spec", DataTypes.StringType),
    ProcedureParameter.required(3, "property", DataTypes.StringType),
    ProcedureParameter.required(4, "value", DataTypes.StringType)
  )

  private val OUTPUT_TYPE = new StructType(Array[StructField](
    StructField("partition", DataTypes.StringType, nullable = false, Metadata.empty),
    StructField("update", DataTypes.StringType, nullable = false, Metadata.empty)
  ))

  def parameters: Array[ProcedureParameter] = PARAMETERS

  def outputType: StructType = OUTPUT_TYPE

  override def call(args: ProcedureArgs): Seq[Row] = {
    super.checkArgs(PARAMETERS, args)

    val tableName = getArgValueOrDefault(args, PARAMETERS(0))
    val tablePath = getArgValueOrDefault(args, PARAMETERS(1))
    // The three required parameters are unwrapped with get and cast to String, so a non-string
    // value fails with a cast error here.
    val spec = getArgValueOrDefault(args, PARAMETERS(2)).get.asInstanceOf[String]
    val property = getArgValueOrDefault(args, PARAMETERS(3)).get.asInstanceOf[String]
    val value = getArgValueOrDefault(args, PARAMETERS(4)).get.asInstanceOf[String]

    val rows = new util.ArrayList[Row]
    validatePartitionMetadataSettings(spec, property, value)
    for (p <- updatePartitionMetadata(getBasePath(tableName, tablePath), spec, property, value)) {
      rows.add(Row(p._1, p._2))
    }
    // Copies the Java list into an immutable Scala List of Rows, which is the Seq this method
    // returns.
    rows.stream().toArray.map(r => r.asInstanceOf[Row]).toList
  }

  private def validatePartitionMetadataSettings(spec: String, property: String, value: String): Unit = {
    if (StringUtils.isNullOrEmpty(spec) || StringUtils.isNullOrEmpty(property) || StringUtils.isNullOrEmpty(value)) {
      throw new IllegalArgumentException("spec, property and value are required parameters and must not be empty!")
    }

    // Only lastUpdateTime is accepted, and any other property name throws, whatever its value.
    property match {
      case "lastUpdateTime" =>
        try {
          // The parsed result is discarded; the call only rejects values that fail to parse as an
          // instant time.
          HoodieInstantTimeGenerator.parseDateFromInstantTime(value)
        } catch {
          case e: Exception =>
            throw new IllegalArgumentException(s"value '$value' is invalid. Supported formats are: yyyyMMddHHmmss or yyyyMMddHHmmssSSS", e)
        }
      case _ =>
        throw new IllegalArgumentException(s"Property '$property' is not supported! Available properties are: lastUpdateTime")
    }
  }

  private def updatePartitionMetadata(tablePath: String, spec: String, property: String, value: String): util.Map[String, String] = {
    val (metaClient, engineContext) = createMetaClientAndEngineContext(tablePath)

    val basePath = metaClient.getBasePathV2
    val storage = metaClient.getStorage
    val metafileFormat = metaClient.getTableConfig.getPartitionMetafileFormat

    // The per-partition success message, e.g. property lastUpdateTime with value v gives
    // "lastUpdateTime=v".
    val result = property + "=" + value
    val partitionPattern = java.util.regex.Pattern.compile(TtlPolicyUtils.specToRegex(spec))
    val partitions = FSUtils.getAllPartitionPaths(engineContext, storage, tablePath, false, false)
    val updatedPartitions = new util.HashMap[String, String]()

    // Partitions that do not match the compiled spec pattern are skipped and do not appear in the
    // output.
    partitions.foreach(partition => {
      if (TtlPolicyUtils.doesPartitionMatchPattern(partition, partitionPattern)) {
        val partitionPath = new StoragePath(basePath, partition)
        var partitionMetadata = new HoodiePartitionMetadata(storage, partitionPath, true)

        // The existing created commit time is kept, and the metadata is rebuilt from it, the new
        // value and the table's metafile format.
        val optCreatedCommitTime = partitionMetadata.readPartitionCreatedCommitTime
        if (optCreatedCommitTime.isPresent) {
          partitionMetadata = new HoodiePartitionMetadata(storage, optCreatedCommitTime.get, value, basePath, partitionPath, metafileFormat)
          partitionMetadata.trySave()
          updatedPartitions.put(partition, result)
        } else {
          // A partition without a readable created commit time is reported here and left
          // unchanged, and the loop moves on to the next one.
          updatedPartitions.put(partition, "failed to read partition metadata")
        }
      }
    })
    // The result is a HashMap, so the rows do not follow partition listing order.
    updatedPartitions
  }

  override def build: UpdatePartitionMetadataProcedure = new UpdatePartitionMetadataProcedure()
}

object UpdatePartitionMetadataProcedure {
  val NAME = "update_partition_metadata"

  /**
   * Each get returns a new procedure instance rather than a shared one.
   */
  def builder: Supplier[ProcedureBuilder] = {
    new Supplier[ProcedureBuilder] {
      override def get() = new UpdatePartitionMetadataProcedure()
    }
  }
}
