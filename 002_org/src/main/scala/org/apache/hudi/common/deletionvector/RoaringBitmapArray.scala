package org.apache.hudi.common.deletionvector

import org.roaringbitmap.longlong.Roaring64NavigableMap

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, DataOutputStream}

/**
 * Deletion vector of one base file: the set of its deleted row indexes (the row index is the last
 * part of a row's _hoodie_commit_seqno). Row indexes are 64-bit; the set is kept in RoaringBitmap's
 * Roaring64NavigableMap, one 32-bit bitmap per high 32 bits of the index, and serialized in its
 * portable format.
 */
class RoaringBitmapArray extends Serializable {
  private val bitmap = new Roaring64NavigableMap()

  def add(rowIndex: Long): Unit = bitmap.addLong(rowIndex)

  def contains(rowIndex: Long): Boolean = bitmap.contains(rowIndex)

  def isEmpty: Boolean = bitmap.isEmpty

  def serializeAsByteArray(): Array[Byte] = {
    bitmap.runOptimize()
    val bytes = new ByteArrayOutputStream()
    val out = new DataOutputStream(bytes)
    bitmap.serializePortable(out)
    out.flush()
    bytes.toByteArray
  }

  def serializedSizeInBytes(): Long = serializeAsByteArray().length

  override def toString: String = bitmap.toString
}

object RoaringBitmapArray {
  def readFrom(bytes: Array[Byte]): RoaringBitmapArray = {
    val result = new RoaringBitmapArray()
    result.bitmap.deserializePortable(new DataInputStream(new ByteArrayInputStream(bytes)))
    result
  }
}
