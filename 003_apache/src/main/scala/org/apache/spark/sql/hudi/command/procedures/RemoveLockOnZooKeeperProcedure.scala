/*
 * Removes a single ZooKeeper znode under the lock base path, as a Spark SQL procedure that takes
 * the znode path as its one required argument. call validates the path and its prefix, then init
 * reads the quorum from the Hadoop configuration and builds a Curator client into the shared
 * curatorFramework field. call then starts that client, waits for a connection, deletes the node
 * and closes and clears the field in finally, so every call builds and disposes of its own client.
 * It returns no rows.
 */
package org.apache.spark.sql.hudi.command.procedures

import org.apache.curator.framework.{CuratorFramework, CuratorFrameworkFactory}
import org.apache.curator.retry.BoundedExponentialBackoffRetry
import org.apache.curator.utils.PathUtils
import org.apache.hudi.exception.HoodieException
import org.apache.spark.internal.Logging
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

import java.util.concurrent.TimeUnit
import java.util.function.Supplier

class RemoveLockOnZooKeeperProcedure extends BaseProcedure with ProcedureBuilder with Logging {
  private val PARAMETERS = Array[ProcedureParameter](
    ProcedureParameter.required(0, "znode", DataTypes.StringType))

  private val OUTPUT_TYPE = new StructType(Array[StructField](
    StructField("remove_result", DataTypes.StringType, nullable = true, Metadata.empty)))

  override def parameters: Array[ProcedureParameter] = PARAMETERS

  override def outputType: StructType = OUTPUT_TYPE

  override def call(args: ProcedureArgs): Seq[Row] = {
    super.checkArgs(PARAMETERS, args)

    val znodePath = getArgValueOrDefault(args, PARAMETERS(0)).get.asInstanceOf[String]

    // validate the path
    PathUtils.validatePath(znodePath)

    // Plain prefix match: "/hudi/lock/t1" passes, while "/hudi/locks/t1" and "/hudi/lock" without
    // the trailing slash are rejected.
    if (!znodePath.startsWith(RemoveLockOnZooKeeperProcedure.ZK_DEFAULT_LOCK_BASE_PATH)) {
      throw new HoodieException(s"Only able to operate on: ${RemoveLockOnZooKeeperProcedure.ZK_DEFAULT_LOCK_BASE_PATH}**/*")
    }

    // init the client
    init()

    // The finally block closes the client even when connecting or deleting throws; guaranteed()
    // makes Curator keep retrying the delete in the background if the connection drops.
    try {
      curatorFramework.start
      logInfo(s"Start to connect to Zookeeper.")
      // Waits at most 15000 ms and does not throw on timeout, so the connection state is checked
      // explicitly below.
      curatorFramework.blockUntilConnected(RemoveLockOnZooKeeperProcedure.DEFAULT_ZK_CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
      val isConnected = curatorFramework.getZookeeperClient.isConnected
      if (!isConnected) {
        throw new HoodieException(s"Can't connect to zookeeper.")
      }

      // delete znode path
      curatorFramework.delete().guaranteed().forPath(znodePath)
      curatorFramework.checkExists().forPath(znodePath)
      logInfo(s"Successfully to remove lock at: $znodePath")
    } finally {
      if (curatorFramework != null) {
        curatorFramework.close()
        curatorFramework = null;
      }
    }

    Seq.empty[Row]
  }

  /**
   * Set by init and cleared by call's finally block, so it is null outside a running call.
   */
  private var curatorFramework: CuratorFramework = _

  /**
   * Must run before the client is started; a missing quorum setting fails here, before any
   * connection is attempted.
   */
  def init(): Unit = {
    val zkUrl = jsc.hadoopConfiguration().get(RemoveLockOnZooKeeperProcedure.ZK_URL_KEY)
    if (zkUrl == null) {
      throw new HoodieException(s"Can't get ZooKeeper URL Configuration.")
    }

    // Retries back off exponentially from a 1000 ms base, each wait capped at 5000 ms, for at most
    // 3 retries; session timeout is 60 s and connection timeout 15 s.
    curatorFramework = CuratorFrameworkFactory.builder()
      .connectString(zkUrl)
      .retryPolicy(new BoundedExponentialBackoffRetry(RemoveLockOnZooKeeperProcedure.RETRY_WAIT_TIME_IN_MILLIS,
        RemoveLockOnZooKeeperProcedure.RETRY_MAX_WAIT_TIME_IN_MILLIS,
        RemoveLockOnZooKeeperProcedure.NUM_RETRIES)
      )
      .sessionTimeoutMs(RemoveLockOnZooKeeperProcedure.DEFAULT_ZK_SESSION_TIMEOUT_MS)
      .connectionTimeoutMs(RemoveLockOnZooKeeperProcedure.DEFAULT_ZK_CONNECTION_TIMEOUT_MS)
      .build
  }

  override def build: Procedure = new RemoveLockOnZooKeeperProcedure()
}

object RemoveLockOnZooKeeperProcedure {
  val NAME = "remove_lock_on_zookeeper"

  private val ZK_DEFAULT_LOCK_BASE_PATH: String = "/hudi/lock/"

  private val ZK_URL_KEY: String = "hadoop.registry.zk.quorum"

  private val RETRY_WAIT_TIME_IN_MILLIS: Int = 1000

  private val RETRY_MAX_WAIT_TIME_IN_MILLIS: Int = 5000

  private val NUM_RETRIES: Int = 3

  private val DEFAULT_ZK_SESSION_TIMEOUT_MS: Int = 60 * 1000

  private val DEFAULT_ZK_CONNECTION_TIMEOUT_MS: Int = 15 * 1000

  /**
   * Each get() returns a new procedure instance, so no client field is shared between invocations.
   */
  def builder: Supplier[ProcedureBuilder] = new Supplier[ProcedureBuilder] {
    override def get() = new RemoveLockOnZooKeeperProcedure
  }
}
