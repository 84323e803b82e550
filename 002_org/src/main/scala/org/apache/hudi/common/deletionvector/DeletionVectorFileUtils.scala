/*
 * Reads deletion vectors for parquet base files, merges them, and uses them to drop deleted rows
 * from Spark datasets. Lookups find the DV files in the base file's partition whose names contain
 * the base file's id, then read their bitmaps keyed by instant time. They keep the entries inside
 * an InstantRange, and sometimes only those on completed commits of the active timeline, then sort
 * them by instant time and union them into one RoaringBitmapArray. Row filters turn each row's
 * _hoodie_commit_seqno into a row index and drop rows whose index is in that bitmap. The object
 * keeps no state: each call makes its own DeletionVectorStore.
 */
package org.apache.hudi.common.deletionvector

import org.apache.avro.generic.GenericRecord
import org.apache.commons.io.FilenameUtils
import org.apache.hadoop.fs.Path
import org.apache.hudi.common.fs.FSUtils
import org.apache.hudi.common.model.{HoodieFileFormat, HoodieRecord}
import org.apache.hudi.common.model.HoodieRecord.COMMIT_SEQNO_METADATA_FIELD
import org.apache.hudi.common.table.log.InstantRange
import org.apache.hudi.common.table.log.InstantRange.RangeType
import org.apache.hudi.common.table.timeline.HoodieActiveTimeline
import org.apache.hudi.common.util.{FileFormatUtils, IOUtils, PathWithFileSystem}
import org.apache.hudi.exception.HoodieException
import org.apache.hudi.io.storage.HoodieIOFactory
import org.apache.hudi.storage.{HoodieStorage, StoragePath, StoragePathInfo}

import org.apache.commons.lang3.StringUtils
import org.apache.spark.sql.{Dataset, Row}
import org.apache.spark.sql.catalyst.expressions.UnsafeRow

import scala.collection.JavaConverters._

/**
 * Companion trait with no members; all behaviour lives in the object below.
 */
trait DeletionVectorFileUtils

object DeletionVectorFileUtils {
  /**
   * Read deletion vectors from Deletion Vector File and deserialize to bitmap.
   *
   * @param storage      HoodieStorage instance.
   * @param baseFilePath Base data file path.
   * @return RoaringBitmapArray refers to the rowIndex need to be deleted.
   */
  def getFinalDVForBaseFile(storage: HoodieStorage,
                            baseFilePath: StoragePath): RoaringBitmapArray = {
    // A FULL range is used so that no instant time is excluded from the merge.
    getFinalDVForBaseFileInInstantRange(storage, baseFilePath,
      InstantRange.builder().rangeType(RangeType.FULL).build())
  }

  /**
   * Read deletion vectors from Deletion Vector File and deserialize to bitmap in instantRange.
   *
   * @param storage      HoodieStorage instance.
   * @param baseFilePath Base data file path.
   * @param instantRange Instant range to filter DV file.
   * @return RoaringBitmapArray refers to the rowIndex need to be deleted.
   */
  def getFinalDVForBaseFileInInstantRange(storage: HoodieStorage,
                                          baseFilePath: StoragePath,
                                          instantRange: InstantRange): RoaringBitmapArray = {
    // Row indexes only make sense for parquet base files, so any other extension fails fast with
    // IllegalArgumentException.
    require(FSUtils.getFileExtension(baseFilePath.toString)
      .equals(HoodieFileFormat.PARQUET.getFileExtension),
      "Deletion vector is supported only for parquet file format.")

    // The entries here are instant times, not paths, and each is loaded from the latest DV file
    // path for this base file. The loaded bitmaps are then unioned in ascending instant order.
    getDVListForBaseFileInInstantRange(storage, baseFilePath, instantRange)
      .map(it => {
        // The DV path is resolved again for every instant time, so every instant is read from that
        // one latest DV file.
        loadDVIfExists(storage, getDVFileNameForBaseFile(baseFilePath, storage), it)
      })
      .foldLeft(new RoaringBitmapArray())((bm1, bm2) => {
        // merge is applied to the accumulator and the accumulator is returned, so the fold builds
        // up a single bitmap. No instants gives an empty bitmap.
        bm1.merge(bm2)
        bm1
      })
  }

