/*
 * Checks both mappings of HoodieConfigTransferUtil. SQL-style option names are rewritten into
 * properties from which a built HoodieWriteConfig reads the table type, precombine field and
 * payload class. Table-config keys are rewritten into datasource write keys.
 */
package org.apache.hudi.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.table.HoodieTableConfig;
import org.junit.jupiter.api.Test;

/**
 * SQL table options and table configs become the keys Hudi's write config reads.
 */
class HoodieConfigTransferUtilTest {

  @Test
  void sqlOptionsAndTableConfigsReachTheWriteConfig() {
    TypedProperties sql = new TypedProperties();
    sql.setProperty("primaryKey", "id");
    sql.setProperty("type", "MERGE_ON_READ");
    sql.setProperty("preCombineField", "ts");
    sql.setProperty("payloadClass", "org.apache.hudi.common.model.DefaultHoodieRecordPayload");
    // An option with no mapping must pass through unchanged, as asserted below.
    sql.setProperty("other", "kept");
    TypedProperties mapped = HoodieConfigTransferUtil.mapSqlOptionsToWriteConfig(sql);
    // Building a real write config shows that the mapped keys are the ones its getters read, not
    // merely present in the properties.
    HoodieWriteConfig config = HoodieWriteConfig.newBuilder().withPath("/tmp/unused").withProps(mapped).build();
    assertEquals(HoodieTableType.MERGE_ON_READ, config.getTableType());
    assertEquals("ts", config.getPreCombineField());
    assertEquals("org.apache.hudi.common.model.DefaultHoodieRecordPayload", config.getPayloadClass());
    // primaryKey has no write-config getter here, so it is checked directly under the table
    // config's record key name.
    assertEquals("id", mapped.getString(HoodieTableConfig.RECORDKEY_FIELDS.key()));
    assertEquals("kept", mapped.getString("other"));

    TypedProperties table = new TypedProperties();
    table.setProperty(HoodieTableConfig.RECORDKEY_FIELDS.key(), "id");
    table.setProperty(HoodieTableConfig.PARTITION_FIELDS.key(), "dt");
    // Only the record key and partition field names are set, so the result must carry both under
    // their datasource write names.
    TypedProperties datasource = HoodieConfigTransferUtil.mapTableConfigToDataSourceConfig(table);
    assertEquals("id", datasource.getString("hoodie.datasource.write.recordkey.field"));
    assertEquals("dt", datasource.getString("hoodie.datasource.write.partitionpath.field"));
  }
}
