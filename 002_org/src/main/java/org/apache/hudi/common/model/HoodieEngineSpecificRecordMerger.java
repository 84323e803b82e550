/*
 * Extends the record merger contract with a merge that takes each record alongside an
 * engine-specific schema instead of an Avro one. The result is optional and, when present, pairs
 * the merged record with the schema that describes it. Through EngineSpecificSchema the same
 * merger also supplies the Avro-to-engine schema conversion.
 */
package org.apache.hudi.common.model;

import java.io.IOException;

import org.apache.hudi.ApiMaturityLevel;
import org.apache.hudi.PublicAPIClass;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.collection.Pair;

@PublicAPIClass(maturity = ApiMaturityLevel.EVOLVING)
public interface HoodieEngineSpecificRecordMerger<S> extends HoodieRecordMerger, EngineSpecificSchema<S> {
  Option<Pair<HoodieRecord, EngineSpecificRecordSchema<S>>> merge(HoodieRecord older,
                                                                  EngineSpecificRecordSchema<S> oldEngineSchema,
                                                                  HoodieRecord newer,
                                                                  EngineSpecificRecordSchema<S> newEngineSchema,
                                                                  TypedProperties props) throws IOException;
}