  /**
   * This overload takes a partition listing made in advance and reuses bitmaps that were already
   * read during filtering, so it reads no DV file a second time.
   */
  def getFinalDVForBaseFileInInstantRange(dvsInPartition: java.util.List[StoragePathInfo],
                                          storage: HoodieStorage,
                                          baseFilePath: StoragePath,
                                          instantRange: InstantRange): RoaringBitmapArray = {
    require(FSUtils.getFileExtension(baseFilePath.toString)
      .equals(HoodieFileFormat.PARQUET.getFileExtension),
      "Deletion vector is supported only for parquet file format.")

    getDVListForBaseFileInInstantRange(dvsInPartition, storage, baseFilePath, instantRange)
      .map(it => it._2)
      .foldLeft(new RoaringBitmapArray())((bm1, bm2) => {
        bm1.merge(bm2)
        bm1
      })
  }

  /**
   * Same as the range variant, but it only unions instants that appear as completed commits on the
   * given timeline.
   */
  def getCommittedFinalDVForBaseFileInInstantRange(timeline: HoodieActiveTimeline,
                                                   storage: HoodieStorage,
                                                   baseFilePath: StoragePath,
                                                   instantRange: InstantRange): RoaringBitmapArray = {
    require(FSUtils.getFileExtension(baseFilePath.toString)
      .equals(HoodieFileFormat.PARQUET.getFileExtension),
      "Deletion vector is supported only for parquet file format.")

    getCommittedDVListForBaseFile(timeline, storage, baseFilePath, instantRange)
      .map(it => {
        loadDVIfExists(storage, getDVFileNameForBaseFile(baseFilePath, storage), it)
      })
      .foldLeft(new RoaringBitmapArray())((bm1, bm2) => {
        bm1.merge(bm2)
        bm1
      })
  }

  /**
   * Despite the name, it returns the sorted instant times stored in the matching DV files, not
   * file paths.
   */
  def getAllDVListForBaseFile(storage: HoodieStorage, baseFilePath: StoragePath): Seq[String] = {
    getDVListForBaseFileInInstantRange(storage, baseFilePath,
      InstantRange.builder().rangeType(RangeType.FULL).build())
  }

  def getDVListForBaseFileInInstantRange(dvsInPartition: java.util.List[StoragePathInfo],
                                         storage: HoodieStorage,
                                         baseFilePath: StoragePath,
                                         instantRange: InstantRange): Seq[(String, RoaringBitmapArray)] = {
    // The caller's listing is narrowed by FSUtils.getLatestVersionsDVFiles before any match on
    // file id.
    val latestDVs = FSUtils.getLatestVersionsDVFiles(
      dvsInPartition).asScala
    filterDVListForBaseFileAndInstantRange(latestDVs, storage, baseFilePath, instantRange)
  }

  private def filterDVListForBaseFileAndInstantRange(dvList: Seq[StoragePathInfo],
                                                     storage: HoodieStorage,
                                                     baseFilePath: StoragePath,
                                                     instantRange: InstantRange): Seq[(String, RoaringBitmapArray)] = {
    // Matching is a substring test on the file id, so any DV file whose name contains the id is
    // read.
    val baseFileName = FSUtils.getFileId(baseFilePath.getName)
    // Each bitmap is paired with its instant time, so the range filter and the sort both work on
    // the first tuple element.
    val dvStore = DeletionVectorStore.createInstance(storage)
    dvList
      .filter(dataFile => dataFile.getPath.getName.contains(baseFileName))
      .map(dataFile => dvStore.readAllBitmapsWithInstantTime(dataFile.getPath))
      .flatMap(bitmaps => bitmaps.toStream)
      .filter(entry => isDVInInstantRange(entry._1, instantRange))
      .sorted(new Ordering[(String, RoaringBitmapArray)]() {
        override def compare(f1: (String, RoaringBitmapArray), f2: (String, RoaringBitmapArray)): Int = {
          f1._1.compareTo(f2._1)
        }
      })
  }

