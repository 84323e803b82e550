/*
 * Coalesces the parent RDD's partitions and, inside each task, routes every record into one of
 * bucketNum bounded queues, with one future per queue that picks a file location for the record
 * and appends it through a bucket append helper. The task thread is the producer: it reads each
 * parent partition and offers every record to the queue matching its bucket id. The consumers run
 * on a fixed daemon pool and stop when a record keyed "PoisonPill" arrives, which is queued only
 * after all parents are drained. The queue list is a field of the RDD instance that the producer
 * loop and the consumer futures share. The task's output is a single HoodieDumpRecord that carries
 * every write status.
 */
package org.apache.spark.rdd

import org.apache.hudi.client.WriteStatus
import org.apache.hudi.common.engine.{EngineProperty, TaskContextSupplier}
import org.apache.hudi.common.model._
import org.apache.hudi.common.util.collection.Pair
import org.apache.hudi.config.HoodieWriteConfig
import org.apache.hudi.index.bucket.{BucketIdentifier, HoodieBucketIndex}
import org.apache.hudi.io.BucketAppendHandle
import org.apache.hudi.table.HoodieTable
import org.apache.hudi.table.action.deltacommit.SparkBucketAppendHelper
import org.apache.spark.util.ThreadUtils
import org.apache.spark.{Partition, TaskContext}

import _root_.java.util
import java.util.concurrent.{LinkedBlockingDeque, TimeUnit}
import java.util.function.Supplier
import scala.collection.convert.ImplicitConversions._
import scala.collection.mutable
import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}
import scala.reflect.ClassTag

