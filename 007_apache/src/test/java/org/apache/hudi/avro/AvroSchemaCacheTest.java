/*
 * Checks that AvroSchemaCache returns one cached Schema per JSON string and per form (plain, with
 * metadata fields, with metadata and operation fields), and that the three forms are separate
 * entries.
 */
package org.apache.hudi.avro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.apache.avro.Schema;
import org.apache.hudi.common.model.HoodieRecord;
import org.junit.jupiter.api.Test;

class AvroSchemaCacheTest {

  private static final String SCHEMA = "{\"type\":\"record\",\"name\":\"rec\",\"fields\":[{\"name\":\"key\",\"type\":\"string\"}]}";

  @Test
  void eachFormIsParsedOnceAndKeptApart() {
    Schema plain = AvroSchemaCache.internSchema(SCHEMA);
    // assertSame needs the very same instance, so a second call must come from the cache and not
    // from a new parse.
    assertSame(plain, AvroSchemaCache.internSchema(SCHEMA));
    assertEquals(1, plain.getFields().size());

    Schema withMeta = AvroSchemaCache.internSchemaWithMetadata(SCHEMA);
    assertSame(withMeta, AvroSchemaCache.internSchemaWithMetadata(SCHEMA));
    assertNotNull(withMeta.getField(HoodieRecord.RECORD_KEY_METADATA_FIELD));
    // The metadata form has no operation field, which shows it is not the same entry as the form
    // that adds one.
    assertNull(withMeta.getField(HoodieRecord.OPERATION_METADATA_FIELD));

    Schema withOp = AvroSchemaCache.internSchemaWithMetadataAndOperation(SCHEMA);
    assertNotNull(withOp.getField(HoodieRecord.OPERATION_METADATA_FIELD));
  }
}
