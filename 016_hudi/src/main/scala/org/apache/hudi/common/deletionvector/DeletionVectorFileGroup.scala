package org.apache.hudi.common.deletionvector

import org.apache.hadoop.fs.Path

/**
 * One deletion vector file group.
 *
 * @param dvFiles deletion vector files of this group
 */
case class DeletionVectorFileGroup(dvFiles: List[DeletionVectorFileItem]) extends Serializable {

  /**
   * Check if this dv file group is empty, i.e. its total cardinality is zero
   * @return whether it's empty
   */
  def isEmpty: Boolean = {
    // An empty file list sums to zero, so it counts as empty.
    dvFiles.foldLeft[Long](0L) { (acc, dvf) => acc + dvf.cardinality } == 0L
  }

  /**
   * Maps each file's update time to its path.
   */
  def getDVPaths: Map[String, Path] = {
    // Files sharing an update time collide as keys; toMap keeps only the last path.
    dvFiles.map(dv => (dv.updateTime, dv.path)).toMap
  }
}
