/*
 * Saves bucket-number rules into a Hudi table and reads them back with show_bucket_num. A
 * partitioned table is created through SqlProcedureRunner, and the rules are written with
 * HoodieBucketDecision through a meta client on the table's path. The procedure then runs for the
 * whole table, for one partition and for partition=regexp. The per-class lifecycle lets one
 * session serve the tests from instance methods.
 */
package org.apache.hw.spark.sql.hudi.command.procedures

import org.apache.hadoop.conf.Configuration
import org.apache.huawei.bucket.{HoodieBucketDecision, HoodieSimpleBucketMetadata}
import org.apache.hudi.common.table.HoodieTableMetaClient
import org.apache.hudi.storage.hadoop.HadoopStorageConfiguration
import org.apache.spark.sql.hudi.command.procedures.SqlProcedureRunner
import org.apache.spark.sql.{Row, SparkSession}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import java.io.File
import java.nio.file.Files
import scala.collection.JavaConverters._

/**
 * The bucket-number decision: rules saved as bucket metadata under .hoodie/.bucket, read back by
 * show_bucket_num run through SqlProcedureRunner in a local Spark session.
 */
@TestInstance(Lifecycle.PER_CLASS)
class ShowBucketNumTest {

  private var dir: File = _
  private var spark: SparkSession = _

  @BeforeAll
  def setUp(): Unit = {
    dir = Files.createTempDirectory("show-bucket-num").toFile
    spark = SqlProcedureRunner.openSession(Seq(
      "spark.master" -> "local[1]",
      "spark.ui.enabled" -> "false",
      "spark.driver.host" -> "127.0.0.1",
      "spark.driver.bindAddress" -> "127.0.0.1",
      "hoodie.metadata.enable" -> "false",
      "spark.sql.shuffle.partitions" -> "1",
      "spark.sql.warehouse.dir" -> new File(dir, "warehouse").toURI.toString))
  }

  @AfterAll
  def tearDown(): Unit = {
    spark.stop()
    org.apache.commons.io.FileUtils.deleteQuietly(dir)
  }

  /**
   * Turns the procedure's rows into a map from column 0 to column 1, both strings, e.g.
   * dt=2024-01-01 -> 4.
   */
  private def show(args: String*): Map[String, String] =
    SqlProcedureRunner.run(spark, Seq.empty, classOf[ShowBucketNum].getName, args)
      .map(row => row.getString(0) -> row.getString(1)).toMap

  @Test
  def bucketNumbersFollowTheSavedRules(): Unit = {
    val location = new File(dir, "buckets")
    // Creates the table and inserts one row into each of four partitions; the active instant list
    // runs only because run needs a procedure after its statements, and its rows are dropped.
    SqlProcedureRunner.run(spark, Seq(
      s"create table buckets (id int, ts long, dt string) using hudi tblproperties (primaryKey = 'id', " +
        s"preCombineField = 'ts') partitioned by (dt) location '${location.toURI}'",
      "insert into buckets values (1, 1, '2023-12-31'), (2, 1, '2024-01-01'), (3, 1, '2024-01-02'), (4, 1, '2024-01-03')"),
      "org.apache.spark.sql.hudi.command.procedures.ShowActiveInstantListProcedure", Seq("table=buckets"))
    val metaClient = HoodieTableMetaClient.builder()
      .setConf(new HadoopStorageConfiguration(new Configuration())).setBasePath(location.getPath).build()
    // a regex rule and a comparison rule; where both match, the greater version wins
    val rules = Map("dt=2024-01-0[12]" -> "4_001", "dt>=2024-01-02" -> "8_002")
    HoodieBucketDecision.saveHoodieSimpleBucketMetaData(metaClient, new HoodieSimpleBucketMetadata(rules.asJava))

    // Traced from the rules: 2023-12-31 matches none and shows -1; 2024-01-01 matches only the
    // regex, giving 4; 2024-01-02 matches both and version 002 beats 001, giving 8; 2024-01-03
    // matches only the comparison, giving 8.
    assertEquals(Map("dt=2023-12-31" -> "-1", "dt=2024-01-01" -> "4", "dt=2024-01-02" -> "8", "dt=2024-01-03" -> "8"),
      show("table=buckets"))
    assertEquals(Map("dt=2024-01-01" -> "4"), show("table=buckets", "partition=dt=2024-01-01"))
    // With partition=regexp the output is the saved rules themselves, each pattern mapped to its
    // bucket_version string.
    assertEquals(rules, show("table=buckets", "partition=regexp"))
  }
}
