/*
 * Exercises the Spark 3.3 read classes under the running Spark. A parquet file holding only an id
 * column is read through Spark33HoodieFileScanRDD with a reader built on
 * Spark33HoodieParquetReadSupport and a map of defaults, so missing columns come back filled or
 * null. Other tests round-trip a row through the avro serializer pair and turn column default
 * strings into avro values. They also check how MetadataUtils keeps a column's existing default,
 * and the thread names and results of HoodieThreadUtils pools.
 */
package org.apache.spark.sql

import org.apache.hadoop.fs.Path
import org.apache.hudi.Spark33HoodieFileScanRDD
import org.apache.parquet.hadoop.ParquetReader
import org.apache.spark.HoodieThreadUtils
import org.apache.spark.paths.SparkPath
import org.apache.spark.sql.avro.{HoodieSpark3_3AvroDeserializer, HoodieSpark3_3AvroSerializer, SchemaConverters}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.util.RebaseDateTime.RebaseSpec
import org.apache.spark.sql.execution.datasources.{FilePartition, PartitionedFile}
import org.apache.spark.sql.execution.datasources.parquet.{ParquetReadSupport, Spark33HoodieParquetReadSupport}
import org.apache.spark.sql.internal.{LegacyBehaviorPolicy, SQLConf}
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import java.io.File
import java.nio.file.Files
import scala.concurrent.Future
import scala.concurrent.duration.Duration

/**
 * The Spark 3.3 read classes on Spark 3.5: parquet reads that fill the defaults of columns a file
 * lacks, the avro serializer pair, the column default converters and the thread helpers.
 */
@TestInstance(Lifecycle.PER_CLASS)
class Spark33ReadClassesTest {

  private var dir: File = _
  private var spark: SparkSession = _

  @BeforeAll
  def setUp(): Unit = {
    dir = Files.createTempDirectory("spark33-read").toFile
    spark = SparkSession.builder().master("local[1]").config("spark.ui.enabled", "false")
      .config("spark.driver.host", "127.0.0.1").config("spark.driver.bindAddress", "127.0.0.1").getOrCreate()
  }

  @AfterAll
  def tearDown(): Unit = {
    spark.stop()
    org.apache.commons.io.FileUtils.deleteQuietly(dir)
  }

  @Test
  def parquetScanFillsDefaultsOfColumnsTheFileLacks(): Unit = {
    val out = new File(dir, "ids").getPath
    // Two rows, ids 0 and 1, as ints in a single file, so the file's schema has only id.
    spark.range(2).selectExpr("cast(id as int) as id").coalesce(1).write.parquet(out)
    val file = new File(out).listFiles().filter(_.getName.endsWith(".parquet")).head.getPath
    val requested = StructType(Seq(StructField("id", IntegerType), StructField("extra", IntegerType),
      StructField("note", StringType), StructField("none", LongType)))
    // Defaults are keyed by ordinal in the requested schema: 1 gets 7 and 2 gets n/a; ordinal 3
    // (none) has no entry and must read as null.
    val defaults = new java.util.HashMap[Integer, Any]()
    defaults.put(1, 7)
    defaults.put(2, "n/a")

    val requestedJson = requested.json
    val read = (partitionedFile: PartitionedFile) => {
      val conf = new org.apache.hadoop.conf.Configuration()
      conf.set(ParquetReadSupport.SPARK_ROW_REQUESTED_SCHEMA, requestedJson)
      // This Configuration is built by hand rather than from the session, so each SQL setting the
      // parquet read path looks up is given its default value here.
      Seq(SQLConf.CASE_SENSITIVE, SQLConf.PARQUET_BINARY_AS_STRING, SQLConf.PARQUET_INT96_AS_TIMESTAMP,
        SQLConf.PARQUET_FIELD_ID_READ_ENABLED, SQLConf.IGNORE_MISSING_PARQUET_FIELD_ID,
        SQLConf.PARQUET_INFER_TIMESTAMP_NTZ_ENABLED, SQLConf.LEGACY_PARQUET_NANOS_AS_LONG)
        .foreach(entry => conf.set(entry.key, entry.defaultValueString))
      // CORRECTED for both datetime and INT96 values means they are read as written, with no
      // calendar rebasing.
      val rebase = RebaseSpec(LegacyBehaviorPolicy.CORRECTED)
      val readSupport = new Spark33HoodieParquetReadSupport(None, false, rebase, rebase, defaults)
      val reader = ParquetReader.builder(readSupport, new Path(partitionedFile.filePath.toUri)).withConf(conf).build()
      // Each row is copied because the reader may hand back the same row object on every call.
      Iterator.continually(reader.read()).takeWhile(_ != null).map(_.copy()).toList.iterator
    }
    // No partition values; the split covers the whole file from offset 0.
    val partitionedFile = PartitionedFile(InternalRow.empty, SparkPath.fromPathString(file), 0, new File(file).length())
    // Rows become plain values inside the job; isNullAt(3) checks the column that has no default.
    val rows = new Spark33HoodieFileScanRDD(spark, read, Seq(FilePartition(0, Array(partitionedFile))), requested)
      .map(row => (row.getInt(0), row.getInt(1), row.getUTF8String(2).toString, row.isNullAt(3))).collect()
    assertEquals(Seq((0, 7, "n/a", true), (1, 7, "n/a", true)), rows.toSeq.sortBy(_._1))
  }

