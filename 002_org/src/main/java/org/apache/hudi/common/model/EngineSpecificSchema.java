/*
 * Turns an Avro schema into an engine-specific record schema wrapper.
 */
package org.apache.hudi.common.model;

import org.apache.avro.Schema;

public interface EngineSpecificSchema<S> {
  EngineSpecificRecordSchema<S> getEngineSpecificSchema(Schema schema);
}
