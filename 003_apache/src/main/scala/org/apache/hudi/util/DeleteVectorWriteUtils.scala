/*
 * Writes deletion-vector files for rows a DataFrame marks as deleted and stages them as a pending
 * commit. produceDvs turns each row into a base-file path and row position, groups the positions
 * per base file into a bitmap, merges each bitmap with that file's latest existing DV file, writes
 * the result under a .tmp subdirectory and then renames every written file to its final path.
 * writeDVWithNoCommit opens a write client, starts an instant, runs produceDvs, moves the instant
 * to inflight and returns a function that commits the collected stats and then closes the client.
 * The caller must invoke that function to complete the commit.
 */
package org.apache.hudi.util

import org.apache.hadoop.fs.Path
import org.apache.hudi.HoodieWriterUtils._
import org.apache.hudi.client.utils.MOWDVMerger
import org.apache.hudi.common.deletionvector._
import org.apache.hudi.common.fs.FSUtils
import org.apache.hudi.common.fs.FSUtils.getRelativePartitionPath
import org.apache.hudi.common.model.{HoodieCommitMetadata, HoodieWriteStat, WriteOperationType}
import org.apache.hudi.common.table.timeline.HoodieInstant.State
import org.apache.hudi.common.table.timeline.{HoodieActiveTimeline, HoodieInstant}
import org.apache.hudi.common.table.{HoodieTableMetaClient, TableSchemaResolver}
import org.apache.hudi.common.util.{CommitUtils, IOUtils, Option, PathWithFileSystem, StringUtils}
import org.apache.hudi.exception.HoodieException
import org.apache.hudi.storage.hadoop.HoodieHadoopStorage
import org.apache.hudi.storage.StoragePath
import org.apache.hudi.DataSourceUtils
import org.apache.spark.TaskContext
import org.apache.spark.api.java.JavaSparkContext
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.catalog.HoodieCatalogTable
import org.apache.spark.sql.hudi.HoodieOptionConfig
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.util.SerializableConfiguration

import java.util.Collections
import scala.collection.JavaConverters._

object DeleteVectorWriteUtils extends Logging {

  /**
   * Subdirectory, inside each DV's own directory, that holds new DV files between writing and
   * renaming.
   */
  val TMP_DIR = ".tmp"
  /**
   * Results per rename partition: 10 written files give 10 / 4 + 1 = 3 partitions.
   */
  val RENAME_PAR = 4

  /**
   * Returns one entry per written file, as ((final directory, DV file name), cardinality). The
   * cardinality counts only the new positions from df, not those merged in from older DVs.
   */
  def produceDvs(df: DataFrame, instantTime: String, mc: HoodieTableMetaClient): Array[((String, String), Long)] = {
    // DV: (DeletionVectorPath, DeletionVectorBitmap)
    val dvs = df.queryExecution.toRdd.mapPartitions(getDeletionVectors)
    try {
      // dvs is traversed twice, once to find partitions and once to write, so it is cached and
      // then unpersisted in the finally block.
      dvs.cache()
      // Partition paths relative to the table base, so existing DVs are loaded only for partitions
      // this write touches.
      val involvePartitions = dvs.map(r => getRelativePartitionPath(mc.getBasePathV2, new StoragePath(r._1).getParent))
        .distinct().collect().toSet
      // Broadcast Configuration
      val broadCastedConf = df.sparkSession.sparkContext.broadcast(new SerializableConfiguration(mc.getHadoopConf))
      // Broadcast Old DVs
      val broadCastedDvs = df.sparkSession.sparkContext
        .broadcast(MOWDVMerger.getDvsByPartitions(involvePartitions.asJava, mc.getBasePathV2, mc.getStorage))
      val tablePath = mc.getBasePath
      val res = dvs.mapPartitions(iter => {
        val conf = broadCastedConf.value.value
        val oldDvs = broadCastedDvs.value
        val storage = new HoodieHadoopStorage(tablePath, conf)
        val dvStore = DeletionVectorStore.createInstance(storage)
        val taskContext = TaskContext.get()
        // A token such as "3-7-0" for partition 3, stage 7, attempt 0, so a retried task writes
        // under a different file name.
        val writeToken = s"${taskContext.partitionId()}-${taskContext.stageId()}-${taskContext.attemptNumber()}"
        val written = new java.util.HashMap[(String, String), Long]()
        iter.foreach(dv => {
          // Existing DV files in the same partition whose file id matches the base file's. An
          // empty list means the partition has none.
          val oldDv = oldDvs.getOrDefault(
            getRelativePartitionPath(new Path(tablePath), new Path(dv._1).getParent), Collections.emptyList())
            .asScala.filter(oldDvFilePath => {
              // Keep only the old DV files of the same file id
              FSUtils.getFileId(new Path(oldDvFilePath).getName).equals(FSUtils.getFileId(new Path(dv._1).getName))
            })
            .map(filePath => new PathWithFileSystem(new StoragePath(filePath), storage))
          val writePath = DeletionVectorFileUtils.newDVFileNameForBaseFile(new Path(dv._1), instantTime, writeToken)
          // Write into a temporary directory first, renamed to the final path afterwards
          val tmpWritePath = new Path(s"${writePath.getParent}/$TMP_DIR", writePath.getName)
          val pathWithFileSystem = new PathWithFileSystem(new StoragePath(tmpWritePath.toUri), storage)
          IOUtils.tryWithResource(
            dvStore.createWriter(pathWithFileSystem, false))(writer => {
              val data = dv._2.serializeAsByteArray()
              val header = new DeletionVectorHeader(
                DeletionVectorStore.DV_FILE_FORMAT_VERSION_ID_V1, instantTime, data.length, dv._2.cardinality(), 0L)
              val inMemoryDV = new InMemoryDeletionVector(header, data, instantTime)
              // At most one old DV is passed to the merge: the last match, in the order the
              // broadcast list holds.
              writer.mergeMemAndDiskDv(
                if (oldDv.isEmpty) Collections.emptyList() else Collections.singletonList(oldDv.last),
                "", null, List(inMemoryDV))
              val persisted = if (oldDv.nonEmpty) oldDv.last else ""
              log.info(s"Merge persisted DV: $persisted and inMemoryDV")
              // Keyed by final directory and name. The name is the same in .tmp and final
              // locations, so the rename step can rebuild both paths.
              written.put((writePath.getParent.toUri.toString, tmpWritePath.getName), dv._2.cardinality())
            })
        })
        written.asScala.iterator
      }).collect()
      log.info("Rename tmp DVs to final path")
      // Renaming starts only after collect returns, so no file reaches its final path unless every
      // write task has finished.
      df.sparkSession.sparkContext.parallelize(res.toSeq, res.length / RENAME_PAR + 1)
        .foreachPartition(iter => {
          val conf = broadCastedConf.value.value
          val fs = new Path(tablePath).getFileSystem(conf)
          iter.foreach(x => {
            // Rename
            fs.rename(new Path(s"${x._1._1}/$TMP_DIR", x._1._2), new Path(x._1._1, x._1._2))
          })
        })
      res
    } finally {
      dvs.unpersist()
    }
  }

