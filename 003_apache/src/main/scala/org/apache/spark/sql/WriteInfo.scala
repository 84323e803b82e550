/*
 * Records a written file's path together with its length.
 */
package org.apache.spark.sql

case class WriteInfo(path: String, length: Long)
