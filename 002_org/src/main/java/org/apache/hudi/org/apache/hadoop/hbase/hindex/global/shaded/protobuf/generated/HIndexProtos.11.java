package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos;
import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.CodedInputStream;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.CodedOutputStream;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistryLite;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Internal;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Message;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Parser;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.RepeatedFieldBuilder;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder;

public final class HIndexProtos {

    private static final Descriptors.Descriptor internal_static_hbase_pb_DropTableIndexStateData_descriptor;
    private static final GeneratedMessage.FieldAccessorTable internal_static_hbase_pb_DropTableIndexStateData_fieldAccessorTable;

    /**
     * Protobuf type {@code hbase.pb.DropTableIndexStateData}
     */
    public static final class DropTableIndexStateData extends GeneratedMessage implements DropTableIndexStateDataOrBuilder {

        /**
         * Message presence bits: 0x1 table name, 0x2 user info, 0x4 unmodified desc, 0x8 modified
         * desc, 0x10 allIndexDropped. The repeated fields have no presence bit; an empty list
         * means absent.
         */
        private int bitField0_;

        private HBaseProtos.TableName tableName_;

        private RPCProtos.UserInformation userInfo_;

        private Internal.ProtobufList<ByteString> indexName_ = emptyList(ByteString.class);

        private List<HIndexSpecification> indexSpecs_;

        private HBaseProtos.TableSchema unmodifiedTableDesc_;

        private HBaseProtos.TableSchema modifiedTableDesc_;

