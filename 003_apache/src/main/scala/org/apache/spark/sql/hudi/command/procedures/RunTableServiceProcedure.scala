/*
 * Runs compaction, clean and archiving for Hudi tables as one SQL procedure, in one of two modes
 * chosen by which argument is set. With `table`, it turns this procedure's arguments into argument
 * maps for the compaction and clean procedures and calls them in that order. It then writes
 * archival and clean settings into the session config and archives the table's base path. With
 * `tables`, it runs the `run compaction`, `run clean` and `run archivelog` SQL commands for each
 * listed table in parallel on a thread pool. Both modes work through the shared Spark session
 * config: they set keys before the work and reset some of them afterwards, so the order of these
 * steps matters.
 */
package org.apache.spark.sql.hudi.command.procedures

import org.apache.hudi.SparkAdapterSupport
import org.apache.hudi.common.config.HoodieStorageConfig
import org.apache.hudi.config.{HoodieArchivalConfig, HoodieCleanConfig, HoodieCompactionConfig, HoodieWriteConfig}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.Row
import org.apache.spark.sql.hudi.HoodieSqlUtils
import org.apache.spark.sql.hudi.command.ArchiveHoodiePathCommand
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String
import org.apache.spark.HoodieThreadUtils
import org.apache.spark.util.ThreadUtils

import java.util.concurrent.TimeUnit
import java.util.function.Supplier
import scala.collection.immutable.Map
import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}

class RunTableServiceProcedure extends BaseProcedure with ProcedureBuilder with SparkAdapterSupport with Logging {
  /**
   * Fill in argument: adds the value under argKey, strings as UTF8String.
   */
  private def fillArg(args: Map[String, Any], argValue: Option[Any], argKey: String): Map[String, Any] = {
    var tmpArgs = args
    if (!argValue.isEmpty) {
      argValue.get  match {
        case s: String =>
          tmpArgs += (argKey -> UTF8String.fromString(s))
        case _ =>
          tmpArgs += (argKey -> argValue.get)
      }
    }
    tmpArgs
  }

