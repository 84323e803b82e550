/*
 * Buffers rows that share a merge key and decides which one survives, with a priority attached to
 * each row. LatestMergeBuffer keeps a single wrapped row and replaces it on each add. The
 * replacement is decided by the comparator or, when a delete row is involved, by priority.
 * getResult then returns that row, or null if it marks a delete.
 */
package org.apache.spark.sort.merge

import java.util.Comparator

import org.apache.spark.sort.{DeleteInternalRow, InternalRowWrapper}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.unsafe.types.UTF8String

import scala.collection.mutable.ArrayBuffer

class MergeBuffer(mergeCompactor: Comparator[InternalRow], changelogIndex: Int) {
  protected val buffer: ArrayBuffer[(InternalRow, Int)] = ArrayBuffer[(InternalRow, Int)]()
  protected val DELETE: UTF8String = UTF8String.fromString("D")

  def reset(): Unit = {
    buffer.clear()
  }

  def add(v: InternalRow, priority: Int) : Unit = {
    buffer.append((v, priority))
  }

  /**
   * Tuples are (row, delete flag, priority); the comparator is used only when neither side is a
   * delete, otherwise the higher priority compares greater.
   */
  def compare(preRow: (InternalRow, Boolean, Int),
              v: (InternalRow, Boolean, Int)) : Int = {
    if (!preRow._2 && !v._2) {
      mergeCompactor.compare(preRow._1, v._1)
    } else if (preRow._3 < v._3) {
      -1
    } else if (preRow._3 > v._3) {
      1
    } else {
      0
    }
  }

  def peek(): InternalRow = {
    if (buffer.nonEmpty) {
      buffer.head._1
    } else {
      null
    }
  }

  /**
   * Expects a non-empty buffer whose head is an InternalRowWrapper, as LatestMergeBuffer.add
   * stores; a changelogIndex of -1 skips the changelog column check.
   */
  def getResult(): InternalRow = {
    val res = buffer.head._1.asInstanceOf[InternalRowWrapper]
    if (!res.isDeleteRow &&
      (changelogIndex == -1 || !res.getUTF8String(changelogIndex).equals(DELETE))) {
      res
    } else {
      null
    }
  }
}

class LatestMergeBuffer(mergeCompactor: Comparator[InternalRow], changelogIndex: Int)
  extends MergeBuffer(mergeCompactor, changelogIndex) {

  override def add(v: InternalRow, priority: Int) : Unit = {
    if (buffer.isEmpty) {
      buffer.append((new InternalRowWrapper(v), priority))
    } else {
      val vWrapper = new InternalRowWrapper(v)
      val elementToKeep = buffer.remove(0) match {
        case (preRow, prePriority) =>
          val compareResult = compare(
            (preRow, preRow.asInstanceOf[InternalRowWrapper].isDeleteRow, prePriority),
            (vWrapper, v.isInstanceOf[DeleteInternalRow], priority))
          compareResult match {
            case i if i < 0 =>
              (vWrapper, priority)
            case i if i > 0 =>
              (preRow, prePriority)
            // On a tie the newer row wins unless its priority is lower; for example, priorities 2
            // then 2 keep the new row, while 3 then 2 keep the old one.
            case _ =>
              if (priority >= prePriority) {
                (vWrapper, priority)
              } else {
                (preRow, prePriority)
              }
          }
      }
      buffer.append(elementToKeep)
    }
  }
}

// Todo: value compaction is not implemented yet; add ignores its input.
class ReduceMergeBuffer(mergeCompactor: Comparator[InternalRow], changelogIndex: Int)
  extends MergeBuffer(mergeCompactor, changelogIndex) {

  override def add(v: InternalRow, priority: Int) : Unit = {
  }
}
