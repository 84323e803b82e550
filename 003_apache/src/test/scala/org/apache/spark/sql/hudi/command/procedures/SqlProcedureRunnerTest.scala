/*
 * Drives the SQL procedures end to end through SqlProcedureRunner.run in one shared local session.
 * createTable makes each table in a temp directory with create and insert statements. Each test
 * then calls a procedure by its short class name with name=value arguments. It checks files on
 * disk, the catalog, the timeline or the returned rows. Tests that change session settings reset
 * them in finally, and each test uses its own table names. An embedded ZooKeeper server is started
 * only for the lock test.
 */
package org.apache.spark.sql.hudi.command.procedures

import org.apache.hadoop.fs.Path
import org.apache.hudi.common.table.timeline.HoodieInstant
import org.apache.hudi.exception.HoodieException
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.zookeeper.{CreateMode, ZooDefs, ZooKeeper}
import org.apache.zookeeper.server.{ServerCnxnFactory, ZooKeeperServer}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import java.io.File
import java.net.InetSocketAddress
import java.nio.file.{Files, Paths}
import java.time.Duration

/**
 * Runs each procedure through the start, SqlProcedureRunner, on small Hudi tables in one local
 * Spark session.
 */
@TestInstance(Lifecycle.PER_CLASS)
class SqlProcedureRunnerTest {

  /**
   * Prefix that turns a short procedure name into a class name; the runner itself appends the $ of
   * the companion object.
   */
  private val procedures = "org.apache.spark.sql.hudi.command.procedures."
  private var dir: File = _
  private var spark: SparkSession = _

  @BeforeAll
  def setUp(): Unit = {
    dir = Files.createTempDirectory("sql-procedures").toFile
    spark = SqlProcedureRunner.openSession(Seq(
      "spark.master" -> "local[1]",
      "spark.ui.enabled" -> "false",
      "spark.driver.host" -> "127.0.0.1",
      "spark.driver.bindAddress" -> "127.0.0.1",
      "hoodie.metadata.enable" -> "false",
      "spark.sql.shuffle.partitions" -> "1",
      "spark.sql.warehouse.dir" -> new File(dir, "warehouse").toURI.toString))
  }

  @AfterAll
  def tearDown(): Unit = {
    spark.stop()
    org.apache.commons.io.FileUtils.deleteQuietly(dir)
  }

  /**
   * Runs one procedure with no SQL statements before it; args are name=value strings that the
   * runner converts to the parameter types.
   */
  private def run(procedure: String, args: String*): Seq[Row] =
    SqlProcedureRunner.run(spark, Seq.empty, procedures + procedure, args)

  /** A COW (or MOR) table partitioned by dt, with one commit per inserted row. */
  private def createTable(name: String, rows: Int = 1, tableType: String = "cow"): String = {
    val location = new File(dir, name).toURI.toString
    // One insert statement per row, all into partition 2024-01-01, so a table of n rows gets n
    // commits.
    val inserts = (1 to rows).map(i => s"insert into $name values ($i, 'a$i', $i, '2024-01-01')")
    SqlProcedureRunner.run(spark, Seq(
      s"create table $name (id int, name string, ts long, dt string) using hudi " +
        s"tblproperties (type = '$tableType', primaryKey = 'id', preCombineField = 'ts') partitioned by (dt) location '$location'") ++ inserts,
      procedures + "ShowActiveInstantListProcedure", Seq(s"table=$name"))
    // Returns the plain file path rather than the URI used in SQL, so callers can check it with
    // java.io.File.
    new File(dir, name).getPath
  }

  /**
   * Writes the single byte x, creating or overwriting the file.
   */
  private def touch(path: String): Unit = Files.write(Paths.get(path), "x".getBytes)

