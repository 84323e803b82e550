/*
 * Keeps a shared, size-bounded map from table path to HoodieBucketWriteCache so that repeated
 * writes to the same table reuse one meta client, table config, index config and stored write
 * options instead of reloading them. The get-or-create methods build an entry on first use from a
 * copy of the Hadoop configuration, while getMetaClient, refreshAndGetMetaClient and
 * getParamsWithAlternatives only read entries that already exist. Hive metadata sync is handed to
 * a background executor that a shutdown hook closes. When the single-write optimization is on,
 * tryGetLatestFileSlicesOfBucketFile reads the latest completed commit's recorded files and the
 * pending compaction plans on a two-thread pool and turns them into file slices.
 */
package org.apache.hw.spark.cache

import com.github.benmanes.caffeine.cache.{Cache, Caffeine}
import org.apache.hadoop.conf.Configuration
import org.apache.hudi.common.config.{HoodieConfig, TypedProperties}
import org.apache.hudi.common.model.{FileSlice, HoodieCommitMetadata, HoodieLogFile}
import org.apache.hudi.common.table.{HoodieTableConfig, HoodieTableMetaClient}
import org.apache.hudi.exception.HoodieException
import org.apache.huawei.bucket.{HoodieBucketDecision, HoodieBucketWriteCache}
import org.apache.hw.async.SparkNonThrownExecutor
import org.apache.spark.HoodieThreadUtils
import org.apache.spark.sql.SaveMode
import org.slf4j.LoggerFactory
import org.apache.hudi.common.fs.FSUtils
import org.apache.hudi.common.table.timeline.HoodieInstant
import org.apache.hudi.common.util.CompactionUtils

import java.util
import org.apache.hudi.config.HoodieWriteConfig
import org.apache.hudi.hadoop.fs.HadoopFSUtils
import org.apache.hudi.index.HoodieIndexManager
import org.apache.hudi.storage.StoragePath

import scala.collection.JavaConverters._
import scala.concurrent.duration

import scala.concurrent.{ExecutionContext, Future}

object StreamingWriteCache {
  private val log = LoggerFactory.getLogger(getClass)
  /**
   * Single executor shared by every caller of syncHiveWithThreadPool; it is closed only by the
   * shutdown hook below.
   */
  private val sparkNonThrownExecutor = new SparkNonThrownExecutor.Builder().waitForTasksFinish(false).build();

  // Exceptions thrown while closing the executor are logged and not rethrown, so they cannot
  // disturb JVM shutdown.
  HoodieThreadUtils.addShutdownHook(() => {
    try {
      sparkNonThrownExecutor.close()
    } catch {
      case t: Throwable =>
        log.warn("Ignoring Exception while shutting down pools from shutdown hook", t)
    }
  })
  /**
   * Keyed by table path and holds at most 200 tables; Caffeine evicts entries beyond that, and an
   * evicted path is rebuilt on its next get-or-create call.
   */
  val singeWriteBucketCache: Cache[String, HoodieBucketWriteCache] = Caffeine.newBuilder
    .maximumSize(200)
    .build[String, HoodieBucketWriteCache]

  /**
   * syncBlock is by-name, so it runs on the executor thread rather than the caller's; its Boolean
   * result is discarded and the caller does not wait for it.
   */
  def syncHiveWithThreadPool(syncBlock: => Boolean, syncTime: String): Unit = {
    sparkNonThrownExecutor.execute(new SparkNonThrownExecutor.ThrowingRunnable[Throwable] {
      override def run(): Unit = {
        syncBlock
      }
    }, "sync hive metadata for instant %s", syncTime)
  }

  def tryGetAndCacheTableConfig(path: String, conf: Configuration, mode: SaveMode, tableExists: Boolean = true): HoodieTableConfig = {
    // Overwrite mode or a missing table returns null, and no cache entry is created.
    if (tableExists && mode != SaveMode.Overwrite) {
      val cache = singeWriteBucketCache.get(path,
        new java.util.function.Function[String, HoodieBucketWriteCache] {
          override def apply(t: String): HoodieBucketWriteCache = new HoodieBucketWriteCache(t, HadoopFSUtils.getStorageConfWithCopy(conf))
        })
      // Copies the cached properties into a new HoodieTableConfig and installs it on the cached
      // meta client, so the meta client holds its own config object.
      val config = new HoodieTableConfig()
      config.setAll(cache.getTableConfig.getProps)
      cache.metaClient.setTableConfig(config)
      cache.getTableConfig
    } else {
      null
    }
  }

