/*
 * Builds deletion vectors for an upsert. It reads the existing Hudi table, pruned to the written
 * partitions, and the newly written parquet files, then joins them on record key, plus partition
 * path unless the index is global. For each matched key it picks the row to mask, using the
 * precombine column when one exists. The picked rows are grouped per partition and file into
 * bitmaps, which saveDVs writes as DV files on executors. Rows flagged _hoodie_is_deleted get
 * their own bitmaps, merged with the others. The table read starts at construction and is awaited
 * in persistDeleteVector; the companion object picks the subclass, sizes Bloom filters and builds
 * join select lists.
 */
package org.apache.spark.sql

import org.apache.hadoop.fs.Path
import org.apache.hudi.client.WriteStatus
import org.apache.hudi.common.deletionvector.{DeletionVectorStore, DeletionVectorWriteStat, RoaringBitmapArray}
import org.apache.hudi.common.fs.FSUtils
import org.apache.hudi.common.model.HoodieRecord
import org.apache.hudi.common.table.timeline.HoodieActiveTimeline
import org.apache.hudi.common.util.{IOUtils, PathWithFileSystem, StringUtils}
import org.apache.hudi.config.HoodieWriteConfig
import org.apache.hudi.index.HoodieIndex.{BucketIndexEngineType, IndexType}
import org.apache.hudi.storage.StorageConfiguration
import org.apache.hudi.storage.hadoop.HoodieHadoopStorage
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.internal.Logging
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.MowUpsertExec.{aggColName, combineColName, createSelectCols, fileNameColName, rowIDColName}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.{DateType, StringType, StructField, StructType, TimestampType}
import org.apache.spark.util.{SerializableConfiguration, ThreadUtils}
import org.apache.spark.util.sketch.BloomFilter

import java.io.{ByteArrayInputStream, ObjectInputStream}
import scala.collection.JavaConverters._
import scala.concurrent.Future
import scala.concurrent.duration._
import scala.concurrent.ExecutionContext.Implicits.global

/**
 * Computes deletion vectors for the rows replaced or deleted by an upsert and persists them per base file.
 */