  /**
   * `call` reads these by position through `PARAMETERS(n)`, so reordering or inserting entries
   * changes which value feeds which setting. `table` and `tables` default to "" so that `call` can
   * tell which mode was asked for. Indices 3, 7 and 11 have no default and are forwarded only when
   * the caller passed them. `cleanNums` and `archiveNums` are strings that `runServices` parses as
   * integers.
   */
  private val PARAMETERS = Array[ProcedureParameter](
    ProcedureParameter.optional(0, "table", DataTypes.StringType, ""),
    ProcedureParameter.optional(1, "skip_locking", DataTypes.BooleanType, false),
    ProcedureParameter.optional(2, "schedule_in_line", DataTypes.BooleanType, true),
    ProcedureParameter.optional(3, "clean_policy", DataTypes.StringType),
    ProcedureParameter.optional(4, "clean_commits_retained", DataTypes.IntegerType, HoodieCleanConfig.CLEANER_COMMITS_RETAINED.defaultValue.toInt),
    ProcedureParameter.optional(5, "clean_hours_retained", DataTypes.IntegerType, HoodieCleanConfig.CLEANER_HOURS_RETAINED.defaultValue.toInt),
    ProcedureParameter.optional(6, "clean_file_versions_retained", DataTypes.IntegerType, HoodieCleanConfig.CLEANER_FILE_VERSIONS_RETAINED.defaultValue.toInt),
    ProcedureParameter.optional(7, "clean_trigger_strategy", DataTypes.StringType),
    ProcedureParameter.optional(8, "clean_trigger_max_commits", DataTypes.IntegerType, HoodieCleanConfig.CLEAN_MAX_COMMITS.defaultValue.toInt),
    ProcedureParameter.optional(9, "max_commit_to_keep", DataTypes.IntegerType, HoodieArchivalConfig.MAX_COMMITS_TO_KEEP.defaultValue.toInt),
    ProcedureParameter.optional(10, "min_commit_to_keep", DataTypes.IntegerType, HoodieArchivalConfig.MIN_COMMITS_TO_KEEP.defaultValue.toInt),
    ProcedureParameter.optional(11, "archive_policy", DataTypes.StringType),
    ProcedureParameter.optional(12, "archive_hours_retained", DataTypes.IntegerType, HoodieArchivalConfig.ARCHIVE_HOURS_RETAINED.defaultValue.toInt),
    ProcedureParameter.optional(13, "compressed_archival_file_delete_policy", DataTypes.StringType, HoodieArchivalConfig.ARCHIVE_FILE_CLEANER_POLICY.defaultValue),
    ProcedureParameter.optional(14, "compressed_archival_file_days_retained", DataTypes.IntegerType, HoodieArchivalConfig.ARCHIVE_FILE_CLEANER_DAYS_RETAINED.defaultValue.toInt),
    ProcedureParameter.optional(15, "compressed_archival_file_size_retained", DataTypes.LongType, HoodieArchivalConfig.ARCHIVE_FILE_CLEANER_SIZE_RETAINED.defaultValue.toLong),
    ProcedureParameter.optional(16, "logfile_max_size", DataTypes.StringType, HoodieStorageConfig.LOGFILE_MAX_SIZE.defaultValue),
    ProcedureParameter.optional(17, "compact_inline", DataTypes.BooleanType, true),
    ProcedureParameter.optional(18, "schedule_compact_inline", DataTypes.BooleanType, false),
    ProcedureParameter.optional(19, "run_compact_inline", DataTypes.BooleanType, true),
    ProcedureParameter.optional(20, "compact_trigger_strategy", DataTypes.StringType, HoodieCompactionConfig.INLINE_COMPACT_TRIGGER_STRATEGY.defaultValue),
    ProcedureParameter.optional(21, "compact_max_delta_commits", DataTypes.IntegerType, HoodieCompactionConfig.INLINE_COMPACT_NUM_DELTA_COMMITS.defaultValue.toInt),
    ProcedureParameter.optional(22, "compact_max_delta_seconds", DataTypes.IntegerType, HoodieCompactionConfig.INLINE_COMPACT_TIME_DELTA_SECONDS.defaultValue.toInt),
    ProcedureParameter.optional(23, "tables", DataTypes.StringType, ""),
    ProcedureParameter.optional(24, "cleanNums", DataTypes.StringType, HoodieCleanConfig.CLEANER_COMMITS_RETAINED.defaultValue),
    ProcedureParameter.optional(25, "archiveNums", DataTypes.StringType, HoodieArchivalConfig.MIN_COMMITS_TO_KEEP.defaultValue)
  )

  /**
   * Only the single-table mode returns rows, and those come straight from the compaction
   * procedure; the `tables` mode returns an empty sequence.
   */
  private val OUTPUT_TYPE = new StructType(Array[StructField](
    StructField("timestamp", DataTypes.StringType, nullable = true, Metadata.empty),
    StructField("operation_size", DataTypes.IntegerType, nullable = true, Metadata.empty),
    StructField("state", DataTypes.StringType, nullable = true, Metadata.empty)
  ))

  override def parameters: Array[ProcedureParameter] = PARAMETERS

  override def outputType: StructType = OUTPUT_TYPE

