package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated;
import java.util.List;

import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos;
import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Internal;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.MessageOrBuilder;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder;

public final class HIndexProtos {

  /**
   * Read view over a repeated list of index specifications, shared by the TableIndices message and
   * its builder.
   */
  public interface TableIndicesOrBuilder extends
      MessageOrBuilder {

    java.util.List<HIndexSpecification>
        getIndicesList();

    /**
     * Index must lie in 0 to getIndicesCount() minus 1.
     */
    HIndexSpecification getIndices(int index);

    int getIndicesCount();

    java.util.List<? extends HIndexSpecificationOrBuilder>
        getIndicesOrBuilderList();

    HIndexSpecificationOrBuilder getIndicesOrBuilder(
        int index);
  }

  /**
   * Immutable message that holds the saved state for adding a table index. Message fields that are
   * never set read as their default instances, booleans read as false, and indexMetadataAdded as
   * an empty list.
   */
  public static final class AddTableIndexStateData extends
      GeneratedMessage implements
      AddTableIndexStateDataOrBuilder {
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
     * Starts as the shared immutable empty list, so an instance never holds a null list.
     */
    private Internal.ProtobufList<ByteString> indexMetadataAdded_ =
        emptyList(ByteString.class);

      /**
       * Mutable builder. Each message field is kept either as a plain value or, once a nested
       * builder has been requested, inside a SingleFieldBuilder, never both at once.
       */
      public static final class Builder extends
          GeneratedMessage.Builder<Builder> implements
          AddTableIndexStateDataOrBuilder {
      /**
       * Presence bits: 0x1 tableName, 0x2 userInfo, 0x4 withoutData, 0x8 tableIndices, 0x10
       * addCoprocessor, 0x20 isEmptyTable, 0x40 originalTableSchema, 0x80 modifiedTableSchema,
       * 0x100 indexMetadataAdded list owned. Example: setTableName then setWithoutData(false)
       * gives 0x1 | 0x4 = 0x5.
       */
      private int bitField0_;

      private HBaseProtos.TableName tableName_;
      private SingleFieldBuilder<HBaseProtos.TableName, HBaseProtos.TableName.Builder, HBaseProtos.TableNameOrBuilder> tableNameBuilder_;

      public Builder setTableName(org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName value) {
        if (tableNameBuilder_ == null) {
          // Null is rejected only on the plain path; with a field builder the value is handed to
          // setMessage unchanged.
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

      public Builder setTableName(
          org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName.Builder builderForValue) {
        if (tableNameBuilder_ == null) {
          // The builder is built immediately, so later edits to builderForValue do not reach this
          // field.
          tableName_ = builderForValue.build();
        } else {
          tableNameBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }

      public Builder mergeTableName(org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName value) {
        if (tableNameBuilder_ == null) {
          // Merge field by field only when a real value is already held: the presence bit is set,
          // the field is non-null and it is not the shared default instance (compared by
          // identity). Otherwise the incoming message simply replaces the field. If value is null
          // and nothing is held, the field stays null and unset.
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
        // In the field-builder path tableName_ is always null, so this block is skipped there.
        // That is consistent because the builder only exists after getTableNameBuilder, which has
        // already set bit 0x1.
        if (tableName_ != null) {
          bitField0_ |= 0x00000001;
          onChanged();
        }
        return this;
      }

      public Builder clearTableName() {
        // Disposing and dropping the field builder returns the field to plain storage. A later
        // getTableNameBuilder then starts from the default instance, not the old value.
        bitField0_ = (bitField0_ & ~0x00000001);
        tableName_ = null;
        if (tableNameBuilder_ != null) {
          tableNameBuilder_.dispose();
          tableNameBuilder_ = null;
        }
        onChanged();
        return this;
      }

      public org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName.Builder getTableNameBuilder() {
        // Asking for a nested builder marks the field present even if the caller never changes it.
        // A later build then carries an explicit default TableName rather than an unset one.
        bitField0_ |= 0x00000001;
        onChanged();
        return (org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName.Builder) getTableNameFieldBuilder().getBuilder();
      }

      @java.lang.Override
      public org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableNameOrBuilder getTableNameOrBuilder() {
        // Never returns null: an unset field yields the default instance, and once a field builder
        // exists its live view is returned.
        if (tableNameBuilder_ != null) {
          return tableNameBuilder_.getMessageOrBuilder();
        } else {
          return tableName_ == null ?
              org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName.getDefaultInstance() : tableName_;
        }
      }

      private org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder<
          org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName, org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName.Builder, org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableNameOrBuilder> 
          getTableNameFieldBuilder() {
        if (tableNameBuilder_ == null) {
          tableNameBuilder_ = new org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder<
              org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName, org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableName.Builder, org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableNameOrBuilder>(
                  getTableName(),
                  getParentForChildren(),
                  isClean());
          // The field builder now owns the value, seeded from getTableName() just above, so the
          // plain field is nulled. From here on every getter must read through tableNameBuilder_
          // first, or it would return a stale copy.
          tableName_ = null;
        }
        return tableNameBuilder_;
      }

      private RPCProtos.UserInformation userInfo_;
      private SingleFieldBuilder<RPCProtos.UserInformation, RPCProtos.UserInformation.Builder, RPCProtos.UserInformationOrBuilder> userInfoBuilder_;
      @java.lang.Override
      public boolean hasUserInfo() {
        return ((bitField0_ & 0x00000002) != 0);
      }

      /**
       * Reads through the field builder when one exists, since userInfo_ is null then; otherwise
       * falls back to the default instance when unset.
       */
      @java.lang.Override
      public org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos.UserInformation getUserInfo() {
        if (userInfoBuilder_ == null) {
          return userInfo_ == null ? org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos.UserInformation.getDefaultInstance() : userInfo_;
        } else {
          return userInfoBuilder_.getMessage();
        }
      }

      public Builder setUserInfo(org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos.UserInformation value) {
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

      public Builder setUserInfo(
          org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos.UserInformation.Builder builderForValue) {
        if (userInfoBuilder_ == null) {
          userInfo_ = builderForValue.build();
        } else {
          userInfoBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }

      /**
       * Same rules as mergeTableName, with bit 0x2. A default or unset userInfo is replaced
       * outright, not merged into.
       */
      public Builder mergeUserInfo(org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos.UserInformation value) {
        if (userInfoBuilder_ == null) {
          if (((bitField0_ & 0x00000002) != 0) &&
            userInfo_ != null &&
            userInfo_ != org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos.UserInformation.getDefaultInstance()) {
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

      public org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos.UserInformation.Builder getUserInfoBuilder() {
        // Marks userInfo present as a side effect, even if the returned builder is never changed.
        bitField0_ |= 0x00000002;
        onChanged();
        return (org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos.UserInformation.Builder) getUserInfoFieldBuilder().getBuilder();
      }

      @java.lang.Override
      public org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos.UserInformationOrBuilder getUserInfoOrBuilder() {
        if (userInfoBuilder_ != null) {
          return userInfoBuilder_.getMessageOrBuilder();
        } else {
          return userInfo_ == null ?
              org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos.UserInformation.getDefaultInstance() : userInfo_;
        }
      }

      private org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder<
          org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos.UserInformation, org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos.UserInformation.Builder, org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos.UserInformationOrBuilder> 
          getUserInfoFieldBuilder() {
        if (userInfoBuilder_ == null) {
          userInfoBuilder_ = new org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder<
              org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos.UserInformation, org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos.UserInformation.Builder, org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos.UserInformationOrBuilder>(
                  getUserInfo(),
                  getParentForChildren(),
                  isClean());
          // After this, userInfo_ stays null while userInfoBuilder_ exists; getUserInfo and
          // getUserInfoOrBuilder read through the builder.
          userInfo_ = null;
        }
        return userInfoBuilder_;
      }

      private boolean withoutData_ ;
      @java.lang.Override
      public boolean hasWithoutData() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * @return The withoutData.
       */
      @java.lang.Override
      public boolean getWithoutData() {
        return withoutData_;
      }
      /**
       * Setting false still sets bit 0x4, so hasWithoutData can tell an explicit false from an
       * unset field that also reads false.
       */
      public Builder setWithoutData(boolean value) {
        
        withoutData_ = value;
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }
      /**
       * Clears both the presence bit and the value, so the field reads as unset and false.
       */
      public Builder clearWithoutData() {
        bitField0_ = (bitField0_ & ~0x00000004);
        withoutData_ = false;
        onChanged();
        return this;
      }

      private TableIndices tableIndices_;
      private SingleFieldBuilder<TableIndices, TableIndices.Builder, TableIndicesOrBuilder> tableIndicesBuilder_;
      @java.lang.Override
      public boolean hasTableIndices() {
        return ((bitField0_ & 0x00000008) != 0);
      }

      /**
       * Never null: an unset field reads as TableIndices.getDefaultInstance().
       */
      @java.lang.Override
      public TableIndices getTableIndices() {
        if (tableIndicesBuilder_ == null) {
          return tableIndices_ == null ? TableIndices.getDefaultInstance() : tableIndices_;
        } else {
          return tableIndicesBuilder_.getMessage();
        }
      }

      public Builder setTableIndices(TableIndices value) {
        if (tableIndicesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          tableIndices_ = value;
        } else {
          tableIndicesBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }

      public Builder setTableIndices(TableIndices.Builder builderForValue) {
        if (tableIndicesBuilder_ == null) {
          tableIndices_ = builderForValue.build();
        } else {
          tableIndicesBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }

      /**
       * Same merge rules as the other message fields, with bit 0x8. Merging into an unset field
       * just stores value.
       */
      public Builder mergeTableIndices(TableIndices value) {
        if (tableIndicesBuilder_ == null) {
          if (((bitField0_ & 0x00000008) != 0) &&
            tableIndices_ != null &&
            tableIndices_ != TableIndices.getDefaultInstance()) {
            getTableIndicesBuilder().mergeFrom(value);
          } else {
            tableIndices_ = value;
          }
        } else {
          tableIndicesBuilder_.mergeFrom(value);
        }
        if (tableIndices_ != null) {
          bitField0_ |= 0x00000008;
          onChanged();
        }
        return this;
      }

      public Builder clearTableIndices() {
        bitField0_ = (bitField0_ & ~0x00000008);
        tableIndices_ = null;
        if (tableIndicesBuilder_ != null) {
          tableIndicesBuilder_.dispose();
          tableIndicesBuilder_ = null;
        }
        onChanged();
        return this;
      }

      /**
       * Sets bit 0x8 before the field builder exists, so a fetched but untouched builder still
       * counts as present.
       */
      public TableIndices.Builder getTableIndicesBuilder() {
        bitField0_ |= 0x00000008;
        onChanged();
        return (TableIndices.Builder) getTableIndicesFieldBuilder().getBuilder();
      }

      @java.lang.Override
      public TableIndicesOrBuilder getTableIndicesOrBuilder() {
        if (tableIndicesBuilder_ != null) {
          return tableIndicesBuilder_.getMessageOrBuilder();
        } else {
          return tableIndices_ == null ?
              TableIndices.getDefaultInstance() : tableIndices_;
        }
      }

      private org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder<
          TableIndices, TableIndices.Builder, TableIndicesOrBuilder>
          getTableIndicesFieldBuilder() {
        if (tableIndicesBuilder_ == null) {
          tableIndicesBuilder_ = new org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder<
              TableIndices, TableIndices.Builder, TableIndicesOrBuilder>(
                  getTableIndices(),
                  getParentForChildren(),
                  isClean());
          // The field builder takes over the current indices; the plain field is nulled so there
          // is a single source of truth.
          tableIndices_ = null;
        }
        return tableIndicesBuilder_;
      }

      private boolean addCoprocessor_ ;
      @java.lang.Override
      public boolean hasAddCoprocessor() {
        return ((bitField0_ & 0x00000010) != 0);
      }
      /**
       * @return The addCoprocessor.
       */
      @java.lang.Override
      public boolean getAddCoprocessor() {
        return addCoprocessor_;
      }
      /**
       * Any call, even with false, sets bit 0x10. Only clearAddCoprocessor makes the field unset
       * again.
       */
      public Builder setAddCoprocessor(boolean value) {
        
        addCoprocessor_ = value;
        bitField0_ |= 0x00000010;
        onChanged();
        return this;
      }
      public Builder clearAddCoprocessor() {
        bitField0_ = (bitField0_ & ~0x00000010);
        addCoprocessor_ = false;
        onChanged();
        return this;
      }

      private boolean isEmptyTable_ ;
      @java.lang.Override
      public boolean hasIsEmptyTable() {
        return ((bitField0_ & 0x00000020) != 0);
      }
      /**
       * @return The isEmptyTable.
       */
      @java.lang.Override
      public boolean getIsEmptyTable() {
        return isEmptyTable_;
      }
      /**
       * Any call, even with false, sets bit 0x20. Only clearIsEmptyTable makes the field unset
       * again.
       */
      public Builder setIsEmptyTable(boolean value) {
        
        isEmptyTable_ = value;
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }
      public Builder clearIsEmptyTable() {
        bitField0_ = (bitField0_ & ~0x00000020);
        isEmptyTable_ = false;
        onChanged();
        return this;
      }

      private org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema originalTableSchema_;
      private SingleFieldBuilder<HBaseProtos.TableSchema, HBaseProtos.TableSchema.Builder, HBaseProtos.TableSchemaOrBuilder> originalTableSchemaBuilder_;
      @java.lang.Override
      public boolean hasOriginalTableSchema() {
        return ((bitField0_ & 0x00000040) != 0);
      }

      /**
       * Reads through the field builder when one exists, since originalTableSchema_ is null then.
       */
      @java.lang.Override
      public org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema getOriginalTableSchema() {
        if (originalTableSchemaBuilder_ == null) {
          return originalTableSchema_ == null ? org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema.getDefaultInstance() : originalTableSchema_;
        } else {
          return originalTableSchemaBuilder_.getMessage();
        }
      }

      public Builder setOriginalTableSchema(org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema value) {
        if (originalTableSchemaBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          originalTableSchema_ = value;
        } else {
          originalTableSchemaBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }

      public Builder setOriginalTableSchema(
          org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema.Builder builderForValue) {
        if (originalTableSchemaBuilder_ == null) {
          originalTableSchema_ = builderForValue.build();
        } else {
          originalTableSchemaBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }

      public Builder mergeOriginalTableSchema(org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema value) {
        if (originalTableSchemaBuilder_ == null) {
          // Merges into the held schema only if one is present and not the default instance;
          // otherwise replaces it. Bit 0x40.
          if (((bitField0_ & 0x00000040) != 0) &&
            originalTableSchema_ != null &&
            originalTableSchema_ != org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema.getDefaultInstance()) {
            getOriginalTableSchemaBuilder().mergeFrom(value);
          } else {
            originalTableSchema_ = value;
          }
        } else {
          originalTableSchemaBuilder_.mergeFrom(value);
        }
        if (originalTableSchema_ != null) {
          bitField0_ |= 0x00000040;
          onChanged();
        }
        return this;
      }

      public Builder clearOriginalTableSchema() {
        bitField0_ = (bitField0_ & ~0x00000040);
        originalTableSchema_ = null;
        if (originalTableSchemaBuilder_ != null) {
          originalTableSchemaBuilder_.dispose();
          originalTableSchemaBuilder_ = null;
        }
        onChanged();
        return this;
      }

      public org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema.Builder getOriginalTableSchemaBuilder() {
        bitField0_ |= 0x00000040;
        onChanged();
        return (org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema.Builder) getOriginalTableSchemaFieldBuilder().getBuilder();
      }

      @java.lang.Override
      public org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchemaOrBuilder getOriginalTableSchemaOrBuilder() {
        if (originalTableSchemaBuilder_ != null) {
          return originalTableSchemaBuilder_.getMessageOrBuilder();
        } else {
          return originalTableSchema_ == null ?
              org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema.getDefaultInstance() : originalTableSchema_;
        }
      }

      private org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder<
          org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema, org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema.Builder, org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchemaOrBuilder> 
          getOriginalTableSchemaFieldBuilder() {
        if (originalTableSchemaBuilder_ == null) {
          originalTableSchemaBuilder_ = new org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder<
              org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema, org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema.Builder, org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchemaOrBuilder>(
                  getOriginalTableSchema(),
                  getParentForChildren(),
                  isClean());
          // The original schema now lives in the field builder; the plain field must stay null
          // while the builder exists.
          originalTableSchema_ = null;
        }
        return originalTableSchemaBuilder_;
      }

      private org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema modifiedTableSchema_;
      private SingleFieldBuilder<HBaseProtos.TableSchema, HBaseProtos.TableSchema.Builder, HBaseProtos.TableSchemaOrBuilder> modifiedTableSchemaBuilder_;
      @java.lang.Override
      public boolean hasModifiedTableSchema() {
        return ((bitField0_ & 0x00000080) != 0);
      }

      @java.lang.Override
      public org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema getModifiedTableSchema() {
        if (modifiedTableSchemaBuilder_ == null) {
          return modifiedTableSchema_ == null ? org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema.getDefaultInstance() : modifiedTableSchema_;
        } else {
          return modifiedTableSchemaBuilder_.getMessage();
        }
      }

      public Builder setModifiedTableSchema(org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema value) {
        if (modifiedTableSchemaBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          modifiedTableSchema_ = value;
        } else {
          modifiedTableSchemaBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000080;
        onChanged();
        return this;
      }

      public Builder setModifiedTableSchema(
          org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema.Builder builderForValue) {
        if (modifiedTableSchemaBuilder_ == null) {
          modifiedTableSchema_ = builderForValue.build();
        } else {
          modifiedTableSchemaBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000080;
        onChanged();
        return this;
      }

      public Builder mergeModifiedTableSchema(org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema value) {
        if (modifiedTableSchemaBuilder_ == null) {
          // Same merge rule as the original schema, tracked by bit 0x80. The two schemas keep
          // fully separate storage and bits.
          if (((bitField0_ & 0x00000080) != 0) &&
            modifiedTableSchema_ != null &&
            modifiedTableSchema_ != org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema.getDefaultInstance()) {
            getModifiedTableSchemaBuilder().mergeFrom(value);
          } else {
            modifiedTableSchema_ = value;
          }
        } else {
          modifiedTableSchemaBuilder_.mergeFrom(value);
        }
        if (modifiedTableSchema_ != null) {
          bitField0_ |= 0x00000080;
          onChanged();
        }
        return this;
      }

      /**
       * Clears only the modified schema; originalTableSchema and its bit 0x40 are untouched.
       */
      public Builder clearModifiedTableSchema() {
        bitField0_ = (bitField0_ & ~0x00000080);
        modifiedTableSchema_ = null;
        if (modifiedTableSchemaBuilder_ != null) {
          modifiedTableSchemaBuilder_.dispose();
          modifiedTableSchemaBuilder_ = null;
        }
        onChanged();
        return this;
      }

      public org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema.Builder getModifiedTableSchemaBuilder() {
        bitField0_ |= 0x00000080;
        onChanged();
        return (org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema.Builder) getModifiedTableSchemaFieldBuilder().getBuilder();
      }

      @java.lang.Override
      public org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchemaOrBuilder getModifiedTableSchemaOrBuilder() {
        if (modifiedTableSchemaBuilder_ != null) {
          return modifiedTableSchemaBuilder_.getMessageOrBuilder();
        } else {
          return modifiedTableSchema_ == null ?
              org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema.getDefaultInstance() : modifiedTableSchema_;
        }
      }

      private org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder<
          org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema, org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema.Builder, org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchemaOrBuilder> 
          getModifiedTableSchemaFieldBuilder() {
        if (modifiedTableSchemaBuilder_ == null) {
          modifiedTableSchemaBuilder_ = new org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder<
              org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema, org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchema.Builder, org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.TableSchemaOrBuilder>(
                  getModifiedTableSchema(),
                  getParentForChildren(),
                  isClean());
          // The modified schema now lives in the field builder; the plain field must stay null
          // while the builder exists.
          modifiedTableSchema_ = null;
        }
        return modifiedTableSchemaBuilder_;
      }

      private Internal.ProtobufList<ByteString> indexMetadataAdded_ = AddTableIndexStateData.emptyList(ByteString.class);
      private void ensureIndexMetadataAddedIsMutable() {
        // Copy on write. The list starts as the shared immutable empty list, and
        // getIndexMetadataAddedList freezes whatever it hands out, so any mutation must first take
        // a private copy. The test is isModifiable rather than bit 0x100, because the bit stays
        // set after a freeze.
        if (!indexMetadataAdded_.isModifiable()) {
          indexMetadataAdded_ = AddTableIndexStateData.makeMutableCopy(indexMetadataAdded_);
        }
        // Bit 0x100 records that this builder has touched its own list. Unlike bits 0x1 to 0x80 it
        // is not a has-bit; repeated fields have no presence.
        bitField0_ |= 0x00000100;
      }
      /**
       * @return A list containing the indexMetadataAdded.
       */
      @java.lang.Override
      public java.util.List<ByteString>
      getIndexMetadataAddedList() {
        // The live list is frozen before it is returned, so callers cannot change builder state
        // through it. The next mutation goes through ensureIndexMetadataAddedIsMutable and copies.
        indexMetadataAdded_.makeImmutable();
        return indexMetadataAdded_;
      }
      /**
       * @return The count of indexMetadataAdded.
       */
      @java.lang.Override
      public int getIndexMetadataAddedCount() {
        // Counts entries in the live list, whether or not it has been frozen or copied.
        return indexMetadataAdded_.size();
      }
      /**
       * @param index The index of the element to return.
       * @return The indexMetadataAdded at the given index.
       */
      @java.lang.Override
      public ByteString getIndexMetadataAdded(int index) {
        // Throws IndexOutOfBoundsException unless 0 <= index < getIndexMetadataAddedCount().
        return indexMetadataAdded_.get(index);
      }
    }
  }
}
