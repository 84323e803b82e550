/*
 * Parses Avro schema strings and shares the resulting Schema objects through three caches: one for
 * the plain schema, one for the schema with Hudi metadata fields, and one for the variant built
 * with the operation flag set.
 */
package org.apache.hudi.avro;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import org.apache.avro.Schema;

class AvroSchemaCache {

  /**
   * Weak keys make Caffeine match keys by identity, so a hit needs the same String instance.
   * Entries also drop once the key or schema is no longer reachable, and each cache holds about
   * 256 at most.
   */
  private static final Cache<String, Schema> STRING_TO_SCHEMA_CACHE = Caffeine.newBuilder()
      .weakKeys()
      .weakValues()
      .maximumSize(256)
      .build();

  private static final Cache<String, Schema> STRING_TO_SCHEMA_WITH_METADATA_CACHE = Caffeine.newBuilder()
      .weakKeys()
      .weakValues()
      .maximumSize(256)
      .build();

  private static final Cache<String, Schema> STRING_TO_SCHEMA_WITH_METADATA_AND_OP_CACHE = Caffeine.newBuilder()
          .weakKeys()
          .weakValues()
          .maximumSize(256)
          .build();

  static Schema internSchema(String originalSchema) {
    Schema.Parser avroParser = new Schema.Parser();
    return STRING_TO_SCHEMA_CACHE.get(
        originalSchema, (schemaString) -> avroParser.parse(schemaString)
    );
  }

  /**
   * Differs from internSchemaWithMetadataAndOperation only in passing false rather than true to
   * addMetadataFields.
   */
  static Schema internSchemaWithMetadata(String originalSchema) {
    return STRING_TO_SCHEMA_WITH_METADATA_CACHE.get(
        originalSchema, (schemaString) -> {
          Schema.Parser avroParser = new Schema.Parser();
          return HoodieAvroUtils.addMetadataFields(avroParser.parse(schemaString), false);
        }
    );
  }

  static Schema internSchemaWithMetadataAndOperation(String originalSchema) {
    return STRING_TO_SCHEMA_WITH_METADATA_AND_OP_CACHE.get(
            originalSchema, (schemaString) -> {
              Schema.Parser avroParser = new Schema.Parser();
              return HoodieAvroUtils.addMetadataFields(avroParser.parse(schemaString), true);
            }
    );
  }
}