  /**
   * Validates the arguments, checks that exactly one of `table` and `tables` is non-empty, then
   * dispatches to `runServices` or to the inline single-table sequence.
   */
  override def call(args: ProcedureArgs): Seq[Row] = {
    super.checkArgs(PARAMETERS, args)

    // `.get` on these Options is relied on because both parameters have a default of "".
    val tableName = getArgValueOrDefault(args, PARAMETERS(0))
    val tableNames = getArgValueOrDefault(args, PARAMETERS(23))
      .get.asInstanceOf[String]

    // For example, table="a" with tables="a;b" is rejected here, and both empty is rejected on the
    // next check.
    if (!tableNames.isEmpty && !tableName.get.asInstanceOf[String].isEmpty) {
      throw new IllegalArgumentException(s"not support set tableName and tableNames at the same time")
    }

    if (tableName.get.asInstanceOf[String].isEmpty && tableNames.isEmpty) {
      throw new IllegalArgumentException(s"tableName or tableNames should be set for table service")
    }

    // Multi-table mode uses only `tables`, `cleanNums` and `archiveNums`; every other argument
    // passed is ignored on this path.
    if (!tableNames.isEmpty) {
      val cleanNums = getArgValueOrDefault(args, PARAMETERS(24))
        .get.asInstanceOf[String]
      val archiveNums = getArgValueOrDefault(args, PARAMETERS(25))
        .get.asInstanceOf[String]
      runServices(tableNames, cleanNums, archiveNums)
      Seq.empty[Row]
    } else {

      // The compaction procedure is driven with op "run"; the following keys keep the names that
      // the compaction procedure expects.
      var compactionArgs = Map[String, Any]("op" -> UTF8String.fromString("run"))
      compactionArgs = fillArg(
        compactionArgs, tableName, "table")
      compactionArgs = fillArg(
        compactionArgs, getArgValueOrDefault(args, PARAMETERS(17)), "compact_inline")
      compactionArgs = fillArg(
        compactionArgs, getArgValueOrDefault(args, PARAMETERS(18)), "schedule_compact_inline")
      compactionArgs = fillArg(
        compactionArgs, getArgValueOrDefault(args, PARAMETERS(19)), "run_compact_inline")
      compactionArgs = fillArg(
        compactionArgs, getArgValueOrDefault(args, PARAMETERS(20)), "compact_trigger_strategy")
      compactionArgs = fillArg(
        compactionArgs, getArgValueOrDefault(args, PARAMETERS(21)), "compact_max_delta_commits")
      compactionArgs = fillArg(
        compactionArgs, getArgValueOrDefault(args, PARAMETERS(22)), "compact_max_delta_seconds")
      val cleanAsync = spark.sessionState.conf.getAllConfs.getOrElse("hoodie.clean.async", "false")
      val cleanAutomatic = spark.sessionState.conf.getAllConfs.getOrElse("hoodie.clean.automatic", "false")
      spark.sql(s"set hoodie.clean.async=$cleanAsync")
      spark.sql(s"set hoodie.clean.automatic=$cleanAutomatic")

      val compactionProcedureArgs = HoodieProcedureUtils.buildProcedureArgs(compactionArgs)

      // The compaction result is held and returned at the end, after clean and archive have also
      // run.
      val rows = RunCompactionProcedure.builder.get().build
        .call(compactionProcedureArgs)

      // Clean arguments are renamed on the way, for example `clean_commits_retained` becomes
      // `retain_commits` and `clean_trigger_strategy` becomes `trigger_strategy`.
      var cleanArgs = Map[String, Any]()

      cleanArgs = fillArg(
        cleanArgs, tableName, "table")
      cleanArgs = fillArg(
        cleanArgs, getArgValueOrDefault(args, PARAMETERS(1)), "skip_locking")
      cleanArgs = fillArg(
        cleanArgs, getArgValueOrDefault(args, PARAMETERS(2)), "schedule_in_line")

      // Checked against the raw argument map because `clean_policy` has no default, so the clean
      // procedure's own default applies unless the caller gave one.
      if (args.map.containsKey(PARAMETERS(3).name)) {
        cleanArgs = fillArg(
          cleanArgs, getArgValueOrDefault(args, PARAMETERS(3)), "clean_policy")
      }
      cleanArgs = fillArg(
        cleanArgs, getArgValueOrDefault(args, PARAMETERS(4)), "retain_commits")
      cleanArgs = fillArg(
        cleanArgs, getArgValueOrDefault(args, PARAMETERS(5)), "hours_retained")
      cleanArgs = fillArg(
        cleanArgs, getArgValueOrDefault(args, PARAMETERS(6)), "file_versions_retained")

      if (args.map.containsKey(PARAMETERS(7).name)) {
        cleanArgs = fillArg(
          cleanArgs, getArgValueOrDefault(args, PARAMETERS(7)), "trigger_strategy")
      }
      cleanArgs = fillArg(
        cleanArgs, getArgValueOrDefault(args, PARAMETERS(8)), "trigger_max_commits")
      // These archival limits go into the session config rather than into the clean arguments.
      // This method does not reset them, so they stay set in the session after the call.
      sparkSession.conf.set(
        HoodieArchivalConfig.MAX_COMMITS_TO_KEEP.key(), getArgValueOrDefault(args, PARAMETERS(9)).get.toString)
      sparkSession.conf.set(
        HoodieArchivalConfig.MIN_COMMITS_TO_KEEP.key(), getArgValueOrDefault(args, PARAMETERS(10)).get.toString)

      val cleanProcedureArgs = HoodieProcedureUtils.buildProcedureArgs(cleanArgs)

      RunCleanProcedure.builder.get().build.call(cleanProcedureArgs)

      // archive config
      val basePath = getBasePath(tableName, None)

      // Forces auto-archive to its config default for the archive command that follows, whatever
      // the session held before.
      sparkSession.conf.set(HoodieArchivalConfig.AUTO_ARCHIVE.key(),
        HoodieArchivalConfig.AUTO_ARCHIVE.defaultValue())
      // Same presence rule as for the clean arguments: the policy key is written only when the
      // caller passed `clean_policy`.
      if (args.map.containsKey(PARAMETERS(3).name)) {
        sparkSession.conf.set(HoodieCleanConfig.CLEANER_POLICY.key(),
          getArgValueOrDefault(args, PARAMETERS(3)).get.toString)
      }
      if (args.map.containsKey(PARAMETERS(7).name)) {
        sparkSession.conf.set(HoodieCleanConfig.CLEAN_TRIGGER_STRATEGY.key(),
          getArgValueOrDefault(args, PARAMETERS(7)).get.toString)
      }

      sparkSession.conf.set(HoodieCleanConfig.CLEANER_COMMITS_RETAINED.key(),
        getArgValueOrDefault(args, PARAMETERS(4)).get.toString)
      sparkSession.conf.set(HoodieCleanConfig.CLEANER_HOURS_RETAINED.key(),
        getArgValueOrDefault(args, PARAMETERS(5)).get.toString)

      // `archive_policy` has no default, so the session's existing archive policy stays in force
      // unless the caller supplies one.
      if (args.map.containsKey(PARAMETERS(11).name)) {
        sparkSession.conf.set(HoodieArchivalConfig.ARCHIVE_POLICY.key(),
          getArgValueOrDefault(args, PARAMETERS(11)).get.toString)
      }

      sparkSession.conf.set(HoodieArchivalConfig.ARCHIVE_HOURS_RETAINED.key(),
        getArgValueOrDefault(args, PARAMETERS(12)).get.toString)
      sparkSession.conf.set(HoodieArchivalConfig.ARCHIVE_FILE_CLEANER_POLICY.key(),
        getArgValueOrDefault(args, PARAMETERS(13)).get.toString)
      sparkSession.conf.set(HoodieArchivalConfig.ARCHIVE_FILE_CLEANER_DAYS_RETAINED.key(),
        getArgValueOrDefault(args, PARAMETERS(14)).get.toString)
      sparkSession.conf.set(HoodieArchivalConfig.ARCHIVE_FILE_CLEANER_SIZE_RETAINED.key(),
        getArgValueOrDefault(args, PARAMETERS(15)).get.toString)

      // `logfile_max_size` is passed as a string, which keeps size values with units such as the
      // config default intact.
      sparkSession.conf.set(HoodieStorageConfig.LOGFILE_MAX_SIZE.key(),
        getArgValueOrDefault(args, PARAMETERS(16)).get.toString)

      // move to archive
      new ArchiveHoodiePathCommand(basePath)
        .run(sparkSession)

      // Only these two keys are reset here; every other key written above with
      // `sparkSession.conf.set` stays in the session.
      spark.sql("reset hoodie.clean.async")
      spark.sql("reset hoodie.clean.automatic")

      rows
    }

  }

