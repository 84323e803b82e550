/*
 * Wraps an Avro schema together with an engine-specific form of it, which a subclass derives from
 * the Avro schema.
 */
package org.apache.hudi.common.model;

import java.io.Serializable;

import org.apache.avro.Schema;

public abstract class EngineSpecificRecordSchema<S> implements Serializable {

  S schema;

  Schema avroSchema;

  public EngineSpecificRecordSchema(Schema schema) {
    this.avroSchema = schema;
    // The abstract parse runs inside this constructor, before subclass field initializers, so an
    // override must not rely on its own fields.
    this.schema = parseSchemaFromAvro(schema);
  }

  public S getSchema() {
    return schema;
  }

  public abstract S parseSchemaFromAvro(Schema avroSchema);
}
