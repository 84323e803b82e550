package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos;
import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.AbstractParser;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.CodedInputStream;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.CodedOutputStream;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistryLite;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Internal;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.MessageOrBuilder;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Parser;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ProtocolMessageEnum;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.RuntimeVersion;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.UninitializedMessageException;

public final class HIndexProtos {
  private static final Descriptors.Descriptor
    internal_static_hbase_pb_AlterTableIndexStateData_descriptor;
  private static final GeneratedMessage.FieldAccessorTable
    internal_static_hbase_pb_AlterTableIndexStateData_fieldAccessorTable;

  /**
   * Protobuf type {@code hbase.pb.DropTableIndexStateData}
   */
  public static final class DropTableIndexStateData extends
      GeneratedMessage implements
      // @@protoc_insertion_point(message_implements:hbase.pb.DropTableIndexStateData)
      DropTableIndexStateDataOrBuilder {

    private int bitField0_;
    private HBaseProtos.TableSchema unmodifiedTableDesc_;
    private HBaseProtos.TableSchema modifiedTableDesc_;
    private boolean allIndexDropped_ = false;

    @SuppressWarnings("serial")
    private static final DropTableIndexStateData DEFAULT_INSTANCE;
    private static final Parser<DropTableIndexStateData> PARSER;

    public static DropTableIndexStateData getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static Parser<DropTableIndexStateData> parser() {
      return PARSER;
    }

    @Override
    public Parser<DropTableIndexStateData> getParserForType() {
      return PARSER;
    }

    @Override
    public DropTableIndexStateData getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

    public static final class Builder extends
        GeneratedMessage.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:hbase.pb.DropTableIndexStateData)
        DropTableIndexStateDataOrBuilder {
      private int bitField0_;

      private HBaseProtos.TableSchema unmodifiedTableDesc_;
      private SingleFieldBuilder<
          HBaseProtos.TableSchema, HBaseProtos.TableSchema.Builder, HBaseProtos.TableSchemaOrBuilder> unmodifiedTableDescBuilder_;
      public Builder clearUnmodifiedTableDesc() {
        // Presence bits in this builder: 0x10 unmodifiedTableDesc, 0x20 modifiedTableDesc, 0x40
        // allIndexDropped. Clearing drops both the plain value and any nested builder, so neither
        // can bring the old value back.
        bitField0_ = (bitField0_ & ~0x00000010);
        unmodifiedTableDesc_ = null;
        if (unmodifiedTableDescBuilder_ != null) {
          // dispose detaches the nested builder from this parent. Edits through a builder handed
          // out earlier no longer mark this one changed.
          unmodifiedTableDescBuilder_.dispose();
          unmodifiedTableDescBuilder_ = null;
        }
        onChanged();
        return this;
      }
      public HBaseProtos.TableSchema.Builder getUnmodifiedTableDescBuilder() {
        // Asking for the nested builder alone marks the field present, even if the caller never
        // sets anything on it.
        bitField0_ |= 0x00000010;
        onChanged();
        return getUnmodifiedTableDescFieldBuilder().getBuilder();
      }
      @Override
      public HBaseProtos.TableSchemaOrBuilder getUnmodifiedTableDescOrBuilder() {
        if (unmodifiedTableDescBuilder_ != null) {
          return unmodifiedTableDescBuilder_.getMessageOrBuilder();
        } else {
          // An unset field reads as the shared default instance, never null.
          return unmodifiedTableDesc_ == null ?
              HBaseProtos.TableSchema.getDefaultInstance() : unmodifiedTableDesc_;
        }
      }
      private SingleFieldBuilder<
          HBaseProtos.TableSchema, HBaseProtos.TableSchema.Builder, HBaseProtos.TableSchemaOrBuilder>
          getUnmodifiedTableDescFieldBuilder() {
        if (unmodifiedTableDescBuilder_ == null) {
          unmodifiedTableDescBuilder_ = new SingleFieldBuilder<
              HBaseProtos.TableSchema, HBaseProtos.TableSchema.Builder, HBaseProtos.TableSchemaOrBuilder>(
                  getUnmodifiedTableDesc(),
                  getParentForChildren(),
                  isClean());
          // From here on the nested builder is the only holder of the value. The plain field stays
          // null, and every getter checks the builder first.
          unmodifiedTableDesc_ = null;
        }
        return unmodifiedTableDescBuilder_;
      }

      private HBaseProtos.TableSchema modifiedTableDesc_;
      private SingleFieldBuilder<
          HBaseProtos.TableSchema, HBaseProtos.TableSchema.Builder, HBaseProtos.TableSchemaOrBuilder> modifiedTableDescBuilder_;
      /**
       * @return Whether the modifiedTableDesc field is set.
       */
      @Override
      public boolean hasModifiedTableDesc() {
        return ((bitField0_ & 0x00000020) != 0);
      }
      /**
       * @return The modifiedTableDesc.
       */
      @Override
      public HBaseProtos.TableSchema getModifiedTableDesc() {
        if (modifiedTableDescBuilder_ == null) {
          return modifiedTableDesc_ == null ? HBaseProtos.TableSchema.getDefaultInstance() : modifiedTableDesc_;
        } else {
          return modifiedTableDescBuilder_.getMessage();
        }
      }
      public Builder setModifiedTableDesc(HBaseProtos.TableSchema value) {
        if (modifiedTableDescBuilder_ == null) {
          // Null is rejected here. Once a nested builder exists, the value goes to setMessage
          // without this check.
          if (value == null) {
            throw new NullPointerException();
          }
          modifiedTableDesc_ = value;
        } else {
          modifiedTableDescBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }
      public Builder setModifiedTableDesc(
          HBaseProtos.TableSchema.Builder builderForValue) {
        if (modifiedTableDescBuilder_ == null) {
          // Uses build() rather than buildPartial(), so an incomplete TableSchema fails here
          // through the nested message's own check.
          modifiedTableDesc_ = builderForValue.build();
        } else {
          modifiedTableDescBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }
      public Builder mergeModifiedTableDesc(HBaseProtos.TableSchema value) {
        if (modifiedTableDescBuilder_ == null) {
          // Merges field by field only when a non-default value is already held. Otherwise the
          // incoming value replaces the field outright, with no nested builder created.
          if (((bitField0_ & 0x00000020) != 0) &&
            modifiedTableDesc_ != null &&
            modifiedTableDesc_ != HBaseProtos.TableSchema.getDefaultInstance()) {
            getModifiedTableDescBuilder().mergeFrom(value);
          } else {
            modifiedTableDesc_ = value;
          }
        } else {
          modifiedTableDescBuilder_.mergeFrom(value);
        }
        if (modifiedTableDesc_ != null) {
          bitField0_ |= 0x00000020;
          onChanged();
        }
        return this;
      }
      public Builder clearModifiedTableDesc() {
        bitField0_ = (bitField0_ & ~0x00000020);
        modifiedTableDesc_ = null;
        if (modifiedTableDescBuilder_ != null) {
          modifiedTableDescBuilder_.dispose();
          modifiedTableDescBuilder_ = null;
        }
        onChanged();
        return this;
      }
      public HBaseProtos.TableSchema.Builder getModifiedTableDescBuilder() {
        bitField0_ |= 0x00000020;
        onChanged();
        return getModifiedTableDescFieldBuilder().getBuilder();
      }
      @Override
      public HBaseProtos.TableSchemaOrBuilder getModifiedTableDescOrBuilder() {
        if (modifiedTableDescBuilder_ != null) {
          return modifiedTableDescBuilder_.getMessageOrBuilder();
        } else {
          return modifiedTableDesc_ == null ?
              HBaseProtos.TableSchema.getDefaultInstance() : modifiedTableDesc_;
        }
      }
      private SingleFieldBuilder<
          HBaseProtos.TableSchema, HBaseProtos.TableSchema.Builder, HBaseProtos.TableSchemaOrBuilder>
          getModifiedTableDescFieldBuilder() {
        if (modifiedTableDescBuilder_ == null) {
          modifiedTableDescBuilder_ = new SingleFieldBuilder<
              HBaseProtos.TableSchema, HBaseProtos.TableSchema.Builder, HBaseProtos.TableSchemaOrBuilder>(
                  getModifiedTableDesc(),
                  getParentForChildren(),
                  isClean());
          modifiedTableDesc_ = null;
        }
        return modifiedTableDescBuilder_;
      }

      private boolean allIndexDropped_ ;
      /**
       * @return Whether the allIndexDropped field is set.
       */
      @Override
      public boolean hasAllIndexDropped() {
        // A separate presence bit lets an explicit false be told apart from an unset field.
        return ((bitField0_ & 0x00000040) != 0);
      }
      /**
       * @return The allIndexDropped.
       */
      @Override
      public boolean getAllIndexDropped() {
        return allIndexDropped_;
      }
      /**
       * @param value The allIndexDropped to set.
       * @return This builder for chaining.
       */
      public Builder setAllIndexDropped(boolean value) {

        allIndexDropped_ = value;
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearAllIndexDropped() {
        bitField0_ = (bitField0_ & ~0x00000040);
        // Restores the default of false along with clearing presence.
        allIndexDropped_ = false;
        onChanged();
        return this;
      }

      // @@protoc_insertion_point(builder_scope:hbase.pb.DropTableIndexStateData)
    }

    // @@protoc_insertion_point(class_scope:hbase.pb.DropTableIndexStateData)
  }

  public interface AlterTableIndexStateDataOrBuilder extends
      // @@protoc_insertion_point(interface_extends:hbase.pb.AlterTableIndexStateData)
      MessageOrBuilder {

    /**
     * <code>required .hbase.pb.TableName table_name = 1;</code>
     * @return Whether the tableName field is set.
     */
    boolean hasTableName();
    /**
     * <code>required .hbase.pb.TableName table_name = 1;</code>
     * @return The tableName.
     */
    HBaseProtos.TableName getTableName();
    /**
     * <code>required .hbase.pb.TableName table_name = 1;</code>
     */
    HBaseProtos.TableNameOrBuilder getTableNameOrBuilder();

    /**
     * <code>required .hbase.pb.UserInformation user_info = 2;</code>
     * @return Whether the userInfo field is set.
     */
    boolean hasUserInfo();
    /**
     * <code>required .hbase.pb.UserInformation user_info = 2;</code>
     * @return The userInfo.
     */
    RPCProtos.UserInformation getUserInfo();
    /**
     * <code>required .hbase.pb.UserInformation user_info = 2;</code>
     */
    RPCProtos.UserInformationOrBuilder getUserInfoOrBuilder();

    /**
     * <code>repeated bytes index_name = 3;</code>
     * @return A list containing the indexName.
     */
    List<ByteString> getIndexNameList();
    /**
     * <code>repeated bytes index_name = 3;</code>
     * @return The count of indexName.
     */
    int getIndexNameCount();
    /**
     * <code>repeated bytes index_name = 3;</code>
     * @param index The index of the element to return.
     * @return The indexName at the given index.
     */
    ByteString getIndexName(int index);

    /**
     * <code>required .hbase.pb.AlterTableIndexStateData.NewIndexStateOpType opType = 4;</code>
     * @return Whether the opType field is set.
     */
    boolean hasOpType();
    /**
     * <code>required .hbase.pb.AlterTableIndexStateData.NewIndexStateOpType opType = 4;</code>
     * @return The opType.
     */
    AlterTableIndexStateData.NewIndexStateOpType getOpType();
  }
  /**
   * Protobuf type {@code hbase.pb.AlterTableIndexStateData}
   */
  public static final class AlterTableIndexStateData extends
      GeneratedMessage implements
      // @@protoc_insertion_point(message_implements:hbase.pb.AlterTableIndexStateData)
      AlterTableIndexStateDataOrBuilder {
  private static final long serialVersionUID = 0L;
    static {
      // Fails class initialization when the protobuf runtime on the classpath cannot run code
      // generated for 4.27.3.
      RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 27,
        /* patch= */ 3,
        /* suffix= */ "",
        AlterTableIndexStateData.class.getName());
    }
    // Use AlterTableIndexStateData.newBuilder() to construct.
    private AlterTableIndexStateData(GeneratedMessage.Builder<?> builder) {
      super(builder);
    }
    /**
     * Used for DEFAULT_INSTANCE: no field is present, index_name is empty, and opType_ holds 0
     * (ACTIVE) with its presence bit clear.
     */
    private AlterTableIndexStateData() {
      indexName_ = emptyList(ByteString.class);
      opType_ = 0;
    }

    public static final Descriptors.Descriptor
        getDescriptor() {
      return HIndexProtos.internal_static_hbase_pb_AlterTableIndexStateData_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Binds the reflective accessors on first use. Later calls find them already bound.
      return HIndexProtos.internal_static_hbase_pb_AlterTableIndexStateData_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              AlterTableIndexStateData.class, Builder.class);
    }

    /**
     * Protobuf enum {@code hbase.pb.AlterTableIndexStateData.NewIndexStateOpType}
     */
    public enum NewIndexStateOpType
        implements ProtocolMessageEnum {
      /**
       * <code>ACTIVE = 0;</code>
       */
      ACTIVE(0),
      /**
       * <code>INACTIVE = 1;</code>
       */
      INACTIVE(1),
      /**
       * <code>BUILDING = 2;</code>
       */
      BUILDING(2),
      /**
       * <code>DROPPING = 3;</code>
       */
      DROPPING(3),
      /**
       * <code>UNUSABLE = 4;</code>
       */
      UNUSABLE(4),
      ;

      static {
        RuntimeVersion.validateProtobufGencodeVersion(
          RuntimeVersion.RuntimeDomain.PUBLIC,
          /* major= */ 4,
          /* minor= */ 27,
          /* patch= */ 3,
          /* suffix= */ "",
          NewIndexStateOpType.class.getName());
      }
      /**
       * <code>ACTIVE = 0;</code>
       */
      public static final int ACTIVE_VALUE = 0;
      /**
       * <code>INACTIVE = 1;</code>
       */
      public static final int INACTIVE_VALUE = 1;
      /**
       * <code>BUILDING = 2;</code>
       */
      public static final int BUILDING_VALUE = 2;
      /**
       * <code>DROPPING = 3;</code>
       */
      public static final int DROPPING_VALUE = 3;
      /**
       * <code>UNUSABLE = 4;</code>
       */
      public static final int UNUSABLE_VALUE = 4;


      public final int getNumber() {
        return value;
      }

      /**
       * @param value The numeric wire value of the corresponding enum entry.
       * @return The enum associated with the given numeric wire value.
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static NewIndexStateOpType valueOf(int value) {
        return forNumber(value);
      }

      /**
       * @param value The numeric wire value of the corresponding enum entry.
       * @return The enum associated with the given numeric wire value.
       */
      public static NewIndexStateOpType forNumber(int value) {
        switch (value) {
          case 0: return ACTIVE;
          case 1: return INACTIVE;
          case 2: return BUILDING;
          case 3: return DROPPING;
          case 4: return UNUSABLE;
          // Unlisted numbers yield null rather than throwing. Callers must handle null, as
          // getOpType does by falling back to ACTIVE.
          default: return null;
        }
      }

      public static Internal.EnumLiteMap<NewIndexStateOpType>
          internalGetValueMap() {
        return internalValueMap;
      }
      private static final Internal.EnumLiteMap<
          NewIndexStateOpType> internalValueMap =
            new Internal.EnumLiteMap<NewIndexStateOpType>() {
              public NewIndexStateOpType findValueByNumber(int number) {
                return NewIndexStateOpType.forNumber(number);
              }
            };

      public final Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        // Same ordering rule as valueOf(EnumValueDescriptor): the ordinal must equal the value's
        // position in the descriptor.
        return getDescriptor().getValues().get(ordinal());
      }
      public final Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      public static final Descriptors.EnumDescriptor
          getDescriptor() {
        // This enum is the first nested enum of AlterTableIndexStateData. Adding an enum before it
        // in the schema would shift this index.
        return AlterTableIndexStateData.getDescriptor().getEnumTypes().get(0);
      }

      /**
       * Cached because values() returns a fresh array copy on each call.
       */
      private static final NewIndexStateOpType[] VALUES = values();

      public static NewIndexStateOpType valueOf(
          Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
          throw new IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        // Indexes VALUES by the descriptor's position. This holds only while the constant order
        // here matches the declaration order of the schema enum.
        return VALUES[desc.getIndex()];
      }

      private final int value;

      private NewIndexStateOpType(int value) {
        this.value = value;
      }

      // @@protoc_insertion_point(enum_scope:hbase.pb.AlterTableIndexStateData.NewIndexStateOpType)
    }

