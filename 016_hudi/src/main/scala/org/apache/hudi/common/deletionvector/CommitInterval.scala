/*
 * CommitInterval models a range of commit times compared as Long numbers, where a null bound is
 * unbounded and each end is open or closed independently. contains rejects null commits and empty
 * intervals, then requires both bound checks to pass. The companion builds the four open/closed
 * variants plus empty, full and single-point intervals.
 */
package org.apache.hudi.common.deletionvector

/**
 * Commit interval.
 *
 * @param start       Start commit time of this interval.
 * @param end         End commit time of this interval.
 * @param startClosed Is left closed.
 * @param endClosed   Is right closed.
 */
case class CommitInterval(start: String, end: String, startClosed: Boolean, endClosed: Boolean) {
  // Whether is empty
  def isEmpty: Boolean = {
    if (start != null && end != null) {
      // Closed
      if (startClosed && endClosed) {
        // A closed interval such as [5,5] still holds 5, so it is empty only when start exceeds
        // end.
        start.toLong > end.toLong
      } else {
        // With an open end, ("5","5") holds nothing, so equal bounds already count as empty.
        start.toLong >= end.toLong
      }
    } else {
      // Infinity interval
      false
    }
  }

  def contains(commit: String): Boolean = {
    if (commit == null || isEmpty) {
      false
    } else {
      compareStart(commit) && compareEnd(commit)
    }
  }

  private def compareStart(commit: String): Boolean = {
    if (start == null) true
    else {
      if (startClosed) {
        start.toLong <= commit.toLong
      } else {
        start.toLong < commit.toLong
      }
    }
  }

  private def compareEnd(commit: String): Boolean = {
    if (end == null) true
    else {
      if (endClosed) {
        end.toLong >= commit.toLong
      } else {
        end.toLong > commit.toLong
      }
    }
  }
}

/**
 * Companion Commit Interval.
 *
 */
object CommitInterval {
  def createLeftClosed(start: String, end: String): CommitInterval = {
    CommitInterval(start, end, startClosed = true, endClosed = false)
  }

  def createRightClosed(start: String, end: String): CommitInterval = {
    CommitInterval(start, end, startClosed = false, endClosed = true)
  }

  def createClosed(start: String, end: String): CommitInterval = {
    CommitInterval(start, end, startClosed = true, endClosed = true)
  }

  def createOpened(start: String, end: String): CommitInterval = {
    CommitInterval(start, end, startClosed = false, endClosed = false)
  }

  def createEmpty(): CommitInterval = {
    // Open ("0","0") satisfies start >= end, so isEmpty is true and contains is false for any
    // commit.
    CommitInterval.createOpened("0", "0")
  }

  def createFull(): CommitInterval = {
    // Both bounds null make each bound check pass, so any non-null commit is contained.
    CommitInterval.createClosed(null, null)
  }

  def createPoint(commit: String): CommitInterval = {
    if (commit == null) {
      // A null commit yields an empty interval rather than a full one.
      CommitInterval.createEmpty()
    } else {
      CommitInterval.createClosed(commit, commit)
    }
  }
}