  /**
   * Looks up and checks every table before any work starts, applies shared session settings, runs
   * each table's services concurrently, and resets the retention settings when done.
   */
  def runServices(tableStr: String, cleanNumsStr: String, archiveNumsStr: String): Unit = {
    // For example, "db.t1; t2" becomes Seq("db.t1", "t2"); the same trimmed names are later put
    // into the SQL text of each command.
    val tableNames = tableStr.split(";").map(_.trim).toSeq
    val tableIdentifiers = tableNames
      .map(tableName => getTableIdentifier(tableName.trim))
    // Catalog lookup and owner validation run for all tables first, so a missing table or a failed
    // check throws before any table is compacted.
    val tables = tableIdentifiers
      .map(ti => sparkSession.sessionState.catalog.getTableMetadata(ti))
    tables.foreach(HoodieSqlUtils.validateTableOwner(_))

    // The pool has at least 4 threads: 8 cores give 16 threads and 1 core gives 4. Each table gets
    // one task.
    val threadPool = HoodieThreadUtils.newDaemonFixedThreadPool(
      Math.max(4, Runtime.getRuntime.availableProcessors * 2), "run-service-pool")

    // These are session-wide settings, so every parallel task sees the same values; the `finally`
    // block does not reset these four keys or the sort-merge key.
    spark.sql("set hoodie.compact.inline = true")
    spark.sql("set hoodie.run.compact.only.inline = true")
    spark.sql("set hoodie.clean.async = false")
    spark.sql("set hoodie.clean.automatic = false")
    // Re-sets sort-merge compaction to its current session value, or to "true" when it is unset.
    val useSortMerge = spark.sessionState.conf.getAllConfs
      .getOrElse(HoodieWriteConfig.ALLOW_SORT_MERGE_COMPACTION.key(), "true")
    spark.sql(s"set ${HoodieWriteConfig.ALLOW_SORT_MERGE_COMPACTION.key()} = ${useSortMerge}")

    // A value that is not an integer throws NumberFormatException here, before any task is
    // submitted.
    val cleanNums = cleanNumsStr.trim.toInt
    var archiveNums = archiveNumsStr.trim.toInt

    // A value of -1 for either number skips all retention overrides. For example, cleanNums=10 and
    // archiveNums=10 gives archiveNums=11, keep.max=21 and keep.min=11.
    if (cleanNums != -1 && archiveNums != -1) {
      if (cleanNums >= archiveNums) {
        log.warn(s"archiveNums must larger than cleanNums, auto modify archiveNums to ${cleanNums + 1}")
        archiveNums = cleanNums + 1
      }

      spark.sql(s"set hoodie.cleaner.commits.retained = ${cleanNums}")
      spark.sql(s"set hoodie.keep.max.commits = ${archiveNums + 10}")
      spark.sql(s"set hoodie.keep.min.commits = ${archiveNums}")
      spark.sql(s"set hoodie.schedule.compact.only.inline = false")
      spark.sql(s"set hoodie.clean.trigger.strategy = NUM_COMMITS")
      spark.sql(s"set hoodie.cleaner.policy=KEEP_LATEST_COMMITS")
      spark.sql(s"set hoodie.archive.policy=KEEP_META_FILES_BY_COMMITS")
    }

    try {
      implicit val executionContext = ExecutionContext.fromExecutor(threadPool)
      // Within one table, compaction, clean and archive run in sequence inside a single task;
      // different tables run in parallel.
      val completeFutures = tableNames.map { tableName =>
        Future {
          logInfo(s"run table service for table $tableName with cleanNums: $cleanNums archiveNums: $archiveNums")
          spark.sql(s"run compaction on $tableName")
          spark.sql(s"run clean on $tableName")
          spark.sql(s"run archivelog on $tableName")
        }
      }
      // This blocks with no timeout until every table finishes. Future.sequence fails as soon as
      // any table fails; the finally block then waits for the other tables before throwing.
      ThreadUtils.awaitResult(Future.sequence(completeFutures), Duration.Inf)
    } finally {
      // The resets below run even when the overrides at 232 were skipped, clearing these keys from
      // the session in either case.
      threadPool.shutdown()
      // Wait for tasks already running so the settings below are not reset underneath them.
      threadPool.awaitTermination(Long.MaxValue, TimeUnit.MILLISECONDS)
      spark.sql(s"reset hoodie.cleaner.commits.retained")
      spark.sql(s"reset hoodie.keep.max.commits")
      spark.sql(s"reset hoodie.keep.min.commits")
      spark.sql(s"reset hoodie.schedule.compact.only.inline")
      spark.sql(s"reset hoodie.cleaner.policy")
      spark.sql(s"reset hoodie.archive.policy")
    }
  }
  /**
   * Each build returns a new instance, so no per-call state is shared between invocations.
   */
  override def build: Procedure = new RunTableServiceProcedure()
}

object RunTableServiceProcedure {
  /**
   * The name under which this procedure is registered and called, for example `call
   * run_table_service(table => 't1')`.
   */
  val NAME = "run_table_service"
  /**
   * Each `get()` creates a new procedure instance rather than reusing one.
   */
  def builder: Supplier[ProcedureBuilder] = new Supplier[ProcedureBuilder] {
    override def get() = new RunTableServiceProcedure
  }
}