    private int bitField0_;
    public static final int TABLE_NAME_FIELD_NUMBER = 1;
    private HBaseProtos.TableName tableName_;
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
    public HBaseProtos.TableName getTableName() {
      return tableName_ == null ? HBaseProtos.TableName.getDefaultInstance() : tableName_;
    }
    /**
     * <code>required .hbase.pb.TableName table_name = 1;</code>
     */
    @Override
    public HBaseProtos.TableNameOrBuilder getTableNameOrBuilder() {
      return tableName_ == null ? HBaseProtos.TableName.getDefaultInstance() : tableName_;
    }

    public static final int USER_INFO_FIELD_NUMBER = 2;
    private RPCProtos.UserInformation userInfo_;
    /**
     * <code>required .hbase.pb.UserInformation user_info = 2;</code>
     * @return Whether the userInfo field is set.
     */
    @Override
    public boolean hasUserInfo() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>required .hbase.pb.UserInformation user_info = 2;</code>
     * @return The userInfo.
     */
    @Override
    public RPCProtos.UserInformation getUserInfo() {
      return userInfo_ == null ? RPCProtos.UserInformation.getDefaultInstance() : userInfo_;
    }
    /**
     * <code>required .hbase.pb.UserInformation user_info = 2;</code>
     */
    @Override
    public RPCProtos.UserInformationOrBuilder getUserInfoOrBuilder() {
      return userInfo_ == null ? RPCProtos.UserInformation.getDefaultInstance() : userInfo_;
    }

