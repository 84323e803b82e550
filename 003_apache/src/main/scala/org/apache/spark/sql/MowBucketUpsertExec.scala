/*
 * Computes deletion vectors for merge-on-write upserts on bucket-indexed tables by matching each
 * bucket's newly written file against that bucket's older file slices. persistDeleteVector lists
 * the written partitions into a file-system view and groups old slices and new files by bucket ID
 * through buildMergeWork and binPack. getDVBitmaps then runs one BucketMergeExec per merge work as
 * its own Spark task and gathers the returned row indexes into one bitmap per file, which saveDVs
 * persists. Along the way, partitions where a bucket holds more than one older slice are recorded
 * in smallFilePartitions.
 */
package org.apache.spark.sql

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, Path}
import org.apache.hudi.client.WriteStatus
import org.apache.hudi.common.deletionvector._
import org.apache.hudi.common.fs.FSUtils
import org.apache.hudi.common.model.FileSlice
import org.apache.hudi.common.table.HoodieTableMetaClient
import org.apache.hudi.common.table.view.HoodieTableFileSystemView
import org.apache.hudi.index.bucket.BucketIdentifier
import org.apache.hudi.storage.StorageConfiguration
import org.apache.spark.internal.Logging
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.MowBucketUpsertExec.{buildFilesystemView, buildMergeWork, containsSmallFile}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.datasources.PartitionedFile
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.vectorized.ColumnarBatch
import org.apache.spark.util.SerializableConfiguration
import org.apache.spark.util.sketch.BloomFilter

import scala.collection.JavaConverters.{asScalaIteratorConverter, mapAsJavaMapConverter, seqAsJavaListConverter}
import scala.collection.mutable
import scala.collection.mutable.ListBuffer

/**
 * hashThreshold is compared with the written file size in bytes: a smaller file gets hash merge,
 * and a file of equal or larger size gets sort merge.
 */
