package org.apache.hudi.common.deletionvector

import org.apache.hadoop.fs.Path
import org.apache.hudi.storage.StoragePathInfo

/**
 * One deletion vector file as the file-system view hands it on.
 *
 * @param pathInfo         Deletion vector file path info.
 * @param pathStr          Deletion vector file path.
 * @param sizeInBytes      Serialized file size in bytes.
 * @param cardinality      Num of deleted records.
 * @param version          File version.
 * @param completedCommits Commits whose deletion vectors in this file are completed.
 */
case class DeletionVectorFile(@transient pathInfo: StoragePathInfo,
                              pathStr: String,
                              sizeInBytes: Int,
                              cardinality: Long,
                              version: String,
                              completedCommits: java.util.Set[String]) {
  /**
   * Returns deletion vector file path.
   */
  def path: Path = new Path(pathStr)
}
