/*
 * Makes Spark's FileScanRDD usable as a HoodieUnsafeRDD, handing every constructor argument
 * straight to the parent, so partitioning and per-file reading come from FileScanRDD and the
 * supplied read function.
 */
package org.apache.hudi

import _root_.org.apache.spark.sql.SparkSession
import _root_.org.apache.spark.sql.catalyst.InternalRow
import _root_.org.apache.spark.sql.catalyst.expressions.AttributeReference
import _root_.org.apache.spark.sql.execution.datasources.{FilePartition, FileScanRDD, PartitionedFile}
import _root_.org.apache.spark.sql.types.StructType

class Spark33HoodieFileScanRDD(@transient private val sparkSession: SparkSession,
                               read: PartitionedFile => Iterator[InternalRow],
                               filePartitions: Seq[FilePartition],
                               readDataSchema: StructType,
                               metadataColumns: Seq[AttributeReference] = Seq.empty)
  extends FileScanRDD(sparkSession, read, filePartitions, readDataSchema, metadataColumns)
    with HoodieUnsafeRDD