class MowBucketUpsertExec(@transient spark: SparkSession,
                          structType: StructType,
                          baseTablePath: String,
                          preCombine: String,
                          globalIndex: Boolean = false,
                          instantTime: String,
                          storageConf: StorageConfiguration[_] = null,
                          enableBloomFilter: Boolean = true,
                          hashThreshold: Long) extends MowUpsertExec(spark, structType, baseTablePath, preCombine, globalIndex, instantTime, storageConf, enableBloomFilter) with Logging {

  /**
   * Built on first access, with the active timeline loaded. The same client is also handed to
   * BucketMergeExec inside Spark tasks.
   */
  lazy val metaClient = HoodieTableMetaClient.builder.setConf(storageConf).setBasePath(baseTablePath).setLoadActiveTimelineOnLoad(true).build()

  /**
   * Wrapped so the Hadoop configuration can be broadcast and used on executors.
   */
  val hadoopConf = new SerializableConfiguration(spark.sessionState.newHadoopConf());

  /**
   * Holds relative partition paths where some bucket has two or more older slices. It is appended
   * on every persistDeleteVector call and not cleared there, so entries accumulate and may repeat.
   */
  val smallFilePartitions: mutable.ListBuffer[String] = ListBuffer()

  /**
   * build the merge works of each bucket against the existing file slices
   * and persist the resulting deletion vectors.
   */
  override def persistDeleteVector(writeStatus: Seq[WriteStatus],
                                   partitionCols: Seq[String],
                                   bloomFilter: BloomFilter): java.util.Map[String, java.util.List[DeletionVectorWriteStat]] = {
    // Merge works are built separately for each partition, so a global index is rejected before
    // any work starts.
    if (globalIndex) {
      throw new IllegalArgumentException("Not support global index for bucket Index table")
    }

    // Turns each distinct relative partition path into an absolute one. An empty partition path
    // maps to the base path itself.
    val writePartitions = writeStatus.map(_.getPartitionPath).distinct.map(x => {
      if (x.isEmpty) {
        new Path(baseTablePath).toString
      } else {
        new Path(baseTablePath, x).toString
      }
    })

    val broadCastedHadoopConf = spark.sparkContext.broadcast(hadoopConf)

    val fsView = buildFilesystemView(spark, metaClient, writePartitions, hadoopConf)

    // The reader reads only the columns chosen by SelectedFieldSet, with no partition columns and
    // no pushed-down filters.
    val requiredSchema = SelectedFieldSet.getSchema(structType, metaClient)
    val reader = new ParquetFileFormat().buildReaderWithPartitionValues(
      sparkSession = spark,
      dataSchema = structType,
      partitionSchema = new StructType(),
      requiredSchema = requiredSchema,
      filters = Seq.empty,
      options = Map.empty,
      hadoopConf = spark.sessionState.newHadoopConf()
    )

    // The Parquet reader may yield single rows or whole columnar batches, so both are flattened
    // into one row iterator.
    val rowReader = (parquetFile: PartitionedFile) => {
      reader(parquetFile).flatMap {
        case r: InternalRow => r :: Nil
        case b: ColumnarBatch => b.rowIterator().asScala
      }
    }

    // Write statuses are matched to each partition through their stat's partition path.
    val mergeWorks: Seq[MergeWork] = writeStatus.map(_.getPartitionPath).distinct.flatMap(par => {
      val filePaths = writeStatus.filter(_.getStat.getPartitionPath.equals(par))
        .map(writeStat => WriteInfo(writeStat.getStat.getPath, writeStat.getStat.getFileSizeInBytes))
      //get all the base files and log files corresponding to each bucket
      val fileSlices: Seq[FileSlice] = fsView.getLatestMergedFileSlicesBeforeOrOn(par, instantTime)
        .iterator().asScala.toSeq
        .filter(fileSlice => !fileSlice.getBaseInstantTime.equals(instantTime))
      // Slices whose base instant equals instantTime were created by this write, so they are
      // filtered out above and only older slices become merge targets.
      if (containsSmallFile(fileSlices)) smallFilePartitions += par
      buildMergeWork(fileSlices, filePaths, hashThreshold)
    })

    // The (partition, fileName, bitmap) rows become write stats in saveDVs. The result is then
    // converted to Java maps and lists for the caller.
    saveDVs(getDVBitmaps(rowReader, mergeWorks), broadCastedHadoopConf, instantTime).mapValues(_.asJava).asJava
  }

  /**
   * get row index bitmap for each file slices
   */
  private def getDVBitmaps(rowReader: PartitionedFile => Iterator[InternalRow], mergeWorks: Seq[MergeWork]): RDD[(String, String, RoaringBitmapArray)] = {
    //generate dv for each slice
    val bitmapEncoder = Encoders.javaSerialization[RoaringBitmapArray]
    implicit val dvEncoder = Encoders.tuple(Encoders.STRING, Encoders.STRING, bitmapEncoder)
    // Spark cannot parallelize into zero slices, so an empty RDD is returned when there is no
    // merge work.
    if (mergeWorks.isEmpty) {
      spark.sparkContext.parallelize(Seq())
    } else {
      // Using one slice per merge work runs each bucket's merge as a separate task.
      spark.sparkContext.parallelize(mergeWorks, mergeWorks.size).flatMap {
        mergeWork => {
          // The meta client and rowReader are captured in the task closure, so the merge itself
          // runs on executors.
          val mergeExec = new BucketMergeExec(metaClient, structType, rowReader)
          val mergeRes = mergeExec.run(mergeWork)
          val dvMap = new mutable.HashMap[(String, String), RoaringBitmapArray]()
          while (mergeRes.hasNext) {
            val element = mergeRes.next()
            val partition = element._1
            val fileName = element._2
            // Merge results carry sequence numbers. Each is turned into the row index the deletion
            // vector marks and added to the bitmap for its (partition, file) pair.
            val rowID = DeletionVectorFileUtils.getRowIndexFromSeqNo(element._3)
            val roaringBitmap = dvMap.getOrElse((partition, fileName), new RoaringBitmapArray())
            roaringBitmap.add(rowID)
            dvMap.put((partition, fileName), roaringBitmap)
          }
          dvMap.map(k => (k._1._1, k._1._2, k._2))
        }
      }
    }
  }
}

object MowBucketUpsertExec extends Logging with Serializable {