  /**
   * Column 0 holds a string whose text after the last "_" is the row position, so "abc_42" gives
   * 42. Column 1 holds the base-file path. Bitmaps are grouped per Spark partition only. Any parse
   * failure is rethrown as HoodieException.
   */
  private def getDeletionVectors(iterator: Iterator[InternalRow]): Iterator[(String, RoaringBitmapArray)] = {
    val dvMap = new java.util.HashMap[String, RoaringBitmapArray]()
    iterator.foreach(row => {
      try {
        val fileName = row.getUTF8String(1).toString
        val rowID = row.getUTF8String(0).toString.split("_").last.toLong
        // getOrDefault does not store the fresh bitmap, so the put below is needed to keep it.
        val roaringBitmap = dvMap.getOrDefault(fileName, new RoaringBitmapArray)
        roaringBitmap.add(rowID)
        dvMap.put(fileName, roaringBitmap)
      } catch {
        case e: Exception => throw new HoodieException(s"Failed to get deletion vectors!", e)
      }
    })
    dvMap.asScala.iterator
  }

  /**
   * Leaves the instant inflight and defers the commit to the returned function. The function
   * returns the result of commitStats.
   */
  def writeDVWithNoCommit(catalogTable: HoodieCatalogTable,
                          operation: WriteOperationType,
                          df: DataFrame): () => Boolean = {
    val sparkSession: SparkSession = catalogTable.spark
    val metaClient = catalogTable.metaClient
    val avroSchema = new TableSchemaResolver(metaClient).getTableAvroSchema(false)
    // Options from table storage and table properties come first, then session settings whose keys
    // start with "hoodie". In Scala's Map ++, the later entries win when keys clash.
    val client = DataSourceUtils.createHoodieClient(
      new JavaSparkContext(sparkSession.sparkContext),
      avroSchema.toString,
      metaClient.getBasePath,
      catalogTable.table.identifier.table,
      parametersWithWriteDefaults(
        HoodieOptionConfig.mapSqlOptionsToDataSourceWriteConfigs(
          catalogTable.table.storage.properties ++ catalogTable.table.properties) ++
          sparkSession.sqlContext.getAllConfs.filter(p => p._1.startsWith("hoodie"))).asJava,
      sparkSession.sparkContext.hadoopConfiguration)

    val instantTime = HoodieActiveTimeline.createNewInstantTime()
    val commitActionType = CommitUtils.getCommitActionType(operation, metaClient.getTableType)
    client.startCommitWithTime(instantTime, commitActionType)

    // On any failure the client is closed and the error is rethrown, leaving the instant in the
    // requested state.
    val writeStatList = try produceDvs(df, instantTime, metaClient).map(x => {
      val writeStat = new HoodieWriteStat
      writeStat.setDvFileStats(Map(x._1._2 -> x._2).asJava)
      // Removes the base path prefix, so "/t/p1" with base "/t" gives "p1".
      writeStat.setPartitionPath(x._1._1.replaceFirst(s"${metaClient.getBasePath}/", ""))
      writeStat
    }).toList catch {
      case e: Throwable =>
        client.close()
        throw e
    }

    val metadata = new HoodieCommitMetadata()
    metadata.setOperationType(WriteOperationType.DELETE)
    val requested = new HoodieInstant(State.REQUESTED, commitActionType, instantTime)
    // The instant moves to inflight with DELETE-typed metadata before the commit function is
    // returned. That function commits with an empty write-status list and empty extra metadata,
    // and closes the client in its finally block.
    metaClient.getActiveTimeline.transitionRequestedToInflight(
      requested, Option.of(StringUtils.getUTF8Bytes(metadata.toJsonString)))
    () => try client.commitStats(
      instantTime,
      client.getEngineContext.parallelize(Collections.emptyList()),
      writeStatList.asJava,
      Option.of(new java.util.HashMap[String, String]()),
      commitActionType
    ) finally client.close()
  }
}