case class MowUpsertExec(@transient spark: SparkSession,
                         structType: StructType,
                         baseTablePath: String,
                         preCombine: String,
                         globalIndex: Boolean = false,
                         instantTime: String,
                         storageConf: StorageConfiguration[_] = null,
                         enableBloomFilter: Boolean) extends Logging {
  /**
   * If the record key meta column is already present, the schema is kept as is. Otherwise the Hudi
   * meta columns are put first as nullable strings, and any fields of the same name are dropped
   * from the rest, so the written parquet files can be read with the meta columns.
   */
  @transient val alignStructType: StructType = {
    if (structType.fields.exists(_.name == HoodieRecord.RECORD_KEY_METADATA_FIELD)) {
      structType
    } else {
      StructType(HoodieRecord.HOODIE_META_COLUMNS.asScala.map(x => StructField(x, StringType, nullable = true))
        ++ structType.fields.filter(x => !HoodieRecord.HOODIE_META_COLUMNS.asScala.contains(x.name)))
    }
  }

  /**
   * Starts on the global execution context as soon as the instance is built, so table loading
   * overlaps other work; persistDeleteVector blocks on it.
   */
  @transient val tableDFFuture: Future[DataFrame] = Future {
    spark.read.format("hudi").load(baseTablePath)
  }

  /**
   * None when the precombine name is not a field of the schema; the join then always masks the old
   * row.
   */
  val preCombineOption: Option[String] = structType.fields.find(_.name == preCombine).map(_.name)

  /**
   * Returns partition path mapped to the DV write stats of both matched old rows and deleted rows;
   * each stat list is a Java list.
   */
  def persistDeleteVector(writeStatuses: Seq[WriteStatus], partitionCols: Seq[String], bloomFilter: BloomFilter): java.util.Map[String, java.util.List[DeletionVectorWriteStat]] = {
    val writePaths = writeStatuses.map(_.getPartitionPath).distinct
    val tableFullDF = ThreadUtils.awaitResult(tableDFFuture, Duration.Inf)
    val tablePruneFuture = Future {
      // With a global index the join ignores partition, so old rows may sit in any partition and
      // the full table is scanned.
      if (!globalIndex && !partitionCols.isEmpty) {
        // Throws if a partition column is not in alignStructType.
        val typeMap = partitionCols.map(f => (f, alignStructType.fields.find(_.name == f).get)).toMap
        // Hive-style paths become SQL predicates; e.g. "region=eu/hr=3" with region a string and
        // hr an int gives "(region='eu' and hr=3)". Paths without "=" give "", are dropped, and no
        // filter applies if none remain.
        val normalFilters = writePaths.map(path => {
          if (path.contains("=")) {
            path.split("/").map(segment => {
              val parts = segment.split("=")

              typeMap(parts.head).dataType match {
                case StringType | TimestampType | DateType =>
                  parts.head + "=" + s"'${parts.last}'"
                case _ =>
                  parts.head + "=" + parts.last
              }
            }).mkString("(", " and ", ")")
          } else ""
        }).filter(StringUtils.nonEmpty)
        if (normalFilters.nonEmpty) {
          log.info(s"partition filters for read: ${normalFilters.mkString(" or ")}")
          tableFullDF.where(normalFilters.mkString(" or "))
        } else {
          tableFullDF
        }
      } else {
        tableFullDF
      }
    }
    val writeDFFuture = Future {
      // Only the files named in the write stats are read, resolved against the table base path.
      val readFiles: Seq[Path] = writeStatuses.map(x => new Path(baseTablePath, x.getStat.getPath))
      spark.read.format("parquet").schema(alignStructType).load(readFiles.map(_.toString): _*)
    }
    // Both reads are awaited together; the Seq order fixes which DataFrame lands in which name.
    val Array(tableDF, writeDF) = ThreadUtils.awaitResult(Future.sequence(Seq(tablePruneFuture, writeDFFuture)), Duration.Inf).toArray

    // Broadcast once so each executor in saveDVs can build its storage from the same Hadoop
    // configuration.
    val broadCastedHadoopConf = spark.sparkContext.broadcast(new SerializableConfiguration(spark.sessionState.newHadoopConf()))

    val joinedDF = getJoinedDataframe(tableDF, writeDF, preCombineOption, this.globalIndex, this.instantTime, bloomFilter)
    val oldRowsDVs = saveDVs(getDVBitmaps(joinedDF), broadCastedHadoopConf, this.instantTime)
    // handle deletes
    val deletedRowsDVs = if (writeDF.schema.fields.exists(_.name == "_hoodie_is_deleted")) {
      val deletedRowsDF = getDeletedRowsDataframe(writeDF)
      saveDVs(getDVBitmaps(deletedRowsDF), broadCastedHadoopConf, this.instantTime)
    } else {
      Map.empty[String, Seq[DeletionVectorWriteStat]]
    }
    combineSeqs(oldRowsDVs, deletedRowsDVs).mapValues(_.asJava).asJava
  }

  /**
   * Keys only in a keep a's list; keys in b get b's list followed by a's. E.g. a={p1:[x]},
   * b={p1:[y],p2:[z]} gives {p1:[y,x],p2:[z]}.
   */
  private def combineSeqs[K, V](a: Map[K, Seq[V]], b: Map[K, Seq[V]]): Map[K, Seq[V]] = a ++ b.map { case (k, v) => k -> (v ++ a.getOrElse(k, Nil)) }

  /**
   * Uses the commit seqno as row id and emits partition, file name and bitmap in the same column
   * order as getJoinedDataframe, so getDVBitmaps can read both by position.
   */
  private def getDeletedRowsDataframe(writeDF: DataFrame): DataFrame = {
    writeDF.selectExpr(HoodieRecord.PARTITION_PATH_METADATA_FIELD, HoodieRecord.FILENAME_METADATA_FIELD,
        s"${HoodieRecord.COMMIT_SEQNO_METADATA_FIELD} as $rowIDColName")
      .where("_hoodie_is_deleted = true")
      .repartition(functions.col(HoodieRecord.FILENAME_METADATA_FIELD))
      .groupBy(functions.col(HoodieRecord.PARTITION_PATH_METADATA_FIELD), functions.col(HoodieRecord.FILENAME_METADATA_FIELD))
      .agg(new DeletionVectorsAggregator().toColumn)
  }

  /**
   * Returns an empty map without writing anything when there are no bitmaps; otherwise stats are
   * collected to the driver and grouped by partition.
   */
  protected def saveDVs(baseFilesWithDV: RDD[(String, String, RoaringBitmapArray)], broadCastedHadoopConf: Broadcast[SerializableConfiguration], instantTime: String): Map[String, Seq[DeletionVectorWriteStat]] = {
    def getBasePathWithPartition(partition: String): String = {
      // A null or empty partition means a non-partitioned table, so files live at the table root.
      if (partition != null && !partition.isEmpty) {
        baseTablePath + "/" + partition
      } else {
        baseTablePath
      }
    }

    if (baseFilesWithDV.isEmpty()) {
      Map.empty
    } else {
      baseFilesWithDV
        .mapPartitions(iter => {
          iter.map { t => {
            // Storage and store are created per record, inside the executor-side iterator.
            val storage = new HoodieHadoopStorage(new Path(baseTablePath), broadCastedHadoopConf.value.value)
            val partition = t._1
            val baseFileName = t._2
            val bitmap = t._3
            val dvStore = DeletionVectorStore.createInstance(storage)
            // The DV file name is built from the base file name, a fresh instant time and the base
            // file's write token, and the file is placed in the base file's partition directory.
            val newDVFileName = FSUtils.makeTempDVFileName(baseFileName, HoodieActiveTimeline.createNewInstantTime(),
              FSUtils.getWriteTokenFromBaseFile(baseFileName))
            val newDVFullFileName = new org.apache.hudi.storage.StoragePath(getBasePathWithPartition(partition), newDVFileName)
            val pathWithFileSystem = new PathWithFileSystem(newDVFullFileName, storage)
            // The writer is closed by tryWithResource; the bitmap is serialized once, and its
            // cardinality, bytes and the upsert's instant time go to the writer, while the byte
            // length is kept as the stat's size.
            IOUtils.tryWithResource(dvStore.createWriter(pathWithFileSystem, false)) { writer =>
              val data = bitmap.serializeAsByteArray();
              val dvRange = writer.write(bitmap.cardinality, data, instantTime)

              val baseFileFullName = getBasePathWithPartition(partition) + "/" + baseFileName
              new DeletionVectorWriteStat(baseFileFullName, partition, dvRange.path, data.length)
            }
          }
          }
        })
        .collect().toSeq.groupBy(_.partition)
    }
  }

  /**
   * Expects column 0 to be the partition, column 1 the file name and column 2 the Java-serialized
   * bitmap bytes.
   */
  private def getDVBitmaps(joinedDF: DataFrame) = {
    val bitmapEncoder = Encoders.javaSerialization[RoaringBitmapArray]
    val tupleEncoder = Encoders.tuple(Encoders.STRING, Encoders.STRING, bitmapEncoder)
    joinedDF.mapPartitions(iter => iter.map { r =>
      val partition = r.getString(0)
      val fileName = r.getString(1)
      val bitmap = deserializeBitmap(r.get(2).asInstanceOf[Array[Byte]])
      (partition, fileName, bitmap)
    })(tupleEncoder).rdd
  }

  private def deserializeBitmap(bytes: Array[Byte]): RoaringBitmapArray = {
    val b_inp = new ByteArrayInputStream(bytes)
    val o_inp = new ObjectInputStream(b_inp)
    o_inp.readObject().asInstanceOf[RoaringBitmapArray]
  }

  /**
   * Drops table rows whose record key is surely absent from the filter; false positives still
   * reach the join, which discards them.
   */
  def injectBloomFilter(tableDF: DataFrame, bloomFilter: BloomFilter): DataFrame = {
    if (enableBloomFilter && bloomFilter != null) {
      val udf_bloomFilter = functions.udf((x: String) => bloomFilter.mightContain(x))
      tableDF.filter(udf_bloomFilter(functions.col(HoodieRecord.RECORD_KEY_METADATA_FIELD)))
    } else {
      tableDF
    }
  }

  def getJoinedDataframe(tableDF: DataFrame, writeDF: DataFrame, preCombineOption: Option[String], globalIndex: Boolean, instantTime: String, bloomFilter: BloomFilter): DataFrame = {
    val joinKey = if (!globalIndex) {
      HoodieRecord.RECORD_KEY_METADATA_FIELD :: HoodieRecord.PARTITION_PATH_METADATA_FIELD :: Nil
    } else {
      HoodieRecord.RECORD_KEY_METADATA_FIELD :: Nil
    }

    // Under a global index the old partition column is renamed so it does not clash with the
    // written one; otherwise partition path is a join key and is shared.
    val oldPartitionCol = if (globalIndex) s"${HoodieRecord.PARTITION_PATH_METADATA_FIELD}old" else HoodieRecord.PARTITION_PATH_METADATA_FIELD
    val tableDFSelect = tableDF.selectExpr(createSelectCols("old", dropRowID = false, preCombineOption, globalIndex): _*)
      .withColumnRenamed(HoodieRecord.PARTITION_PATH_METADATA_FIELD, oldPartitionCol)
    val writeDFSelect = writeDF.selectExpr(createSelectCols("write", dropRowID = true, preCombineOption, globalIndex): _*)

    // When the written combine value is at least the old one, the old row is masked, else the new
    // one; e.g. old 5, written 7 masks the old file's row, written 3 masks the written row, and a
    // tie masks the old.
    val joinSelect = if (preCombineOption.isDefined) {
      s"""
         |if (${combineColName}write >= ${combineColName}old, $oldPartitionCol, ${HoodieRecord.PARTITION_PATH_METADATA_FIELD}) as ${HoodieRecord.PARTITION_PATH_METADATA_FIELD};
         |if (${combineColName}write >= ${combineColName}old, ${fileNameColName}old, ${fileNameColName}write) as $aggColName;
         |if (${combineColName}write >= ${combineColName}old, ${rowIDColName}old, ${rowIDColName}write) as $rowIDColName
         |""".stripMargin
    } else {
      s"""
         |$oldPartitionCol as ${HoodieRecord.PARTITION_PATH_METADATA_FIELD}; ${fileNameColName}old as $aggColName; ${rowIDColName}old
         |""".stripMargin
    }

    // An inner join, so only keys present in both sides produce bitmap entries; the select text is
    // split on ";" into separate expressions.
    writeDFSelect
      .join(injectBloomFilter(tableDFSelect, bloomFilter), joinKey)
      .selectExpr(joinSelect.split(";").map(_.trim): _*)
      .groupBy(functions.col(HoodieRecord.PARTITION_PATH_METADATA_FIELD), functions.col(aggColName))
      .agg(new DeletionVectorsAggregator().toColumn)
  }

}

