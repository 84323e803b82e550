package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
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
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.LazyStringArrayList;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.MessageOrBuilder;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Parser;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ProtocolStringList;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.RuntimeVersion;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.UninitializedMessageException;

public final class HIndexProtos {
  /**
   * Read access shared by TableIndices and its builder for the repeated indices field.
   */
  public interface TableIndicesOrBuilder extends
      MessageOrBuilder {

    List<HIndexSpecification>
        getIndicesList();

    HIndexSpecification getIndices(int index);

    int getIndicesCount();

    List<? extends HIndexSpecificationOrBuilder>
        getIndicesOrBuilderList();

    /**
     * Returns a view that may be backed by a builder, so it can change if that builder is modified
     * later.
     */
    HIndexSpecificationOrBuilder getIndicesOrBuilder(
        int index);
  }
  public static final class AddTableIndexStateData extends
      GeneratedMessage implements
      // @@protoc_insertion_point(message_implements:hbase.pb.AddTableIndexStateData)
      AddTableIndexStateDataOrBuilder {
  private static final long serialVersionUID = 0L;
    private static final AddTableIndexStateData DEFAULT_INSTANCE;
    private static final Parser<AddTableIndexStateData> PARSER;
    static {
      // Class initialization fails here if the protobuf runtime on the classpath is incompatible
      // with code generated for 4.27.3. This runs before the default instance and parser are
      // created.
      RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 27,
        /* patch= */ 3,
        /* suffix= */ "",
        AddTableIndexStateData.class.getName());
      DEFAULT_INSTANCE = new AddTableIndexStateData();
      PARSER = new AbstractParser<AddTableIndexStateData>() {
        // Parses without enforcing required fields. On any failure the fields read so far are
        // attached to the exception as the unfinished message, so callers can inspect partial
        // input.
        @Override
        public AddTableIndexStateData parsePartialFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          AddTableIndexStateData.Builder builder = AddTableIndexStateData.newBuilder();
          try {
            builder.mergeFrom(input, extensionRegistry);
          } catch (InvalidProtocolBufferException e) {
            throw e.setUnfinishedMessage(builder.buildPartial());
          } catch (UninitializedMessageException e) {
            // A missing required field inside a nested message is rethrown as a protocol error, so
            // parsePartialFrom only ever throws InvalidProtocolBufferException.
            throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
          } catch (IOException e) {
            // Plain I/O errors are wrapped the same way, so every failure carries the partial
            // message.
            throw new InvalidProtocolBufferException(e)
                .setUnfinishedMessage(builder.buildPartial());
          }
          // buildPartial skips the required-field check. The public parseFrom methods on PARSER
          // perform that check afterwards and throw if any required field is absent.
          return builder.buildPartial();
        }
      };
    }
    // Use AddTableIndexStateData.newBuilder() to construct.
    private AddTableIndexStateData(GeneratedMessage.Builder<?> builder) {
      super(builder);
    }
    /**
     * Used only for the default instance. Repeated fields start as shared empty lists, so their
     * getters never return null.
     */
    private AddTableIndexStateData() {
      indexMetadataAdded_ = emptyList(ByteString.class);
      indexTableAdded_ = Collections.emptyList();
      indexAdded_ = LazyStringArrayList.emptyList();
    }

    public static final Descriptors.Descriptor getDescriptor() {
      return HIndexProtos.internal_static_hbase_pb_AddTableIndexStateData_descriptor;
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Reflection accessors are set up lazily on first use. This binds the descriptor's fields to
      // this class and its Builder.
      return HIndexProtos.internal_static_hbase_pb_AddTableIndexStateData_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              AddTableIndexStateData.class, AddTableIndexStateData.Builder.class);
    }

    /**
     * One presence bit per singular field, in field-number order: 0x01 is table_name (1) and 0x80
     * is modified_table_schema (8). Repeated fields have no bit; presence there is simply a
     * non-empty list.
     */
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
      // Never returns null. An unset message field reads as the default instance, so use
      // hasTableName to tell unset apart from empty.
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

    public static final int WITHOUT_DATA_FIELD_NUMBER = 3;
    /**
     * Reads false when unset. Only hasWithoutData distinguishes an explicit false from no value.
     */
    private boolean withoutData_ = false;
    /**
     * <code>required bool without_data = 3;</code>
     * @return Whether the withoutData field is set.
     */
    @Override
    public boolean hasWithoutData() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>required bool without_data = 3;</code>
     * @return The withoutData.
     */
    @Override
    public boolean getWithoutData() {
      return withoutData_;
    }

    public static final int TABLE_INDICES_FIELD_NUMBER = 4;
    private TableIndices tableIndices_;
    /**
     * <code>required .hbase.pb.TableIndices table_indices = 4;</code>
     * @return Whether the tableIndices field is set.
     */
    @Override
    public boolean hasTableIndices() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>required .hbase.pb.TableIndices table_indices = 4;</code>
     * @return The tableIndices.
     */
    @Override
    public TableIndices getTableIndices() {
      return tableIndices_ == null ? TableIndices.getDefaultInstance() : tableIndices_;
    }
    /**
     * <code>required .hbase.pb.TableIndices table_indices = 4;</code>
     */
    @Override
    public TableIndicesOrBuilder getTableIndicesOrBuilder() {
      return tableIndices_ == null ? TableIndices.getDefaultInstance() : tableIndices_;
    }

    public static final int ADD_COPROCESSOR_FIELD_NUMBER = 5;
    private boolean addCoprocessor_ = false;
    /**
     * <code>required bool add_coprocessor = 5;</code>
     * @return Whether the addCoprocessor field is set.
     */
    @Override
    public boolean hasAddCoprocessor() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>required bool add_coprocessor = 5;</code>
     * @return The addCoprocessor.
     */
    @Override
    public boolean getAddCoprocessor() {
      return addCoprocessor_;
    }

    public static final int IS_EMPTY_TABLE_FIELD_NUMBER = 6;
    private boolean isEmptyTable_ = false;
    /**
     * <code>required bool is_empty_table = 6;</code>
     * @return Whether the isEmptyTable field is set.
     */
    @Override
    public boolean hasIsEmptyTable() {
      return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <code>required bool is_empty_table = 6;</code>
     * @return The isEmptyTable.
     */
    @Override
    public boolean getIsEmptyTable() {
      return isEmptyTable_;
    }

    public static final int ORIGINAL_TABLE_SCHEMA_FIELD_NUMBER = 7;
    private HBaseProtos.TableSchema originalTableSchema_;
    /**
     * <code>optional .hbase.pb.TableSchema original_table_schema = 7;</code>
     * @return Whether the originalTableSchema field is set.
     */
    @Override
    public boolean hasOriginalTableSchema() {
      return ((bitField0_ & 0x00000040) != 0);
    }
    /**
     * <code>optional .hbase.pb.TableSchema original_table_schema = 7;</code>
     * @return The originalTableSchema.
     */
    @Override
    public HBaseProtos.TableSchema getOriginalTableSchema() {
      return originalTableSchema_ == null ? HBaseProtos.TableSchema.getDefaultInstance() : originalTableSchema_;
    }
    /**
     * <code>optional .hbase.pb.TableSchema original_table_schema = 7;</code>
     */
    @Override
    public HBaseProtos.TableSchemaOrBuilder getOriginalTableSchemaOrBuilder() {
      return originalTableSchema_ == null ? HBaseProtos.TableSchema.getDefaultInstance() : originalTableSchema_;
    }

    public static final int MODIFIED_TABLE_SCHEMA_FIELD_NUMBER = 8;
    private HBaseProtos.TableSchema modifiedTableSchema_;
    /**
     * <code>optional .hbase.pb.TableSchema modified_table_schema = 8;</code>
     * @return Whether the modifiedTableSchema field is set.
     */
    @Override
    public boolean hasModifiedTableSchema() {
      return ((bitField0_ & 0x00000080) != 0);
    }
    /**
     * <code>optional .hbase.pb.TableSchema modified_table_schema = 8;</code>
     * @return The modifiedTableSchema.
     */
    @Override
    public HBaseProtos.TableSchema getModifiedTableSchema() {
      return modifiedTableSchema_ == null ? HBaseProtos.TableSchema.getDefaultInstance() : modifiedTableSchema_;
    }
    /**
     * <code>optional .hbase.pb.TableSchema modified_table_schema = 8;</code>
     */
    @Override
    public HBaseProtos.TableSchemaOrBuilder getModifiedTableSchemaOrBuilder() {
      return modifiedTableSchema_ == null ? HBaseProtos.TableSchema.getDefaultInstance() : modifiedTableSchema_;
    }

    public static final int INDEX_METADATA_ADDED_FIELD_NUMBER = 9;
    /**
     * The list stays immutable inside a built message, so it can be returned directly from the
     * getter.
     */
    @SuppressWarnings("serial")
    private Internal.ProtobufList<ByteString> indexMetadataAdded_ =
        emptyList(ByteString.class);
    /**
     * <code>repeated bytes index_metadata_added = 9;</code>
     * @return A list containing the indexMetadataAdded.
     */
    @Override
    public List<ByteString>
        getIndexMetadataAddedList() {
      // Returns the internal list itself; it is not copied.
      return indexMetadataAdded_;
    }
    /**
     * <code>repeated bytes index_metadata_added = 9;</code>
     * @return The count of indexMetadataAdded.
     */
    public int getIndexMetadataAddedCount() {
      return indexMetadataAdded_.size();
    }
    /**
     * <code>repeated bytes index_metadata_added = 9;</code>
     * @param index The index of the element to return.
     * @return The indexMetadataAdded at the given index.
     */
    public ByteString getIndexMetadataAdded(int index) {
      // Throws IndexOutOfBoundsException for an index outside 0 to count - 1, as do the other
      // indexed getters.
      return indexMetadataAdded_.get(index);
    }

    public static final int INDEX_TABLE_ADDED_FIELD_NUMBER = 10;
    @SuppressWarnings("serial")
    private List<HBaseProtos.TableName> indexTableAdded_;
    /**
     * <code>repeated .hbase.pb.TableName index_table_added = 10;</code>
     */
    @Override
    public List<HBaseProtos.TableName> getIndexTableAddedList() {
      // Returns the internal list directly. In a built message it is not expected to be modified.
      return indexTableAdded_;
    }
    /**
     * <code>repeated .hbase.pb.TableName index_table_added = 10;</code>
     */
    @Override
    public List<? extends HBaseProtos.TableNameOrBuilder>
        getIndexTableAddedOrBuilderList() {
      return indexTableAdded_;
    }
    /**
     * <code>repeated .hbase.pb.TableName index_table_added = 10;</code>
     */
    @Override
    public int getIndexTableAddedCount() {
      return indexTableAdded_.size();
    }
    /**
     * <code>repeated .hbase.pb.TableName index_table_added = 10;</code>
     */
    @Override
    public HBaseProtos.TableName getIndexTableAdded(int index) {
      return indexTableAdded_.get(index);
    }
    /**
     * <code>repeated .hbase.pb.TableName index_table_added = 10;</code>
     */
    @Override
    public HBaseProtos.TableNameOrBuilder getIndexTableAddedOrBuilder(
        int index) {
      return indexTableAdded_.get(index);
    }

    public static final int INDEX_ADDED_FIELD_NUMBER = 11;
    @SuppressWarnings("serial")
    private LazyStringArrayList indexAdded_ =
        LazyStringArrayList.emptyList();
    /**
     * <code>repeated string index_added = 11;</code>
     * @return A list containing the indexAdded.
     */
    public ProtocolStringList
        getIndexAddedList() {
      return indexAdded_;
    }
    /**
     * <code>repeated string index_added = 11;</code>
     * @return The count of indexAdded.
     */
    public int getIndexAddedCount() {
      return indexAdded_.size();
    }
    /**
     * <code>repeated string index_added = 11;</code>
     * @param index The index of the element to return.
     * @return The indexAdded at the given index.
     */
    public String getIndexAdded(int index) {
      return indexAdded_.get(index);
    }
    /**
     * <code>repeated string index_added = 11;</code>
     * @param index The index of the value to return.
     * @return The bytes of the indexAdded at the given index.
     */
    public ByteString
        getIndexAddedBytes(int index) {
      // Returns the UTF-8 bytes of the element without decoding it to a String.
      return indexAdded_.getByteString(index);
    }

    /**
     * Three-state cache: -1 means not yet checked, 0 means missing a required field, and 1 means
     * complete. Both outcomes are cached, which relies on the message never changing after it is
     * built.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // All six required fields must have their presence bit set. For the three bools this means
      // they were explicitly set, even to false; the false default alone does not count.
      if (!hasTableName()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasUserInfo()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasWithoutData()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasTableIndices()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasAddCoprocessor()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasIsEmptyTable()) {
        memoizedIsInitialized = 0;
        return false;
      }
      // Nested messages are only checked after their presence is known. Otherwise the default
      // instance returned by the getter would be tested in place of a value that was never set.
      if (!getTableName().isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!getUserInfo().isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!getTableIndices().isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
      // Optional schemas are validated only when present, so leaving them unset never makes this
      // message incomplete.
      if (hasOriginalTableSchema()) {
        if (!getOriginalTableSchema().isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      if (hasModifiedTableSchema()) {
        if (!getModifiedTableSchema().isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      // Every table name in field 10 must itself be complete. Fields 9 and 11 are bytes and
      // strings, which have nothing to check, and an empty list always passes.
      for (int i = 0; i < getIndexTableAddedCount(); i++) {
        if (!getIndexTableAdded(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Fields are emitted in ascending field-number order and only when their presence bit is
      // set. A bool set to false is therefore still written, while an unset one is omitted.
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeMessage(1, getTableName());
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        output.writeMessage(2, getUserInfo());
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        output.writeBool(3, withoutData_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        output.writeMessage(4, getTableIndices());
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        output.writeBool(5, addCoprocessor_);
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        output.writeBool(6, isEmptyTable_);
      }
      if (((bitField0_ & 0x00000040) != 0)) {
        output.writeMessage(7, getOriginalTableSchema());
      }
      if (((bitField0_ & 0x00000080) != 0)) {
        output.writeMessage(8, getModifiedTableSchema());
      }
      for (int i = 0; i < indexMetadataAdded_.size(); i++) {
        output.writeBytes(9, indexMetadataAdded_.get(i));
      }
      for (int i = 0; i < indexTableAdded_.size(); i++) {
        output.writeMessage(10, indexTableAdded_.get(i));
      }
      for (int i = 0; i < indexAdded_.size(); i++) {
        // This writes the same raw element that getSerializedSize measured, so the memoized size
        // matches the bytes actually written.
        GeneratedMessage.writeString(output, 11, indexAdded_.getRaw(i));
      }
      // Unknown fields read during parsing are written back last, so a round trip through this
      // class keeps data from newer schemas.
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // -1 means not yet computed. The result is cached because the message is immutable once
      // built, so any later change to the fields would make the cached size stale.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        size += CodedOutputStream.computeMessageSize(1, getTableName());
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        size += CodedOutputStream.computeMessageSize(2, getUserInfo());
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        size += CodedOutputStream.computeBoolSize(3, withoutData_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        size += CodedOutputStream.computeMessageSize(4, getTableIndices());
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        size += CodedOutputStream.computeBoolSize(5, addCoprocessor_);
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        size += CodedOutputStream.computeBoolSize(6, isEmptyTable_);
      }
      if (((bitField0_ & 0x00000040) != 0)) {
        size += CodedOutputStream.computeMessageSize(7, getOriginalTableSchema());
      }
      if (((bitField0_ & 0x00000080) != 0)) {
        size += CodedOutputStream.computeMessageSize(8, getModifiedTableSchema());
      }
      {
        int dataSize = 0;
        for (int i = 0; i < indexMetadataAdded_.size(); i++) {
          dataSize += CodedOutputStream.computeBytesSizeNoTag(indexMetadataAdded_.get(i));
        }
        size += dataSize;
        // Each element of field 9 also needs its tag. The tag is (9 << 3) | 2 = 74, which is under
        // 128 and so takes one varint byte. Three entries of 4 bytes each therefore add 3 × (1
        // length byte + 4) + 3 tag bytes = 18.
        size += 1 * getIndexMetadataAddedList().size();
      }
      for (int i = 0; i < indexTableAdded_.size(); i++) {
        size += CodedOutputStream.computeMessageSize(10, indexTableAdded_.get(i));
      }
      {
        int dataSize = 0;
        for (int i = 0; i < indexAdded_.size(); i++) {
          // getRaw may hold either a String or its UTF-8 ByteString. Sizing the raw form means a
          // string already held as bytes is not encoded again. writeTo must use the same form so
          // the sizes agree.
          dataSize += computeStringSizeNoTag(indexAdded_.getRaw(i));
        }
        size += dataSize;
        // Field 11's tag is (11 << 3) | 2 = 90, so it also costs one byte per string. This only
        // holds while the field number stays at 15 or below; from 16 up the tag needs two bytes
        // and this multiplier would be wrong.
        size += 1 * getIndexAddedList().size();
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
      // Any other type is left to the superclass comparison. The cast below is only reached for
      // this exact message type.
      if (!(obj instanceof AddTableIndexStateData)) {
        return super.equals(obj);
      }
      AddTableIndexStateData other = (AddTableIndexStateData) obj;

      // Presence is compared before value, so a field explicitly set to its default never equals
      // the same field left unset.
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
      if (hasWithoutData() != other.hasWithoutData()) return false;
      if (hasWithoutData()) {
        if (getWithoutData()
            != other.getWithoutData()) return false;
      }
      if (hasTableIndices() != other.hasTableIndices()) return false;
      if (hasTableIndices()) {
        if (!getTableIndices()
            .equals(other.getTableIndices())) return false;
      }
      if (hasAddCoprocessor() != other.hasAddCoprocessor()) return false;
      if (hasAddCoprocessor()) {
        if (getAddCoprocessor()
            != other.getAddCoprocessor()) return false;
      }
      if (hasIsEmptyTable() != other.hasIsEmptyTable()) return false;
      if (hasIsEmptyTable()) {
        if (getIsEmptyTable()
            != other.getIsEmptyTable()) return false;
      }
      if (hasOriginalTableSchema() != other.hasOriginalTableSchema()) return false;
      if (hasOriginalTableSchema()) {
        if (!getOriginalTableSchema()
            .equals(other.getOriginalTableSchema())) return false;
      }
      if (hasModifiedTableSchema() != other.hasModifiedTableSchema()) return false;
      if (hasModifiedTableSchema()) {
        if (!getModifiedTableSchema()
            .equals(other.getModifiedTableSchema())) return false;
      }
      // Repeated fields are compared as whole ordered lists, so both order and duplicates matter.
      if (!getIndexMetadataAddedList()
          .equals(other.getIndexMetadataAddedList())) return false;
      if (!getIndexTableAddedList()
          .equals(other.getIndexTableAddedList())) return false;
      if (!getIndexAddedList()
          .equals(other.getIndexAddedList())) return false;
      // Two messages with the same known fields still differ if their preserved unknown fields
      // differ.
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // 0 marks "not computed". A hash that genuinely comes out as 0 is recomputed on each call
      // but is still correct.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      // Mixing in the descriptor and each field number keeps equal values in different fields or
      // message types from hashing alike.
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasTableName()) {
        hash = (37 * hash) + TABLE_NAME_FIELD_NUMBER;
        hash = (53 * hash) + getTableName().hashCode();
      }
      if (hasUserInfo()) {
        hash = (37 * hash) + USER_INFO_FIELD_NUMBER;
        hash = (53 * hash) + getUserInfo().hashCode();
      }
      if (hasWithoutData()) {
        hash = (37 * hash) + WITHOUT_DATA_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(
            getWithoutData());
      }
      if (hasTableIndices()) {
        hash = (37 * hash) + TABLE_INDICES_FIELD_NUMBER;
        hash = (53 * hash) + getTableIndices().hashCode();
      }
      if (hasAddCoprocessor()) {
        hash = (37 * hash) + ADD_COPROCESSOR_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(
            getAddCoprocessor());
      }
      if (hasIsEmptyTable()) {
        hash = (37 * hash) + IS_EMPTY_TABLE_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(
            getIsEmptyTable());
      }
      if (hasOriginalTableSchema()) {
        hash = (37 * hash) + ORIGINAL_TABLE_SCHEMA_FIELD_NUMBER;
        hash = (53 * hash) + getOriginalTableSchema().hashCode();
      }
      if (hasModifiedTableSchema()) {
        hash = (37 * hash) + MODIFIED_TABLE_SCHEMA_FIELD_NUMBER;
        hash = (53 * hash) + getModifiedTableSchema().hashCode();
      }
      // Empty repeated fields are skipped. This matches equals, where two empty lists are equal
      // whether or not they were ever touched.
      if (getIndexMetadataAddedCount() > 0) {
        hash = (37 * hash) + INDEX_METADATA_ADDED_FIELD_NUMBER;
        hash = (53 * hash) + getIndexMetadataAddedList().hashCode();
      }
      if (getIndexTableAddedCount() > 0) {
        hash = (37 * hash) + INDEX_TABLE_ADDED_FIELD_NUMBER;
        hash = (53 * hash) + getIndexTableAddedList().hashCode();
      }
      if (getIndexAddedCount() > 0) {
        hash = (37 * hash) + INDEX_ADDED_FIELD_NUMBER;
        hash = (53 * hash) + getIndexAddedList().hashCode();
      }
      // Unknown fields take part in the hash, as they do in equals.
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Unlike parsePartialFrom, these entry points reject input that lacks any required field.
     */
    public static AddTableIndexStateData parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static AddTableIndexStateData parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AddTableIndexStateData parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static AddTableIndexStateData parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AddTableIndexStateData parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
  }

  private static final Descriptors.Descriptor
    internal_static_hbase_pb_AddTableIndexStateData_descriptor;
  private static final
    GeneratedMessage.FieldAccessorTable
      internal_static_hbase_pb_AddTableIndexStateData_fieldAccessorTable;
}
