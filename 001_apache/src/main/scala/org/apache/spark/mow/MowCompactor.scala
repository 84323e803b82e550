package org.apache.spark.mow

import org.apache.hadoop.fs.Path
import org.apache.hudi.client.WriteStatus
import org.apache.hudi.common.deletionvector.{DeletionVectorFileUtils, RoaringBitmapArray}
import org.apache.hudi.common.model.HoodieBaseFile
import org.apache.hudi.common.table.HoodieTableMetaClient
import org.apache.hudi.common.util.collection.Pair
import org.apache.hudi.io.storage.row.HoodieRowCreateHandle
import org.apache.spark.internal.Logging
import org.apache.spark.paths.SparkPath
import org.apache.spark.sql.SelectedFieldSet
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.datasources.{FileFormat, PartitionedFile}
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.vectorized.ColumnarBatch

import java.io.IOException
import scala.jdk.CollectionConverters.asScalaIteratorConverter

class MowCompactor(rowReader: PartitionedFile => Iterator[InternalRow],
                   metaClient: HoodieTableMetaClient) extends Logging {

  def createCompactionIter(files: Seq[Pair[HoodieBaseFile, RoaringBitmapArray]]): Iterator[InternalRow] = {
    // Seq.map is strict, so rowReader is called for every file before any row is consumed.
    val readers = files.map(f => {
      val path = SparkPath.fromPath(new Path(metaClient.getBasePath, f.getKey.getPath))
      // Reads each whole file, from offset 0 to its length, with no partition values.
      val readFile = PartitionedFile(InternalRow.empty, path, 0, f.getKey.getFileLen)
      val parquetIter = rowReader(readFile)

      // skip rows marked as deleted in the file's deletion vector
      parquetIter.filter(k => !f.getRight.contains(getRowID(k)))
    })
    // reduceLeft throws on an empty file list, so callers must pass at least one file; rows come
    // out file by file in list order.
    readers.reduceLeft(_ ++ _)
  }

  def writeToFile(writeHandle: HoodieRowCreateHandle,
                  files: Seq[Pair[HoodieBaseFile, RoaringBitmapArray]]): WriteStatus = {
    val iter = createCompactionIter(files)
    var res: WriteStatus = null
    try {
      while (iter.hasNext) {
        try {
          writeHandle.write(iter.next())
        } catch {
          // Any failure, including fatal errors, becomes an IOException that keeps the original as
          // its cause.
          case t: Throwable =>
            log.error("Global error thrown while trying to write records in HoodieRowCreateHandle ", t)
            throw new IOException(t)
        }
      }
    } finally {
      // close runs even when a write fails, so the handle is always released, and its status is
      // what this method returns.
      res = writeHandle.close()
    }
    res
  }

  private def getRowID(record: InternalRow): Long = {
    // The row index is derived from the string sequence number column, so the read schema must
    // include that field.
    DeletionVectorFileUtils.getRowIndexFromSeqNo(record.getUTF8String(SelectedFieldSet.seqNo.id).toString)
  }

}

object MowCompactor {

  def createReader(spark: org.apache.spark.sql.SparkSession,
                   structType: StructType): PartitionedFile => Iterator[InternalRow] = {
    val reader = new ParquetFileFormat().buildReaderWithPartitionValues(
      sparkSession = spark,
      dataSchema = structType,
      partitionSchema = new StructType(),
      requiredSchema = structType,
      filters = Seq.empty,
      options = Map(FileFormat.OPTION_RETURNING_BATCH -> "true"),
      hadoopConf = spark.sessionState.newHadoopConf()
    )
    val rowReader: PartitionedFile => Iterator[InternalRow] = (parquetFile: PartitionedFile) => {
      // the reader may yield single rows or whole columnar batches
      reader.apply(parquetFile).asInstanceOf[Iterator[Any]].flatMap {
        case r: InternalRow => Seq(r)
        case b: ColumnarBatch => b.rowIterator().asScala
      }
    }
    rowReader
  }

}