class SimpleBucketWriterRDD[T <: HoodieRecordPayload[T] : ClassTag, I, K, O](
    prev: RDD[HoodieRecord[T]],
    maxPartitions: Int,
    bucketNum: Int,
    table: HoodieTable[T, I, K, O],
    instantTime: String,
    indexKeyField: String,
    config: HoodieWriteConfig,
    bucketFiles: util.Map[String, util.Map[Integer, FileSlice]])
    extends CoalescedRDD[HoodieRecord[T]](prev, maxPartitions, None) {

    /**
     * The queue index equals the bucket id, and each queue holds at most 200000 records, so a slow
     * writer makes the producer wait instead of buffering without limit.
     */
    val queueList = new util.ArrayList[LinkedBlockingDeque[HoodieRecord[T]]]()
    // Creates bucketNum queues; for example, bucketNum 4 gives indices 0 to 3.
    for(i <- 0 to bucketNum - 1) {
        queueList.add(new LinkedBlockingDeque[HoodieRecord[T]](200000))
    }

    override def compute(partition: Partition, context: TaskContext): Iterator[HoodieRecord[T]] = {
        // Passes the partition, stage and attempt ids of the running Spark task to the append
        // helper.
        val taskContextSupplier: TaskContextSupplier = new TaskContextSupplier {
            override def getPartitionIdSupplier: Supplier[Integer] = () => context.partitionId()
            override def getStageIdSupplier: Supplier[Integer] = () => context.stageId()
            override def getAttemptIdSupplier: Supplier[java.lang.Long] = () => context.attemptNumber().toLong
            override def getProperty(prop: EngineProperty): org.apache.hudi.common.util.Option[String] = ???
        }
        val writeResult = new util.ArrayList[WriteStatus]()
        // one writer thread per bucket plus room for reading the parent partitions
        val threadNum = math.max(2 * bucketNum, bucketNum + partition.asInstanceOf[CoalescedRDDPartition].parents.size)
        // For example, 8 buckets and 3 parent partitions give max(16, 11) = 16 threads.
        val threadPool = ThreadUtils.newDaemonFixedThreadPool(threadNum, "bucket-write")
        try {
            implicit val executionContext: ExecutionContext = ExecutionContext.fromExecutor(threadPool)
            // Builds the futures in queue order, so bucketWriteTasks(bucketId) is the writer that
            // drains queue bucketId.
            val bucketWriteTasks: mutable.Buffer[Future[util.ArrayList[WriteStatus]]] = queueList.map(queue => {
                Future {
                    var consumer = true
                    // Per-writer cache keyed by partition path, then bucket id, holding ((file
                    // slice, file id), instant time), filled at most once per path unless a new
                    // file is created.
                    val partitionPathFileIDList = new util.HashMap[String, util.Map[Integer, Pair[Pair[FileSlice, String], String]]]()
                    val sparkBucketAppendHelper = new SparkBucketAppendHelper[T, I, K, O](table, instantTime, taskContextSupplier, config)
                    var appendHandle: BucketAppendHandle[T, I, K, O] = null
                    val writeStatusList = new util.ArrayList[WriteStatus]()
                    var lasKnownFileID: String = ""
                    while (consumer) {
                        // Blocks until the producer supplies a record.
                        val record = queue.take()
                        if ("PoisonPill".equals(record.getRecordKey())) {
                            consumer = false
                        } else {
                            val bucketId = BucketIdentifier.getBucketId(record, config.getRecordKeyField, indexKeyField, bucketNum)
                            val partitionPath = record.getPartitionPath()
                            var fileSlice: FileSlice = null
                            // The precomputed bucketFiles map is used only when it has an entry
                            // for every bucket of this partition; otherwise the location is
                            // resolved from the table.
                            if (bucketFiles.containsKey(partitionPath) && bucketFiles.get(partitionPath).size() == bucketNum) {
                                val fileSliceMap = bucketFiles.get(partitionPath)
                                fileSlice = fileSliceMap.get(bucketId)
                                record.setCurrentLocation(new HoodieRecordLocation(fileSlice.getBaseInstantTime, fileSlice.getFileId))
                                record.seal()
                            } else {
                                if (!partitionPathFileIDList.containsKey(partitionPath)) {
                                    // Loads the bucket-to-file mapping for this partition path
                                    // from the table.
                                    partitionPathFileIDList.put(partitionPath, HoodieBucketIndex.loadAllPartitionBucketFileSliceMapping(table, partitionPath))
                                }
                                if (partitionPathFileIDList.get(partitionPath).containsKey(bucketId)) {
                                    val fileInfo: Pair[Pair[FileSlice, String], String] = partitionPathFileIDList.get(partitionPath).get(bucketId)
                                    record.setCurrentLocation(new HoodieRecordLocation(fileInfo.getRight, fileInfo.getLeft.getRight))
                                    record.seal()
                                    fileSlice = fileInfo.getLeft.getLeft
                                } else {
                                    // No existing file for this bucket, so a new file id is made
                                    // and the record is placed at the current instantTime;
                                    // fileSlice stays null, so the helper gets an empty Option.
                                    val newFileId = BucketIdentifier.newBucketFileIdPrefix(bucketId)
                                    val FileIdList = new util.HashMap[Integer, Pair[Pair[FileSlice, String], String]]()
                                    FileIdList.put(bucketId, Pair.of(Pair.of(new FileSlice(partitionPath, instantTime, newFileId), newFileId), instantTime))
                                    // The map needs only this bucket, because the queue receives
                                    // records of one bucket id, and later records reuse the new
                                    // file id.
                                    partitionPathFileIDList.put(partitionPath, FileIdList)
                                    record.setCurrentLocation(new HoodieRecordLocation(instantTime, newFileId))
                                    record.seal()
                                }
                            }
                            val fileId = record.getCurrentLocation.getFileId
                            appendHandle = sparkBucketAppendHelper.getBucketAppendCreateHandle(partitionPath, bucketId, fileId, org.apache.hudi.common.util.Option.ofNullable(fileSlice))
                            appendHandle.writeRecord(record)
                        }
                    }
                    // Closing the helper yields the write statuses of every handle this writer
                    // used.
                    sparkBucketAppendHelper.close().forEachRemaining(f => writeStatusList.add(f.asInstanceOf[WriteStatus]))
                    writeStatusList
                }
            })

            partition.asInstanceOf[CoalescedRDDPartition].parents.foreach(f => {
                // Reads the parent partitions one after another on the task thread.
                val iter = firstParent[HoodieRecord[T]].iterator(f, context)
                while(iter.hasNext) {
                    val record = iter.next()
                    val bucketId = BucketIdentifier.getBucketId(record, config.getRecordKeyField, indexKeyField, bucketNum)
                    val queue = queueList.get(bucketId)
                    // Retries every second while the queue is full; `value` is empty while the
                    // writer runs, but if it has failed, `get` rethrows its error so the producer
                    // stops instead of retrying forever.
                    while (!queue.offer(record, 1, TimeUnit.SECONDS)) {
                        bucketWriteTasks(bucketId).value.foreach(_.get)
                    }
                }
            })
            // tell every bucket writer that no more records will come
            queueList.forEach(f => {
                // Uses an empty partition path and a null payload, because writers only compare
                // the record key.
                val poisonPill = new HoodieAvroRecord[T](new HoodieKey("PoisonPill", ""), null)
                // `put` blocks until the queue has room, so every writer is sure to receive its
                // stop marker.
                f.put(poisonPill.asInstanceOf[HoodieRecord[T]])
            })
            // Waits with no timeout; the sequenced future fails if any writer fails, and the
            // statuses are added in bucket order.
            ThreadUtils.awaitResult(Future.sequence(bucketWriteTasks), Duration.Inf).foreach(f => writeResult.addAll(f))
        } finally {
            // shutdown runs even on failure. It stops new work and interrupts writers that
            // are still running.
            threadPool.shutdownNow()
        }
        // Returns one record whose only role is to carry the collected write statuses, cast to the
        // element type of the RDD.
        Seq(new HoodieDumpRecord[T]().setWriteStatuses(writeResult)).toIterator.asInstanceOf[Iterator[HoodieRecord[T]]]
    }
}