  @Test
  def copyMoveAndDeleteOnFs(): Unit = {
    val src = new File(dir, "fs-src").getPath
    touch(src)
    run("RunCopyOnFsProcedure", s"src=$src", s"dst=$src-copy")
    assertTrue(new File(src).exists() && new File(s"$src-copy").exists())

    run("RunMoveOnFsProcedure", s"src=$src-copy", s"dst=$src-moved")
    assertFalse(new File(s"$src-copy").exists())
    assertTrue(new File(s"$src-moved").exists())

    run("RunDeleteOnFsProcedure", s"path=$src-moved", "clear_directly=true")
    assertFalse(new File(s"$src-moved").exists())

    // with copy_owner, a directory copied into an existing directory lands under it
    val srcDir = new File(dir, "fs-src-dir")
    new File(srcDir, "sub").mkdirs()
    touch(s"$srcDir/sub/f")
    val dstDir = new File(dir, "fs-dst-dir")
    dstDir.mkdirs()
    run("RunCopyOnFsProcedure", s"src=$srcDir", s"dst=$dstDir", "copy_owner=true")
    assertTrue(new File(dstDir, "fs-src-dir/sub/f").exists())
  }

  @Test
  def forceDropTable(): Unit = {
    val path = createTable("drop_me")
    run("ForceDropProcedure", "table=drop_me", "clear_directly=true")
    assertFalse(new File(path).exists())
    assertFalse(spark.sessionState.catalog.tableExists(TableIdentifier("drop_me")))
  }

  @Test
  def forceDropQualifiedTableDropsItsReadOptimizedTable(): Unit = {
    val path = createTable("drop_qualified", tableType = "mor")
    // A read-optimized table registered on the same location as the MOR table; dropping the base
    // table by its db-qualified name must remove this entry too.
    spark.sql(s"create table drop_qualified_ro using hudi options (hoodie.query.as.ro.table = 'true') location '$path'")
    run("ForceDropProcedure", "table=default.drop_qualified", "clear_directly=true")
    assertFalse(spark.sessionState.catalog.tableExists(TableIdentifier("drop_qualified_ro")))
  }

  @Test
  def cleanInvalidCommitsMovesPendingInstantFiles(): Unit = {
    val path = createTable("invalid_commits")
    // Requested and inflight files of one commit at a time older than any real commit, with no
    // completed file; the returned Row(2) counts the two files moved into dst.
    val pending = new HoodieInstant(HoodieInstant.State.INFLIGHT, "commit", "20000101000000000")
    val requested = new HoodieInstant(HoodieInstant.State.REQUESTED, "commit", "20000101000000000")
    touch(s"$path/.hoodie/${requested.getFileName}")
    touch(s"$path/.hoodie/${pending.getFileName}")
    val dst = new File(dir, "invalid-commits-moved")
    dst.mkdirs()

    assertEquals(Seq(Row(2)), run("CleanInvalidCommitsProcedure", "table=invalid_commits", s"dst=${dst.getPath}"))
    assertEquals(Set(requested.getFileName, pending.getFileName), dst.list().toSet)
  }

  @Test
  def showActiveInstants(): Unit = {
    createTable("active_instants", rows = 2)
    val list = run("ShowActiveInstantListProcedure", "table=active_instants")
    // Two inserts give two completed commits; column 0 holds the instant time, 1 the action and 2
    // the state.
    assertEquals(Seq("commit", "commit"), list.map(_.getString(1)))
    assertTrue(list.forall(_.getString(2) == "COMPLETED"))

    val instant = list.last.getString(0)
    val detail = run("ShowActiveInstantDetailProcedure", "table=active_instants", s"instant=$instant")
    assertEquals(instant, detail.head.getString(0))
    // Column 2 of the detail is the commit metadata as text, so a commit shows its write stats.
    assertTrue(detail.head.getString(2).contains("partitionToWriteStats"))
    // Insert overwrite writes a replacecommit, whose detail carries the replaced file ids instead.
    spark.sql("insert overwrite active_instants values (3, 'a3', 3, '2024-01-01')")
    val replace = run("ShowActiveInstantListProcedure", "table=active_instants").last.getString(0)
    val replaceDetail = run("ShowActiveInstantDetailProcedure", "table=active_instants", s"instant=$replace").head
    assertEquals("replacecommit", replaceDetail.getString(1))
    assertTrue(replaceDetail.getString(2).contains("partitionToReplaceFileIds"))

    // only the owner that the catalog records may look into the table
    val catalog = spark.sessionState.catalog
    // The owner is changed only after every other call on this table, so the earlier assertions
    // run as the owner.
    catalog.alterTable(catalog.getTableMetadata(TableIdentifier("active_instants")).copy(owner = "someone_else"))
    assertThrows(classOf[HoodieException], () => run("ShowActiveInstantListProcedure", "table=active_instants"))
  }

