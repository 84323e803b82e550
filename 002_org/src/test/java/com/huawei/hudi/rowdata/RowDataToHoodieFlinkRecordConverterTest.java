/*
 * Checks the conversion of a (record key, partition path, row) triple into a Hudi Flink record.
 * The Flink row kind sets the operation. isDelete depends on the boolean at the position of the
 * _hoodie_is_deleted field in the given schema, not on the row kind.
 */
package com.huawei.hudi.rowdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.avro.Schema;
import org.apache.flink.api.java.tuple.Tuple3;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.types.RowKind;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieOperation;
import org.junit.jupiter.api.Test;

class RowDataToHoodieFlinkRecordConverterTest {

  @Test
  void rowKindGivesTheOperationAndTheDeleteFlagIsReadAtItsSchemaPosition() throws Exception {
    Schema withFlag = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"r\",\"fields\":["
        + "{\"name\":\"id\",\"type\":\"string\"},{\"name\":\"_hoodie_is_deleted\",\"type\":\"boolean\"}]}");
    Schema withoutFlag = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"r\",\"fields\":["
        + "{\"name\":\"id\",\"type\":\"string\"},{\"name\":\"flag\",\"type\":\"boolean\"}]}");
    // A DELETE row whose second field, the boolean, is true.
    GenericRowData row = GenericRowData.ofKind(RowKind.DELETE, StringData.fromString("1"), true);
    HoodieFlinkRecord record = RowDataToHoodieFlinkRecordConverter.convert(
        Tuple3.of(StringData.fromString("1"), StringData.fromString("2024"), row));
    assertEquals(new HoodieKey("1", "2024"), record.getKey());
    assertEquals(HoodieOperation.DELETE, record.getOperation());
    // Field 1 of withFlag is _hoodie_is_deleted, and its value is true, so the record counts as
    // deleted.
    assertTrue(record.isDelete(withFlag, null));
    // The same row is not a delete under withoutFlag, whose boolean field has another name, even
    // though its row kind is DELETE.
    assertFalse(record.isDelete(withoutFlag, null));
    HoodieFlinkRecord update = RowDataToHoodieFlinkRecordConverter.convert(Tuple3.of(StringData.fromString("1"),
        StringData.fromString("2024"), GenericRowData.ofKind(RowKind.UPDATE_AFTER, StringData.fromString("1"), false)));
    assertEquals(HoodieOperation.UPDATE_AFTER, update.getOperation());
    // The flag is false here, so the record is not a delete.
    assertFalse(update.isDelete(withFlag, null));
  }
}