    public static final int INDEX_NAME_FIELD_NUMBER = 3;
    @SuppressWarnings("serial")
    private Internal.ProtobufList<ByteString> indexName_ =
        emptyList(ByteString.class);
    /**
     * <code>repeated bytes index_name = 3;</code>
     * @return A list containing the indexName.
     */
    @Override
    public List<ByteString>
        getIndexNameList() {
      return indexName_;
    }
    /**
     * <code>repeated bytes index_name = 3;</code>
     * @return The count of indexName.
     */
    public int getIndexNameCount() {
      return indexName_.size();
    }
    /**
     * <code>repeated bytes index_name = 3;</code>
     * @param index The index of the element to return.
     * @return The indexName at the given index.
     */
    public ByteString getIndexName(int index) {
      return indexName_.get(index);
    }

    public static final int OPTYPE_FIELD_NUMBER = 4;
    private int opType_ = 0;
    /**
     * <code>required .hbase.pb.AlterTableIndexStateData.NewIndexStateOpType opType = 4;</code>
     * @return Whether the opType field is set.
     */
    @Override public boolean hasOpType() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>required .hbase.pb.AlterTableIndexStateData.NewIndexStateOpType opType = 4;</code>
     * @return The opType.
     */
    @Override public NewIndexStateOpType getOpType() {
      NewIndexStateOpType result = NewIndexStateOpType.forNumber(opType_);
      // opType_ keeps the raw wire number. A number this enum does not list reads back as ACTIVE
      // here, while writeTo, equals and hashCode still use the raw number.
      return result == null ? NewIndexStateOpType.ACTIVE : result;
    }

