package org.apache.spark.sql.hudi

/**
 * An empty bucketIDs matches no bucket, so eval drops every file.
 */
case class BucketPruner(bucketIDs: Seq[Int] = Nil)