  def tryGetAndCacheIndexConfig(path: String, conf: Configuration, mode: SaveMode, tableExists: Boolean = true): HoodieConfig = {
    if (tableExists && mode != SaveMode.Overwrite) {
      val cache = singeWriteBucketCache.get(path,
        new java.util.function.Function[String, HoodieBucketWriteCache] {
          override def apply(t: String): HoodieBucketWriteCache = new HoodieBucketWriteCache(t, HadoopFSUtils.getStorageConfWithCopy(conf))
        })
      // Dynamic-bucket tables reload index properties from storage on every call; other tables
      // load them once, when no index config is cached yet, and then merge them into the meta
      // client's table config.
      if (HoodieBucketDecision.isDynamicBucketTable(cache.metaClient) || cache.getIndexConfig == null) {
        log.info("miss cache load index from dfs")
        val indexProperties = HoodieIndexManager.getIndexPropertiesFromFile(conf, path)
        cache.setIndexConfig(indexProperties)
        cache.metaClient.getTableConfig.setAll(indexProperties.getProps)
      }
      cache.getIndexConfig
    } else {
      null
    }
  }

  def getParamsWithAlternatives(f: Map[String, String] => Map[String, String],
                                translate: Map[String, String] => Map[String, String],
                                parameters: Map[String, String], path: String, cache:Boolean = false): Map[String, String] = {
    // Because res is lazy, f is never run when a cached option map is returned.
    lazy val res = f(parameters)
    if(!cache) {
      return res
    }
    val bucketCache = singeWriteBucketCache.getIfPresent(path)
    if (bucketCache == null) {
      return res
    }

    // The first cached call stores f's result as the entry's option map. Later calls return that
    // stored map overlaid with translate(parameters), and translated keys win, e.g. stored
    // {a->1,b->2} ++ {b->3} gives {a->1,b->3}.
    if(bucketCache.getDfsConfig == null) {
      bucketCache.setDfsConfig(res.asJava)
      res
    } else {
      bucketCache.getDfsConfig.asScala.toMap ++ translate(parameters)
    }
  }

  def trySetAndCacheHoodieConfig(path: String, props: TypedProperties, conf: Configuration): HoodieTableMetaClient = {
    // props are applied in the loader for a new entry and again afterwards, so an entry that
    // already existed also receives them.
    val bucketCache = singeWriteBucketCache.get(path, new java.util.function.Function[String, HoodieBucketWriteCache] {
      override def apply(t: String): HoodieBucketWriteCache = {
        val cache = new HoodieBucketWriteCache(t, HadoopFSUtils.getStorageConfWithCopy(conf))
        cache.metaClient.getTableConfig.setAll(props)
        cache
      }
    })
    bucketCache.metaClient.getTableConfig.setAll(props)
    bucketCache.metaClient
  }

  def getMetaClient(path: String): HoodieTableMetaClient = {
    // Expects an entry for path created earlier by a get-or-create method, because getIfPresent
    // returns null when there is none.
    singeWriteBucketCache.getIfPresent(path).metaClient
  }

  def refreshAndGetMetaClient(path: String): HoodieTableMetaClient = {
    val res = singeWriteBucketCache.getIfPresent(path).metaClient
    // Reloads the active timeline of the shared meta client in place, so every holder of this meta
    // client sees the refreshed timeline.
    res.reloadActiveTimeline()
    res
  }

  def buildCacheFromMetaClient(path: String, metaClient: HoodieTableMetaClient): HoodieBucketWriteCache = {
    singeWriteBucketCache.get(path, new java.util.function.Function[String, HoodieBucketWriteCache] {
      // The loader ignores its key and wraps the given meta client; if path is already cached, the
      // existing entry is returned and metaClient is unused.
      override def apply(t: String): HoodieBucketWriteCache = new HoodieBucketWriteCache(metaClient, null)
    })
  }

  def getBucketWriteCache(path: String): HoodieBucketWriteCache = singeWriteBucketCache.getIfPresent(path)

