package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated;

import java.io.IOException;

import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos;
import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.AbstractMessageLite;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.AbstractParser;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.CodedInputStream;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistryLite;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Internal;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.LazyStringArrayList;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Parser;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ProtocolStringList;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.RepeatedFieldBuilder;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.RuntimeVersion;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.UninitializedMessageException;

public final class HIndexProtos {
  private static final   Descriptors.Descriptor
    internal_static_hbase_pb_DropTableIndexStateData_descriptor;
  private static final
    GeneratedMessage.FieldAccessorTable
      internal_static_hbase_pb_DropTableIndexStateData_fieldAccessorTable;

  /**
   * Protobuf type {@code hbase.pb.AddTableIndexStateData}
   */
  public static final class AddTableIndexStateData extends
      GeneratedMessage implements
      AddTableIndexStateDataOrBuilder {
    private int bitField0_;

    @SuppressWarnings("serial")
    private Internal.ProtobufList<ByteString> indexMetadataAdded_ =
        emptyList(ByteString.class);

    @SuppressWarnings("serial")
    private java.util.List<org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName> indexTableAdded_;

    @SuppressWarnings("serial")
    private LazyStringArrayList indexAdded_ =
        LazyStringArrayList.emptyList();

    public static AddTableIndexStateData getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static Parser<AddTableIndexStateData> parser() {
      return PARSER;
    }

    @Override
    public Parser<AddTableIndexStateData> getParserForType() {
      return PARSER;
    }

    @Override
    public AddTableIndexStateData getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Builder for AddTableIndexStateData. Its bitField0_ tracks both which fields are set and
     * which lists the builder owns: 0x100 index_metadata_added, 0x200 index_table_added, 0x400
     * index_added.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder> implements
        AddTableIndexStateDataOrBuilder {
      private int bitField0_;

      private Internal.ProtobufList<ByteString> indexMetadataAdded_ =
          AddTableIndexStateData.emptyList(ByteString.class);

      private java.util.List<HBaseProtos.TableName> indexTableAdded_ =
        java.util.Collections.emptyList();
      private RepeatedFieldBuilder<
          HBaseProtos.TableName, HBaseProtos.TableName.Builder, HBaseProtos.TableNameOrBuilder>
          indexTableAddedBuilder_;

      private LazyStringArrayList indexAdded_ =
          LazyStringArrayList.emptyList();

      public Builder setIndexMetadataAdded(
          int index, ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        ensureIndexMetadataAddedIsMutable();
        indexMetadataAdded_.set(index, value);
        // Bit 0x100 marks index_metadata_added as populated. It is set only after the write
        // succeeds, so a rejected null leaves the builder unchanged.
        bitField0_ |= 0x00000100;
        onChanged();
        return this;
      }
      public Builder addIndexMetadataAdded(ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        ensureIndexMetadataAddedIsMutable();
        indexMetadataAdded_.add(value);
        bitField0_ |= 0x00000100;
        onChanged();
        return this;
      }
      /**
       * The protobuf addAll helper throws NullPointerException on a null element.
       */
      public Builder addAllIndexMetadataAdded(
          Iterable<? extends ByteString> values) {
        ensureIndexMetadataAddedIsMutable();
        AbstractMessageLite.Builder.addAll(
            values, indexMetadataAdded_);
        bitField0_ |= 0x00000100;
        onChanged();
        return this;
      }
      /**
       * Restores the shared empty list and clears bit 0x100, so the next write starts from a fresh
       * copy.
       */
      public Builder clearIndexMetadataAdded() {
        indexMetadataAdded_ = AddTableIndexStateData.emptyList(ByteString.class);
        bitField0_ = (bitField0_ & ~0x00000100);
        onChanged();
        return this;
      }
      /**
       * Bit 0x200 records that indexTableAdded_ is a private ArrayList owned by this builder.
       * Until it is set, the list may be a shared immutable one (an empty list or another
       * message's list), so it is copied before the first write.
       */
      private void ensureIndexTableAddedIsMutable() {
        if (!((bitField0_ & 0x00000200) != 0)) {
          indexTableAdded_ = new java.util.ArrayList<HBaseProtos.TableName>(indexTableAdded_);
          bitField0_ |= 0x00000200;
         }
      }

      /**
       * In list mode the caller gets a read-only view, so edits must go through the add, set and
       * remove methods.
       */
      public java.util.List<HBaseProtos.TableName> getIndexTableAddedList() {
        if (indexTableAddedBuilder_ == null) {
          return java.util.Collections.unmodifiableList(indexTableAdded_);
        } else {
          return indexTableAddedBuilder_.getMessageList();
        }
      }
      public int getIndexTableAddedCount() {
        if (indexTableAddedBuilder_ == null) {
          return indexTableAdded_.size();
        } else {
          return indexTableAddedBuilder_.getCount();
        }
      }
      public HBaseProtos.TableName getIndexTableAdded(int index) {
        if (indexTableAddedBuilder_ == null) {
          return indexTableAdded_.get(index);
        } else {
          return indexTableAddedBuilder_.getMessage(index);
        }
      }
      public Builder setIndexTableAdded(
          int index, HBaseProtos.TableName value) {
        if (indexTableAddedBuilder_ == null) {
          // The null check runs before ensureIndexTableAddedIsMutable, so a rejected value leaves
          // the list and its ownership bit untouched.
          if (value == null) {
            throw new NullPointerException();
          }
          ensureIndexTableAddedIsMutable();
          indexTableAdded_.set(index, value);
          onChanged();
        } else {
          indexTableAddedBuilder_.setMessage(index, value);
        }
        return this;
      }
      public Builder setIndexTableAdded(
          int index, HBaseProtos.TableName.Builder builderForValue) {
        // Stores a snapshot made by build(). Later changes to builderForValue are not seen here,
        // and build() throws if required TableName fields are unset.
        if (indexTableAddedBuilder_ == null) {
          ensureIndexTableAddedIsMutable();
          indexTableAdded_.set(index, builderForValue.build());
          onChanged();
        } else {
          indexTableAddedBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      public Builder addIndexTableAdded(HBaseProtos.TableName value) {
        if (indexTableAddedBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureIndexTableAddedIsMutable();
          indexTableAdded_.add(value);
          onChanged();
        } else {
          indexTableAddedBuilder_.addMessage(value);
        }
        return this;
      }
      public Builder addIndexTableAdded(
          int index, HBaseProtos.TableName value) {
        if (indexTableAddedBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureIndexTableAddedIsMutable();
          indexTableAdded_.add(index, value);
          onChanged();
        } else {
          indexTableAddedBuilder_.addMessage(index, value);
        }
        return this;
      }
      public Builder addIndexTableAdded(
          HBaseProtos.TableName.Builder builderForValue) {
        if (indexTableAddedBuilder_ == null) {
          ensureIndexTableAddedIsMutable();
          indexTableAdded_.add(builderForValue.build());
          onChanged();
        } else {
          indexTableAddedBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      public Builder addIndexTableAdded(
          int index, HBaseProtos.TableName.Builder builderForValue) {
        if (indexTableAddedBuilder_ == null) {
          ensureIndexTableAddedIsMutable();
          indexTableAdded_.add(index, builderForValue.build());
          onChanged();
        } else {
          indexTableAddedBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      public Builder addAllIndexTableAdded(
          Iterable<? extends HBaseProtos.TableName> values) {
        if (indexTableAddedBuilder_ == null) {
          ensureIndexTableAddedIsMutable();
          AbstractMessageLite.Builder.addAll(
              values, indexTableAdded_);
          onChanged();
        } else {
          indexTableAddedBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * In list mode the ownership bit is cleared along with the list. In builder mode the nested
       * builder clears its own state and the bit is left as is.
       */
      public Builder clearIndexTableAdded() {
        if (indexTableAddedBuilder_ == null) {
          indexTableAdded_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000200);
          onChanged();
        } else {
          indexTableAddedBuilder_.clear();
        }
        return this;
      }
      public Builder removeIndexTableAdded(int index) {
        if (indexTableAddedBuilder_ == null) {
          ensureIndexTableAddedIsMutable();
          indexTableAdded_.remove(index);
          onChanged();
        } else {
          indexTableAddedBuilder_.remove(index);
        }
        return this;
      }
      /**
       * Calling this permanently moves the field into nested-builder mode for this builder.
       */
      public HBaseProtos.TableName.Builder getIndexTableAddedBuilder(
          int index) {
        return getIndexTableAddedFieldBuilder().getBuilder(index);
      }
      /**
       * Returns the stored message in list mode, or a live builder view in builder mode.
       */
      public HBaseProtos.TableNameOrBuilder getIndexTableAddedOrBuilder(
          int index) {
        if (indexTableAddedBuilder_ == null) {
          return indexTableAdded_.get(index);
        } else {
          return indexTableAddedBuilder_.getMessageOrBuilder(index);
        }
      }
      public java.util.List<? extends HBaseProtos.TableNameOrBuilder>
           getIndexTableAddedOrBuilderList() {
        if (indexTableAddedBuilder_ != null) {
          return indexTableAddedBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(indexTableAdded_);
        }
      }
      /**
       * Appends a default TableName and returns its builder. Edits to it change the element in
       * place.
       */
      public HBaseProtos.TableName.Builder addIndexTableAddedBuilder() {
        return getIndexTableAddedFieldBuilder().addBuilder(
            HBaseProtos.TableName.getDefaultInstance());
      }
      public HBaseProtos.TableName.Builder addIndexTableAddedBuilder(
          int index) {
        return getIndexTableAddedFieldBuilder().addBuilder(
            index, HBaseProtos.TableName.getDefaultInstance());
      }
      public java.util.List<HBaseProtos.TableName.Builder>
           getIndexTableAddedBuilderList() {
        return getIndexTableAddedFieldBuilder().getBuilderList();
      }
      private RepeatedFieldBuilder<
          HBaseProtos.TableName, HBaseProtos.TableName.Builder, HBaseProtos.TableNameOrBuilder>
          getIndexTableAddedFieldBuilder() {
        if (indexTableAddedBuilder_ == null) {
          // Switches the builder to nested-builder mode for index_table_added. The plain list goes
          // to RepeatedFieldBuilder along with whether the builder already owns it (bit 0x200), so
          // an unowned shared list is copied rather than edited.
          indexTableAddedBuilder_ = new RepeatedFieldBuilder<
              HBaseProtos.TableName, HBaseProtos.TableName.Builder, HBaseProtos.TableNameOrBuilder>(
                  indexTableAdded_,
                  ((bitField0_ & 0x00000200) != 0),
                  getParentForChildren(),
                  isClean());
          // From here on indexTableAddedBuilder_ is the only holder of the elements. Every
          // accessor checks it first, because indexTableAdded_ is now null.
          indexTableAdded_ = null;
        }
        return indexTableAddedBuilder_;
      }

      // Replaces the shared immutable list with a modifiable copy before writing.
      private void ensureIndexAddedIsMutable() {
        if (!indexAdded_.isModifiable()) {
          indexAdded_ = new LazyStringArrayList(indexAdded_);
        }
        bitField0_ |= 0x00000400;
      }
      public ProtocolStringList
          getIndexAddedList() {
        // Freezes the list before handing it out, so the caller never sees later builder edits.
        // The next write then finds it unmodifiable and copies it in ensureIndexAddedIsMutable.
        indexAdded_.makeImmutable();
        return indexAdded_;
      }
      public int getIndexAddedCount() {
        return indexAdded_.size();
      }
      public String getIndexAdded(int index) {
        return indexAdded_.get(index);
      }
      public ByteString
          getIndexAddedBytes(int index) {
        return indexAdded_.getByteString(index);
      }
      public Builder setIndexAdded(
          int index, String value) {
        if (value == null) { throw new NullPointerException(); }
        ensureIndexAddedIsMutable();
        indexAdded_.set(index, value);
        bitField0_ |= 0x00000400;
        onChanged();
        return this;
      }
      public Builder addIndexAdded(
          String value) {
        if (value == null) { throw new NullPointerException(); }
        ensureIndexAddedIsMutable();
        indexAdded_.add(value);
        bitField0_ |= 0x00000400;
        onChanged();
        return this;
      }
      /**
       * Marks the field populated even when values is empty.
       */
      public Builder addAllIndexAdded(
          Iterable<String> values) {
        ensureIndexAddedIsMutable();
        AbstractMessageLite.Builder.addAll(
            values, indexAdded_);
        bitField0_ |= 0x00000400;
        onChanged();
        return this;
      }
      public Builder clearIndexAdded() {
        indexAdded_ = LazyStringArrayList.emptyList();
        bitField0_ = (bitField0_ & ~0x00000400);
        onChanged();
        return this;
      }
      /**
       * Stores the raw bytes without converting them. LazyStringArrayList decodes to String only
       * when the element is read as text.
       */
      public Builder addIndexAddedBytes(
          ByteString value) {
        if (value == null) { throw new NullPointerException(); }
        ensureIndexAddedIsMutable();
        indexAdded_.add(value);
        bitField0_ |= 0x00000400;
        onChanged();
        return this;
      }
    }

    private static final AddTableIndexStateData DEFAULT_INSTANCE;

    private static final Parser<AddTableIndexStateData>
        PARSER;

  }

  /**
   * Protobuf type {@code hbase.pb.DropTableIndexStateData}
   */
  public static final class DropTableIndexStateData extends
      GeneratedMessage implements
      DropTableIndexStateDataOrBuilder {
    @java.io.Serial
    private static final long serialVersionUID = 0L;
    static {
      // Fails class initialization when the protobuf runtime on the classpath is not compatible
      // with the generated-code version given here.
      RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 27,
        /* patch= */ 3,
        /* suffix= */ "",
        DropTableIndexStateData.class.getName());
    }
    // Use DropTableIndexStateData.newBuilder() to construct.
    private DropTableIndexStateData(GeneratedMessage.Builder<?> builder) {
      super(builder);
    }
    /**
     * Used only for the default instance. It starts both repeated fields as empty lists, so their
     * getters never return null.
     */
    private DropTableIndexStateData() {
      indexName_ = emptyList(ByteString.class);
      indexSpecs_ = java.util.Collections.emptyList();
    }

    public static final Descriptors.Descriptor
        getDescriptor() {
      return HIndexProtos.internal_static_hbase_pb_DropTableIndexStateData_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return HIndexProtos.internal_static_hbase_pb_DropTableIndexStateData_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              DropTableIndexStateData.class, DropTableIndexStateData.Builder.class);
    }

    private int bitField0_;
    /**
     * Field numbers are the wire tags and must match the .proto definition. Changing one breaks
     * reading already-stored data.
     */
    public static final int TABLE_NAME_FIELD_NUMBER = 1;
    private org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName tableName_;
    /**
     * <code>required .hbase.pb.TableName table_name = 1;</code>
     * @return Whether the tableName field is set.
     */
    @Override
    public boolean hasTableName() {
      // Presence bits in this message: 0x01 table_name, 0x02 user_info, 0x04
      // unmodified_table_desc, 0x08 modified_table_desc, 0x10 all_index_dropped. The repeated
      // fields have no presence bit; an empty list means absent.
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>required .hbase.pb.TableName table_name = 1;</code>
     * @return The tableName.
     */
    @Override
    public HBaseProtos.TableName getTableName() {
      // Never returns null. An unset field yields the TableName default instance, so use
      // hasTableName to tell unset from empty.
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
      // Never returns null. An unset field yields the UserInformation default instance.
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
    public java.util.List<ByteString>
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
    @Override
    public ByteString getIndexName(int index) {
      return indexName_.get(index);
    }

    public static final int INDEX_SPECS_FIELD_NUMBER = 4;
    @SuppressWarnings("serial")
    private java.util.List<HIndexSpecification> indexSpecs_;
    /**
     * <pre>
     *&lt; can be more than one index to be dropped from a table
     * </pre>
     *
     * <code>repeated .hbase.pb.HIndexSpecification index_specs = 4;</code>
     */
    @Override
    public java.util.List<HIndexSpecification> getIndexSpecsList() {
      // Returns the message's own list. It is not copied, which relies on built messages never
      // changing.
      return indexSpecs_;
    }
    /**
     * <pre>
     *&lt; can be more than one index to be dropped from a table
     * </pre>
     *
     * <code>repeated .hbase.pb.HIndexSpecification index_specs = 4;</code>
     */
    @Override
    public java.util.List<? extends HIndexSpecificationOrBuilder>
        getIndexSpecsOrBuilderList() {
      return indexSpecs_;
    }
    /**
     * <pre>
     *&lt; can be more than one index to be dropped from a table
     * </pre>
     *
     * <code>repeated .hbase.pb.HIndexSpecification index_specs = 4;</code>
     */
    @Override
    public int getIndexSpecsCount() {
      return indexSpecs_.size();
    }
    /**
     * <pre>
     *&lt; can be more than one index to be dropped from a table
     * </pre>
     *
     * <code>repeated .hbase.pb.HIndexSpecification index_specs = 4;</code>
     */
    @Override
    public HIndexSpecification getIndexSpecs(int index) {
      return indexSpecs_.get(index);
    }
    /**
     * <pre>
     *&lt; can be more than one index to be dropped from a table
     * </pre>
     *
     * <code>repeated .hbase.pb.HIndexSpecification index_specs = 4;</code>
     */
    @Override
    public HIndexSpecificationOrBuilder getIndexSpecsOrBuilder(
        int index) {
      return indexSpecs_.get(index);
    }

    public static final int UNMODIFIED_TABLE_DESC_FIELD_NUMBER = 5;
    private org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema unmodifiedTableDesc_;
    /**
     * <code>optional .hbase.pb.TableSchema unmodified_table_desc = 5;</code>
     * @return Whether the unmodifiedTableDesc field is set.
     */
    @Override
    public boolean hasUnmodifiedTableDesc() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional .hbase.pb.TableSchema unmodified_table_desc = 5;</code>
     * @return The unmodifiedTableDesc.
     */
    @Override
    public HBaseProtos.TableSchema getUnmodifiedTableDesc() {
      // An unset descriptor yields the TableSchema default instance, not null.
      return unmodifiedTableDesc_ == null ? HBaseProtos.TableSchema.getDefaultInstance() : unmodifiedTableDesc_;
    }
    /**
     * <code>optional .hbase.pb.TableSchema unmodified_table_desc = 5;</code>
     */
    @Override
    public HBaseProtos.TableSchemaOrBuilder getUnmodifiedTableDescOrBuilder() {
      return unmodifiedTableDesc_ == null ? HBaseProtos.TableSchema.getDefaultInstance() : unmodifiedTableDesc_;
    }

    public static final int MODIFIED_TABLE_DESC_FIELD_NUMBER = 6;
    private org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema modifiedTableDesc_;
    /**
     * <code>optional .hbase.pb.TableSchema modified_table_desc = 6;</code>
     * @return Whether the modifiedTableDesc field is set.
     */
    @Override
    public boolean hasModifiedTableDesc() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>optional .hbase.pb.TableSchema modified_table_desc = 6;</code>
     * @return The modifiedTableDesc.
     */
    @Override
    public HBaseProtos.TableSchema getModifiedTableDesc() {
      return modifiedTableDesc_ == null ? HBaseProtos.TableSchema.getDefaultInstance() : modifiedTableDesc_;
    }
    /**
     * <code>optional .hbase.pb.TableSchema modified_table_desc = 6;</code>
     */
    @Override
    public HBaseProtos.TableSchemaOrBuilder getModifiedTableDescOrBuilder() {
      return modifiedTableDesc_ == null ? HBaseProtos.TableSchema.getDefaultInstance() : modifiedTableDesc_;
    }

    public static final int ALL_INDEX_DROPPED_FIELD_NUMBER = 7;
    /**
     * Reads as false both when unset and when explicitly false. Only hasAllIndexDropped
     * distinguishes the two.
     */
    private boolean allIndexDropped_ = false;
    /**
     * <code>optional bool all_index_dropped = 7 [default = false];</code>
     * @return Whether the allIndexDropped field is set.
     */
    @Override
    public boolean hasAllIndexDropped() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>optional bool all_index_dropped = 7 [default = false];</code>
     * @return The allIndexDropped.
     */
    @Override
    public boolean getAllIndexDropped() {
      return allIndexDropped_;
    }

    /**
     * -1 means not yet computed, 0 means missing required data, 1 means complete. The cached
     * answer stays valid because a built message's fields do not change.
     */
    private byte memoizedIsInitialized = -1;

    private static final DropTableIndexStateData DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new DropTableIndexStateData();
    }

    private static final Parser<DropTableIndexStateData>
        PARSER = new AbstractParser<DropTableIndexStateData>() {
      @Override
      public DropTableIndexStateData parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        // Returns through buildPartial, so missing required fields are not reported here. Only
        // malformed input fails.
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // Each failure is rethrown as InvalidProtocolBufferException carrying whatever was
          // parsed so far, so callers can inspect the partial message.
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (UninitializedMessageException e) {
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (IOException e) {
          throw new InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    /**
     * Only table_name and user_info are required at this level. Nested messages are checked in
     * turn, the two table descriptors only when present, and index_name bytes have nothing to
     * check.
     */
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      if (!hasTableName()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasUserInfo()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!getTableName().isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!getUserInfo().isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
      // Every index spec must itself be initialized. An empty list passes.
      for (int i = 0; i < getIndexSpecsCount(); i++) {
        if (!getIndexSpecs(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      if (hasUnmodifiedTableDesc()) {
        if (!getUnmodifiedTableDesc().isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      if (hasModifiedTableDesc()) {
        if (!getModifiedTableDesc().isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      memoizedIsInitialized = 1;
      return true;
    }

  }

}