object MowUpsertExec extends Logging {
  val DEFAULT_FPP = 0.03
  val combineColName = "_combine_"
  val rowIDColName = "_row_id_"
  val fileNameColName = "_file_name_"
  val aggColName = "_fileName"

  private val bloomFilterNumItems = 20000000L

  def createMowUpsertExec(spark: SparkSession,
                          structType: StructType,
                          writeConfig: HoodieWriteConfig,
                          globalIndex: Boolean = false,
                          instantTime: String,
                          storageConf: StorageConfiguration[_] = null): MowUpsertExec = {
    // Bucket index with the simple engine gets the bucket subclass with a hash-join threshold;
    // every other index type uses this class.
    writeConfig.getIndexType match {
      case IndexType.BUCKET if writeConfig.getBucketIndexEngineType == BucketIndexEngineType.SIMPLE =>
        new MowBucketUpsertExec(spark,
          structType,
          writeConfig.getBasePath,
          writeConfig.getPreCombineField,
          globalIndex = globalIndex,
          instantTime,
          storageConf,
          enableBloomFilter = writeConfig.enableBloomFilterWrite(),
          hashThreshold = writeConfig.getMowHashJoinThreshold)

      case _ => new MowUpsertExec(spark,
        structType,
        writeConfig.getBasePath,
        writeConfig.getPreCombineField,
        globalIndex = globalIndex,
        instantTime,
        storageConf,
        enableBloomFilter = writeConfig.enableBloomFilterWrite())
    }
  }