  /**
   * It lists the latest DV files in the base file's parent directory and returns the instant times
   * found in those whose names contain the file id, sorted.
   */
  def getDVListForBaseFileInInstantRange(storage: HoodieStorage,
                                         baseFilePath: StoragePath,
                                         instantRange: InstantRange): Seq[String] = {
    val baseFileName = FSUtils.getFileId(baseFilePath.getName)
    val partitionPath = baseFilePath.getParent
    FSUtils.getAllLatestDVFilesInPartition(
      storage,
      partitionPath
    ).asScala.flatMap(dataFile => {
      if (dataFile.getPath.getName.contains(baseFileName)) {
        // Only the instant-time keys are kept here; the bitmaps are read again later by
        // loadDVIfExists.
        val bitmaps = readDVInstantTimes(storage, dataFile.getPath)
        bitmaps.toStream
      } else {
        Seq()
      }
    })
      .filter(fileStatus => isDVInInstantRange(fileStatus, instantRange))
      .sorted(new Ordering[String]() {
        override def compare(f1: String, f2: String): Int = {
          compareDVFiles(f1, f2)
        }
      })
  }

  /**
   * String compareTo, shared by every sort of instant-time lists in this object.
   */
  def compareDVFiles(f1: String, f2: String): Int = {
    f1.compareTo(f2)
  }

  /**
   * Reads every bitmap in the file only to return the set of instant times that key them.
   */
  def readDVInstantTimes(storage: HoodieStorage, dvFile: StoragePath): Set[String] = {
    val storeDV = DeletionVectorStore.createInstance(storage)
    val bitmap = storeDV.readAllBitmapsWithInstantTime(dvFile)
    bitmap.keySet
  }

  /**
   * Applies the range first, then keeps only instants that are completed commits.
   */
  def getCommittedDVListForBaseFile(timeline: HoodieActiveTimeline,
                                    storage: HoodieStorage,
                                    baseFilePath: StoragePath,
                                    instantRange: InstantRange): Seq[String] = {
    getDVListForBaseFileInInstantRange(storage, baseFilePath, instantRange)
      .filter(dv => isCompletedCommit(timeline, dv))
  }

  def getCommittedDVListForBaseFile(timeline: HoodieActiveTimeline,
                                    storage: HoodieStorage,
                                    baseFilePath: StoragePath): Seq[String] = {
    getDVListForBaseFileInInstantRange(storage, baseFilePath,
      InstantRange.builder().rangeType(RangeType.FULL).build())
      .filter(dv => isCompletedCommit(timeline, dv))
  }

  /**
   * This variant works from a given partition listing instead of listing storage. It keeps only
   * names that end with the deletion vector extension, then takes the latest versions before
   * matching the file id.
   */
  def getCommittedDVListForBaseFile(timeline: HoodieActiveTimeline,
                                    storage: HoodieStorage,
                                    baseFilePath: StoragePath,
                                    filesInPartition: java.util.List[StoragePathInfo]): Seq[String] = {
    val baseFileName = FSUtils.getFileId(baseFilePath.getName)

    val instantRange = InstantRange.builder().rangeType(RangeType.FULL).build()

    FSUtils.getLatestVersionsDVFiles(
      filesInPartition.stream()
        .filter(spi => spi.getPath.getName
          .endsWith(HoodieFileFormat.DELETION_VECTOR.getFileExtension))
        .collect(java.util.stream.Collectors.toList[StoragePathInfo])
    ).asScala.flatMap(dataFile => {
        if (dataFile.getPath.getName.contains(baseFileName)) {
          val bitmaps = readDVInstantTimes(storage, dataFile.getPath)
          bitmaps.toStream
        } else {
          Seq()
        }
      })
      .filter(fileStatus => isDVInInstantRange(fileStatus, instantRange) && isCompletedCommit(timeline, fileStatus))
      .sorted(new Ordering[String]() {
        override def compare(f1: String, f2: String): Int = {
          compareDVFiles(f1, f2)
        }
      })
  }

