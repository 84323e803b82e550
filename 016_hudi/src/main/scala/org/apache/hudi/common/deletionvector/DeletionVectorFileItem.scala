package org.apache.hudi.common.deletionvector

import org.apache.hadoop.fs.Path
import org.apache.hudi.common.fs.FSUtils
import org.apache.hudi.common.model.HoodieFileFormat
import org.apache.hudi.common.util.StringUtils
import org.apache.hudi.storage.{StoragePath, StoragePathInfo}

import java.util.Comparator

/**
 * Deletion vector file item.
 *
 * @param pathInfo      Deletion vector file path info.
 * @param pathStr       Deletion vector file path.
 * @param sizeInBytes   Serialized file size in bytes.
 * @param cardinality   Num of deleted records.
 * @param updateTime    File update time; empty when the item is built from a path only.
 */
case class DeletionVectorFileItem(@transient pathInfo: StoragePathInfo = null,
                                  pathStr: String,
                                  sizeInBytes: Int,
                                  cardinality: Long,
                                  updateTime: String) {
  // fileName is a def over pathStr, so it works during construction. The name needs exactly three
  // underscores.
  require(!StringUtils.isNullOrEmpty(fileName) && fileName.count(_ == '_') == 3,
    "Incorrect deletion vector file name format")
  // Only files with the deletion vector extension are accepted.
  require(FSUtils.getFileExtension(fileName).equals(HoodieFileFormat.DELETION_VECTOR.getFileExtension),
    s"${fileName} file is not Deletion vector.")

  /**
   * Returns deletion vector file path.
   */
  def path: Path = new Path(pathStr)

  /**
   * Returns deletion vector file name.
   */
  def fileName: String = path.getName

  /**
   * Returns deletion vector file group id (a.k.a file id).
   */
  def fileId: String = FSUtils.getFileId(fileName)

  /**
   * Returns deletion vector physical file deltacommit time.
   */
  def commitTime: String = FSUtils.getCommitTime(fileName)

  /**
   * Returns deletion vector physical file version.
   */
  def version: String = FSUtils.getVersionFromDVPath(new StoragePath(pathStr))

  /**
   * Returns whether the deletion vector file is empty.
   */
  def empty: Boolean = cardinality == 0
}

/**
 * Deletion vector file builder.
 */
object DeletionVectorFileItem {
  /**
   * pathInfo stays null here. It is also transient, so it is null after Java deserialization.
   */
  def apply(path: String, sizeInBytes: Int, cardinality: Long): DeletionVectorFileItem = {
    DeletionVectorFileItem(null, path, sizeInBytes, cardinality, "")
  }

  /**
   * Size and cardinality are 0, so empty is true for items built from a path alone.
   */
  def apply(pathInfo: StoragePathInfo): DeletionVectorFileItem = {
    DeletionVectorFileItem(pathInfo, pathInfo.getPath.toString, 0, 0, "")
  }
}

/**
 * Comparator for sorting deletion vector by update time.
 */
class DeletionVectorFileComparator extends Comparator[DeletionVectorFileItem] with Serializable {
  override def compare(dvf1: DeletionVectorFileItem, dvf2: DeletionVectorFileItem): Int = {
    // This is string order, not numeric order, so "9" sorts after "10".
    dvf1.updateTime.compareTo(dvf2.updateTime)
  }
}