  def tryGetLatestFileSlicesOfBucketFile(parameters:Map[String, String], metaClientOpt: Option[HoodieTableMetaClient])
  : (util.ArrayList[FileSlice], String) = {
    val res = new util.ArrayList[FileSlice]()
    var lastWriteFiles = ""
    // Runs only when the optimization option is "true" (the default is "false") and a meta client
    // is supplied; otherwise an empty list and "" are returned.
    if (parameters.getOrElse(HoodieWriteConfig.SINGE_WRITE_OPTIMIZATION.key(), "false").toBoolean
      && metaClientOpt.isDefined) {
      val metaClient = metaClientOpt.get
      // Two daemon threads run the commit and compaction-plan futures, and finally shuts the pool
      // down.
      val threadPool = HoodieThreadUtils.newDaemonFixedThreadPool(2, "commits parsing")
      try {
        implicit val executionContext:ExecutionContext = ExecutionContext.fromExecutor(threadPool)
        val timeline = metaClient.getActiveTimeline
        // obtain latest completed commit info
        val commitFuture = Future {
          timeline.getCommitsTimeline.filterCompletedInstants().getInstants.toArray.map(_.asInstanceOf[HoodieInstant])
            .sortWith((l, r) => HoodieInstant.COMPARATOR.compare(l, r) >= 0).headOption.map(f => {
            val metaMap = HoodieCommitMetadata.fromBytes(timeline.getInstantDetails(f).get(), classOf[HoodieCommitMetadata]).getExtraMetadata
            metaMap.getOrDefault(HoodieBucketWriteCache.SINGE_WRITE_OPTIMIZATION_FILES, "")
          }).getOrElse("")
        }
        // obtain all pending compaction target files
        val pendingCompactionInstants = metaClient.getActiveTimeline.filterPendingCompactionTimeline().getInstants.toArray
          .map(_.asInstanceOf[HoodieInstant])
        val compactionPlanFutures = pendingCompactionInstants
          .grouped(pendingCompactionInstants.length / 3 + 1).map(instants => Future {
          instants.toSeq
            .flatMap(f => {
              val ops = CompactionUtils.getCompactionPlan(metaClient, f.getTimestamp).getOperations
                .asScala
              // Each operation becomes (partitionPath, (compactionInstant, fileId)).
              ops.map(op => (op.getPartitionPath, (f.getTimestamp, op.getFileId)))
                .toIterator
            })
        })
        // Both waits are unbounded, so a stuck timeline read blocks the caller.
        lastWriteFiles = HoodieThreadUtils.awaitResult(commitFuture, duration.Duration.Inf)
        val compactionOperations = HoodieThreadUtils.awaitResult(Future.sequence(compactionPlanFutures), duration.Duration.Inf)
          .flatMap(x => x.toIterator)
          .toArray
        // The extra metadata is read as comma-separated entries of the form partition;file;file,
        // e.g. "p1;a.parquet;.b.log.1" means partition p1 with two files.
        lastWriteFiles.split(",").foreach(info => {
          val commitFiles = info.split(";")
          // Skips empty entries; splitting "" yields one empty string, so no commit files means no
          // slices.
          if (commitFiles.length > 0 && !commitFiles.head.isEmpty) {
            // split current partitions-commits and fileSlices
            val lastWritePartition = commitFiles.head
            // Matches compaction operations by partition prefix and groups them by fileId.
            val groupedOperations = compactionOperations.filter(f => f._1.startsWith(lastWritePartition))
              .map(_._2).toSeq
              .groupBy(_._2)
            // Two pending compactions for one fileId throw here. The catch below swallows this and
            // discards slices already added for earlier partitions.
            groupedOperations.foreach(f => {
              if (f._2.size > 1) {
                throw new HoodieException("failed to obtain compaction info from pending" +
                  " compaction plan due to find duplicate instants: " +
                  f._2.map(_._1).mkString(",") + " for target fileId " + f._1)
              }
            })
            log.info("compaction plan for current partition " + lastWritePartition
              + " is " + groupedOperations.map(f => f._2(0)._1 + ":" + f._2(0)._2).mkString(";"))
            commitFiles.drop(1).map(file => {
              // whether the latest file slice is log file
              val logFile = file.contains(".log.")
              // correspondingly parsing fileId and related compaction info if need
              val fileId = if (!logFile) {
                FSUtils.getFileId(file)
              } else {
                FSUtils.getFileIdFromLogPath(new StoragePath(file))
              }
              val commitTime = FSUtils.getCommitTime(file)
              // When the fileId has a pending compaction whose instant differs from the file's
              // commit time, the slice takes that compaction instant as its base, with no files
              // attached.
              if (groupedOperations.contains(fileId) && (!groupedOperations.contains(fileId) ||
                groupedOperations.get(fileId).get(0)._1 != commitTime)) {
                val kv = groupedOperations.get(fileId).get(0)
                new FileSlice(lastWritePartition, kv._1, kv._2)
              } else {
                // Otherwise the slice uses the file's own commit time, and a log file is attached
                // to it.
                val fileSlice = new FileSlice(lastWritePartition, commitTime, fileId)
                if (logFile) {
                  fileSlice.addLogFile(new HoodieLogFile(file))
                }
                fileSlice
              }
            }).foreach(res.add)
          }
        })
      } catch {
        // Any failure is only logged, and the method returns no slices and no commit files.
        case e: Throwable => {
          e.printStackTrace()
          log.info("failed to get file slice cache")
          res.clear()
          lastWriteFiles = ""
        }
      } finally {
        threadPool.shutdown()
      }
    }
    (res, lastWriteFiles)
  }
}