  @Test
  def showArchivedInstants(): Unit = {
    // Small retention settings make archiving take place: one insert, one overwrite and four more
    // inserts exceed the maximum of three. They are reset in finally because the session is
    // shared.
    spark.sql("set hoodie.keep.min.commits=2")
    spark.sql("set hoodie.keep.max.commits=3")
    spark.sql("set hoodie.cleaner.commits.retained=1")
    try {
      createTable("archived_instants")
      spark.sql("insert overwrite archived_instants values (2, 'a2', 2, '2024-01-01')")
      (3 to 6).foreach(i => spark.sql(s"insert into archived_instants values ($i, 'a$i', $i, '2024-01-01')"))
    } finally {
      spark.sql("reset hoodie.keep.min.commits")
      spark.sql("reset hoodie.keep.max.commits")
      spark.sql("reset hoodie.cleaner.commits.retained")
    }
    val active = run("ShowActiveInstantListProcedure", "table=archived_instants").map(_.getString(0)).toSet
    val archived = run("ShowArchivedInstantListProcedure", "table=archived_instants")
    // get fails the test if the replacecommit from the overwrite was not archived.
    val replace = archived.find(_.getString(1) == "replacecommit").get.getString(0)
    assertTrue(run("ShowArchivedInstantDetailProcedure", "table=archived_instants", s"instant=$replace")
      .exists(_.getString(2).contains("partitionToReplaceFileIds")))
    val archivedCommits = archived.filter(_.getString(1) == "commit")
    assertFalse(archivedCommits.isEmpty)
    // No archived commit time may still be in the active timeline.
    assertTrue(archivedCommits.forall(row => !active.contains(row.getString(0))))

    val instant = archivedCommits.head.getString(0)
    val detail = run("ShowArchivedInstantDetailProcedure", "table=archived_instants", s"instant=$instant")
    // one archived record for each state of the instant; the completed one holds the commit metadata
    assertTrue(detail.forall(_.getString(0) == instant))
    assertTrue(detail.exists(_.getString(2).contains("partitionToWriteStats")))
  }

  @Test
  def cleanFileBacksUpAndRestoresFilesNoCommitWrote(): Unit = {
    // A MOR table: the insert writes a base parquet file, and the update writes a log file beside
    // it.
    val path = createTable("clean_file", tableType = "mor")
    spark.sql("update clean_file set name = 'b1'")
    val partition = new File(path, "dt=2024-01-01")
    assertTrue(partition.list().exists(_.contains(".log.")))
    val committed = partition.listFiles().filter(_.getName.endsWith(".parquet")).head
    // Base file names are fileId_writeToken_instant.parquet, so the third part without .parquet is
    // the commit time, e.g. a_1-2-3_001.parquet gives 001.
    val instant = committed.getName.split("_")(2).stripSuffix(".parquet")
    // A copy under a file id that no commit wrote but with the committed instant, so only its file
    // id marks it as dangling.
    val dangling = new File(partition, s"00000000-0000-0000-0000-000000000000-0_0-0-0_$instant.parquet")
    Files.copy(committed.toPath, dangling.toPath)

    // Without a mode the procedure only reports the dangling file relative to the table path;
    // repair moves it to a backup, query lists backups and undo restores from one.
    val dryRun = run("CleanFileProcedure", "table=clean_file")
    assertEquals(Seq(s"dt=2024-01-01/${dangling.getName}"), dryRun.map(_.getString(0)))
    assertTrue(dangling.exists())

    val repaired = run("CleanFileProcedure", "table=clean_file", "mode=repair")
    assertEquals(1, repaired.size)
    assertFalse(dangling.exists())
    assertTrue(committed.exists())

    val backups = run("CleanFileProcedure", "table=clean_file", "mode=query")
    assertEquals(1, backups.size)
    run("CleanFileProcedure", "table=clean_file", "mode=undo", s"backup_path=${backups.head.getString(0)}")
    assertTrue(dangling.exists())
  }

