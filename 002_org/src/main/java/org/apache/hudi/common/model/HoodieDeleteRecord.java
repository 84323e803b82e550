/*
 * Record that carries a DeleteRecord and takes its record key from it, so getRecordKey throws
 * NullPointerException until setDeleteRecord has been called.
 */
package org.apache.hudi.common.model;

public class HoodieDeleteRecord<T extends HoodieRecordPayload> extends HoodieRecord<T> {
    private DeleteRecord deleteRecord;

    @Override
    public HoodieRecord<T> newInstance() {
        return null;
    }

    public DeleteRecord getDeleteRecord() {
        return deleteRecord;
    }

    public void setDeleteRecord(DeleteRecord deleteRecord) {
        this.deleteRecord = deleteRecord;
    }

    @Override
    public String getRecordKey() {
        return deleteRecord.getRecordKey();
    }
}
