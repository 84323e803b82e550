package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated;

import java.util.List;

import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos;
import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Internal;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.MessageOrBuilder;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Parser;

public final class HIndexProtos {
  private static final org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors.Descriptor
    internal_static_hbase_pb_AlterTableIndexStateData_descriptor;
  private static final
    org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf
      .GeneratedMessage.FieldAccessorTable
    internal_static_hbase_pb_AlterTableIndexStateData_fieldAccessorTable;

  /**
   * Read accessors shared by the message and its builder. Absent singular messages read as their
   * default instances.
   */
  public interface AlterTableIndexStateDataOrBuilder extends
      MessageOrBuilder {

    boolean hasTableName();

    HBaseProtos.TableName getTableName();

    HBaseProtos.TableNameOrBuilder getTableNameOrBuilder();

    boolean hasUserInfo();

    RPCProtos.UserInformation getUserInfo();

    RPCProtos.UserInformationOrBuilder getUserInfoOrBuilder();

    List<ByteString> getIndexNameList();

    int getIndexNameCount();

    ByteString getIndexName(int index);

    boolean hasOpType();

    AlterTableIndexStateData.NewIndexStateOpType getOpType();
  }

  /**
   * Protobuf type {@code hbase.pb.AlterTableIndexStateData}
   */
  public static final class AlterTableIndexStateData extends
      GeneratedMessage implements
      // @@protoc_insertion_point(message_implements:hbase.pb.AlterTableIndexStateData)
      AlterTableIndexStateDataOrBuilder {
    private int bitField0_;
    private HBaseProtos.TableName tableName_;
    private RPCProtos.UserInformation userInfo_;
    @SuppressWarnings("serial")
    private Internal.ProtobufList<ByteString> indexName_ = emptyList(ByteString.class);
    private int opType_ = 0;
    private static final AlterTableIndexStateData DEFAULT_INSTANCE;
    private static final Parser<AlterTableIndexStateData> PARSER;

    public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData parseFrom(
        org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString data)
        throws org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData parseFrom(
        org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString data,
        org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData parseFrom(byte[] data)
        throws org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData parseFrom(
        byte[] data,
        org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return GeneratedMessage
          .parseWithIOException(PARSER, input);
    }
    public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData parseFrom(
        java.io.InputStream input,
        org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return GeneratedMessage
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix and then that many bytes. Returns null if the stream is already
     * at its end.
     */
    public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return GeneratedMessage
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData parseDelimitedFrom(
        java.io.InputStream input,
        org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return GeneratedMessage
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData parseFrom(
        org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return GeneratedMessage
          .parseWithIOException(PARSER, input);
    }
    public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData parseFrom(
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
    public static Builder newBuilder(org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData prototype) {
      // Starts empty and merges the prototype in, so the builder does not share mutable state with
      // it.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance has nothing to copy, so it gets a fresh builder without a merge.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code hbase.pb.AlterTableIndexStateData}
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:hbase.pb.AlterTableIndexStateData)
        AlterTableIndexStateDataOrBuilder {
      public static final org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.internal_static_hbase_pb_AlterTableIndexStateData_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        // Field accessors are bound lazily on first reflective use.
        return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.internal_static_hbase_pb_AlterTableIndexStateData_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData.class, org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData.Builder.class);
      }

      // Construct using org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * When alwaysUseFieldBuilders is on, the nested builders are created up front instead of
       * lazily.
       */
      private void maybeForceBuilderInitialization() {
        if (org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage
                .alwaysUseFieldBuilders) {
          getTableNameFieldBuilder();
          getUserInfoFieldBuilder();
        }
      }
      @Override
      public Builder clear() {
        // Nested field builders are disposed so they stop reporting changes to this builder once
        // it is reset.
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
        indexName_ = emptyList(ByteString.class);
        opType_ = 0;
        return this;
      }

      @Override
      public org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.internal_static_hbase_pb_AlterTableIndexStateData_descriptor;
      }

      @Override
      public org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData getDefaultInstanceForType() {
        return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData.getDefaultInstance();
      }

      @Override
      public org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData build() {
        org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData result = buildPartial();
        // Only build() enforces required fields. buildPartial() returns whatever is set, so use it
        // only where an incomplete message is acceptable.
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData buildPartial() {
        org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData result = new org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData(this);
        // With no bits set, nothing is copied and the result holds only defaults.
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      private void buildPartial0(org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData result) {
        // Only fields whose builder bit is set are copied. Unset singular fields keep the
        // message's null or 0, and its getters fall back to the defaults.
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.tableName_ = tableNameBuilder_ == null
              ? tableName_ : tableNameBuilder_.build();
          to_bitField0_ |= 0x00000001;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          result.userInfo_ = userInfoBuilder_ == null
              ? userInfo_ : userInfoBuilder_.build();
          to_bitField0_ |= 0x00000002;
        }
        if (((from_bitField0_ & 0x00000004) != 0)) {
          // The list is frozen before the message shares it. Any later edit through this builder
          // then copies it first, in ensureIndexNameIsMutable, so a built message never changes
          // under its readers.
          indexName_.makeImmutable();
          result.indexName_ = indexName_;
        }
        if (((from_bitField0_ & 0x00000008) != 0)) {
          result.opType_ = opType_;
          // The builder and the message number their presence bits differently: the builder spends
          // 0x4 on the index_name list, while the message has no bit for a repeated field. So
          // builder bit 0x8 (op_type) becomes message bit 0x4. A builder with all four bits (0xF)
          // yields a message with bits 0x7.
          to_bitField0_ |= 0x00000004;
        }
        result.bitField0_ |= to_bitField0_;
      }

      @Override
      public Builder mergeFrom(org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Message other) {
        // Messages of another type go through the generic descriptor-based merge.
        if (other instanceof org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData) {
          return mergeFrom((org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData other) {
        // Merging the default instance changes nothing. Singular messages are merged field by
        // field, names are appended after the existing ones, and a set op_type overwrites the
        // current one.
        if (other == org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.AlterTableIndexStateData.getDefaultInstance()) return this;
        if (other.hasTableName()) {
          mergeTableName(other.getTableName());
        }
        if (other.hasUserInfo()) {
          mergeUserInfo(other.getUserInfo());
        }
        if (!other.indexName_.isEmpty()) {
          if (indexName_.isEmpty()) {
            // When this builder holds no names, it takes the other message's list instead of
            // copying it, and freezes it. The first later add or set then makes a private copy
            // rather than writing into the other message.
            indexName_ = other.indexName_;
            indexName_.makeImmutable();
            bitField0_ |= 0x00000004;
          } else {
            ensureIndexNameIsMutable();
            indexName_.addAll(other.indexName_);
          }
          onChanged();
        }
        if (other.hasOpType()) {
          setOpType(other.getOpType());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // table_name, user_info and op_type are required, and both nested messages must be
        // complete too. index_name may be empty.
        if (!hasTableName()) {
          return false;
        }
        if (!hasUserInfo()) {
          return false;
        }
        if (!hasOpType()) {
          return false;
        }
        if (!getTableName().isInitialized()) {
          return false;
        }
        if (!getUserInfo().isInitialized()) {
          return false;
        }
        return true;
      }

      @Override
      public Builder mergeFrom(
          org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.CodedInputStream input,
          org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // The registry is required here; pass an empty registry rather than null.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              // A tag of 0 means the input is exhausted.
              case 0:
                done = true;
                break;
              // Tag 10 is field 1 with wire type 2 (1 << 3 | 2 = 10). readMessage merges into the
              // nested builder, so a table_name that occurs twice on the wire is merged, not
              // replaced.
              case 10: {
                input.readMessage(
                    getTableNameFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000001;
                break;
              } // case 10
              // Tag 18 is field 2, length-delimited (2 << 3 | 2 = 18). Repeats are merged the same
              // way as table_name.
              case 18: {
                input.readMessage(
                    getUserInfoFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000002;
                break;
              } // case 18
              // Tag 26 is field 3, length-delimited (3 << 3 | 2 = 26). Each occurrence appends one
              // name, so wire order becomes list order.
              case 26: {
                ByteString v = input.readBytes();
                ensureIndexNameIsMutable();
                indexName_.add(v);
                break;
              } // case 26
              // Tag 32 is field 4 with wire type 0 (4 << 3 | 0 = 32). A number with no
              // NewIndexStateOpType constant is kept as an unknown varint field and leaves op_type
              // unset. Such input then fails build() as a missing required field.
              case 32: {
                int tmpRaw = input.readEnum();
                NewIndexStateOpType tmpValue =
                    NewIndexStateOpType.forNumber(tmpRaw);
                if (tmpValue == null) {
                  mergeUnknownVarintField(4, tmpRaw);
                } else {
                  opType_ = tmpRaw;
                  bitField0_ |= 0x00000008;
                }
                break;
              } // case 32
              default: {
                // parseUnknownField returns false only for an end-group tag, which ends this
                // message when it is nested as a group. Other unknown fields are kept.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException e) {
          // An IOException that the parser wrapped is rethrown as the original IOException.
          throw e.unwrapIOException();
        } finally {
          // Runs even when parsing fails, so a parent builder is still notified of whatever fields
          // were already read in.
          onChanged();
        } // finally
        return this;
      }
      private int bitField0_;

      private HBaseProtos.TableName tableName_;
      private org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder<
          HBaseProtos.TableName, HBaseProtos.TableName.Builder, HBaseProtos.TableNameOrBuilder> tableNameBuilder_;
      /**
       * <code>required .hbase.pb.TableName table_name = 1;</code>
       * @return Whether the tableName field is set.
       */
      public boolean hasTableName() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>required .hbase.pb.TableName table_name = 1;</code>
       * @return The tableName.
       */
      public HBaseProtos.TableName getTableName() {
        if (tableNameBuilder_ == null) {
          return tableName_ == null ? HBaseProtos.TableName.getDefaultInstance() : tableName_;
        } else {
          return tableNameBuilder_.getMessage();
        }
      }
      /**
       * <code>required .hbase.pb.TableName table_name = 1;</code>
       */
      public Builder setTableName(HBaseProtos.TableName value) {
        if (tableNameBuilder_ == null) {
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
          HBaseProtos.TableName.Builder builderForValue) {
        if (tableNameBuilder_ == null) {
          // The value is built at call time; later edits to builderForValue are not seen here.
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
      public Builder mergeTableName(HBaseProtos.TableName value) {
        if (tableNameBuilder_ == null) {
          // Merges into the existing value only when one was set explicitly and is not the shared
          // default. Otherwise the incoming message simply replaces it.
          if (((bitField0_ & 0x00000001) != 0) &&
            tableName_ != null &&
            tableName_ != HBaseProtos.TableName.getDefaultInstance()) {
            getTableNameBuilder().mergeFrom(value);
          } else {
            tableName_ = value;
          }
        } else {
          tableNameBuilder_.mergeFrom(value);
        }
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
      public HBaseProtos.TableName.Builder getTableNameBuilder() {
        // Marks the field present even if the caller never edits the returned builder. The nested
        // builder reports its changes back to this builder.
        bitField0_ |= 0x00000001;
        onChanged();
        return getTableNameFieldBuilder().getBuilder();
      }
      /**
       * <code>required .hbase.pb.TableName table_name = 1;</code>
       */
      public HBaseProtos.TableNameOrBuilder getTableNameOrBuilder() {
        if (tableNameBuilder_ != null) {
          return tableNameBuilder_.getMessageOrBuilder();
        } else {
          return tableName_ == null ?
              HBaseProtos.TableName.getDefaultInstance() : tableName_;
        }
      }
      /**
       * <code>required .hbase.pb.TableName table_name = 1;</code>
       */
      private org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder<
          HBaseProtos.TableName, HBaseProtos.TableName.Builder, HBaseProtos.TableNameOrBuilder>
          getTableNameFieldBuilder() {
        // Created on first use from the current value. After that the field builder owns the value
        // and tableName_ stays null, which is why every accessor checks tableNameBuilder_ first.
        if (tableNameBuilder_ == null) {
          tableNameBuilder_ = new org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder<
              HBaseProtos.TableName, HBaseProtos.TableName.Builder, HBaseProtos.TableNameOrBuilder>(
                  getTableName(),
                  getParentForChildren(),
                  isClean());
          tableName_ = null;
        }
        return tableNameBuilder_;
      }

      private RPCProtos.UserInformation userInfo_;
      private org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder<
          RPCProtos.UserInformation, RPCProtos.UserInformation.Builder, RPCProtos.UserInformationOrBuilder> userInfoBuilder_;
      /**
       * <code>required .hbase.pb.UserInformation user_info = 2;</code>
       * @return Whether the userInfo field is set.
       */
      public boolean hasUserInfo() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * <code>required .hbase.pb.UserInformation user_info = 2;</code>
       * @return The userInfo.
       */
      public RPCProtos.UserInformation getUserInfo() {
        if (userInfoBuilder_ == null) {
          return userInfo_ == null ? RPCProtos.UserInformation.getDefaultInstance() : userInfo_;
        } else {
          return userInfoBuilder_.getMessage();
        }
      }
      /**
       * <code>required .hbase.pb.UserInformation user_info = 2;</code>
       */
      public Builder setUserInfo(RPCProtos.UserInformation value) {
        if (userInfoBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          userInfo_ = value;
        } else {
          userInfoBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      /**
       * <code>required .hbase.pb.UserInformation user_info = 2;</code>
       */
      public Builder setUserInfo(
          RPCProtos.UserInformation.Builder builderForValue) {
        if (userInfoBuilder_ == null) {
          // The value is built at call time; later edits to builderForValue are not seen here.
          userInfo_ = builderForValue.build();
        } else {
          userInfoBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      /**
       * <code>required .hbase.pb.UserInformation user_info = 2;</code>
       */
      public Builder mergeUserInfo(RPCProtos.UserInformation value) {
        if (userInfoBuilder_ == null) {
          // Merges into the existing value only when one was set explicitly and is not the shared
          // default. Otherwise the incoming message replaces it.
          if (((bitField0_ & 0x00000002) != 0) &&
            userInfo_ != null &&
            userInfo_ != RPCProtos.UserInformation.getDefaultInstance()) {
            getUserInfoBuilder().mergeFrom(value);
          } else {
            userInfo_ = value;
          }
        } else {
          userInfoBuilder_.mergeFrom(value);
        }
        if (userInfo_ != null) {
          bitField0_ |= 0x00000002;
          onChanged();
        }
        return this;
      }
      /**
       * <code>required .hbase.pb.UserInformation user_info = 2;</code>
       */
      public Builder clearUserInfo() {
        bitField0_ = (bitField0_ & ~0x00000002);
        userInfo_ = null;
        if (userInfoBuilder_ != null) {
          userInfoBuilder_.dispose();
          userInfoBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <code>required .hbase.pb.UserInformation user_info = 2;</code>
       */
      public RPCProtos.UserInformation.Builder getUserInfoBuilder() {
        // Marks user_info present even if the returned builder is never touched.
        bitField0_ |= 0x00000002;
        onChanged();
        return getUserInfoFieldBuilder().getBuilder();
      }
      /**
       * <code>required .hbase.pb.UserInformation user_info = 2;</code>
       */
      public RPCProtos.UserInformationOrBuilder getUserInfoOrBuilder() {
        if (userInfoBuilder_ != null) {
          return userInfoBuilder_.getMessageOrBuilder();
        } else {
          return userInfo_ == null ?
              RPCProtos.UserInformation.getDefaultInstance() : userInfo_;
        }
      }
      /**
       * <code>required .hbase.pb.UserInformation user_info = 2;</code>
       */
      private org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder<
          RPCProtos.UserInformation, RPCProtos.UserInformation.Builder, RPCProtos.UserInformationOrBuilder>
          getUserInfoFieldBuilder() {
        // Same hand-over as table_name: once this exists, userInfo_ stays null and the field
        // builder holds the value.
        if (userInfoBuilder_ == null) {
          userInfoBuilder_ = new org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder<
              RPCProtos.UserInformation, RPCProtos.UserInformation.Builder, RPCProtos.UserInformationOrBuilder>(
                  getUserInfo(),
                  getParentForChildren(),
                  isClean());
          userInfo_ = null;
        }
        return userInfoBuilder_;
      }

      private Internal.ProtobufList<ByteString> indexName_ = emptyList(ByteString.class);
      /**
       * Copies the list when it is frozen, for example after build(), getIndexNameList() or a
       * merge that shared another message's list. The copy keeps changes here from reaching any
       * holder of the old list.
       */
      private void ensureIndexNameIsMutable() {
        if (!indexName_.isModifiable()) {
          indexName_ = makeMutableCopy(indexName_);
        }
        bitField0_ |= 0x00000004;
      }
      /**
       * <code>repeated bytes index_name = 3;</code>
       * @return A list containing the indexName.
       */
      public List<ByteString>
          getIndexNameList() {
        // Freezes the list before handing it out. Callers get a read-only view, and the next
        // mutation through this builder copies it.
        indexName_.makeImmutable();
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
      /**
       * <code>repeated bytes index_name = 3;</code>
       * @param index The index to set the value at.
       * @param value The indexName to set.
       * @return This builder for chaining.
       */
      public Builder setIndexName(
          int index, ByteString value) {
        // Throws IndexOutOfBoundsException unless 0 <= index < getIndexNameCount().
        if (value == null) { throw new NullPointerException(); }
        ensureIndexNameIsMutable();
        indexName_.set(index, value);
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }
      /**
       * <code>repeated bytes index_name = 3;</code>
       * @param value The indexName to add.
       * @return This builder for chaining.
       */
      public Builder addIndexName(ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        ensureIndexNameIsMutable();
        indexName_.add(value);
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }
      /**
       * <code>repeated bytes index_name = 3;</code>
       * @param values The indexName to add.
       * @return This builder for chaining.
       */
      public Builder addAllIndexName(
          Iterable<? extends ByteString> values) {
        // Null elements in values are rejected with a NullPointerException.
        ensureIndexNameIsMutable();
        org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, indexName_);
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }
      /**
       * <code>repeated bytes index_name = 3;</code>
       * @return This builder for chaining.
       */
      public Builder clearIndexName() {
        // Resets to the shared empty list and clears the bit; the next add copies it.
        indexName_ = emptyList(ByteString.class);
        bitField0_ = (bitField0_ & ~0x00000004);
        onChanged();
        return this;
      }

      private int opType_ = 0;
      /**
       * <code>required .hbase.pb.NewIndexStateOpType op_type = 4;</code>
       * @return Whether the opType field is set.
       */
      @Override public boolean hasOpType() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      /**
       * <code>required .hbase.pb.NewIndexStateOpType op_type = 4;</code>
       * @return The opType.
       */
      @Override
      public NewIndexStateOpType getOpType() {
        // Falls back to ACTIVE when the stored number matches no constant. Check hasOpType() to
        // tell an unset field from a real ACTIVE.
        NewIndexStateOpType result = NewIndexStateOpType.forNumber(opType_);
        return result == null ? NewIndexStateOpType.ACTIVE : result;
      }
      /**
       * <code>required .hbase.pb.NewIndexStateOpType op_type = 4;</code>
       * @param value The opType to set.
       * @return This builder for chaining.
       */
      public Builder setOpType(NewIndexStateOpType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000008;
        opType_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>required .hbase.pb.NewIndexStateOpType op_type = 4;</code>
       * @return This builder for chaining.
       */
      public Builder clearOpType() {
        // Resets the stored number and the presence bit, so build() fails again until op_type is
        // set.
        bitField0_ = (bitField0_ & ~0x00000008);
        opType_ = 0;
        onChanged();
        return this;
      }

    }

  }

}