        private boolean allIndexDropped_ = false;

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Fields are written in ascending field-number order. Every field written here must
            // also be counted in getSerializedSize, or the length prefix of an enclosing message
            // will not match.
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(1, getTableName());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                output.writeMessage(2, getUserInfo());
            }
            for (int i = 0; i < indexName_.size(); i++) {
                output.writeBytes(3, indexName_.get(i));
            }
            // Index specs may hold several entries, each written as its own field-4 message in
            // list order.
            for (int i = 0; i < indexSpecs_.size(); i++) {
                output.writeMessage(4, indexSpecs_.get(i));
            }
            if (((bitField0_ & 0x00000004) != 0)) {
                output.writeMessage(5, getUnmodifiedTableDesc());
            }
            if (((bitField0_ & 0x00000008) != 0)) {
                output.writeMessage(6, getModifiedTableDesc());
            }
            if (((bitField0_ & 0x00000010) != 0)) {
                // Written only when the presence bit is set, so an explicitly set false still goes
                // out as two bytes and a default-absent one does not.
                output.writeBool(7, allIndexDropped_);
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // -1 means not yet computed. The cached value is reused, so it must not be read before
            // the message is fully built.
            int size = memoizedSize;
            if (size != -1)
                return size;
            size = 0;
            if (((bitField0_ & 0x00000001) != 0)) {
                size += CodedOutputStream.computeMessageSize(1, getTableName());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                size += CodedOutputStream.computeMessageSize(2, getUserInfo());
            }
            {
                int dataSize = 0;
                for (int i = 0; i < indexName_.size(); i++) {
                    dataSize += CodedOutputStream.computeBytesSizeNoTag(indexName_.get(i));
                }
                size += dataSize;
                // Each index name carries a one-byte tag, since field 3 with wire type 2 encodes
                // as 26, below 128. Two 5-byte names give 2 × (1 length byte + 5) = 12 data bytes
                // plus 2 tag bytes, 14 in all.
                size += 1 * getIndexNameList().size();
            }
            for (int i = 0; i < indexSpecs_.size(); i++) {
                size += CodedOutputStream.computeMessageSize(4, indexSpecs_.get(i));
            }
            if (((bitField0_ & 0x00000004) != 0)) {
                size += CodedOutputStream.computeMessageSize(5, getUnmodifiedTableDesc());
            }
            if (((bitField0_ & 0x00000008) != 0)) {
                size += CodedOutputStream.computeMessageSize(6, getModifiedTableDesc());
            }
            if (((bitField0_ & 0x00000010) != 0)) {
                size += CodedOutputStream.computeBoolSize(7, allIndexDropped_);
            }
            // Unknown fields are counted and written so that data from newer field numbers
            // survives a round trip.
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData)) {
                // Other types are left to the base class comparison instead of returning false
                // outright.
                return super.equals(obj);
            }
            org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData other = (org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData) obj;
            // Presence is compared before value, so an unset field and one set to its default are
            // unequal.
            if (hasTableName() != other.hasTableName())
                return false;
            if (hasTableName()) {
                if (!getTableName().equals(other.getTableName()))
                    return false;
            }
            if (hasUserInfo() != other.hasUserInfo())
                return false;
            if (hasUserInfo()) {
                if (!getUserInfo().equals(other.getUserInfo()))
                    return false;
            }
            if (!getIndexNameList().equals(other.getIndexNameList()))
                return false;
            if (!getIndexSpecsList().equals(other.getIndexSpecsList()))
                return false;
            if (hasUnmodifiedTableDesc() != other.hasUnmodifiedTableDesc())
                return false;
            if (hasUnmodifiedTableDesc()) {
                if (!getUnmodifiedTableDesc().equals(other.getUnmodifiedTableDesc()))
                    return false;
            }
            if (hasModifiedTableDesc() != other.hasModifiedTableDesc())
                return false;
            if (hasModifiedTableDesc()) {
                if (!getModifiedTableDesc().equals(other.getModifiedTableDesc()))
                    return false;
            }
            if (hasAllIndexDropped() != other.hasAllIndexDropped())
                return false;
            if (hasAllIndexDropped()) {
                if (getAllIndexDropped() != other.getAllIndexDropped())
                    return false;
            }
            // Unknown fields take part in equality, so two messages differing only in unrecognised
            // data are not equal.
            if (!getUnknownFields().equals(other.getUnknownFields()))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Zero means not yet computed; a hash that really is 0 is recomputed on every call.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            // Mixing in the descriptor keeps equal field values of different message types apart.
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasTableName()) {
                // The field number is mixed in before the value, so the same value in different
                // fields gives a different hash.
                hash = (37 * hash) + 1;
                hash = (53 * hash) + getTableName().hashCode();
            }
            if (hasUserInfo()) {
                hash = (37 * hash) + 2;
                hash = (53 * hash) + getUserInfo().hashCode();
            }
            // Empty repeated fields are skipped, matching equals, where an absent list and an
            // empty one compare equal.
            if (getIndexNameCount() > 0) {
                hash = (37 * hash) + 3;
                hash = (53 * hash) + getIndexNameList().hashCode();
            }
            if (getIndexSpecsCount() > 0) {
                hash = (37 * hash) + 4;
                hash = (53 * hash) + getIndexSpecsList().hashCode();
            }
            if (hasUnmodifiedTableDesc()) {
                hash = (37 * hash) + 5;
                hash = (53 * hash) + getUnmodifiedTableDesc().hashCode();
            }
            if (hasModifiedTableDesc()) {
                hash = (37 * hash) + 6;
                hash = (53 * hash) + getModifiedTableDesc().hashCode();
            }
            if (hasAllIndexDropped()) {
                hash = (37 * hash) + 7;
                hash = (53 * hash) + Internal.hashBoolean(getAllIndexDropped());
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData parseFrom(InputStream input) throws IOException {
            // Parse failures are raised as IOException, the same as read errors from the stream.
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }

        public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix first, then exactly that many bytes, so several messages
         * can follow one another on one stream.
         */
        public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
        }

        public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }

        public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Starts from an empty builder and merges the prototype, so only fields set in the
         * prototype are taken.
         */
        public static Builder newBuilder(org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            // The default instance has nothing to merge, so a fresh builder is returned directly.
            return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code hbase.pb.DropTableIndexStateData}
         */
        public static final class Builder extends GeneratedMessage.Builder<Builder> implements org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateDataOrBuilder {

            /**
             * Builder presence bits differ from the message's: 0x1 table name, 0x2 user info, 0x4
             * index names, 0x8 index specs list owned by this builder, 0x10 unmodified desc, 0x20
             * modified desc, 0x40 allIndexDropped. buildPartial0 maps them back to the message's
             * five bits.
             */
            private int bitField0_;

            private Internal.ProtobufList<ByteString> indexName_ = emptyList(ByteString.class);

            private List<HIndexSpecification> indexSpecs_ = java.util.Collections.emptyList();

            private RepeatedFieldBuilder<HIndexSpecification, HIndexSpecification.Builder, HIndexSpecificationOrBuilder> indexSpecsBuilder_;

            private HBaseProtos.TableSchema unmodifiedTableDesc_;

            private SingleFieldBuilder<HBaseProtos.TableSchema, HBaseProtos.TableSchema.Builder, HBaseProtos.TableSchemaOrBuilder> unmodifiedTableDescBuilder_;

            private HBaseProtos.TableSchema modifiedTableDesc_;

            private SingleFieldBuilder<HBaseProtos.TableSchema, HBaseProtos.TableSchema.Builder, HBaseProtos.TableSchemaOrBuilder> modifiedTableDescBuilder_;

            private boolean allIndexDropped_;

            public static final Descriptors.Descriptor getDescriptor() {
                return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.internal_static_hbase_pb_DropTableIndexStateData_descriptor;
            }

            @Override
            protected FieldAccessorTable internalGetFieldAccessorTable() {
                return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.internal_static_hbase_pb_DropTableIndexStateData_fieldAccessorTable.ensureFieldAccessorsInitialized(org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData.class, org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData.Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                // When the library flag is set, all field builders are created up front rather
                // than on first use.
                if (org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders) {
                    getTableNameFieldBuilder();
                    getUserInfoFieldBuilder();
                    getIndexSpecsFieldBuilder();
                    getUnmodifiedTableDescFieldBuilder();
                    getModifiedTableDescFieldBuilder();
                }
            }

            @Override
            public Builder clear() {
                // Each single-field builder is disposed and nulled, so the getters fall back to
                // the plain fields, which are null now.
                super.clear();
                bitField0_ = 0;
                tableName_ = null;
                if (tableNameBuilder_ != null) {
                    tableNameBuilder_.dispose();
                    tableNameBuilder_ = null;
                }
                userInfo_ = null;
                if (userInfoBuilder_ != null) {
                    userInfoBuilder_.dispose();
                    userInfoBuilder_ = null;
                }
                indexName_ = emptyList(org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString.class);
                // The specs field builder is kept and only emptied; indexSpecs_ is null while that
                // builder holds the list.
                if (indexSpecsBuilder_ == null) {
                    indexSpecs_ = java.util.Collections.emptyList();
                } else {
                    indexSpecs_ = null;
                    indexSpecsBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000008);
                unmodifiedTableDesc_ = null;
                if (unmodifiedTableDescBuilder_ != null) {
                    unmodifiedTableDescBuilder_.dispose();
                    unmodifiedTableDescBuilder_ = null;
                }
                modifiedTableDesc_ = null;
                if (modifiedTableDescBuilder_ != null) {
                    modifiedTableDescBuilder_.dispose();
                    modifiedTableDescBuilder_ = null;
                }
                allIndexDropped_ = false;
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.internal_static_hbase_pb_DropTableIndexStateData_descriptor;
            }

            @Override
            public org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData getDefaultInstanceForType() {
                return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData.getDefaultInstance();
            }

            @Override
            public org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData build() {
                // build refuses a message missing required fields; buildPartial returns it anyway.
                org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData buildPartial() {
                org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData result = new org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData(this);
                buildPartialRepeatedFields(result);
                // buildPartial0 is skipped when no bit is set, because every singular field it
                // copies depends on one.
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            /**
             * A set 0x8 means this builder owns a mutable list. It is wrapped unmodifiable and the
             * bit cleared, so the result and the builder share it read-only and a later add must
             * copy first.
             */
            private void buildPartialRepeatedFields(org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData result) {
                if (indexSpecsBuilder_ == null) {
                    if (((bitField0_ & 0x00000008) != 0)) {
                        indexSpecs_ = java.util.Collections.unmodifiableList(indexSpecs_);
                        bitField0_ = (bitField0_ & ~0x00000008);
                    }
                    result.indexSpecs_ = indexSpecs_;
                } else {
                    result.indexSpecs_ = indexSpecsBuilder_.build();
                }
            }

            /**
             * Copies singular fields whose builder bit is set and renumbers their bits for the
             * message, e.g. builder 0x10 becomes message 0x4. Index names are shared rather than
             * copied, after makeImmutable, so neither the builder nor the result can change the
             * list under the other.
             */
            private void buildPartial0(org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.tableName_ = tableNameBuilder_ == null ? tableName_ : tableNameBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.userInfo_ = userInfoBuilder_ == null ? userInfo_ : userInfoBuilder_.build();
                    to_bitField0_ |= 0x00000002;
                }
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    indexName_.makeImmutable();
                    result.indexName_ = indexName_;
                }
                if (((from_bitField0_ & 0x00000010) != 0)) {
                    result.unmodifiedTableDesc_ = unmodifiedTableDescBuilder_ == null ? unmodifiedTableDesc_ : unmodifiedTableDescBuilder_.build();
                    to_bitField0_ |= 0x00000004;
                }
                if (((from_bitField0_ & 0x00000020) != 0)) {
                    result.modifiedTableDesc_ = modifiedTableDescBuilder_ == null ? modifiedTableDesc_ : modifiedTableDescBuilder_.build();
                    to_bitField0_ |= 0x00000008;
                }
                if (((from_bitField0_ & 0x00000040) != 0)) {
                    result.allIndexDropped_ = allIndexDropped_;
                    to_bitField0_ |= 0x00000010;
                }
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData) {
                    return mergeFrom((org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData other) {
                // Merging the default instance changes nothing, so it returns at once.
                if (other == org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData.getDefaultInstance())
                    return this;
                if (other.hasTableName()) {
                    mergeTableName(other.getTableName());
                }
                if (other.hasUserInfo()) {
                    mergeUserInfo(other.getUserInfo());
                }
                // If this builder has no names yet, the other's list is adopted without copying;
                // makeImmutable keeps the shared list from being altered through either message.
                // Otherwise the names are appended after this builder's own.
                if (!other.indexName_.isEmpty()) {
                    if (indexName_.isEmpty()) {
                        indexName_ = other.indexName_;
                        indexName_.makeImmutable();
                        bitField0_ |= 0x00000004;
                    } else {
                        ensureIndexNameIsMutable();
                        indexName_.addAll(other.indexName_);
                    }
                    onChanged();
                }
                // Without a field builder, an empty local list is replaced by the other's list,
                // and 0x8 is cleared to mark it as not owned. Any later add must then take a copy
                // first.
                if (indexSpecsBuilder_ == null) {
                    if (!other.indexSpecs_.isEmpty()) {
                        if (indexSpecs_.isEmpty()) {
                            indexSpecs_ = other.indexSpecs_;
                            bitField0_ = (bitField0_ & ~0x00000008);
                        } else {
                            ensureIndexSpecsIsMutable();
                            indexSpecs_.addAll(other.indexSpecs_);
                        }
                        onChanged();
                    }
                } else {
                    // An empty field builder is dropped in favour of sharing the other's list. It
                    // is recreated only when alwaysUseFieldBuilders demands eager builders.
                    if (!other.indexSpecs_.isEmpty()) {
                        if (indexSpecsBuilder_.isEmpty()) {
                            indexSpecsBuilder_.dispose();
                            indexSpecsBuilder_ = null;
                            indexSpecs_ = other.indexSpecs_;
                            bitField0_ = (bitField0_ & ~0x00000008);
                            indexSpecsBuilder_ = org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ? getIndexSpecsFieldBuilder() : null;
                        } else {
                            indexSpecsBuilder_.addAllMessages(other.indexSpecs_);
                        }
                    }
                }
                // Singular message fields are merged field by field into what is already set, not
                // replaced.
                if (other.hasUnmodifiedTableDesc()) {
                    mergeUnmodifiedTableDesc(other.getUnmodifiedTableDesc());
                }
                if (other.hasModifiedTableDesc()) {
                    mergeModifiedTableDesc(other.getModifiedTableDesc());
                }
                if (other.hasAllIndexDropped()) {
                    // A scalar from the other message overwrites this builder's value whenever the
                    // other has it set.
                    setAllIndexDropped(other.getAllIndexDropped());
                }
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // Table name and user info must both be present. Nested messages, including each
                // index spec and any table descriptor that is set, must themselves be initialized.
                if (!hasTableName()) {
                    return false;
                }
                if (!hasUserInfo()) {
                    return false;
                }
                if (!getTableName().isInitialized()) {
                    return false;
                }
                if (!getUserInfo().isInitialized()) {
                    return false;
                }
                for (int i = 0; i < getIndexSpecsCount(); i++) {
                    if (!getIndexSpecs(i).isInitialized()) {
                        return false;
                    }
                }
                if (hasUnmodifiedTableDesc()) {
                    if (!getUnmodifiedTableDesc().isInitialized()) {
                        return false;
                    }
                }
                if (hasModifiedTableDesc()) {
                    if (!getModifiedTableDesc().isInitialized()) {
                        return false;
                    }
                }
                return true;
            }

            private HBaseProtos.TableName tableName_;

            private SingleFieldBuilder<HBaseProtos.TableName, HBaseProtos.TableName.Builder, HBaseProtos.TableNameOrBuilder> tableNameBuilder_;

            private RPCProtos.UserInformation userInfo_;

            private SingleFieldBuilder<RPCProtos.UserInformation, RPCProtos.UserInformation.Builder, RPCProtos.UserInformationOrBuilder> userInfoBuilder_;
        }

        private static final org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.DropTableIndexStateData DEFAULT_INSTANCE;

        private static final Parser<DropTableIndexStateData> PARSER;
    }
}
