/*
 * Lists a Hudi table's timeline as Spark SQL rows, reading either the active timeline or the
 * archived commit files, as chosen by the constructor flags. call resolves the table name to its
 * base path, checks table ownership, builds a meta client and hands off to the active or archived
 * reader. In list mode each row carries an instant's time, action and state. In detail mode the
 * third column carries the instant's metadata text instead. The optional instant argument either
 * selects one exact time (detail mode) or keeps times that sort at or after it as strings.
 */
package org.apache.spark.sql.hudi.command.procedures

import org.apache.avro.generic.GenericRecord
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hudi.avro.model.HoodieArchivedMetaEntry
import org.apache.hudi.common.model.{HoodieLogFile, HoodieRecord}
import org.apache.hudi.common.table.HoodieTableMetaClient
import org.apache.hudi.common.table.log.HoodieLogFormat
import org.apache.hudi.common.table.log.block.HoodieAvroDataBlock
import org.apache.hudi.common.table.timeline.{HoodieInstant, HoodieTimeline, TimelineMetadataUtils}
import org.apache.hudi.common.util.{StringUtils, collection}
import org.apache.hudi.storage.StoragePath
import org.apache.spark.internal.Logging
import org.apache.spark.sql.Row
import org.apache.spark.sql.hudi.{HoodieSqlCommonUtils, HoodieSqlUtils}
import org.apache.spark.sql.types._

import java.net.URI
import java.util

/**
 * isActiveTimeline picks the data source and isInstantDetail picks the row content; both are fixed
 * per instance and passed through unchanged by build.
 */
class ShowTimelineDetailsProcedure(isActiveTimeline:Boolean, isInstantDetail:Boolean) extends BaseProcedure with ProcedureBuilder with Logging {

  /**
   * A missing "instant" argument arrives as null and is turned into an empty string in call, which
   * means "no filter".
   */
  private val PARAMETERS = Array[ProcedureParameter](
    ProcedureParameter.required(0, "table", DataTypes.StringType),
    ProcedureParameter.optional(1, "instant", DataTypes.StringType, null),
  )

  private val RESULT_SCHEMA = StructType(Array[StructField](
    StructField("CommitTime", DataTypes.StringType, nullable = true, Metadata.empty),
    StructField("CommitType", DataTypes.StringType, nullable = true, Metadata.empty),
    StructField("CommitInfo", DataTypes.StringType, nullable = true, Metadata.empty)
  ))

  var sortByFieldParameter: ProcedureParameter = _

  override def parameters: Array[ProcedureParameter] = PARAMETERS

  override def outputType: StructType = RESULT_SCHEMA

  /**
   * Clean, rollback and savepoint details are Avro-serialized, so they are deserialized and
   * printed with toString; every other action's detail bytes are decoded directly into a String
   * with the platform default charset.
   */
  def getActiveInstantDetail(instant: HoodieInstant, timeline: HoodieTimeline):String = {
    instant.getAction match {
      case HoodieTimeline.CLEAN_ACTION => TimelineMetadataUtils.deserializeHoodieCleanMetadata(timeline.getInstantDetails(instant).get()).toString
      case HoodieTimeline.ROLLBACK_ACTION => TimelineMetadataUtils.deserializeHoodieRollbackMetadata(timeline.getInstantDetails(instant).get).toString
      case HoodieTimeline.SAVEPOINT_ACTION => TimelineMetadataUtils.deserializeHoodieSavepointMetadata(timeline.getInstantDetails(instant).get).toString
      case _ => new String(timeline.getInstantDetails(instant).get())
    }
  }

  def getActiveTimeLine(metaClient: HoodieTableMetaClient, instantTime: String): Seq[Row] = {
    if (isInstantDetail) {
      // Only completed instants are searched, so a requested or inflight instant with the given
      // time gets the "no instant detail to show" row.
      val timeline = metaClient.getActiveTimeline.filterCompletedInstants()
      val instant = timeline.filter((p: HoodieInstant) => p.getTimestamp.equals(instantTime)).firstInstant()
      if (instant.isPresent) {
        List(Row(instantTime, instant.get().getAction, getActiveInstantDetail(instant.get(), timeline)))
      } else {
        List(Row(instantTime, "", "no instant detail to show"))
      }
    } else {
      // List mode reads every instant on the active timeline, whatever its state, and puts the
      // state in the third column.
      val instants = metaClient.getActiveTimeline.getInstants.toArray.map(instant => instant.asInstanceOf[HoodieInstant])
      val rows = instants.map((instant: HoodieInstant) => Row.apply(instant.getTimestamp, instant.getAction, instant.getState.toString))
      if (StringUtils.isNullOrEmpty(instantTime)) {
        rows.toSeq
      } else {
        // The filter compares plain strings: with instantTime "100" it keeps "100" and "150" but
        // drops "099", so it orders by time only when the timestamps have equal length.
        rows.filter((p: Row) => p.get(0).toString.compareTo(instantTime) >= 0).toSeq
      }
    }
  }