  /**
   * Builds a fresh iterator over the completed instants of all commit types on each call and
   * checks for an equal timestamp. The cost grows with timeline length for every instant tested.
   */
  private def isCompletedCommit(timeline: HoodieActiveTimeline, commitTime: String): Boolean = {
    timeline.getAllCommitsTimeline.filterCompletedInstants().getInstants.iterator().asScala
      .map(instant => instant.getTimestamp).contains(commitTime)
  }

  /**
   * Create deletion vector file name based on base data file.
   *
   * @param path base data file path
   * @return the DV file name
   */
  def newDVFileNameForBaseFile(path: Path, instantTime: String, token: String): Path = {
    // The DV name is built from the whole file name, extension included.
    val dvFileName = FSUtils.makeDVFileName(path.getName, instantTime, token)
    // getFullPath keeps the directory with its trailing separator, so the DV file lands next to
    // the base file: "/t/p/f.parquet" gives "/t/p/" plus the DV name.
    new Path(FilenameUtils.getFullPath(path.toString) + dvFileName)
  }

  private def getDVFileNameForBaseFile(path: StoragePath,
                                       instantTime: String,
                                       token: String): StoragePath = {
    // Unlike the Hadoop Path variant above, the extension is stripped first, so "f.parquet"
    // contributes "f".
    val baseFileName = FilenameUtils.removeExtension(path.getName)
    val dvFileName = FSUtils.makeDVFileName(baseFileName, instantTime, token)
    new StoragePath(FilenameUtils.getFullPath(path.toString) + dvFileName)
  }

  def getTempDVFileNameForBaseFile(path: StoragePath,
                                   instantTime: String,
                                   token: String): StoragePath = {
    // Uses FSUtils.removeExtension and the temp-name builder, so the result is a temporary DV path
    // in the same directory as the base file.
    val baseFileName = FSUtils.removeExtension(path.getName)
    val dvFileName = FSUtils.makeTempDVFileName(baseFileName, instantTime, token)
    new StoragePath(FilenameUtils.getFullPath(path.toString) + dvFileName)
  }

  /**
   * Looks up the latest DV version in the base file's directory by the file id without extension,
   * and returns the path of the file it finds.
   */
  def getDVFileNameForBaseFile(path: StoragePath, storage: HoodieStorage): StoragePath = {
    FSUtils.getLatestVersionFromDVPath(
      storage,
      path.getParent,
      new StoragePath(FilenameUtils.removeExtension(FSUtils.getFileId(path.getName)))
    ).getPath
  }

  def newDVFileNameForBaseFile(path: StoragePath, token: String): StoragePath = {
    // Each call takes a new instant time from the active timeline, so two calls give different
    // names even with the same token.
    getDVFileNameForBaseFile(path, HoodieActiveTimeline.createNewInstantTime(), token)
  }

  /**
   * Add a filter by deletion vector of `baseFile` on a row dataset.
   */
  def addFilterByDVForBaseFile(storage: HoodieStorage,
                               baseFile: StoragePath,
                               rows: Dataset[Row]): Dataset[Row] = {
    addFilterByDVForBaseFileInInstantRange(storage, baseFile, rows,
      InstantRange.builder().rangeType(RangeType.FULL).build())
  }

  /**
   * Add a filter by deletion vector of `baseFile` in instantRange on a row dataset.
   */
  def addFilterByDVForBaseFileInInstantRange(storage: HoodieStorage,
                                             baseFile: StoragePath,
                                             rows: Dataset[Row],
                                             instantRange: InstantRange): Dataset[Row] = {
    val bitmap = getFinalDVForBaseFileInInstantRange(storage, baseFile, instantRange)
    // An empty bitmap returns the dataset as is, so no per-row filter is added.
    if (bitmap.isEmpty) rows else addFilterByDV(rows, bitmap)
  }

