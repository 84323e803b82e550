package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos;
import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.AbstractMessage;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.CodedInputStream;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistryLite;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Internal;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.LazyStringArrayList;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Message;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.MessageOrBuilder;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Parser;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.RepeatedFieldBuilder;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder;

public final class HIndexProtos {
  private static final Descriptors.Descriptor
    internal_static_hbase_pb_AddTableIndexStateData_descriptor;
  private static final GeneratedMessage.FieldAccessorTable
    internal_static_hbase_pb_AddTableIndexStateData_fieldAccessorTable;

  /**
   * Read access to the repeated index specifications. getIndices and getIndicesOrBuilder take an
   * index below getIndicesCount.
   */
  public interface TableIndicesOrBuilder extends MessageOrBuilder {

    List<HIndexSpecification> getIndicesList();

    HIndexSpecification getIndices(int index);

    int getIndicesCount();

    List<? extends HIndexSpecificationOrBuilder> getIndicesOrBuilderList();

    HIndexSpecificationOrBuilder getIndicesOrBuilder(int index);
  }

  /**
   * This message holds the table name, the user information, flags, the index specifications, the
   * original and modified schemas, and the lists of index metadata, index tables and index names
   * that were added.
   */
  public static final class AddTableIndexStateData extends GeneratedMessage
      implements AddTableIndexStateDataOrBuilder {
    private int bitField0_;
    private HBaseProtos.TableName tableName_;
    private RPCProtos.UserInformation userInfo_;
    private boolean withoutData_ = false;
    private TableIndices tableIndices_;
    private boolean addCoprocessor_ = false;
    private boolean isEmptyTable_ = false;
    private HBaseProtos.TableSchema originalTableSchema_;
    private HBaseProtos.TableSchema modifiedTableSchema_;
    /**
     * Repeated fields start as shared empty lists, not null.
     */
    private Internal.ProtobufList<ByteString> indexMetadataAdded_ = emptyList(ByteString.class);
    private List<HBaseProtos.TableName> indexTableAdded_;
    private LazyStringArrayList indexAdded_ = LazyStringArrayList.emptyList();
    private static final AddTableIndexStateData DEFAULT_INSTANCE;
    private static final Parser<AddTableIndexStateData> PARSER;

    public static AddTableIndexStateData parseFrom(
        byte[] data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }

    public static AddTableIndexStateData parseFrom(InputStream input) throws IOException {
      return GeneratedMessage.parseWithIOException(PARSER, input);
    }

    public static AddTableIndexStateData parseFrom(
        InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static AddTableIndexStateData parseDelimitedFrom(InputStream input) throws IOException {
      return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
    }

    public static AddTableIndexStateData parseDelimitedFrom(
        InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static AddTableIndexStateData parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessage.parseWithIOException(PARSER, input);
    }

    public static AddTableIndexStateData parseFrom(
        CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
      return newBuilder();
    }

    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(AddTableIndexStateData prototype) {
      // This is the same as a fresh builder followed by mergeFrom(prototype). The prototype's
      // required fields are not checked here.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
      // The default instance has nothing to copy, so a fresh builder skips the merge.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(AbstractMessage.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }

    public static final class Builder extends GeneratedMessage.Builder<Builder>
        implements AddTableIndexStateDataOrBuilder {
      private Internal.ProtobufList<ByteString> indexMetadataAdded_ =
        AddTableIndexStateData.emptyList(ByteString.class);
      private List<HBaseProtos.TableName> indexTableAdded_ = Collections.emptyList();
      private RepeatedFieldBuilder<HBaseProtos.TableName, HBaseProtos.TableName.Builder,
          HBaseProtos.TableNameOrBuilder> indexTableAddedBuilder_;
      private LazyStringArrayList indexAdded_ = LazyStringArrayList.emptyList();
      private int bitField0_;
      /**
       * Each message field lives in either the plain value or its field builder. Once the builder
       * exists, it is the one that holds the value.
       */
      private HBaseProtos.TableName tableName_;
      private SingleFieldBuilder<HBaseProtos.TableName, HBaseProtos.TableName.Builder,
          HBaseProtos.TableNameOrBuilder> tableNameBuilder_;
      private RPCProtos.UserInformation userInfo_;
      private SingleFieldBuilder<RPCProtos.UserInformation, RPCProtos.UserInformation.Builder,
          RPCProtos.UserInformationOrBuilder> userInfoBuilder_;
      private boolean withoutData_;
      private TableIndices tableIndices_;
      private SingleFieldBuilder<TableIndices, TableIndices.Builder,
          TableIndicesOrBuilder> tableIndicesBuilder_;
      private boolean addCoprocessor_;
      private boolean isEmptyTable_;
      private HBaseProtos.TableSchema originalTableSchema_;
      private SingleFieldBuilder<HBaseProtos.TableSchema, HBaseProtos.TableSchema.Builder,
          HBaseProtos.TableSchemaOrBuilder> originalTableSchemaBuilder_;
      private HBaseProtos.TableSchema modifiedTableSchema_;
      private SingleFieldBuilder<HBaseProtos.TableSchema, HBaseProtos.TableSchema.Builder,
          HBaseProtos.TableSchemaOrBuilder> modifiedTableSchemaBuilder_;

      public static final Descriptors.Descriptor getDescriptor() {
        return HIndexProtos.internal_static_hbase_pb_AddTableIndexStateData_descriptor;
      }

      @Override
      protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return HIndexProtos.internal_static_hbase_pb_AddTableIndexStateData_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                AddTableIndexStateData.class, Builder.class);
      }

      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(AbstractMessage.BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }

      /**
       * When alwaysUseFieldBuilders is set, every nested-message field builder is created eagerly.
       * Otherwise each one is made on first use.
       */
      private void maybeForceBuilderInitialization() {
        if (AddTableIndexStateData.alwaysUseFieldBuilders) {
          getTableNameFieldBuilder();
          getUserInfoFieldBuilder();
          getTableIndicesFieldBuilder();
          getOriginalTableSchemaFieldBuilder();
          getModifiedTableSchemaFieldBuilder();
          getIndexTableAddedFieldBuilder();
        }
      }

      @Override
      public Builder clear() {
        super.clear();
        bitField0_ = 0;
        tableName_ = null;
        // Disposing detaches the field builder from this builder, so its later changes no longer
        // reach here.
        if (tableNameBuilder_ != null) {
          tableNameBuilder_.dispose();
          tableNameBuilder_ = null;
        }
        userInfo_ = null;
        if (userInfoBuilder_ != null) {
          userInfoBuilder_.dispose();
          userInfoBuilder_ = null;
        }
        withoutData_ = false;
        tableIndices_ = null;
        if (tableIndicesBuilder_ != null) {
          tableIndicesBuilder_.dispose();
          tableIndicesBuilder_ = null;
        }
        addCoprocessor_ = false;
        isEmptyTable_ = false;
        originalTableSchema_ = null;
        if (originalTableSchemaBuilder_ != null) {
          originalTableSchemaBuilder_.dispose();
          originalTableSchemaBuilder_ = null;
        }
        modifiedTableSchema_ = null;
        if (modifiedTableSchemaBuilder_ != null) {
          modifiedTableSchemaBuilder_.dispose();
          modifiedTableSchemaBuilder_ = null;
        }
        indexMetadataAdded_ = AddTableIndexStateData.emptyList(ByteString.class);
        // An existing repeated field builder is cleared rather than dropped, so it can be reused.
        if (indexTableAddedBuilder_ == null) {
          indexTableAdded_ = Collections.emptyList();
        } else {
          indexTableAdded_ = null;
          indexTableAddedBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000200);
        indexAdded_ = LazyStringArrayList.emptyList();
        return this;
      }

      @Override
      public Descriptors.Descriptor getDescriptorForType() {
        return HIndexProtos.internal_static_hbase_pb_AddTableIndexStateData_descriptor;
      }

      @Override
      public AddTableIndexStateData getDefaultInstanceForType() {
        return AddTableIndexStateData.getDefaultInstance();
      }

      @Override
      public AddTableIndexStateData build() {
        AddTableIndexStateData result = buildPartial();
        // Only build enforces the required fields. buildPartial returns a message even when some
        // are missing.
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public AddTableIndexStateData buildPartial() {
        AddTableIndexStateData result = new AddTableIndexStateData(this);
        buildPartialRepeatedFields(result);
        // When no bit is set, the message keeps all its default values. Bit 0x200 has already been
        // cleared above, so it never triggers this step on its own.
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      /**
       * Bit 0x00000200 means the builder holds its own mutable indexTableAdded_ list. Wrapping the
       * list as unmodifiable and clearing the bit lets the message and the builder share it. The
       * builder then treats the list as not its own, so it cannot change it under the built
       * message.
       */
      private void buildPartialRepeatedFields(AddTableIndexStateData result) {
        if (indexTableAddedBuilder_ == null) {
          if (((bitField0_ & 0x00000200) != 0)) {
            indexTableAdded_ = Collections.unmodifiableList(indexTableAdded_);
            bitField0_ = (bitField0_ & ~0x00000200);
          }
          result.indexTableAdded_ = indexTableAdded_;
        } else {
          result.indexTableAdded_ = indexTableAddedBuilder_.build();
        }
      }

      private void buildPartial0(AddTableIndexStateData result) {
        // Only the singular fields' bits are copied into the message's presence bits. The list
        // bits 0x100 and 0x400 only decide whether a list is handed over. If a list bit is clear,
        // the message keeps its default empty list.
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.tableName_ = tableNameBuilder_ == null
              ? tableName_
              : tableNameBuilder_.build();
          to_bitField0_ |= 0x00000001;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          result.userInfo_ = userInfoBuilder_ == null
              ? userInfo_
              : userInfoBuilder_.build();
          to_bitField0_ |= 0x00000002;
        }
        if (((from_bitField0_ & 0x00000004) != 0)) {
          result.withoutData_ = withoutData_;
          to_bitField0_ |= 0x00000004;
        }
        if (((from_bitField0_ & 0x00000008) != 0)) {
          result.tableIndices_ = tableIndicesBuilder_ == null
              ? tableIndices_
              : tableIndicesBuilder_.build();
          to_bitField0_ |= 0x00000008;
        }
        if (((from_bitField0_ & 0x00000010) != 0)) {
          result.addCoprocessor_ = addCoprocessor_;
          to_bitField0_ |= 0x00000010;
        }
        if (((from_bitField0_ & 0x00000020) != 0)) {
          result.isEmptyTable_ = isEmptyTable_;
          to_bitField0_ |= 0x00000020;
        }
        if (((from_bitField0_ & 0x00000040) != 0)) {
          result.originalTableSchema_ = originalTableSchemaBuilder_ == null
              ? originalTableSchema_
              : originalTableSchemaBuilder_.build();
          to_bitField0_ |= 0x00000040;
        }
        if (((from_bitField0_ & 0x00000080) != 0)) {
          result.modifiedTableSchema_ = modifiedTableSchemaBuilder_ == null
              ? modifiedTableSchema_
              : modifiedTableSchemaBuilder_.build();
          to_bitField0_ |= 0x00000080;
        }
        if (((from_bitField0_ & 0x00000100) != 0)) {
          // The list is frozen before the message takes it, so later builder edits through this
          // same reference cannot alter the built message.
          indexMetadataAdded_.makeImmutable();
          result.indexMetadataAdded_ = indexMetadataAdded_;
        }
        if (((from_bitField0_ & 0x00000400) != 0)) {
          indexAdded_.makeImmutable();
          result.indexAdded_ = indexAdded_;
        }
        // This ORs rather than assigns, so presence bits already on the result are kept.
        result.bitField0_ |= to_bitField0_;
      }

      @Override
      public Builder mergeFrom(Message other) {
        if (other instanceof AddTableIndexStateData) {
          return mergeFrom((AddTableIndexStateData) other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(AddTableIndexStateData other) {
        // Merging the default instance changes nothing, so it returns early without calling
        // onChanged.
        if (other == AddTableIndexStateData.getDefaultInstance()) return this;
        if (other.hasTableName()) {
          mergeTableName(other.getTableName());
        }
        if (other.hasUserInfo()) {
          mergeUserInfo(other.getUserInfo());
        }
        if (other.hasWithoutData()) {
          setWithoutData(other.getWithoutData());
        }
        if (other.hasTableIndices()) {
          mergeTableIndices(other.getTableIndices());
        }
        if (other.hasAddCoprocessor()) {
          setAddCoprocessor(other.getAddCoprocessor());
        }
        if (other.hasIsEmptyTable()) {
          setIsEmptyTable(other.getIsEmptyTable());
        }
        if (other.hasOriginalTableSchema()) {
          mergeOriginalTableSchema(other.getOriginalTableSchema());
        }
        if (other.hasModifiedTableSchema()) {
          mergeModifiedTableSchema(other.getModifiedTableSchema());
        }
        // Repeated fields are appended, never replaced. Merging two messages with one entry each
        // gives two entries.
        if (!other.indexMetadataAdded_.isEmpty()) {
          if (indexMetadataAdded_.isEmpty()) {
            // The other message's list is adopted as is, not copied. It is frozen so this builder
            // never edits another message's list in place.
            indexMetadataAdded_ = other.indexMetadataAdded_;
            indexMetadataAdded_.makeImmutable();
            bitField0_ |= 0x00000100;
          } else {
            ensureIndexMetadataAddedIsMutable();
            indexMetadataAdded_.addAll(other.indexMetadataAdded_);
          }
          onChanged();
        }
        if (indexTableAddedBuilder_ == null) {
          if (!other.indexTableAdded_.isEmpty()) {
            if (indexTableAdded_.isEmpty()) {
              // The other message's list is shared, and bit 0x200 is cleared to mark it as not
              // owned. Any later add must go through ensureIndexTableAddedIsMutable first.
              indexTableAdded_ = other.indexTableAdded_;
              bitField0_ = (bitField0_ & ~0x00000200);
            } else {
              ensureIndexTableAddedIsMutable();
              indexTableAdded_.addAll(other.indexTableAdded_);
            }
            onChanged();
          }
        } else {
          if (!other.indexTableAdded_.isEmpty()) {
            // An empty field builder is dropped so the other message's list can be shared cheaply.
            // The field builder is recreated only when alwaysUseFieldBuilders demands one.
            if (indexTableAddedBuilder_.isEmpty()) {
              indexTableAddedBuilder_.dispose();
              indexTableAddedBuilder_ = null;
              indexTableAdded_ = other.indexTableAdded_;
              bitField0_ = (bitField0_ & ~0x00000200);
              indexTableAddedBuilder_ =
                AddTableIndexStateData.alwaysUseFieldBuilders ?
                   getIndexTableAddedFieldBuilder() : null;
            } else {
              indexTableAddedBuilder_.addAllMessages(other.indexTableAdded_);
            }
          }
        }
        if (!other.indexAdded_.isEmpty()) {
          if (indexAdded_.isEmpty()) {
            indexAdded_ = other.indexAdded_;
            bitField0_ |= 0x00000400;
          } else {
            ensureIndexAddedIsMutable();
            indexAdded_.addAll(other.indexAdded_);
          }
          onChanged();
        }
        // Unknown fields from the other message are carried over as well.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      /**
       * There are six required fields: tableName, userInfo, withoutData, tableIndices,
       * addCoprocessor and isEmptyTable. Nested messages must also be initialized. The two schemas
       * are checked only when present, and every indexTableAdded entry is checked.
       */
      @Override
      public final boolean isInitialized() {
        if (!hasTableName()) {
          return false;
        }
        if (!hasUserInfo()) {
          return false;
        }
        if (!hasWithoutData()) {
          return false;
        }
        if (!hasTableIndices()) {
          return false;
        }
        if (!hasAddCoprocessor()) {
          return false;
        }
        if (!hasIsEmptyTable()) {
          return false;
        }
        if (!getTableName().isInitialized()) {
          return false;
        }
        if (!getUserInfo().isInitialized()) {
          return false;
        }
        if (!getTableIndices().isInitialized()) {
          return false;
        }
        if (hasOriginalTableSchema()) {
          if (!getOriginalTableSchema().isInitialized()) {
            return false;
          }
        }
        if (hasModifiedTableSchema()) {
          if (!getModifiedTableSchema().isInitialized()) {
            return false;
          }
        }
        for (int i = 0; i < getIndexTableAddedCount(); i++) {
          if (!getIndexTableAdded(i).isInitialized()) {
            return false;
          }
        }
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        // A null registry is rejected up front rather than partway through the input.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            // each tag is (field number << 3) | wire type
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 10: {
                // Reading into the field builder merges into any value already there. A repeated
                // occurrence of field 1 is combined with the earlier one rather than replacing it.
                input.readMessage(getTableNameFieldBuilder().getBuilder(), extensionRegistry);
                bitField0_ |= 0x00000001;
                break;
              }
              case 18: {
                input.readMessage(getUserInfoFieldBuilder().getBuilder(), extensionRegistry);
                bitField0_ |= 0x00000002;
                break;
              }
              case 24: {
                // For scalar fields, the last occurrence in the input wins.
                withoutData_ = input.readBool();
                bitField0_ |= 0x00000004;
                break;
              }
              case 34: {
                input.readMessage(getTableIndicesFieldBuilder().getBuilder(), extensionRegistry);
                bitField0_ |= 0x00000008;
                break;
              }
              case 40: {
                addCoprocessor_ = input.readBool();
                bitField0_ |= 0x00000010;
                break;
              }
              case 48: {
                isEmptyTable_ = input.readBool();
                bitField0_ |= 0x00000020;
                break;
              }
              case 58: {
                input.readMessage(getOriginalTableSchemaFieldBuilder().getBuilder(), extensionRegistry);
                bitField0_ |= 0x00000040;
                break;
              }
              case 66: {
                input.readMessage(getModifiedTableSchemaFieldBuilder().getBuilder(), extensionRegistry);
                bitField0_ |= 0x00000080;
                break;
              }
              case 74: {
                ByteString v = input.readBytes();
                ensureIndexMetadataAddedIsMutable();
                indexMetadataAdded_.add(v);
                break;
              }
              case 82: {
                // Each occurrence of field 10 is parsed as a separate TableName and appended.
                // Order on the wire is kept.
                HBaseProtos.TableName m =
                    input.readMessage(
                        HBaseProtos.TableName.parser(),
                        extensionRegistry);
                if (indexTableAddedBuilder_ == null) {
                  ensureIndexTableAddedIsMutable();
                  indexTableAdded_.add(m);
                } else {
                  indexTableAddedBuilder_.addMessage(m);
                }
                break;
              }
              case 90: {
                ByteString bs = input.readBytes();
                ensureIndexAddedIsMutable();
                indexAdded_.add(bs);
                break;
              }
              default: {
                // A false result, such as for an end-group tag, stops parsing at that point. The
                // fields read so far are kept.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true;
                }
                break;
              }
            }
          }
        } catch (InvalidProtocolBufferException e) {
          // The underlying IOException is rethrown, not the protobuf wrapper, to match the
          // declared throws clause.
          throw e.unwrapIOException();
        } finally {
          // This runs even when parsing fails, so a parent builder is told about the fields
          // already read.
          onChanged();
        }
        return this;
      }

      @Override
      public boolean hasTableName() {
        return ((bitField0_ & 0x00000001) != 0);
      }

      @Override
      public HBaseProtos.TableName getTableName() {
        if (tableNameBuilder_ == null) {
          // An unset table name reads as the TableName default instance, never null. Use
          // hasTableName to tell the two apart.
          return tableName_ == null ? HBaseProtos.TableName.getDefaultInstance() : tableName_;
        } else {
          return tableNameBuilder_.getMessage();
        }
      }
    }
  }
}