  /**
   * generate each bucket merge work with new coming data.
   *
   * @param oldFiles      the base file and log files pair correspond each bucket
   * @param writeFilePaths            the written files
   * @param hashThreshold hash merge if the new file length is less than this value
   * @return the bucket merge handler list
   */
  def buildMergeWork(oldFiles: Seq[FileSlice], writeFilePaths: Seq[WriteInfo], hashThreshold: Long): Seq[MergeWork] = {
    // For example, old slices in buckets 1, 1 and 3 group as {1 -> two slices, 3 -> one slice}.
    val groupedFileSlice = oldFiles.groupBy(f => BucketIdentifier.bucketIdFromFileId(f.getFileId))
    // Write infos carry only a path, so the file ID is parsed from the last path segment before
    // the bucket ID is taken.
    val groupedWriteFiles = writeFilePaths.groupBy(f => BucketIdentifier.bucketIdFromFileId(FSUtils.getFileId(f.path.split("\\/").last)))

    groupedWriteFiles.flatMap(kv => {
      val matchedFileSlice = groupedFileSlice.getOrElse(kv._1, Seq.empty)
      // Only the first written file of each bucket is used. A bucket with no matching old slices
      // yields no work from binPack.
      val writePath = kv._2.head //bucketID to write info
      binPack(matchedFileSlice, writePath, hashThreshold)
    }).toSeq
  }

  /**
   * check if the bucket contains small file.
   */
  def containsSmallFile(oldFiles: Seq[FileSlice]): Boolean = {
    // For example, slices in buckets 1, 1 and 3 return true because bucket 1 has two; slices in
    // buckets 1 and 3 return false.
    oldFiles.groupBy(f => BucketIdentifier.bucketIdFromFileId(f.getFileId)).exists(_._2.size > 1)
  }

  /**
   * bin pack logic. for each bucket merge, we do hash merge if the new
   * coming data is smaller than the hash threshold, otherwise sort merge.
   * no merge work is built when there are no old files.
   */
  def binPack(oldFiles: Seq[FileSlice], writePath: WriteInfo, hashThreshold: Long): Seq[MergeWork] = {
    if (oldFiles.isEmpty) {
      Seq.empty
    } else {
      // For example, with hashThreshold 10485760, a 5242880-byte file uses Hash, while a file of
      // exactly 10485760 bytes uses Sort.
      val mergeMode = if (writePath.length < hashThreshold) MergeMode.Hash else MergeMode.Sort
      MergeWork(oldFiles, writePath, mergeMode) :: Nil
    }
  }

  def buildFilesystemView(spark: SparkSession,
                          metaClient: HoodieTableMetaClient,
                          writePartitions: Seq[String],
                          serializableConfiguration: SerializableConfiguration): HoodieTableFileSystemView = {
    // Above this partition count, listing runs as a Spark job; at or below it, listing runs
    // locally in parallel.
    val parallelizeThreshold = 10;

    def listStatusesFunc(conf: Configuration): String => Seq[FileStatus] = {
      // The file system is resolved from the table base path, and that one instance lists every
      // partition passed to the returned function.
      val fs = new Path(metaClient.getBasePathV2.toString).getFileSystem(conf)
      p => fs.listStatus(new Path(p)).toSeq
    }

    val fileStatuss = if (writePartitions.size > parallelizeThreshold) {
      // Executors get the configuration through a broadcast and unwrap it twice: once from the
      // broadcast and once from SerializableConfiguration.
      val broadCastedHadoopConf = spark.sparkContext.broadcast(serializableConfiguration)
      spark.sparkContext.parallelize(writePartitions)
        .mapPartitions(iter => iter.flatMap(listStatusesFunc(broadCastedHadoopConf.value.value)))
        .collect()
    } else {
      // At most ten partitions are listed on the driver with a parallel collection.
      writePartitions.par.flatMap(listStatusesFunc(serializableConfiguration.value)).toArray
    }
    // build the view from the listed file statuses of the write partitions
    new HoodieTableFileSystemView(metaClient, metaClient.getActiveTimeline, fileStatuss)
  }
}
