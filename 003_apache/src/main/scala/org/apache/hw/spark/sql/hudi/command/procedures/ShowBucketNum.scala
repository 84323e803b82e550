/*
 * Implements a Spark SQL procedure that reports how many buckets each partition of a Hudi table
 * has. It checks the arguments, resolves the table, checks its owner and builds a meta client from
 * the table location. It then either lists the partition bucket rules, when the partition is
 * "regexp", or asks HoodieBucketDecision for the bucket number of each chosen partition. The
 * companion object gives the procedure name and a supplier of fresh builders.
 */
package org.apache.hw.spark.sql.hudi.command.procedures

import org.apache.hudi.client.common.HoodieSparkEngineContext
import org.apache.hudi.common.fs.FSUtils
import org.apache.hudi.common.table.HoodieTableMetaClient
import org.apache.hudi.hadoop.fs.HadoopFSUtils
import org.apache.huawei.bucket.HoodieBucketDecision
import org.apache.spark.internal.Logging
import org.apache.spark.sql.Row
import org.apache.spark.sql.hudi.HoodieSqlCommonUtils
import org.apache.spark.sql.hudi.HoodieSqlUtils.validateTableOwner
import org.apache.spark.sql.hudi.command.procedures.{ProcedureParameter, _}
import org.apache.spark.sql.types._

import java.util.function.Supplier
import scala.collection.JavaConverters._

class ShowBucketNum extends BaseProcedure with ProcedureBuilder with Logging {
  private val REGEXP = "regexp"

  /**
   * Builds a new procedure instance, so no instance is shared between calls.
   */
  override def build: Procedure = new ShowBucketNum()

  /**
   * The partition default "EMPTY" is a marker value that selects every partition, not a partition
   * name.
   */
  private val PARAMETERS: Array[ProcedureParameter] = Array[ProcedureParameter](
    ProcedureParameter.required(0, "table", DataTypes.StringType),
    ProcedureParameter.optional(1, "partition", DataTypes.StringType, "EMPTY")
  )

  /**
   * Both columns are strings, so numeric bucket counts are turned into text with toString.
   */
  private val OUTPUT_TYPE: StructType = StructType(Array[StructField](
    StructField("partition", DataTypes.StringType, nullable = true,  Metadata.empty),
    StructField("bucketNum", DataTypes.StringType, nullable = true, Metadata.empty)
  ))

  override def outputType: StructType = OUTPUT_TYPE

  override def parameters: Array[ProcedureParameter] = PARAMETERS

  override def call(args: ProcedureArgs): Seq[Row] = {
    super.checkArgs(PARAMETERS, args)
    val tableName = getArgValueOrDefault(args, PARAMETERS(0)).get.asInstanceOf[String]
    val partition = getArgValueOrDefault(args, PARAMETERS(1)).get.asInstanceOf[String]

    val tableIdentifier = ProcedureHelpers.getTableIdentifier(sparkSession, tableName)
    val table = sparkSession.sessionState.catalog.getTableMetadata(tableIdentifier)
    // The owner check runs before any storage is read.
    validateTableOwner(table)

    val tableBasePath = HoodieSqlCommonUtils.getTableLocation(table, sparkSession)
    val metaClient = HoodieTableMetaClient.builder
      .setConf(HadoopFSUtils.getStorageConfWithCopy(spark.sessionState.newHadoopConf)).setBasePath(tableBasePath).build

    val hoodieBucketDecision = new HoodieBucketDecision(metaClient)
    // "EMPTY" means every partition of the table
    val parts: Seq[String] = if (partition == "EMPTY") {
      FSUtils.getAllPartitionPaths(new HoodieSparkEngineContext(jsc), metaClient.getStorage, metaClient.getBasePath, false, false).asScala.toSeq
    } else Seq(partition)

    // The value "regexp" returns one row per entry of the bucket rule map, with its key and value
    // as the two columns.
    if (partition == REGEXP) {
      HoodieBucketDecision.getHoodieSimpleBucketMetaData(metaClient).getPartitionBucketRules.asScala
        .map(f => Row(f._1, f._2)).toSeq
    } else {
      // For example, passing "p1" yields one row: "p1" and the result of getBucketNum with -1 as
      // its second argument.
      parts
        .map(f =>Row(f, hoodieBucketDecision.getBucketNum(f, -1).toString))
    }
  }

}

object ShowBucketNum {
  val NAME = "show_bucket_num"

  /**
   * Each get returns a new ShowBucketNum.
   */
  def builder: Supplier[ProcedureBuilder] = new Supplier[ProcedureBuilder] {
    override def get() = new ShowBucketNum
  }
}
