/*
 * Checks the sort readers of the sort-merge compaction, the ordering comparator factory and the
 * changelog delete check. The sorts run inside the task of a one-partition job, with the
 * executor's SparkEnv at hand, and hand back plain strings. A second job forces the record sorter
 * to spill, then checks that no spill file is left on disk. The comparator and delete-check test
 * needs no task and runs on the driver.
 */
package org.apache.spark.sort

import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import org.apache.hudi.common.model.{HoodieDeleteRecordDump, HoodieKey, HoodieRecord}
import org.apache.spark.SparkEnv
import org.apache.spark.sql.{CompareConverter, SparkSession}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types.{BinaryType, LongType, StringType, StructField, StructType}
import org.apache.spark.unsafe.types.UTF8String
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertThrows, assertTrue}
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test}

/**
 * The Spark readers of the sort-merge compaction: rows and records sorted by record key inside a Spark task, the
 * ordering-column comparators, and the changelog delete check.
 */
class TestSortReaders {

  @Test
  def sortsRowsAndRecordsByRecordKeyInATask(): Unit = {
    // One partition holding one element makes the closure run once, so collect().head is the
    // single pair of sorted lists.
    val (rows, keys) = TestSortReaders.spark.sparkContext.parallelize(Seq(1), 1).mapPartitions { _ =>
      val schema = StructType(Seq(StructField(HoodieRecord.RECORD_KEY_METADATA_FIELD, StringType), StructField("ts", LongType)))
      // Keys c, a, b carry ts 1, 2, 3; the expected a2, b3, c1 shows each ts stays with its key
      // through the sort.
      val input = Seq("c" -> 1L, "a" -> 2L, "b" -> 3L).iterator.map { case (k, t) => InternalRow(UTF8String.fromString(k), t) }
      val sortedRows = new UnsafeSortReader(schema, schema, false).sort(input)
        .map(r => r.getUTF8String(0).toString + r.getLong(1)).toList
      val records = Seq("z", "x", "y").iterator
        .map(k => new HoodieDeleteRecordDump(new HoodieKey(k, "p"), 1L).asInstanceOf[HoodieRecord[_]])
      val sortedKeys = new ParquetFileSortReader().sort(records).map(_.getRecordKey).toList
      Iterator((sortedRows, sortedKeys))
    }.collect().head
    assertEquals(List("a2", "b3", "c1"), rows)
    assertEquals(List("x", "y", "z"), keys)
  }

  @Test
  def removesTheRecordSortSpillFilesAtTaskEnd(): Unit = {
    TestSortReaders.spark.sparkContext.parallelize(Seq(1), 1).foreach { _ =>
      // A threshold of one element forces spilling on the executor's conf; finally removes it so
      // later tasks in the shared session do not inherit it.
      SparkEnv.get.conf.set("spark.shuffle.spill.numElementsForceSpillThreshold", "1")
      try {
        val records = Seq("b", "a", "c").iterator
          .map(k => new HoodieDeleteRecordDump(new HoodieKey(k, "p"), 1L).asInstanceOf[HoodieRecord[_]])
        new ParquetFileSortReader().sort(records).foreach(_ => ())
      } finally SparkEnv.get.conf.remove("spark.shuffle.spill.numElementsForceSpillThreshold")
    }
    // In local mode the driver and the task share one SparkEnv, so this driver-side check sees the
    // disk directories the spilling task used.
    assertTrue(SparkEnv.get.blockManager.diskBlockManager.getAllFiles().forall(!_.getName.startsWith("temp_shuffle_")))
  }

  @Test
  def comparesOrderingColumnsAndFindsChangelogDeletes(): Unit = {
    // The comparator reads ordinal 1 only, so the null at ordinal 0 does not matter; 5 against 30
    // gives a negative result.
    val byTs = CompareConverter.createCompactorFromSparkType(StructField("ts", LongType), 1)
    assertTrue(byTs.compare(InternalRow(null, 5L), InternalRow(null, 30L)) < 0)
    assertThrows(classOf[UnsupportedOperationException],
      () => CompareConverter.createCompactorFromSparkType(StructField("b", BinaryType), 0))

    // A record with one nullable string field, _hoodie_operation: D counts as a delete, while U
    // and null do not.
    val schema = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"r\",\"fields\":["
      + "{\"name\":\"_hoodie_operation\",\"type\":[\"null\",\"string\"]}]}")
    val record = new GenericData.Record(schema)
    record.put(0, "D")
    assertTrue(ChangeLogUtils.hasDeleteChangeLog(record))
    record.put(0, "U")
    assertFalse(ChangeLogUtils.hasDeleteChangeLog(record))
    record.put(0, null)
    assertFalse(ChangeLogUtils.hasDeleteChangeLog(record))
  }
}

object TestSortReaders {
  /**
   * Set once by start before any test and stopped by stop after all of them; every test shares
   * this session.
   */
  var spark: SparkSession = _

  @BeforeAll
  def start(): Unit = {
    spark = SparkSession.builder().master("local[1]").appName("sort-readers")
      .config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1").getOrCreate()
  }

  @AfterAll
  def stop(): Unit = spark.stop()
}