  def addFilterByCommittedDVForBaseFileInInstantRange(timeline: HoodieActiveTimeline,
                                                      storage: HoodieStorage,
                                                      baseFile: StoragePath,
                                                      rows: Dataset[Row],
                                                      instantRange: InstantRange): Dataset[Row] = {
    val bitmap = getCommittedFinalDVForBaseFileInInstantRange(timeline, storage, baseFile, instantRange)
    if (bitmap.isEmpty) rows else addFilterByDV(rows, bitmap)
  }

  /**
   * The broadcast map is keyed by base file name. Rows from files not in the map are always kept,
   * and other rows are looked up in their own file's bitmap.
   */
  def addFilterByCommittedDVForBaseFileInInstantRange(rows: Dataset[Row],
                                                      broadcastDvMap: org.apache.spark.broadcast.Broadcast[Map[String, RoaringBitmapArray]]): Dataset[Row] = {
    val dvMap: Map[String, RoaringBitmapArray] = broadcastDvMap.value
    rows.filter(row => {
      val fileName = row.getAs[String](HoodieRecord.FILENAME_METADATA_FIELD)
      if (dvMap.contains(fileName)) {
        val seqNo = row.getAs[String](HoodieRecord.COMMIT_SEQNO_METADATA_FIELD)
        // The row index comes from the third seqno part, so a row with "x_y_7" is dropped when its
        // file's bitmap contains 7.
        !dvMap(fileName).contains(getRowIndexFromSeqNo(seqNo))
      } else {
        true
      }
    })
  }

  /**
   * Add a filter by deletion vector on a row dataset.
   */
  def addFilterByDV(rows: Dataset[Row], bitmap: RoaringBitmapArray): Dataset[Row] = {
    // A single bitmap is applied to every row, so the dataset must come from one base file.
    rows.filter(row => {
      val seqNo = row.getAs[String](COMMIT_SEQNO_METADATA_FIELD)
      // A malformed or null seqno makes getRowIndexFromSeqNo throw inside the Spark task.
      !bitmap.contains(getRowIndexFromSeqNo(seqNo))
    })
  }

  def loadAndMergeDVs(
                       bitmaps: Seq[RoaringBitmapArray]
                     ): RoaringBitmapArray = {
    // An empty input gives a new empty bitmap. Otherwise each bitmap is merged into one
    // accumulator.
    bitmaps.foldLeft(new RoaringBitmapArray())((finalBitmap, bitmap) => {
      finalBitmap.merge(bitmap)
      finalBitmap
    })
  }

  def loadActualDVs(
                     dvFile: DeletionVectorFile,
                     storage: HoodieStorage
                   ): Seq[RoaringBitmapArray] = {
    // An entry is kept only if its instant time is a completed commit. When maxInstantTime is set,
    // that time must also be lexicographically no greater than it. A null maxInstantTime means no
    // upper bound.
    val store = DeletionVectorStore.createInstance(storage)
    store.readAllDVs(dvFile.path)
      .filter(dv => dvFile.completedCommits.contains(dv._1.instantTime))
      .filter(dv =>
        dvFile.maxInstantTime == null || dv._1.instantTime.compareTo(dvFile.maxInstantTime) <= 0)
      .map(dv => RoaringBitmapArray.readFrom(dv._2._1))
      .toSeq
  }

  def isDVEmpty(bitmaps: Seq[RoaringBitmapArray]): Boolean = {
    // Cardinalities are summed into a Long, so an empty Seq or all-empty bitmaps both count as
    // empty.
    bitmaps.foldLeft(0L)(
      (acc, dvf) => acc + dvf.cardinality
    ) == 0L
  }