  override def call(args: ProcedureArgs): Seq[Row] = {
    super.checkArgs(PARAMETERS, args)
    val table = getArgValueOrDefault(args, PARAMETERS(0)).get.asInstanceOf[String]
    // An absent instant becomes "", which both readers treat as "no filter".
    val instantTime = getArgValueOrDefault(args, PARAMETERS(1)).getOrElse("").asInstanceOf[String]
    val tableIdentifier = ProcedureHelpers.getTableIdentifier(sparkSession, table)
    val hoodieCatalogTable = sparkSession.sessionState.catalog.getTableMetadata(tableIdentifier)
    // Ownership is checked before any timeline data is read.
    HoodieSqlUtils.validateTableOwner(hoodieCatalogTable)
    val basePath = HoodieSqlCommonUtils.getTableLocation(hoodieCatalogTable, sparkSession)

    val metaClient = createMetaClient(jsc, basePath);

    if (this.isActiveTimeline) {
      getActiveTimeLine(metaClient, instantTime)
    } else {
      getArchivedTimeLine(metaClient, instantTime)
    }
  }

  def getArchivedTimeLine(metaClient: HoodieTableMetaClient, instantTime: String): Seq[Row] = {
    val archivePath = metaClient.getArchivePath
    val fs = metaClient.getStorage.getFileSystem.asInstanceOf[FileSystem]
    // Each match of the ".commits_.archive*" glob under the archive path is read in turn, so rows
    // follow the glob result order.
    val fsStatuses = fs.globStatus(new Path(archivePath + "/.commits_.archive*"))
    val allCommits = new util.ArrayList[Row]
    for (fsStatuse <- fsStatuses) {
      // Each archive file is opened as a Hudi log with the archived-entry schema, and every block
      // is cast to an Avro data block.
      val reader = HoodieLogFormat.newReader(metaClient.getStorage, new HoodieLogFile(new StoragePath(fsStatuse.getPath.toUri)), HoodieArchivedMetaEntry.getClassSchema);
      var recordItr: collection.ClosableIterator[_ <: AnyRef] = null
      while ( {
        reader.hasNext
      }) {
        val blk = reader.next.asInstanceOf[HoodieAvroDataBlock]
        try {
          recordItr = blk.getRecordIterator(HoodieRecord.HoodieRecordType.AVRO)
          while ( {
            recordItr.hasNext
          }) {
            val record = recordItr.next.asInstanceOf[HoodieRecord[_]].getData.asInstanceOf[GenericRecord]
            // List mode skips metadata, so the third column holds actionState rather than the
            // metadata text.
            val row = readCommit(record, skipMetadata = !isInstantDetail)
            if (row.length == 0) {
              // Records that could not be read into a row are skipped.
            } else if (isInstantDetail && !StringUtils.isNullOrEmpty(instantTime)) {
              if (instantTime.equals(row.get(0).toString)) {
                allCommits.add(row)
              }
            } else if (!StringUtils.isNullOrEmpty(instantTime)) {
              if (row.get(0).toString.compareTo(instantTime) >= 0) {
                allCommits.add(row)
              }
            } else {
              allCommits.add(row)
            }
          }
        } finally if (recordItr != null) {
          recordItr.close()
        }
      }
      reader.close()
    }
    allCommits.toArray().map(r => r.asInstanceOf[Row]).toSeq
  }

  /**
   * actionType picks which Avro metadata field to show; unknown action types, and any exception
   * while reading, give Row.empty, which the caller drops.
   */
  private def readCommit(record: GenericRecord, skipMetadata: Boolean): Row = {
    try {
      record.get("actionType").toString match {
        case "clean" =>
          commitDetail(record, "hoodieCleanMetadata", skipMetadata)
        case "commit" | "deltacommit" =>
          commitDetail(record, "hoodieCommitMetadata", skipMetadata)
        case "replacecommit" =>
          commitDetail(record, "hoodieReplaceCommitMetadata", skipMetadata)
        case "rollback" =>
          commitDetail(record, "hoodieRollbackMetadata", skipMetadata)
        case "savepoint" =>
          commitDetail(record, "hoodieSavePointMetadata", skipMetadata)
        case "compaction" =>
          commitDetail(record, "hoodieCompactionMetadata", skipMetadata)
        case _ => Row.empty
      }
    } catch {
      case e: Exception =>
        log.error(String.format("Fild to read archived record %s, got exception: %s", record.toString, e.getMessage))
        Row.empty
    }
  }

  private def commitDetail(record: GenericRecord, metadataName: String, skipMetadata: Boolean): Row = {
    // commitTime is passed as the raw Avro value, so callers compare it through toString; for
    // example, a "commit" record in list mode yields (time, "commit", its actionState).
    Row.apply(record.get("commitTime"), record.get("actionType").toString, if (!skipMetadata && record.get(metadataName) != null) {
      record.get(metadataName).toString
    } else {
      record.get("actionState").toString
    })
  }

  /**
   * The filesystem is resolved from the path's scheme using hadoopConf, and qualifying adds the
   * scheme and authority, resolving a relative path against the working directory.
   */
  def makePathQualified(path: URI, hadoopConf: Configuration): String = {
    val hadoopPath = new Path(path)
    val fs = hadoopPath.getFileSystem(hadoopConf)
    fs.makeQualified(hadoopPath).toUri.toString
  }

  /**
   * Returns a new instance carrying the same two flags, so each build keeps the active-or-archived
   * and list-or-detail choice.
   */
  override def build: Procedure = new ShowTimelineDetailsProcedure(isActiveTimeline, isInstantDetail)

}