  @Test
  def removeLockOnZooKeeper(): Unit = {
    val zkDir = new File(dir, "zookeeper")
    // Snapshot and log directories go in the temp dir, with a tick time of 2000 ms; port 0 lets
    // the system pick a free port, which getLocalPort reports.
    val server = new ZooKeeperServer(zkDir, zkDir, 2000)
    val factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10)
    factory.startup(server)
    val connect = s"127.0.0.1:${factory.getLocalPort}"
    val zk = new ZooKeeper(connect, 10000, null)
    try {
      // Created parent first, since a persistent znode needs its parent to exist.
      for (node <- Seq("/hudi", "/hudi/lock", "/hudi/lock/t")) {
        zk.create(node, Array.emptyByteArray, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT)
      }
      // The procedure is pointed at the embedded server through this key of the session's Hadoop
      // conf.
      spark.sparkContext.hadoopConfiguration.set("hadoop.registry.zk.quorum", connect)
      run("RemoveLockOnZooKeeperProcedure", "znode=/hudi/lock/t")
      assertNull(zk.exists("/hudi/lock/t", false))
      assertThrows(classOf[Exception], () => run("RemoveLockOnZooKeeperProcedure", "znode=/hudi/lock"))
    } finally {
      zk.close()
      factory.shutdown()
    }
    // a quorum that is down fails the call instead of blocking it
    assertTimeoutPreemptively(Duration.ofMinutes(1), () =>
      assertThrows(classOf[HoodieException], () => run("RemoveLockOnZooKeeperProcedure", "znode=/hudi/lock/t")))
  }

  @Test
  def cleanDataWritesTheDeleteKeysOfAMergeOnReadTable(): Unit = {
    val location = new File(dir, "clean_data_mor").toURI.toString
    // Two rows in one insert give one commit, whose instant names the cleanData run directory.
    SqlProcedureRunner.run(spark, Seq(
      "create table clean_data_mor (id int, name string, ts long, dt string) using hudi " +
        s"tblproperties (type = 'mor', primaryKey = 'id', preCombineField = 'ts') partitioned by (dt) location '$location'",
      "insert into clean_data_mor values (1, 'a1', 1, '2024-01-01'), (2, 'a2', 2, '2024-01-01')"),
      procedures + "ShowActiveInstantListProcedure", Seq("table=clean_data_mor"))
    // For each row to delete, the select returns its key, partition path and file name; id < 2
    // picks only row 1.
    val select = "select _hoodie_record_key, _hoodie_partition_path, _hoodie_file_name from clean_data_mor where id < 2"
    run("CleanDataProcedure", "table=clean_data_mor", s"sql=$select")

    // one run under .hoodie/.cleanData/<last instant>: the request metadata and a delete log of the partition
    val runs = new File(dir, "clean_data_mor/.hoodie/.cleanData").listFiles()
    assertEquals(1, runs.length)
    assertTrue(new File(runs(0), "meta.request").exists())
    assertTrue(new File(runs(0), "dt=2024-01-01").listFiles().exists(_.getName.contains(".log.")))
    // an unfinished run refuses the next one; the force command removes it
    assertThrows(classOf[HoodieException], () => run("CleanDataProcedure", "table=clean_data_mor", s"sql=$select"))
    run("CleanDataProcedure", "table=clean_data_mor", "sql=delete cleanData")
    // listFiles gives null when the directory is gone, so Option lets both a missing and an empty
    // directory pass.
    assertTrue(Option(new File(dir, "clean_data_mor/.hoodie/.cleanData").listFiles()).forall(_.isEmpty))
  }
}