    private byte memoizedIsInitialized = -1;

    private static final AlterTableIndexStateData DEFAULT_INSTANCE
        = new AlterTableIndexStateData();
    private static final Parser<AlterTableIndexStateData> PARSER = new AbstractParser<AlterTableIndexStateData>() {
            @Override
            public AlterTableIndexStateData parsePartialFrom(CodedInputStream input,
                ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
              AlterTableIndexStateData.Builder builder = AlterTableIndexStateData.newBuilder();
              // Every failure path attaches what was read so far through buildPartial, so a caller
              // can inspect the partial message from the exception.
              try {
                builder.mergeFrom(input, extensionRegistry);
              } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(builder.buildPartial());
              } catch (UninitializedMessageException e) {
                throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
              } catch (IOException e) {
                throw new InvalidProtocolBufferException(e)
                    .setUnfinishedMessage(builder.buildPartial());
              }
              // buildPartial skips the required-field check, so a message lacking table_name,
              // user_info or opType can come back from here. The parser's parseFrom methods apply
              // that check.
              return builder.buildPartial();
            }
            };

    @Override
    public final boolean isInitialized() {
      // Cache states: -1 not yet checked, 0 known incomplete, 1 known complete. The cache holds
      // only because a built message does not change.
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // The three required fields must be present. index_name is repeated and may be empty.
      if (!hasTableName()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasUserInfo()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasOpType()) {
        memoizedIsInitialized = 0;
        return false;
      }
      // Nested messages must also have their own required fields set, or this message counts as
      // incomplete.
      if (!getTableName().isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!getUserInfo().isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Unset fields are skipped rather than written as defaults. Fields go out in field-number
      // order.
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeMessage(1, getTableName());
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        output.writeMessage(2, getUserInfo());
      }
      for (int i = 0; i < indexName_.size(); i++) {
        // Each name is written with its own tag. An empty list writes nothing.
        output.writeBytes(3, indexName_.get(i));
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        // Writes the raw number, so an unlisted value read from the wire is written back
        // unchanged.
        output.writeEnum(4, opType_);
      }
      // Unknown fields kept from parsing are written back, so they survive a round trip.
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      // -1 marks the size as not yet computed. After the first call the cached value is returned.
      if (size != -1) return size;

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
          dataSize += CodedOutputStream
            .computeBytesSizeNoTag(indexName_.get(i));
        }
        size += dataSize;
        // Each element carries its own tag, and field 3 with wire type 2 encodes as (3 << 3) | 2 =
        // 26, which fits in one byte. For two names of 2 and 3 bytes, dataSize is (1 + 2) + (1 +
        // 3) = 7, and the tags add 2, giving 9.
        size += 1 * getIndexNameList().size();
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        size += CodedOutputStream.computeEnumSize(4, opType_);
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
      if (!(obj instanceof AlterTableIndexStateData)) {
        // Objects of other types go to the superclass comparison instead of returning false
        // outright.
        return super.equals(obj);
      }
      AlterTableIndexStateData other = (AlterTableIndexStateData) obj;

      if (hasTableName() != other.hasTableName()) return false;
      if (hasTableName()) {
        if (!getTableName()
            .equals(other.getTableName())) return false;
      }
      if (hasUserInfo() != other.hasUserInfo()) return false;
      if (hasUserInfo()) {
        if (!getUserInfo()
            .equals(other.getUserInfo())) return false;
      }
      // List comparison is order-sensitive and keeps duplicates. The same names in another order
      // make the messages unequal.
      if (!getIndexNameList()
          .equals(other.getIndexNameList())) return false;
      if (hasOpType() != other.hasOpType()) return false;
      if (hasOpType()) {
        // Compares raw numbers, so two different unlisted values are unequal even though getOpType
        // reports ACTIVE for both.
        if (opType_ != other.opType_) return false;
      }
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // Zero means not yet computed, so a hash that truly comes out as 0 is recomputed on every
      // call, with the same result.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      // Mixing in the descriptor makes messages of different types with equal field contents less
      // likely to hash alike.
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasTableName()) {
        hash = (37 * hash) + TABLE_NAME_FIELD_NUMBER;
        hash = (53 * hash) + getTableName().hashCode();
      }
      if (hasUserInfo()) {
        hash = (37 * hash) + USER_INFO_FIELD_NUMBER;
        hash = (53 * hash) + getUserInfo().hashCode();
      }
      // An empty list adds nothing, which matches equals, where two empty lists compare equal.
      if (getIndexNameCount() > 0) {
        hash = (37 * hash) + INDEX_NAME_FIELD_NUMBER;
        hash = (53 * hash) + getIndexNameList().hashCode();
      }
      if (hasOpType()) {
        hash = (37 * hash) + OPTYPE_FIELD_NUMBER;
        hash = (53 * hash) + opType_;
      }
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Goes through the parser's full parse, which rejects input missing a required field with
     * InvalidProtocolBufferException instead of returning a partial message.
     */
    public static AlterTableIndexStateData parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static AlterTableIndexStateData parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
  }

}
