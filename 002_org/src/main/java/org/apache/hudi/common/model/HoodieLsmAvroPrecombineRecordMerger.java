/*
 * Adds a pre-combine step to the Avro merger: from two records and their schemas it returns a
 * plain pair of record and schema rather than an optional result.
 */
package org.apache.hudi.common.model;

import java.io.IOException;

import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.avro.Schema;

public interface HoodieLsmAvroPrecombineRecordMerger extends HoodieLsmAvroRecordMerger {
  Pair<HoodieRecord, Schema> preCombine(HoodieRecord older, Schema oldSchema, HoodieRecord newer, Schema newSchema, TypedProperties props) throws IOException;
}
