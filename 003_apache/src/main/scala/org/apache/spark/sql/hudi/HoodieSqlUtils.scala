package org.apache.spark.sql.hudi

import org.apache.hadoop.security.UserGroupInformation
import org.apache.hudi.exception.HoodieException
import org.apache.spark.sql.catalyst.catalog.CatalogTable

/**
 * Checks that the SQL commands and procedures run before they touch a table.
 */
object HoodieSqlUtils {

  /**
   * Only the owner recorded in the catalog may run table services on the table. A table whose
   * catalog entry records no owner is not checked.
   */
  def validateTableOwner(table: CatalogTable): Unit = {
    val user = UserGroupInformation.getCurrentUser.getShortUserName
    if (table.owner != null && table.owner.nonEmpty && table.owner != user) {
      throw new HoodieException(s"User $user is not the owner of table ${table.identifier.unquotedString}, " +
        s"its owner is ${table.owner}")
    }
  }
}