  /**
   * Bloom filter bits m = -n ln p / (ln 2)^2; e.g. n = 1,000,000 and p = 0.03 give about 7.3
   * million bits.
   */
  def optimalNumOfBits(n: Long, p: Double): Long = (-n * Math.log(p) / (Math.log(2) * Math.log(2))).toLong

  def optimalNumOfBits(expectedNumItems: Long, maxNumItems: Long, maxNumOfBits: Long): Long = {
    // The false positive rate scales as 0.03 times expected over max, capped at 0.03; e.g.
    // expected equal to half of max gives 0.015, and the bit count is then capped by maxNumOfBits.
    val fpp = Math.min(expectedNumItems / (maxNumItems / DEFAULT_FPP), DEFAULT_FPP)
    Math.min(optimalNumOfBits(expectedNumItems, fpp), maxNumOfBits)
  }

  def createBloomFilter(): BloomFilter = {
    createBloomFilter(bloomFilterNumItems)
  }

  /**
   * Limits come from the session's runtime Bloom filter settings; the default expects 20,000,000
   * items.
   */
  def createBloomFilter(expectedNumItems: Long = bloomFilterNumItems): BloomFilter = {
    val numBits = optimalNumOfBits(expectedNumItems,
      SQLConf.get.getConf(SQLConf.RUNTIME_BLOOM_FILTER_MAX_NUM_ITEMS),
      SQLConf.get.getConf(SQLConf.RUNTIME_BLOOM_FILTER_MAX_NUM_BITS))
    BloomFilter.create(expectedNumItems, numBits)
  }