  @Test
  def avroSerializerAndDeserializerRoundTrip(): Unit = {
    val schema = StructType(Seq(StructField("id", IntegerType, nullable = false), StructField("name", StringType)))
    val avroSchema = SchemaConverters.toAvroType(schema, nullable = false)
    val row = InternalRow(1, UTF8String.fromString("a"))
    val record = new HoodieSpark3_3AvroSerializer(schema, avroSchema, false).serialize(row)
    assertEquals("a", record.asInstanceOf[org.apache.avro.generic.GenericRecord].get("name").toString)
    assertEquals(Some(row), new HoodieSpark3_3AvroDeserializer(avroSchema, schema).deserialize(record))
  }

  @Test
  def columnDefaultsBecomeAvroValues(): Unit = {
    // An int column with default 5 gives a boxed 5, a quoted 'x' gives x, and no default gives
    // null.
    assertEquals(Integer.valueOf(5), DefaultValueConverters.createExistsDefaultValue("c", IntegerType, true, Some("5")))
    assertEquals("x", DefaultValueConverters.createExistsDefaultValue("s", StringType, false, Some("'x'")))
    assertNull(DefaultValueConverters.createExistsDefaultValue("c", IntegerType, true, None))
    val decimal = DefaultValueConverters.createExistsDefaultValue("d", DecimalType(4, 2), false, Some("12.34"))
    // Decimal(4,2) 12.34 comes back as the bytes of its unscaled value 1234, read here as a
    // big-endian two's-complement number.
    assertEquals(BigInt(1234), BigInt(decimal.asInstanceOf[Array[Byte]]))

    // changing a column's default keeps the default that rows written before the column existed get
    val table = catalyst.catalog.CatalogTable(catalyst.TableIdentifier("t"), catalyst.catalog.CatalogTableType.MANAGED,
      catalyst.catalog.CatalogStorageFormat.empty, StructType(Seq(StructField("c", IntegerType, true, MetadataUtils.creationMetadata("0")))))
    val changed = MetadataUtils.createMetadatas(table, Map("c" -> "5"), Map.empty)("c")
    // The new default of 5 only updates CURRENT_DEFAULT; EXISTS_DEFAULT keeps the 0 given at
    // creation.
    assertEquals("0", changed.getString("EXISTS_DEFAULT"))
    assertEquals("5", changed.getString("CURRENT_DEFAULT"))
  }

  @Test
  def threadUtilsNamePoolThreadsAndAwaitResults(): Unit = {
    // A pool named hudi with two threads; its worker names start with hudi-.
    val pool = HoodieThreadUtils.newForkJoinPool("hudi", 2)
    try {
      assertTrue(pool.submit(() => Thread.currentThread.getName).get().startsWith("hudi-"))
    } finally pool.shutdown()
    val fixed = HoodieThreadUtils.newDaemonFixedThreadPool(1, "fixed")
    try {
      // The future runs on the single fixed-pool thread, and awaitResult with Duration.Inf waits
      // with no time limit for its name.
      val future = Future(Thread.currentThread.getName)(scala.concurrent.ExecutionContext.fromExecutor(fixed))
      assertTrue(HoodieThreadUtils.awaitResult(future, Duration.Inf).startsWith("fixed"))
    } finally fixed.shutdown()
  }
}
