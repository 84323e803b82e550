package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos;
import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.AbstractMessageLite;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.CodedInputStream;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistryLite;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Internal;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.InvalidProtocolBufferException;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.RepeatedFieldBuilder;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder;

public final class HIndexProtos {
   /**
    * Message holding a table name, user information, index names and specifications, table schemas
    * and a flag telling whether all indexes were dropped.
    */
   public static final class DropTableIndexStateData extends
       GeneratedMessage implements DropTableIndexStateDataOrBuilder {
     private int bitField0_;
     private HBaseProtos.TableName tableName_;
     private RPCProtos.UserInformation userInfo_;

     @SuppressWarnings("serial")
     private Internal.ProtobufList<ByteString> indexName_ = emptyList(ByteString.class);
     @SuppressWarnings("serial")
     private List<HIndexSpecification> indexSpecs_;
     private HBaseProtos.TableSchema unmodifiedTableDesc_;

     private boolean allIndexDropped_ = false;

     /**
      * Presence bits in bitField0_: 0x01 tableName, 0x02 userInfo, 0x04 indexName, 0x08
      * indexSpecs_ is a private mutable copy, 0x10 unmodifiedTableDesc, 0x20 modifiedTableDesc,
      * 0x40 allIndexDropped. A single-message field lives either in its plain field or in its
      * field builder, never both, because creating the field builder nulls the plain field.
      */
     public static final class Builder extends
         GeneratedMessage.Builder<Builder>
         implements DropTableIndexStateDataOrBuilder {
       private int bitField0_;

       private HBaseProtos.TableName tableName_;
       private SingleFieldBuilder<HBaseProtos.TableName, HBaseProtos.TableName.Builder, HBaseProtos.TableNameOrBuilder> tableNameBuilder_;
       private RPCProtos.UserInformation userInfo_;
       private SingleFieldBuilder<RPCProtos.UserInformation, RPCProtos.UserInformation.Builder, RPCProtos.UserInformationOrBuilder> userInfoBuilder_;

       private RepeatedFieldBuilder<HIndexSpecification, HIndexSpecification.Builder, HIndexSpecificationOrBuilder> indexSpecsBuilder_;
       private HBaseProtos.TableSchema unmodifiedTableDesc_;
       private SingleFieldBuilder<HBaseProtos.TableSchema, HBaseProtos.TableSchema.Builder, HBaseProtos.TableSchemaOrBuilder> unmodifiedTableDescBuilder_;
       private HBaseProtos.TableSchema modifiedTableDesc_;
       private SingleFieldBuilder<HBaseProtos.TableSchema, HBaseProtos.TableSchema.Builder, HBaseProtos.TableSchemaOrBuilder> modifiedTableDescBuilder_;
       private boolean allIndexDropped_ ;

       @Override
       public Builder mergeFrom(CodedInputStream input,
    		   ExtensionRegistryLite extensionRegistry)
           throws IOException {
         // A null registry is rejected before any input is read.
         if (extensionRegistry == null) {
           throw new NullPointerException();
         }
         try {
           boolean done = false;
           while (!done) {
             int tag = input.readTag();
             // tag = (field number << 3) | wire type
             switch (tag) {
               // readTag returns 0 at end of input, which ends the loop normally.
               case 0:
                 done = true;
                 break;
               // Field 1, wire type 2 (length-delimited): 1 << 3 | 2 = 10. Reading into the field
               // builder merges with a table name already present rather than replacing it.
               case 10: {
                 input.readMessage(
                     getTableNameFieldBuilder().getBuilder(),
                     extensionRegistry);
                 bitField0_ |= 0x00000001;
                 break;
               } // case 10
               case 18: {
                 input.readMessage(
                     getUserInfoFieldBuilder().getBuilder(),
                     extensionRegistry);
                 bitField0_ |= 0x00000002;
                 break;
               } // case 18
               // Field 3 as raw bytes. Each occurrence appends, so duplicate names are kept, in
               // input order.
               case 26: {
                 ByteString v = input.readBytes();
                 ensureIndexNameIsMutable();
                 indexName_.add(v);
                 break;
               } // case 26
               // Field 4 is repeated. Once a field builder exists the plain list is null, so the
               // message must go through the builder instead.
               case 34: {
                 HIndexSpecification m =
                     input.readMessage(
                         HIndexSpecification.parser(),
                         extensionRegistry);
                 if (indexSpecsBuilder_ == null) {
                   ensureIndexSpecsIsMutable();
                   indexSpecs_.add(m);
                 } else {
                   indexSpecsBuilder_.addMessage(m);
                 }
                 break;
               } // case 34
               case 42: {
                 input.readMessage(
                     getUnmodifiedTableDescFieldBuilder().getBuilder(),
                     extensionRegistry);
                 bitField0_ |= 0x00000010;
                 break;
               } // case 42
               case 50: {
                 input.readMessage(
                     getModifiedTableDescFieldBuilder().getBuilder(),
                     extensionRegistry);
                 bitField0_ |= 0x00000020;
                 break;
               } // case 50
               // Field 7, wire type 0 (varint): 7 << 3 | 0 = 56. A later occurrence overwrites an
               // earlier one.
               case 56: {
                 allIndexDropped_ = input.readBool();
                 bitField0_ |= 0x00000040;
                 break;
               } // case 56
               // Unknown fields are kept rather than dropped. A false return means an end-group
               // tag closed this message.
               default: {
                 if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                   done = true; // was an endgroup tag
                 }
                 break;
               } // default:
             } // switch (tag)
           } // while (!done)
         } catch (InvalidProtocolBufferException e) {
           // Surfaces the underlying IOException when the parse error wrapped one, so callers see
           // I/O failures as I/O failures.
           throw e.unwrapIOException();
         } finally {
           // Runs even when parsing throws, so fields read before the error stay in the builder
           // and the parent is still notified.
           onChanged();
         } // finally
         return this;
       }

       @Override
       public boolean hasTableName() {
         return ((bitField0_ & 0x00000001) != 0);
       }

       @Override
       public HBaseProtos.TableName getTableName() {
         // Reads whichever source is active. It returns the default instance when unset, never
         // null.
         if (tableNameBuilder_ == null) {
           return tableName_ == null ? HBaseProtos.TableName.getDefaultInstance() : tableName_;
         } else {
           return tableNameBuilder_.getMessage();
         }
       }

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
        * There is no null check here. A null builderForValue fails on the build() call, and
        * build() throws if required fields of the nested message are unset.
        */
       public Builder setTableName(
           HBaseProtos.TableName.Builder builderForValue) {
         if (tableNameBuilder_ == null) {
           tableName_ = builderForValue.build();
         } else {
           tableNameBuilder_.setMessage(builderForValue.build());
         }
         bitField0_ |= 0x00000001;
         onChanged();
         return this;
       }

       public Builder mergeTableName(HBaseProtos.TableName value) {
         // Merges only into a value that is set and is not the default instance. Otherwise the
         // argument simply replaces the field.
         if (tableNameBuilder_ == null) {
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

       public Builder clearTableName() {
         bitField0_ = (bitField0_ & ~0x00000001);
         tableName_ = null;
         // Disposing detaches the nested builder, so edits made through it later no longer mark
         // this builder as changed.
         if (tableNameBuilder_ != null) {
           tableNameBuilder_.dispose();
           tableNameBuilder_ = null;
         }
         onChanged();
         return this;
       }

       /**
        * Marks the field present before handing out the builder, since the caller may edit it. The
        * field counts as set even if nothing is changed.
        */
       public HBaseProtos.TableName.Builder getTableNameBuilder() {
         bitField0_ |= 0x00000001;
         onChanged();
         return getTableNameFieldBuilder().getBuilder();
       }

       @Override
       public HBaseProtos.TableNameOrBuilder getTableNameOrBuilder() {
         // Returns the live builder view without building a message, so nested edits stay visible.
         if (tableNameBuilder_ != null) {
           return tableNameBuilder_.getMessageOrBuilder();
         } else {
           return tableName_ == null ?
               HBaseProtos.TableName.getDefaultInstance() : tableName_;
         }
       }

       // Lazily moves the plain message into a field builder.
       private SingleFieldBuilder<
           HBaseProtos.TableName, HBaseProtos.TableName.Builder, HBaseProtos.TableNameOrBuilder>
           getTableNameFieldBuilder() {
         if (tableNameBuilder_ == null) {
           tableNameBuilder_ = new SingleFieldBuilder<
               HBaseProtos.TableName, HBaseProtos.TableName.Builder, HBaseProtos.TableNameOrBuilder>(
                   getTableName(),
                   getParentForChildren(),
                   isClean());
           // The field builder now holds the value. The plain field is nulled so there is only one
           // source for getTableName.
           tableName_ = null;
         }
         return tableNameBuilder_;
       }

       @Override
       public boolean hasUserInfo() {
         return ((bitField0_ & 0x00000002) != 0);
       }

       @Override
       public RPCProtos.UserInformation getUserInfo() {
         if (userInfoBuilder_ == null) {
           return userInfo_ == null ? RPCProtos.UserInformation.getDefaultInstance() : userInfo_;
         } else {
           return userInfoBuilder_.getMessage();
         }
       }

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

       public Builder setUserInfo(
           RPCProtos.UserInformation.Builder builderForValue) {
         if (userInfoBuilder_ == null) {
           userInfo_ = builderForValue.build();
         } else {
           userInfoBuilder_.setMessage(builderForValue.build());
         }
         bitField0_ |= 0x00000002;
         onChanged();
         return this;
       }

       public Builder mergeUserInfo(RPCProtos.UserInformation value) {
         // The same rule as mergeTableName: merge into a set, non-default value, otherwise
         // replace.
         if (userInfoBuilder_ == null) {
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
        * Like getTableNameBuilder, this marks userInfo present before any edit is made.
        */
       public RPCProtos.UserInformation.Builder getUserInfoBuilder() {
         bitField0_ |= 0x00000002;
         onChanged();
         return getUserInfoFieldBuilder().getBuilder();
       }

       @Override
       public RPCProtos.UserInformationOrBuilder getUserInfoOrBuilder() {
         if (userInfoBuilder_ != null) {
           return userInfoBuilder_.getMessageOrBuilder();
         } else {
           return userInfo_ == null ?
               RPCProtos.UserInformation.getDefaultInstance() : userInfo_;
         }
       }

       // Lazily moves the plain message into a field builder.
       private SingleFieldBuilder<
           RPCProtos.UserInformation, RPCProtos.UserInformation.Builder, RPCProtos.UserInformationOrBuilder>
           getUserInfoFieldBuilder() {
         if (userInfoBuilder_ == null) {
           // The same handover as for tableName: the value moves into the builder and userInfo_ is
           // nulled.
           userInfoBuilder_ = new SingleFieldBuilder<
               RPCProtos.UserInformation, RPCProtos.UserInformation.Builder, RPCProtos.UserInformationOrBuilder>(
                   getUserInfo(),
                   getParentForChildren(),
                   isClean());
           userInfo_ = null;
         }
         return userInfoBuilder_;
       }

       private Internal.ProtobufList<ByteString> indexName_ = DropTableIndexStateData.emptyList(ByteString.class);
       private void ensureIndexNameIsMutable() {
         // Copies only when the list is frozen, as the empty default is or after getIndexNameList.
         // Repeated adds then reuse one list.
         if (!indexName_.isModifiable()) {
           indexName_ = DropTableIndexStateData.makeMutableCopy(indexName_);
         }
         // Any mutation sets the bit, even addAllIndexName with an empty iterable; only
         // clearIndexName drops it.
         bitField0_ |= 0x00000004;
       }

       @Override
       public java.util.List<ByteString>
           getIndexNameList() {
         // Freezes the list so the returned reference never changes afterwards. The next mutation
         // copies it first: after this returns 2 names, addIndexName works on a fresh 3-element
         // copy and the caller's list still holds 2.
         indexName_.makeImmutable();
         return indexName_;
       }

       @Override
       public int getIndexNameCount() {
         return indexName_.size();
       }

       @Override
       public ByteString getIndexName(int index) {
         return indexName_.get(index);
       }

       public Builder setIndexName(
           int index, ByteString value) {
         if (value == null) { throw new NullPointerException(); }
         ensureIndexNameIsMutable();
         indexName_.set(index, value);
         bitField0_ |= 0x00000004;
         onChanged();
         return this;
       }

       public Builder addIndexName(ByteString value) {
         if (value == null) { throw new NullPointerException(); }
         ensureIndexNameIsMutable();
         indexName_.add(value);
         bitField0_ |= 0x00000004;
         onChanged();
         return this;
       }

       public Builder addAllIndexName(
           Iterable<? extends ByteString> values) {
         ensureIndexNameIsMutable();
         AbstractMessageLite.Builder.addAll(
             values, indexName_);
         bitField0_ |= 0x00000004;
         onChanged();
         return this;
       }

       public Builder clearIndexName() {
         indexName_ = DropTableIndexStateData.emptyList(ByteString.class);
         bitField0_ = (bitField0_ & ~0x00000004);
         onChanged();
         return this;
       }

       private List<HIndexSpecification> indexSpecs_ =
         java.util.Collections.emptyList();
       // Bit 0x00000008 marks indexSpecs_ as a private mutable copy.
       private void ensureIndexSpecsIsMutable() {
         // The empty default is immutable, so the first mutation copies it and later ones reuse
         // that copy.
         if (!((bitField0_ & 0x00000008) != 0)) {
           indexSpecs_ = new ArrayList<HIndexSpecification>(indexSpecs_);
           bitField0_ |= 0x00000008;
          }
       }

       @Override
       public List<HIndexSpecification> getIndexSpecsList() {
         if (indexSpecsBuilder_ == null) {
           // A read-only view of the current list, not a copy.
           return Collections.unmodifiableList(indexSpecs_);
         } else {
           return indexSpecsBuilder_.getMessageList();
         }
       }

       @Override
       public int getIndexSpecsCount() {
         if (indexSpecsBuilder_ == null) {
           return indexSpecs_.size();
         } else {
           return indexSpecsBuilder_.getCount();
         }
       }

       @Override
       public HIndexSpecification getIndexSpecs(int index) {
         if (indexSpecsBuilder_ == null) {
           return indexSpecs_.get(index);
         } else {
           return indexSpecsBuilder_.getMessage(index);
         }
       }

       public Builder setIndexSpecs(
           int index, HIndexSpecification value) {
         if (indexSpecsBuilder_ == null) {
           if (value == null) {
             throw new NullPointerException();
           }
           ensureIndexSpecsIsMutable();
           indexSpecs_.set(index, value);
           onChanged();
         } else {
           indexSpecsBuilder_.setMessage(index, value);
         }
         return this;
       }

       public Builder setIndexSpecs(
           int index, HIndexSpecification.Builder builderForValue) {
         if (indexSpecsBuilder_ == null) {
           ensureIndexSpecsIsMutable();
           indexSpecs_.set(index, builderForValue.build());
           onChanged();
         } else {
           indexSpecsBuilder_.setMessage(index, builderForValue.build());
         }
         return this;
       }

       public Builder addIndexSpecs(HIndexSpecification value) {
         if (indexSpecsBuilder_ == null) {
           if (value == null) {
             throw new NullPointerException();
           }
           ensureIndexSpecsIsMutable();
           indexSpecs_.add(value);
           onChanged();
         } else {
           indexSpecsBuilder_.addMessage(value);
         }
         return this;
       }

       public Builder addIndexSpecs(
           int index, HIndexSpecification value) {
         if (indexSpecsBuilder_ == null) {
           if (value == null) {
             throw new NullPointerException();
           }
           ensureIndexSpecsIsMutable();
           indexSpecs_.add(index, value);
           onChanged();
         } else {
           indexSpecsBuilder_.addMessage(index, value);
         }
         return this;
       }

       public Builder addIndexSpecs(
           HIndexSpecification.Builder builderForValue) {
         if (indexSpecsBuilder_ == null) {
           ensureIndexSpecsIsMutable();
           indexSpecs_.add(builderForValue.build());
           onChanged();
         } else {
           indexSpecsBuilder_.addMessage(builderForValue.build());
         }
         return this;
       }

       public Builder addIndexSpecs(
           int index, HIndexSpecification.Builder builderForValue) {
         if (indexSpecsBuilder_ == null) {
           ensureIndexSpecsIsMutable();
           indexSpecs_.add(index, builderForValue.build());
           onChanged();
         } else {
           indexSpecsBuilder_.addMessage(index, builderForValue.build());
         }
         return this;
       }

       public Builder addAllIndexSpecs(
           Iterable<? extends HIndexSpecification> values) {
         if (indexSpecsBuilder_ == null) {
           ensureIndexSpecsIsMutable();
           AbstractMessageLite.Builder.addAll(
               values, indexSpecs_);
           onChanged();
         } else {
           indexSpecsBuilder_.addAllMessages(values);
         }
         return this;
       }

       public Builder clearIndexSpecs() {
         if (indexSpecsBuilder_ == null) {
           // Dropping bit 0x08 makes the next mutation copy rather than write into the immutable
           // empty list.
           indexSpecs_ = Collections.emptyList();
           bitField0_ = (bitField0_ & ~0x00000008);
           onChanged();
         } else {
           indexSpecsBuilder_.clear();
         }
         return this;
       }

       public Builder removeIndexSpecs(int index) {
         if (indexSpecsBuilder_ == null) {
           ensureIndexSpecsIsMutable();
           indexSpecs_.remove(index);
           onChanged();
         } else {
           indexSpecsBuilder_.remove(index);
         }
         return this;
       }

       /**
        * Calling this switches the field to builder mode for the rest of this builder's life.
        */
       public HIndexSpecification.Builder getIndexSpecsBuilder(
           int index) {
         return getIndexSpecsFieldBuilder().getBuilder(index);
       }

       @Override
       public HIndexSpecificationOrBuilder getIndexSpecsOrBuilder(
           int index) {
         if (indexSpecsBuilder_ == null) {
           return indexSpecs_.get(index);
         } else {
           return indexSpecsBuilder_.getMessageOrBuilder(index);
         }
       }

       @Override
       public List<? extends HIndexSpecificationOrBuilder>
           getIndexSpecsOrBuilderList() {
         if (indexSpecsBuilder_ != null) {
           return indexSpecsBuilder_.getMessageOrBuilderList();
         } else {
           return Collections.unmodifiableList(indexSpecs_);
         }
       }

       public HIndexSpecification.Builder addIndexSpecsBuilder() {
         return getIndexSpecsFieldBuilder().addBuilder(
             HIndexSpecification.getDefaultInstance());
       }

       public HIndexSpecification.Builder addIndexSpecsBuilder(
           int index) {
         return getIndexSpecsFieldBuilder().addBuilder(
             index, HIndexSpecification.getDefaultInstance());
       }

       public List<HIndexSpecification.Builder>
           getIndexSpecsBuilderList() {
         return getIndexSpecsFieldBuilder().getBuilderList();
       }

       // Lazily moves the plain list into a repeated field builder.
       private RepeatedFieldBuilder<
           HIndexSpecification, HIndexSpecification.Builder, HIndexSpecificationOrBuilder>
           getIndexSpecsFieldBuilder() {
         if (indexSpecsBuilder_ == null) {
           // The flag tells the repeated builder whether indexSpecs_ is already a private copy it
           // may take over.
           indexSpecsBuilder_ = new RepeatedFieldBuilder<
               HIndexSpecification, HIndexSpecification.Builder, HIndexSpecificationOrBuilder>(
                   indexSpecs_,
                   ((bitField0_ & 0x00000008) != 0),
                   getParentForChildren(),
                   isClean());
           // From here on all access to this field goes through indexSpecsBuilder_.
           // clearIndexSpecs only empties the builder, so the plain list is never used again.
           indexSpecs_ = null;
         }
         return indexSpecsBuilder_;
       }

       @Override
       public boolean hasUnmodifiedTableDesc() {
         return ((bitField0_ & 0x00000010) != 0);
       }

       @Override
       public HBaseProtos.TableSchema getUnmodifiedTableDesc() {
         if (unmodifiedTableDescBuilder_ == null) {
           return unmodifiedTableDesc_ == null ? HBaseProtos.TableSchema.getDefaultInstance() : unmodifiedTableDesc_;
         } else {
           return unmodifiedTableDescBuilder_.getMessage();
         }
       }

       public Builder setUnmodifiedTableDesc(HBaseProtos.TableSchema value) {
         if (unmodifiedTableDescBuilder_ == null) {
           if (value == null) {
             throw new NullPointerException();
           }
           unmodifiedTableDesc_ = value;
         } else {
           unmodifiedTableDescBuilder_.setMessage(value);
         }
         bitField0_ |= 0x00000010;
         onChanged();
         return this;
       }

       public Builder setUnmodifiedTableDesc(
           HBaseProtos.TableSchema.Builder builderForValue) {
         if (unmodifiedTableDescBuilder_ == null) {
           unmodifiedTableDesc_ = builderForValue.build();
         } else {
           unmodifiedTableDescBuilder_.setMessage(builderForValue.build());
         }
         bitField0_ |= 0x00000010;
         onChanged();
         return this;
       }

       public Builder mergeUnmodifiedTableDesc(HBaseProtos.TableSchema value) {
         // The same rule as mergeTableName: merge into a set, non-default value, otherwise
         // replace.
         if (unmodifiedTableDescBuilder_ == null) {
           if (((bitField0_ & 0x00000010) != 0) &&
             unmodifiedTableDesc_ != null &&
             unmodifiedTableDesc_ != HBaseProtos.TableSchema.getDefaultInstance()) {
             getUnmodifiedTableDescBuilder().mergeFrom(value);
           } else {
             unmodifiedTableDesc_ = value;
           }
         } else {
           unmodifiedTableDescBuilder_.mergeFrom(value);
         }
         if (unmodifiedTableDesc_ != null) {
           bitField0_ |= 0x00000010;
           onChanged();
         }
         return this;
       }
       }
  }
}