  def getRowIndex[T](record: HoodieRecord[T]): Long = {
    // Avro records read the seqno field by name and UnsafeRow reads it by the metadata-field
    // ordinal. Any other payload type throws HoodieException.
    val seqNo = record.getData match {
      case record: GenericRecord =>
        record.get(HoodieRecord.COMMIT_SEQNO_METADATA_FIELD)
      case record: UnsafeRow =>
        record.getString(HoodieRecord.HoodieMetadataField.COMMIT_SEQNO_METADATA_FIELD.ordinal())
      case _ =>
        throw new HoodieException("Unsupported record type " + record.getData.getClass)
    }
    getRowIndexFromSeqNo(seqNo)
  }

  def getRowIndexFromSeqNo(seqNo: AnyRef): Long = {
    val seqNoPartsDelimiter = "_"
    // Null seqno yields null here and falls into the exception branch below.
    val seqNoParts = Option(seqNo)
      .map(_.toString)
      .map(_.split(seqNoPartsDelimiter))
      .orNull

    // Exactly three '_' parts are needed: "001_3_42" gives 42, while "001_42" throws. A third part
    // that is not numeric makes toLong throw NumberFormatException.
    if (seqNoParts != null && seqNoParts.length == 3) {
      seqNoParts(2).toLong
    } else {
      throw new HoodieException("Table must have _hoodie_commit_seqno metadata field " +
        "with correct format: three parts divided by '_'")
    }

  }

  def loadDVIfExists(storage: HoodieStorage, dvFilePath: StoragePath, instantTime: String): RoaringBitmapArray = {
    // A null path returns null instead of an empty bitmap, and callers get that value unchanged.
    if (dvFilePath != null) {
      // Only the path of this DeletionVectorFile is used afterwards.
      val dvFile = DeletionVectorFile(dvFilePath.toString, 0, 0L)
      val dvStore = DeletionVectorStore.createInstance(storage)
      dvStore.read(dvFile.path, 0, instantTime)
    } else {
      null
    }
  }

  def filterDVByUpdateTime(maxInstantTime: String, dvUpdateTime: String): Boolean = {
    // True for any update time other than maxInstantTime. copyDVFileWithFilter passes it to
    // copyDVOnWrite as its predicate.
    !dvUpdateTime.equals(maxInstantTime)
  }

  def filterDVsByCompletedCommits(dv: StoragePath,
                                  storage: HoodieStorage,
                                  completedCommits: java.util.Set[String]): Map[String, RoaringBitmapArray] = {
    val store = DeletionVectorStore.createInstance(storage)
    val bitmapsWithInstantTime = store.readAllBitmapsWithInstantTime(dv)
    // Returns the instant-to-bitmap map, keeping only keys found in completedCommits; with an
    // empty set it returns an empty map.
    bitmapsWithInstantTime.filter(entry => completedCommits.contains(entry._1))
  }

  def getMergedDVByCompletedCommits(dv: StoragePath,
                                    storage: HoodieStorage,
                                    completedCommits: java.util.Set[String]): RoaringBitmapArray = {
    val store = DeletionVectorStore.createInstance(storage)
    val bitmapsWithInstantTime = store.readAllBitmapsWithInstantTime(dv)
    // Same filter as filterDVsByCompletedCommits, but the surviving bitmaps are unioned; no
    // survivors gives an empty bitmap.
    loadAndMergeDVs(bitmapsWithInstantTime.filter(entry => completedCommits.contains(entry._1)).values.toSeq)
  }

  def isDVFileContainsUpdateTime(filePath: String,
                                 commit: String,
                                 storage: HoodieStorage): Boolean = {
    // The extension check compares without the dot, unlike getUpdateCommitTimeOfDV.
    require(FilenameUtils.getExtension(filePath).equals(
      HoodieFileFormat.DELETION_VECTOR.getFileExtensionWithoutDot),
      s"s$filePath file is not Deletion vector."
    )

    val fileName = getFileNameFromPath(filePath)
    // The file name must contain exactly three underscores, otherwise HoodieException is thrown
    // before the store is touched.
    if (StringUtils.isNotEmpty(fileName) && StringUtils.countMatches(fileName, "_") == 3) {
      val dvStore = DeletionVectorStore.createInstance(storage)
      dvStore.containsDV(new PathWithFileSystem(new StoragePath(filePath), storage), commit)
    } else {
      throw new HoodieException("Incorrect deletion vector file name format")
    }
  }

