package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated;

import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.AbstractMessage;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.RuntimeVersion;

public final class HIndexProtos {
  private static final org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors.Descriptor
    internal_static_hbase_pb_TableAndIndices_descriptor;
  private static final 
    org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_hbase_pb_TableAndIndices_fieldAccessorTable;

  public interface TableAndIndicesOrBuilder extends
      // @@protoc_insertion_point(interface_extends:hbase.pb.TableAndIndices)
      org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.MessageOrBuilder {

    /**
     * <code>required .hbase.pb.TableName table_name = 1;</code>
     * @return Whether the tableName field is set.
     */
    boolean hasTableName();
    /**
     * <code>required .hbase.pb.TableName table_name = 1;</code>
     * @return The tableName.
     */
    org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName getTableName();
    /**
     * <code>required .hbase.pb.TableName table_name = 1;</code>
     */
    org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableNameOrBuilder getTableNameOrBuilder();

    /**
     * <code>repeated bytes index_name = 2;</code>
     * @return A list containing the indexName.
     */
    java.util.List<org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString> getIndexNameList();
    /**
     * <code>repeated bytes index_name = 2;</code>
     * @return The count of indexName.
     */
    int getIndexNameCount();
    /**
     * <code>repeated bytes index_name = 2;</code>
     * @param index The index of the element to return.
     * @return The indexName at the given index.
     */
    org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString getIndexName(int index);
  }
  /**
   * <pre>
   * **
   * Message for table and indices
   * </pre>
   *
   * Protobuf type {@code hbase.pb.TableAndIndices}
   */
  public static final class TableAndIndices extends
      org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage implements
      // @@protoc_insertion_point(message_implements:hbase.pb.TableAndIndices)
      TableAndIndicesOrBuilder {
    private static final long serialVersionUID = 0L;
    // Use TableAndIndices.newBuilder() to construct.
    private TableAndIndices(org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage.Builder<?> builder) {
      super(builder);
    }
    /**
     * Only used for the shared default instance, whose index_name list is the shared empty list.
     */
    private TableAndIndices() {
      indexName_ = emptyList(org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString.class);
    }

    public static final org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return HIndexProtos.internal_static_hbase_pb_TableAndIndices_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // The reflection accessors are bound on first use and reused afterwards.
      return HIndexProtos.internal_static_hbase_pb_TableAndIndices_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              TableAndIndices.class, Builder.class);
    }

    private int bitField0_;
    public static final int TABLE_NAME_FIELD_NUMBER = 1;
    private org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName tableName_;
    /**
     * <code>required .hbase.pb.TableName table_name = 1;</code>
     * @return Whether the tableName field is set.
     */
    @Override
    public boolean hasTableName() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>required .hbase.pb.TableName table_name = 1;</code>
     * @return The tableName.
     */
    @Override
    public org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName getTableName() {
      // Never returns null. An unset field reads as the TableName default instance, so use
      // hasTableName() to tell unset from empty.
      return tableName_ == null ? org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName.getDefaultInstance() : tableName_;
    }
    /**
     * <code>required .hbase.pb.TableName table_name = 1;</code>
     */
    @Override
    public org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableNameOrBuilder getTableNameOrBuilder() {
      return tableName_ == null ? org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName.getDefaultInstance() : tableName_;
    }

    public static final int INDEX_NAME_FIELD_NUMBER = 2;
    @SuppressWarnings("serial")
    private org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Internal.ProtobufList<org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString> indexName_ =
        emptyList(org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString.class);
    /**
     * <code>repeated bytes index_name = 2;</code>
     * @return A list containing the indexName.
     */
    @Override
    public java.util.List<org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString>
        getIndexNameList() {
      return indexName_;
    }
    /**
     * <code>repeated bytes index_name = 2;</code>
     * @return The count of indexName.
     */
    @Override
    public int getIndexNameCount() {
      return indexName_.size();
    }
    /**
     * <code>repeated bytes index_name = 2;</code>
     * @param index The index of the element to return.
     * @return The indexName at the given index.
     */
    @Override
    public org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString getIndexName(int index) {
      return indexName_.get(index);
    }

    /**
     * -1 means not yet computed, 0 means missing required data, 1 means complete. The cache is
     * sound because a built message never changes.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // table_name is required, and the nested TableName must itself be complete. index_name may
      // be empty.
      if (!hasTableName()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!getTableName().isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Fields are written in field-number order, and unknown fields last, so a parse and write
      // round trip keeps data this class does not recognize.
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeMessage(1, getTableName());
      }
      for (int i = 0; i < indexName_.size(); i++) {
        output.writeBytes(2, indexName_.get(i));
      }
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      // The size is cached after the first call, which is valid because a built message is
      // immutable.
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        size += org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, getTableName());
      }
      {
        int dataSize = 0;
        for (int i = 0; i < indexName_.size(); i++) {
          dataSize += org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.CodedOutputStream
            .computeBytesSizeNoTag(indexName_.get(i));
        }
        size += dataSize;
        // Every index_name element carries a one-byte tag, since 18 fits in a single varint byte.
        // The size computed without tags already includes each length prefix. For example, names
        // of 3 and 200 bytes give (1 + 3) + (2 + 200) = 206 data bytes plus 2 tag bytes, 208 in
        // all.
        size += 1 * getIndexNameList().size();
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      // Messages of any other class are left to the base class comparison.
      if (!(obj instanceof TableAndIndices)) {
        return super.equals(obj);
      }
      TableAndIndices other = (TableAndIndices) obj;

      // Presence is compared first, so an unset table_name is not equal to one explicitly set to
      // the default instance.
      if (hasTableName() != other.hasTableName()) return false;
      if (hasTableName()) {
        if (!getTableName()
            .equals(other.getTableName())) return false;
      }
      if (!getIndexNameList()
          .equals(other.getIndexNameList())) return false;
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // 0 stands for "not computed", so a message whose hash really is 0 recomputes it on every
      // call.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      // The field number is mixed in ahead of each value, so the same value in a different field
      // hashes differently. An empty index_name list adds nothing, matching equals, which treats
      // two empty lists as equal.
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasTableName()) {
        hash = (37 * hash) + TABLE_NAME_FIELD_NUMBER;
        hash = (53 * hash) + getTableName().hashCode();
      }
      if (getIndexNameCount() > 0) {
        hash = (37 * hash) + INDEX_NAME_FIELD_NUMBER;
        hash = (53 * hash) + getIndexNameList().hashCode();
      }
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static TableAndIndices parseFrom(
        java.nio.ByteBuffer data)
        throws org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static TableAndIndices parseFrom(
        java.nio.ByteBuffer data,
        org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static TableAndIndices parseFrom(
        org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString data)
        throws org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static TableAndIndices parseFrom(
        org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString data,
        org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static TableAndIndices parseFrom(byte[] data)
        throws org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static TableAndIndices parseFrom(
        byte[] data,
        org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static TableAndIndices parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return GeneratedMessage
          .parseWithIOException(PARSER, input);
    }
    public static TableAndIndices parseFrom(
        java.io.InputStream input,
        org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return GeneratedMessage
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static TableAndIndices parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return GeneratedMessage
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static TableAndIndices parseDelimitedFrom(
        java.io.InputStream input,
        org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return GeneratedMessage
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static TableAndIndices parseFrom(
        org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return GeneratedMessage
          .parseWithIOException(PARSER, input);
    }
    public static TableAndIndices parseFrom(
        org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.CodedInputStream input,
        org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return GeneratedMessage
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(TableAndIndices prototype) {
      // Merging onto a fresh builder yields a builder holding a copy of the prototype's fields.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance has nothing to copy, so it gets a plain new builder.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        AbstractMessage.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * <pre>
     * **
     * Message for table and indices
     * </pre>
     *
     * Protobuf type {@code hbase.pb.TableAndIndices}
     */
    public static final class Builder extends
        org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:hbase.pb.TableAndIndices)
        TableAndIndicesOrBuilder {
      public static final org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return HIndexProtos.internal_static_hbase_pb_TableAndIndices_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return HIndexProtos.internal_static_hbase_pb_TableAndIndices_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                TableAndIndices.class, Builder.class);
      }

      // Construct using TableAndIndices.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          AbstractMessage.BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * Creates the nested field builder eagerly only when the runtime requests that globally.
       * Otherwise it is created on first use.
       */
      private void maybeForceBuilderInitialization() {
        if (org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage
                .alwaysUseFieldBuilders) {
          getTableNameFieldBuilder();
        }
      }
      @Override
      public Builder clear() {
        super.clear();
        bitField0_ = 0;
        tableName_ = null;
        // The nested builder is disposed so it stops reporting changes to this builder, then
        // dropped so the next access starts fresh.
        if (tableNameBuilder_ != null) {
          tableNameBuilder_.dispose();
          tableNameBuilder_ = null;
        }
        indexName_ = emptyList(org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString.class);
        return this;
      }

      @Override
      public org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return HIndexProtos.internal_static_hbase_pb_TableAndIndices_descriptor;
      }

      @Override
      public TableAndIndices getDefaultInstanceForType() {
        return TableAndIndices.getDefaultInstance();
      }

      @Override
      public TableAndIndices build() {
        TableAndIndices result = buildPartial();
        // build() enforces the required table_name. Use buildPartial() to get a message without
        // that check.
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public TableAndIndices buildPartial() {
        TableAndIndices result = new TableAndIndices(this);
        // When no field was touched the new message keeps its empty defaults, and the copy step is
        // skipped.
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      private void buildPartial0(TableAndIndices result) {
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          // Uses the nested builder's current state when one exists, since tableName_ is null in
          // that case.
          result.tableName_ = tableNameBuilder_ == null
              ? tableName_
              : tableNameBuilder_.build();
          to_bitField0_ |= 0x00000001;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          // The built message shares this list rather than copying it. Freezing it first means any
          // later builder mutation goes through ensureIndexNameIsMutable and copies the list, so
          // the built message never sees the change.
          indexName_.makeImmutable();
          result.indexName_ = indexName_;
        }
        // Only the table_name bit reaches the message. The index_name bit is kept in the builder
        // alone, and the message reads that field's presence from the list contents.
        result.bitField0_ |= to_bitField0_;
      }

      @Override
      public Builder mergeFrom(org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Message other) {
        if (other instanceof TableAndIndices) {
          return mergeFrom((TableAndIndices)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(TableAndIndices other) {
        // Merging the shared empty instance changes nothing, so it returns early without notifying
        // listeners.
        if (other == TableAndIndices.getDefaultInstance()) return this;
        if (other.hasTableName()) {
          mergeTableName(other.getTableName());
        }
        if (!other.indexName_.isEmpty()) {
          // While this builder's list is empty it adopts the other message's list without copying.
          // The list is frozen so a later add copies it first, and the bit is set by hand because
          // ensureIndexNameIsMutable was not called.
          if (indexName_.isEmpty()) {
            indexName_ = other.indexName_;
            indexName_.makeImmutable();
            bitField0_ |= 0x00000002;
          } else {
            ensureIndexNameIsMutable();
            indexName_.addAll(other.indexName_);
          }
          onChanged();
        }
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        if (!hasTableName()) {
          return false;
        }
        if (!getTableName().isInitialized()) {
          return false;
        }
        return true;
      }

      @Override
      public Builder mergeFrom(
          org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.CodedInputStream input,
          org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // A null registry is rejected up front, before any input is consumed.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              // A tag of 0 means the input is exhausted, which ends the loop normally.
              case 0:
                done = true;
                break;
              // Tag 10 is field 1 with wire type 2, a length-delimited message (1 << 3 | 2).
              // Reading into the field builder merges a repeated table_name occurrence into the
              // earlier one instead of replacing it.
              case 10: {
                input.readMessage(
                    getTableNameFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000001;
                break;
              } // case 10
              // Tag 18 is field 2 with wire type 2 (2 << 3 | 2). Each element read here is
              // appended, so repeated index_name entries keep their wire order and duplicates stay
              // as separate entries.
              case 18: {
                org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString v = input.readBytes();
                ensureIndexNameIsMutable();
                indexName_.add(v);
                break;
              } // case 18
              // Unrecognized fields are kept and written back out by writeTo. A false result means
              // an end-group tag was read, which also ends this message.
              default: {
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  // Ending here returns control to the enclosing message that opened the group.
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException e) {
          // Rethrows the underlying I/O error when the parse failure only wrapped one, so callers
          // see the original cause.
          throw e.unwrapIOException();
        } finally {
          // Runs even when parsing fails, so a parent builder learns that fields read before the
          // error changed this one.
          onChanged();
        } // finally
        return this;
      }
      private int bitField0_;

      private org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName tableName_;
      private org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder<
          org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName, org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName.Builder, org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableNameOrBuilder> tableNameBuilder_;
      /**
       * <code>required .hbase.pb.TableName table_name = 1;</code>
       * @return Whether the tableName field is set.
       */
      @Override
      public boolean hasTableName() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>required .hbase.pb.TableName table_name = 1;</code>
       * @return The tableName.
       */
      @Override
      public org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName getTableName() {
        if (tableNameBuilder_ == null) {
          return tableName_ == null ? org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName.getDefaultInstance() : tableName_;
        } else {
          return tableNameBuilder_.getMessage();
        }
      }
      /**
       * <code>required .hbase.pb.TableName table_name = 1;</code>
       */
      public Builder setTableName(org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName value) {
        if (tableNameBuilder_ == null) {
          // A null value is rejected only on the plain-field path. Otherwise it is passed to the
          // field builder as is.
          if (value == null) {
            throw new NullPointerException();
          }
          tableName_ = value;
        } else {
          tableNameBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <code>required .hbase.pb.TableName table_name = 1;</code>
       */
      public Builder setTableName(
          org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName.Builder builderForValue) {
        if (tableNameBuilder_ == null) {
          // build() on the given builder throws if that TableName is missing required fields,
          // leaving this builder unchanged.
          tableName_ = builderForValue.build();
        } else {
          tableNameBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <code>required .hbase.pb.TableName table_name = 1;</code>
       */
      public Builder mergeTableName(org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName value) {
        if (tableNameBuilder_ == null) {
          // The value is merged field by field only when a non-default table_name is already
          // present. Otherwise it simply replaces the stored value.
          if (((bitField0_ & 0x00000001) != 0) &&
            tableName_ != null &&
            tableName_ != org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName.getDefaultInstance()) {
            getTableNameBuilder().mergeFrom(value);
          } else {
            tableName_ = value;
          }
        } else {
          tableNameBuilder_.mergeFrom(value);
        }
        // In the field-builder branch tableName_ stays null, so this only marks the field and
        // notifies listeners when the plain-field path stored a value.
        if (tableName_ != null) {
          bitField0_ |= 0x00000001;
          onChanged();
        }
        return this;
      }
      /**
       * <code>required .hbase.pb.TableName table_name = 1;</code>
       */
      public Builder clearTableName() {
        bitField0_ = (bitField0_ & ~0x00000001);
        tableName_ = null;
        if (tableNameBuilder_ != null) {
          tableNameBuilder_.dispose();
          tableNameBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <code>required .hbase.pb.TableName table_name = 1;</code>
       */
      public org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName.Builder getTableNameBuilder() {
        // Asking for the nested builder marks table_name as present even if nothing is then set on
        // it.
        bitField0_ |= 0x00000001;
        onChanged();
        return getTableNameFieldBuilder().getBuilder();
      }
      /**
       * <code>required .hbase.pb.TableName table_name = 1;</code>
       */
      @Override
      public org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableNameOrBuilder getTableNameOrBuilder() {
        if (tableNameBuilder_ != null) {
          return tableNameBuilder_.getMessageOrBuilder();
        } else {
          return tableName_ == null ?
              org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName.getDefaultInstance() : tableName_;
        }
      }
      /**
       * <code>required .hbase.pb.TableName table_name = 1;</code>
       */
      private org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder<
          org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName, org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName.Builder, org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableNameOrBuilder> 
          getTableNameFieldBuilder() {
        if (tableNameBuilder_ == null) {
          tableNameBuilder_ = new org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder<
              org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName, org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName.Builder, org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableNameOrBuilder>(
                  getTableName(),
                  getParentForChildren(),
                  isClean());
          // From here on the field builder alone holds the value. The getters check
          // tableNameBuilder_ before tableName_ for this reason.
          tableName_ = null;
        }
        return tableNameBuilder_;
      }

      private org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Internal.ProtobufList<org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString> indexName_ = emptyList(org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString.class);
      private void ensureIndexNameIsMutable() {
        // Copy-on-write. The list may be shared with a built message or another message, so it is
        // copied before the first change. The bit is set even when no element is added.
        if (!indexName_.isModifiable()) {
          indexName_ = makeMutableCopy(indexName_);
        }
        bitField0_ |= 0x00000002;
      }
      /**
       * <code>repeated bytes index_name = 2;</code>
       * @return A list containing the indexName.
       */
      @Override
      public java.util.List<org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString>
          getIndexNameList() {
        // The list is frozen before it is handed out, so callers cannot change builder state
        // through it. The next mutation then works on a fresh copy.
        indexName_.makeImmutable();
        return indexName_;
      }
      /**
       * <code>repeated bytes index_name = 2;</code>
       * @return The count of indexName.
       */
      @Override
      public int getIndexNameCount() {
        return indexName_.size();
      }
      /**
       * <code>repeated bytes index_name = 2;</code>
       * @param index The index of the element to return.
       * @return The indexName at the given index.
       */
      @Override
      public org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString getIndexName(int index) {
        return indexName_.get(index);
      }
      /**
       * <code>repeated bytes index_name = 2;</code>
       * @param index The index to set the value at.
       * @param value The indexName to set.
       * @return This builder for chaining.
       */
      public Builder setIndexName(
          int index, org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString value) {
        // Null is rejected before the list is touched, so a failed call leaves the builder as it
        // was. An index outside the list throws from List.set.
        if (value == null) { throw new NullPointerException(); }
        ensureIndexNameIsMutable();
        indexName_.set(index, value);
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      /**
       * <code>repeated bytes index_name = 2;</code>
       * @param value The indexName to add.
       * @return This builder for chaining.
       */
      public Builder addIndexName(org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString value) {
        // Null is rejected before any copy or change, so a failed call leaves the list as it was.
        if (value == null) { throw new NullPointerException(); }
        ensureIndexNameIsMutable();
        indexName_.add(value);
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      /**
       * <code>repeated bytes index_name = 2;</code>
       * @param values The indexName to add.
       * @return This builder for chaining.
       */
      public Builder addAllIndexName(
          java.lang.Iterable<? extends org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString> values) {
        ensureIndexNameIsMutable();
        org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, indexName_);
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      /**
       * <code>repeated bytes index_name = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearIndexName() {
        // A new empty list is assigned instead of clearing in place, because the current list may
        // already belong to a built message.
        indexName_ = emptyList(org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString.class);
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
        return this;
      }
    }

    // @@protoc_insertion_point(builder_scope:hbase.pb.TableAndIndices)

    // @@protoc_insertion_point(class_scope:hbase.pb.TableAndIndices)
    private static final TableAndIndices DEFAULT_INSTANCE;
    private static final org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Parser<TableAndIndices>
        PARSER;
    static {
      // Runs before the default instance is created, so class loading fails at once if the
      // protobuf runtime cannot support this message class.
      RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 27,
        /* patch= */ 3,
        /* suffix= */ "",
        TableAndIndices.class.getName());
      // The shared empty instance must exist before PARSER, because parsing starts from
      // newBuilder(), which uses it.
      DEFAULT_INSTANCE = new TableAndIndices();
      PARSER = new org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.AbstractParser<TableAndIndices>() {
        @Override
        public TableAndIndices parsePartialFrom(
            org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.CodedInputStream input,
            org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException {
          // Returns a possibly incomplete message, because required-field checks are left to
          // callers of parsePartialFrom. On failure the partly read data is attached to the
          // exception so callers can inspect it.
          Builder builder = newBuilder();
          try {
            builder.mergeFrom(input, extensionRegistry);
          } catch (org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException e) {
            throw e.setUnfinishedMessage(builder.buildPartial());
          } catch (org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.UninitializedMessageException e) {
            // A missing required field in a nested message is reported as a protocol error,
            // keeping a single exception type for parse failures.
            throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
          } catch (java.io.IOException e) {
            // Any other I/O failure is also wrapped as a protocol error with the partial message
            // attached.
            throw new org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException(e)
                .setUnfinishedMessage(builder.buildPartial());
          }
          return builder.buildPartial();
        }
      };
    }

    public static TableAndIndices getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Parser<TableAndIndices> parser() {
      return PARSER;
    }

    @Override
    public org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Parser<TableAndIndices> getParserForType() {
      return PARSER;
    }

    @Override
    public TableAndIndices getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }
  }

}
