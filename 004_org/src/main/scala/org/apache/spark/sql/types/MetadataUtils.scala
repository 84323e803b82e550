package org.apache.spark.sql.types

import org.apache.spark.sql.catalyst.util.ResolveDefaultColumns.{CURRENT_DEFAULT_COLUMN_METADATA_KEY, EXISTS_DEFAULT_COLUMN_METADATA_KEY}
import org.apache.spark.sql.catalyst.catalog.CatalogTable

/**
 * CAUTION: This is hack class.
 * This class is created for calling the Metadata constructor that is not accessible from outside its package.
 * So we create the hack class under the org.apache.spark.sql.types package to use it.
 */
object MetadataUtils {
  /**
   * create the Map Metadata when create or alter table for columns which have default value.
   * @param columnsDefaultValue the key is the column name, the value is the default value of the column.
   * @return the map of the column Metadata.
   */
  def creationMetadata(columnsDefaultValue: Map[String, String]): Map[String, Metadata] = {
    columnsDefaultValue.map { col =>
      // On creation both keys hold the same value.
      val map = Map(CURRENT_DEFAULT_COLUMN_METADATA_KEY -> col._2, EXISTS_DEFAULT_COLUMN_METADATA_KEY -> col._2)
      col._1 -> new Metadata(map)
    }
  }

  /**
   * Create Metadata when add column.
   * @param existsDefaultVal the default value of the column when adding.
   * @return the Metadata of the column.
   */
  def creationMetadata(existsDefaultVal: String): Metadata = {
    // Null means no default, so neither key is written.
    if (existsDefaultVal == null) {
      Metadata.empty
    } else {
      val map = Map(EXISTS_DEFAULT_COLUMN_METADATA_KEY -> existsDefaultVal, CURRENT_DEFAULT_COLUMN_METADATA_KEY -> existsDefaultVal)
      new Metadata(map)
    }
  }

  /**
   * change column is complex, not only change the current default value, but also keep the exists default value.
   * @param table the old table which is changed column.
   * @param columnsDefaultValue the new default value of the changed columns.
   * @param oldNameToNewName if some columns changed name.
   * @return the map of the column Metadata.
   */
  def createMetadatas(table: CatalogTable,
                         columnsDefaultValue: Map[String, String],
                         oldNameToNewName: Map[String, String]): Map[String, Metadata] = {
    val tableMetadata = table.schema.fields.map(field => field.name -> field.metadata).toMap
    // Renames whose old name is not in the schema are dropped, so the get below always finds a
    // value.
    val renameColMetadata = oldNameToNewName.filter(names => tableMetadata.contains(names._1))
      .map(names => names._2 -> tableMetadata.get(names._1).get)
    val changeColumnsMetadata = columnsDefaultValue
      .map { col =>
        val metadata = tableMetadata.get(col._1)
        val existsDefaultVal = if (metadata.isDefined && metadata.get.contains(EXISTS_DEFAULT_COLUMN_METADATA_KEY)) {
          metadata.map(_.getString(EXISTS_DEFAULT_COLUMN_METADATA_KEY))
        } else None

        // An existing exists-default is kept and only the current default changes, e.g. stored
        // exists "0" plus new default "5" gives exists "0", current "5". Without a stored one,
        // both take the new value.
        val map = metadata.map(_.map).getOrElse(Map.empty[String, Any]) ++ Map(EXISTS_DEFAULT_COLUMN_METADATA_KEY -> existsDefaultVal.getOrElse(col._2),
          CURRENT_DEFAULT_COLUMN_METADATA_KEY -> col._2)
        col._1 -> new Metadata(map)
      }
    // Later maps win on duplicate keys: a changed default replaces renamed metadata, which
    // replaces the original field's metadata.
    tableMetadata ++ renameColMetadata ++ changeColumnsMetadata
  }
}
