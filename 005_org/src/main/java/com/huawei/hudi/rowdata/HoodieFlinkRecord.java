/*
 * Wraps a Flink RowData row as a Hudi record so that rows can pass through Hudi's write path
 * without conversion to Avro. Only a few operations work: reading the ordering value and the
 * delete flag, returning the payload's metadata, and storing the meta-field values that
 * prependMetaFields receives so a writer can read them later through getMetadataValues. Every
 * other override, including copying, new instances, key extraction, Kryo serialization and Avro
 * conversion, throws UnsupportedOperationException.
 */
package com.huawei.hudi.rowdata;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.apache.avro.Schema;
import org.apache.flink.table.data.RowData;
import org.apache.hudi.common.model.HoodieAvroIndexedRecord;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieOperation;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.MetadataValues;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.keygen.BaseKeyGenerator;

public final class HoodieFlinkRecord extends HoodieRecord<RowDataPayload> {

    /**
     * Null until prependMetaFields is called, so getMetadataValues returns null for a record that
     * has not gone through it.
     */
    private MetadataValues metadata;

    /**
     * Package-private, so instances are built only by code in this package; the row is wrapped in
     * a new RowDataPayload.
     */
    HoodieFlinkRecord(HoodieKey key, RowData rowData, HoodieOperation operation) {
        super(key, new RowDataPayload(rowData), operation, Option.empty());
    }

    @Override
    public HoodieRecord prependMetaFields(Schema recordSchema, Schema targetSchema, MetadataValues metadataValues,
                                           Properties props) {
        // only keeps the metadata values; the row itself is returned unchanged
        metadata = metadataValues;

        return this;
    }

    @Override
    public Comparable<?> getOrderingValue(Schema recordSchema, Properties props) {
        // Delegates to the payload's getOrderingValue, which RowDataPayload itself does not
        // override.
        return getData().getOrderingValue();
    }

    @Override
    public boolean isDelete(Schema recordSchema, Properties props) throws IOException {
        // A record with no payload counts as a delete.
        if (null == data) {
            return true;
        }

        // A schema without the _hoodie_is_deleted column never marks a row as deleted.
        if (recordSchema.getField("_hoodie_is_deleted") == null) {
            return false;
        }

        // The field's position in the Avro schema is used as the RowData index, so the row's
        // columns must follow the schema's order; with the flag at position 5, the result is
        // getBoolean(5) on the row.
        return data.getRowData().getBoolean(recordSchema.getField("_hoodie_is_deleted").pos());
    }

    @Override
    public boolean shouldIgnore(Schema recordSchema, Properties props) throws IOException {
        // Returns false for every row, so no record is ignored on this basis.
        return false;
    }

    @Override
    public Option<Map<String, String>> getMetadata() {
        // Delegates to the payload, which does not override getMetadata.
        return data.getMetadata();
    }

    public MetadataValues getMetadataValues() {
        return metadata;
    }

    /**
     * All the newInstance variants throw, so any step that rebuilds a record with a new key or
     * operation cannot use this type.
     */
    @Override
    public HoodieRecord<RowDataPayload> newInstance() {
        throw new UnsupportedOperationException("Doesn't support");
    }

    @Override
    public HoodieRecord<RowDataPayload> newInstance(HoodieKey key, HoodieOperation op) {
        throw new UnsupportedOperationException("Doesn't support");
    }

    @Override
    public HoodieRecord<RowDataPayload> newInstance(HoodieKey key) {
        throw new UnsupportedOperationException("Doesn't support");
    }

    @Override
    public HoodieRecordType getRecordType() {
        throw new UnsupportedOperationException("Doesn't support");
    }

    @Override
    public String getRecordKey(Schema recordSchema, Option<BaseKeyGenerator> keyGeneratorOpt) {
        throw new UnsupportedOperationException("Doesn't support");
    }

    @Override
    public String getRecordKey(Schema recordSchema, String keyFieldName) {
        throw new UnsupportedOperationException("Doesn't support");
    }

    /**
     * Kryo serialization and deserialization of the payload both throw, so this record must not
     * reach code that serializes records through Kryo.
     */
    @Override
    protected void writeRecordPayload(RowDataPayload payload, Kryo kryo, Output output) {
        throw new UnsupportedOperationException("Doesn't support");
    }

    @Override
    protected RowDataPayload readRecordPayload(Kryo kryo, Input input) {
        throw new UnsupportedOperationException("Doesn't support");
    }

    @Override
    public Object[] getColumnValues(Schema recordSchema, String[] columns, boolean consistentLogicalTimestampEnabled) {
        throw new UnsupportedOperationException("Doesn't support");
    }

    @Override
    public HoodieRecord joinWith(HoodieRecord other, Schema targetSchema) {
        throw new UnsupportedOperationException("Doesn't support");
    }

    @Override
    public HoodieRecord rewriteRecordWithNewSchema(Schema recordSchema, Properties props, Schema newSchema, Map<String, String> renameCols) {
        throw new UnsupportedOperationException("Doesn't support");
    }

    /**
     * copy throws as well, so callers must keep using the same instance instead of duplicating it.
     */
    @Override
    public HoodieRecord<RowDataPayload> copy() {
        throw new UnsupportedOperationException("Doesn't support");
    }

    @Override
    public HoodieRecord wrapIntoHoodieRecordPayloadWithParams(Schema recordSchema, Properties props, Option<Pair<String, String>> simpleKeyGenFieldsOpt, Boolean withOperation, Option<String> partitionNameOp, Boolean populateMetaFieldsOp, Option<Schema> schemaWithoutMetaFields) throws IOException {
        throw new UnsupportedOperationException("Doesn't support");
    }

    @Override
    public HoodieRecord wrapIntoHoodieRecordPayloadWithKeyGen(Schema recordSchema, Properties props, Option<BaseKeyGenerator> keyGen) {
        throw new UnsupportedOperationException("Doesn't support");
    }

    @Override
    public HoodieRecord truncateRecordKey(Schema recordSchema, Properties props, String keyFieldName) throws IOException {
        throw new UnsupportedOperationException("Doesn't support");
    }

    @Override
    public Option<HoodieAvroIndexedRecord> toIndexedRecord(Schema recordSchema, Properties props) throws IOException {
        throw new UnsupportedOperationException("Doesn't support");
    }
}