  def copyDVFileWithFilter(storage: HoodieStorage, commit: String, path: StoragePath): Boolean = {
    val dvStore = DeletionVectorStore.createInstance(storage)
    val pathWithFileSystem = new PathWithFileSystem(path, storage)

    // tryWithResource closes the writer once copyDVOnWrite returns or throws, and its Boolean
    // becomes this method's result.
    IOUtils.tryWithResource(dvStore.createWriter(pathWithFileSystem, false))(
      writer => writer.copyDVOnWrite(pathWithFileSystem, commit, filterDVByUpdateTime))
  }

  def getUpdateCommitTimeOfDV(filePath: String): String = {
    val fileExtension = FSUtils.getFileExtension(filePath)
    // Both the deletion vector extension and ".tmpbin" are accepted, so final and temporary DV
    // files both parse.
    require(
      fileExtension.equals(HoodieFileFormat.DELETION_VECTOR.getFileExtension) ||
        fileExtension.equals(".tmpbin"),
      s"s$filePath file is not Deletion vector."
    )

    val fileName = getFileNameFromPath(filePath)
    if (StringUtils.isNotEmpty(fileName) && StringUtils.countMatches(fileName, "_") == 3) {
      // The fourth '_' part up to its first dot is returned: "a_b_c_005.tmpbin" gives "005".
      val res = fileName.split("_")(3).split("\\.")(0)
      res
    } else {
      throw new HoodieException("Incorrect deletion vector file name format")
    }
  }

  def getFileNameFromPath(filePath: String): String = {
    val lastSlash = filePath.lastIndexOf("/")
    // Only '/' is treated as a separator. A path with no slash is returned whole.
    if (lastSlash == -1) filePath else filePath.substring(lastSlash + 1)
  }

  def isDVInInstantRange(instantTime: String, instantRange: InstantRange): Boolean = {
    // Thin wrapper so that every range test in this object goes through InstantRange.isInRange.
    instantRange.isInRange(instantTime)
  }

  def saveBitmapToFileMultiple(bitmapList: java.util.Map[String, (RoaringBitmapArray, Object)],
                               storagePath: StoragePath,
                               storage: HoodieStorage): Unit = {
    val dvStore = DeletionVectorStore.createInstance(storage)
    val pathWithFileSystem = new PathWithFileSystem(storagePath, storage)
    // All map entries are written through one writer, which is closed afterwards even if a write
    // throws.
    IOUtils.tryWithResource(dvStore.createWriter(pathWithFileSystem, false))(
      writer => {
        bitmapList.asScala
          .foreach(bitmap => writer.write(bitmap._2._1.cardinality(), bitmap._2._1.serializeAsByteArray(), bitmap._1))
      }
    )
  }

  def isDVFullForBaseFile(dvsInPartition: java.util.List[StoragePathInfo],
                          storage: HoodieStorage,
                          baseFilePath: StoragePath): Boolean = {
    // Merges every DV for the base file over the full range, using the given partition listing.
    val dv = getFinalDVForBaseFileInInstantRange(dvsInPartition, storage, baseFilePath,
      InstantRange.builder().rangeType(RangeType.FULL).build())
    isDVFullForBaseFile(storage, baseFilePath, dv)
  }

  def isDVFullForBaseFile(storage: HoodieStorage,
                          baseFilePath: StoragePath,
                          dv: RoaringBitmapArray): Boolean = {
    val storagePath = new StoragePath(baseFilePath.toString)
    val bfUtils: FileFormatUtils = HoodieIOFactory.getIOFactory(storage)
      .getFileFormatUtils(storagePath)
    // The row count comes from the base file through the format utils chosen for its path.
    val rowCount = bfUtils.getRowCount(storage, storagePath)
    // Returns true only when the base file's row count equals the length of dv.values.
    rowCount == dv.values.length
  }

}
