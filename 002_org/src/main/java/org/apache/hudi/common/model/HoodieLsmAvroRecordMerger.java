/*
 * Avro record merger contract that also reports operation modes, merging an older and a newer
 * record under one shared schema into a result that may be empty.
 */
package org.apache.hudi.common.model;

import java.io.IOException;
import java.util.Properties;

import org.apache.hudi.common.util.Option;
import org.apache.avro.Schema;
import org.apache.avro.generic.IndexedRecord;

public interface HoodieLsmAvroRecordMerger extends HoodieRecordMerger, OperationModeAwareness {
  Option<IndexedRecord> combineAndGetUpdateValue(HoodieRecord older, HoodieRecord newer, Schema schema,
                                                 Properties props) throws IOException;
}