  def serializeBloomFilter(filter: BloomFilter): Array[Byte] = {
    val bitsInByte = 8
    // Initial buffer size is only a hint of bitSize/8 plus 8 bytes; the stream grows as needed.
    val size = (filter.bitSize() / bitsInByte) + bitsInByte
    val out = new java.io.ByteArrayOutputStream(size.toInt)
    try {
      filter.writeTo(out)
    } finally {
      // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the written
      // bytes.
      out.close()
    }
    out.toByteArray
  }

  def deserializeBloomFilter(bytes: Array[Byte]): BloomFilter = {
    val bis = new java.io.ByteArrayInputStream(bytes)
    try {
      BloomFilter.readFrom(bis)
    } finally {
      bis.close()
    }
  }

  /**
   * Yields key, partition, then optional combine, file name and row id columns suffixed by suffix;
   * e.g. suffix "old" with precombine "ts" adds "ts as _combine_old", "_hoodie_file_name as
   * _file_name_old", "_hoodie_commit_seqno as _row_id_old". Without precombine the written side
   * keeps only key and partition, since its row is never masked.
   */
  def createSelectCols(suffix: String, dropRowID: Boolean, preCombineOption: Option[String], globalIndex: Boolean): Seq[String] = {
    Seq(HoodieRecord.RECORD_KEY_METADATA_FIELD, HoodieRecord.PARTITION_PATH_METADATA_FIELD) ++
      (if (preCombineOption.isDefined) Seq(s"${preCombineOption.get} as $combineColName$suffix") else Nil) ++
      (if (dropRowID && !preCombineOption.isDefined) Nil else Seq(s"${HoodieRecord.FILENAME_METADATA_FIELD} as $fileNameColName$suffix")) ++
      (if (dropRowID && !preCombineOption.isDefined) Nil else Seq(s"${HoodieRecord.COMMIT_SEQNO_METADATA_FIELD} as $rowIDColName$suffix"))
  }

}
