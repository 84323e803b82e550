/*
 * Holds a single Flink RowData row as the payload of a HoodieFlinkRecord; it supports reading the
 * row back, but preCombine and the Avro-based combine and insert methods throw
 * UnsupportedOperationException.
 */
package com.huawei.hudi.rowdata;

import java.io.IOException;

import org.apache.avro.Schema;
import org.apache.avro.generic.IndexedRecord;
import org.apache.flink.table.data.RowData;
import org.apache.hudi.common.model.HoodieRecordPayload;
import org.apache.hudi.common.util.Option;

final class RowDataPayload implements HoodieRecordPayload<RowDataPayload> {

    private final RowData rowData;

    RowDataPayload(RowData rowData) {
        this.rowData = rowData;
    }

    public RowData getRowData() {
        return rowData;
    }

    @Override
    public RowDataPayload preCombine(RowDataPayload oldValue) {
        // Records carrying this payload cannot be merged through preCombine, so any combining of
        // duplicates has to happen without calling it.
        throw new UnsupportedOperationException("RowDataPayload doesn't support preCombine");
    }

    @Override
    public Option<IndexedRecord> combineAndGetUpdateValue(IndexedRecord currentValue, Schema schema)
            throws IOException {
        throw new UnsupportedOperationException("RowDataPayload doesn't support avro format");
    }

    @Override
    public Option<IndexedRecord> getInsertValue(Schema schema) throws IOException {
        throw new UnsupportedOperationException("RowDataPayload doesn't support avro format");
    }
}
