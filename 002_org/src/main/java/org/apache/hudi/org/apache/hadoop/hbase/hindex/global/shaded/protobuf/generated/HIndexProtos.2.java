package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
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
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.UninitializedMessageException;

/**
 * Holds the message and enum types generated from one descriptor file, plus the static descriptors
 * they index into.
 */
public final class HIndexProtos {
  private static final Descriptors.Descriptor
    internal_static_hbase_pb_ColumnQualifier_descriptor;
  private static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_hbase_pb_ColumnQualifier_fieldAccessorTable;

  /**
   * Read access shared by the built message and its builder. The has* methods report presence
   * separately from the value.
   */
  public interface ColumnQualifierOrBuilder extends
      // @@protoc_insertion_point(interface_extends:hbase.pb.ColumnQualifier)
      MessageOrBuilder {

    /**
     * <code>required bytes col_family = 1;</code>
     *
     * <pre>
     *! col_family
     * </pre>
     */
    boolean hasColFamily();
    /**
     * <code>required bytes col_family = 1;</code>
     *
     * <pre>
     *! col_family
     * </pre>
     */
    ByteString getColFamily();

    /**
     * <code>required bytes col_qualifier = 2;</code>
     *
     * <pre>
     *! col_qualifier
     * </pre>
     */
    boolean hasColQualifier();
    /**
     * <code>required bytes col_qualifier = 2;</code>
     *
     * <pre>
     *! col_qualifier
     * </pre>
     */
    ByteString getColQualifier();

    /**
     * <code>optional .ColumnQualifier.ValueType value_type = 3;</code>
     *
     * <pre>
     *! value_type
     * </pre>
     */
    boolean hasValueType();
    /**
     * <code>optional .ColumnQualifier.ValueType value_type = 3;</code>
     *
     * <pre>
     *! value_type
     * </pre>
     */
    ColumnQualifier.ValueType getValueType();

    /**
    * <code>optional int32 max_value_length = 4 [default = 2147483647];</code>
    */
    boolean hasMaxValueLength();
    /**
    * <code>optional int32 max_value_length = 4 [default = 2147483647];</code>
    */
    int getMaxValueLength();
  }
  /**
   * Protobuf enum {@code DropGlobalIndexState}
   */
  public enum DropGlobalIndexState
      implements ProtocolMessageEnum {
    /**
     * <code>DROP_INDEX_PREPARE = 1;</code>
     */
    DROP_INDEX_PREPARE(1),
    /**
     * <code>DROP_INDEX_META_UPDATE = 2;</code>
     */
    DROP_INDEX_META_UPDATE(2),
    /**
     * <code>DROP_INDEX_COMMIT_NOTIFY = 3;</code>
     */
    DROP_INDEX_COMMIT_NOTIFY(3),
    /**
     * <code>DROP_INDEX_DELETE_META_UPDATE = 4;</code>
     */
    DROP_INDEX_DELETE_META_UPDATE(4),
    /**
     * <code>DROP_INDEX_COMPLETE_NOTIFY = 5;</code>
     */
    DROP_INDEX_COMPLETE_NOTIFY(5),
    /**
     * <code>DROP_INDEX_DELETE_OPERATION = 6;</code>
     */
    DROP_INDEX_DELETE_OPERATION(6),
    /**
     * <code>DROP_INDEX_MODIFY_TABLE = 7;</code>
     */
    DROP_INDEX_MODIFY_TABLE(7),
    /**
     * <code>DROP_INDEX_SYNC_TO_PEER = 8;</code>
     */
    DROP_INDEX_SYNC_TO_PEER(8),
    ;

    /**
     * <code>DROP_INDEX_PREPARE = 1;</code>
     */
    public static final int DROP_INDEX_PREPARE_VALUE = 1;
    /**
     * <code>DROP_INDEX_META_UPDATE = 2;</code>
     */
    public static final int DROP_INDEX_META_UPDATE_VALUE = 2;
    /**
     * <code>DROP_INDEX_COMMIT_NOTIFY = 3;</code>
     */
    public static final int DROP_INDEX_COMMIT_NOTIFY_VALUE = 3;
    /**
     * <code>DROP_INDEX_DELETE_META_UPDATE = 4;</code>
     */
    public static final int DROP_INDEX_DELETE_META_UPDATE_VALUE = 4;
    /**
     * <code>DROP_INDEX_COMPLETE_NOTIFY = 5;</code>
     */
    public static final int DROP_INDEX_COMPLETE_NOTIFY_VALUE = 5;
    /**
     * <code>DROP_INDEX_DELETE_OPERATION = 6;</code>
     */
    public static final int DROP_INDEX_DELETE_OPERATION_VALUE = 6;
    /**
     * <code>DROP_INDEX_MODIFY_TABLE = 7;</code>
     */
    public static final int DROP_INDEX_MODIFY_TABLE_VALUE = 7;
    /**
     * <code>DROP_INDEX_SYNC_TO_PEER = 8;</code>
     */
    public static final int DROP_INDEX_SYNC_TO_PEER_VALUE = 8;


    /**
     * This returns the wire number, not the ordinal. Here they differ by one: DROP_INDEX_PREPARE
     * has ordinal 0 and number 1.
     */
    public final int getNumber() {
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static DropGlobalIndexState valueOf(int value) {
      // This behaves exactly like forNumber, including returning null for unlisted numbers.
      return forNumber(value);
    }

    public static DropGlobalIndexState forNumber(int value) {
      switch (value) {
        case 1: return DROP_INDEX_PREPARE;
        case 2: return DROP_INDEX_META_UPDATE;
        case 3: return DROP_INDEX_COMMIT_NOTIFY;
        case 4: return DROP_INDEX_DELETE_META_UPDATE;
        case 5: return DROP_INDEX_COMPLETE_NOTIFY;
        case 6: return DROP_INDEX_DELETE_OPERATION;
        case 7: return DROP_INDEX_MODIFY_TABLE;
        case 8: return DROP_INDEX_SYNC_TO_PEER;
        // Numbers outside 1 to 8, including 0, return null. Callers must handle that rather than
        // expect an exception.
        default: return null;
      }
    }

    public static Internal.EnumLiteMap<DropGlobalIndexState>
        internalGetValueMap() {
      return internalValueMap;
    }
    static {
      // This throws during enum class initialization if the linked protobuf runtime is not
      // compatible with the version numbers given here.
      RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, 4, 27, 3, "",
          DropGlobalIndexState.class.getName());
    }
    private static final Internal.EnumLiteMap<
        DropGlobalIndexState> internalValueMap =
          new Internal.EnumLiteMap<DropGlobalIndexState>() {
            public DropGlobalIndexState findValueByNumber(int number) {
              return DropGlobalIndexState.forNumber(number);
            }
          };

    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // The value descriptor is looked up by ordinal(). The constant order must therefore match
      // the order of values in the descriptor.
      return getDescriptor().getValues().get(ordinal());
    }
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      // This index is this enum's position among the file's top-level enum types. It must track
      // that order or it returns the wrong descriptor.
      return HIndexProtos.getDescriptor().getEnumTypes().get(1);
    }

    /**
     * Cached once, because values() returns a new array copy on every call.
     */
    private static final DropGlobalIndexState[] VALUES = values();

    public static DropGlobalIndexState valueOf(
        Descriptors.EnumValueDescriptor desc) {
      if (desc.getType() != getDescriptor()) {
        // This rejects a value descriptor that belongs to a different enum, even if its number
        // would match.
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // desc.getIndex() is the value's position in the enum descriptor. It maps onto VALUES only
      // because constants are declared in the same order.
      return VALUES[desc.getIndex()];
    }

    private final int value;

    private DropGlobalIndexState(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:DropGlobalIndexState)
  }

  /**
   * Protobuf enum {@code AlterIndexState}
   */
  public enum AlterIndexState
      implements ProtocolMessageEnum {
    /**
     * <code>ALTER_INDEX_STATE_PREPARE = 1;</code>
     */
    ALTER_INDEX_STATE_PREPARE(1),
    /**
     * <code>ALTER_INDEX_STATE_META_UPDATE = 2;</code>
     */
    ALTER_INDEX_STATE_META_UPDATE(2),
    /**
     * <code>ALTER_INDEX_STATE_COMPLETE_NOTIFY = 3;</code>
     */
    ALTER_INDEX_STATE_COMPLETE_NOTIFY(3),
    ;

    /**
     * <code>ALTER_INDEX_STATE_PREPARE = 1;</code>
     */
    public static final int ALTER_INDEX_STATE_PREPARE_VALUE = 1;
    /**
     * <code>ALTER_INDEX_STATE_META_UPDATE = 2;</code>
     */
    public static final int ALTER_INDEX_STATE_META_UPDATE_VALUE = 2;
    /**
     * <code>ALTER_INDEX_STATE_COMPLETE_NOTIFY = 3;</code>
     */
    public static final int ALTER_INDEX_STATE_COMPLETE_NOTIFY_VALUE = 3;


    public final int getNumber() {
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static AlterIndexState valueOf(int value) {
      return forNumber(value);
    }

    public static AlterIndexState forNumber(int value) {
      switch (value) {
        case 1: return ALTER_INDEX_STATE_PREPARE;
        case 2: return ALTER_INDEX_STATE_META_UPDATE;
        case 3: return ALTER_INDEX_STATE_COMPLETE_NOTIFY;
        // Only 1 to 3 are defined. Any other number, including 0, returns null.
        default: return null;
      }
    }

    public static Internal.EnumLiteMap<AlterIndexState>
        internalGetValueMap() {
      return internalValueMap;
    }
    static {
      RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, 4, 27, 3, "",
          AlterIndexState.class.getName());
    }
    private static final Internal.EnumLiteMap<
        AlterIndexState> internalValueMap =
          new Internal.EnumLiteMap<AlterIndexState>() {
            public AlterIndexState findValueByNumber(int number) {
              return AlterIndexState.forNumber(number);
            }
          };

    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      return getDescriptor().getValues().get(ordinal());
    }
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      // Position 2 among the file's top-level enum types. It shifts if enums are added or
      // reordered in the descriptor.
      return HIndexProtos.getDescriptor().getEnumTypes().get(2);
    }

    private static final AlterIndexState[] VALUES = values();

    public static AlterIndexState valueOf(
        Descriptors.EnumValueDescriptor desc) {
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      return VALUES[desc.getIndex()];
    }

    private final int value;

    private AlterIndexState(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:AlterIndexState)
  }

  /**
   * Protobuf type {@code hbase.pb.ColumnQualifier}
   */
  public  static final class ColumnQualifier extends
      GeneratedMessage implements
      // @@protoc_insertion_point(message_implements:hbase.pb.ColumnQualifier)
        ColumnQualifierOrBuilder {
  private static final long serialVersionUID = 0L;

    // Use ColumnQualifier.newBuilder() to construct.
    private ColumnQualifier(GeneratedMessage.Builder<?> builder) {
      super(builder);
    }

    /**
     * Used for DEFAULT_INSTANCE. No presence bit is set, so every has* method returns false while
     * the getters return these defaults.
     */
    private ColumnQualifier() {
      colFamily_ = ByteString.EMPTY;
      colQualifier_ = ByteString.EMPTY;
      valueType_ = 0;
      // This matches the declared default of 2147483647, so getMaxValueLength() on an unset field
      // returns Integer.MAX_VALUE.
      maxValueLength_ = Integer.MAX_VALUE;
    }

  public static final Descriptors.Descriptor
      getDescriptor() {
      return HIndexProtos.internal_static_hbase_pb_ColumnQualifier_descriptor;
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      // The reflection accessors are bound lazily on first use. Later calls return the already
      // prepared table.
      return HIndexProtos.internal_static_hbase_pb_ColumnQualifier_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ColumnQualifier.class, Builder.class);
    }

    /**
     * Protobuf enum {@code ColumnQualifier.ValueType}
     */
    public enum ValueType
        implements ProtocolMessageEnum {
      /**
       * <code>STRING = 0;</code>
       */
      STRING(0),
      /**
       * <code>INTEGER = 1;</code>
       */
      INTEGER(1),
      /**
       * <code>FLOAT = 2;</code>
       */
      FLOAT(2),
      /**
       * <code>LONG = 3;</code>
       */
      LONG(3),
      /**
       * <code>DOUBLE = 4;</code>
       */
      DOUBLE(4),
      /**
       * <code>SHORT = 5;</code>
       */
      SHORT(5),
      /**
       * <code>BYTE = 6;</code>
       */
      BYTE(6),
      /**
       * <code>CHAR = 7;</code>
       */
      CHAR(7),
      ;

      /**
       * <code>STRING = 0;</code>
       */
      public static final int STRING_VALUE = 0;
      /**
       * <code>INTEGER = 1;</code>
       */
      public static final int INTEGER_VALUE = 1;
      /**
       * <code>FLOAT = 2;</code>
       */
      public static final int FLOAT_VALUE = 2;
      /**
       * <code>LONG = 3;</code>
       */
      public static final int LONG_VALUE = 3;
      /**
       * <code>DOUBLE = 4;</code>
       */
      public static final int DOUBLE_VALUE = 4;
      /**
       * <code>SHORT = 5;</code>
       */
      public static final int SHORT_VALUE = 5;
      /**
       * <code>BYTE = 6;</code>
       */
      public static final int BYTE_VALUE = 6;
      /**
       * <code>CHAR = 7;</code>
       */
      public static final int CHAR_VALUE = 7;


      public final int getNumber() {
        return value;
      }

      /**
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static ValueType valueOf(int value) {
        return forNumber(value);
      }

      public static ValueType forNumber(int value) {
        switch (value) {
          case 0: return STRING;
          case 1: return INTEGER;
          case 2: return FLOAT;
          case 3: return LONG;
          case 4: return DOUBLE;
          case 5: return SHORT;
          case 6: return BYTE;
          case 7: return CHAR;
          // Only 0 to 7 are defined. Other numbers return null, which getValueType() turns into
          // STRING.
          default: return null;
        }
      }

      public static Internal.EnumLiteMap<ValueType>
          internalGetValueMap() {
        return internalValueMap;
      }
      static {
        RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, 4, 27, 3, "",
            ValueType.class.getName());
      }
      private static final Internal.EnumLiteMap<
          ValueType> internalValueMap =
            new Internal.EnumLiteMap<ValueType>() {
              public ValueType findValueByNumber(int number) {
                return ValueType.forNumber(number);
              }
            };

      public final Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        return getDescriptor().getValues().get(ordinal());
      }
      public final Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      public static final Descriptors.EnumDescriptor
          getDescriptor() {
        // ValueType is the first enum nested inside ColumnQualifier.
        return ColumnQualifier.getDescriptor().getEnumTypes().get(0);
      }

      private static final ValueType[] VALUES = values();

      public static ValueType valueOf(
          Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
          throw new IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        return VALUES[desc.getIndex()];
      }

      private final int value;

      private ValueType(int value) {
        this.value = value;
      }

      // @@protoc_insertion_point(enum_scope:ColumnQualifier.ValueType)
    }

    /**
     * Presence bits: 0x1 col_family, 0x2 col_qualifier, 0x4 value_type, 0x8 max_value_length. The
     * has* methods, writeTo, getSerializedSize, equals and hashCode all rely on this mapping.
     */
    private int bitField0_;
    public static final int COL_FAMILY_FIELD_NUMBER = 1;
    private ByteString colFamily_ = ByteString.EMPTY;
    /**
     * <code>required bytes col_family = 1;</code>
     *
     * <pre>
     *! col_family
     * </pre>
     */
    public boolean hasColFamily() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>required bytes col_family = 1;</code>
     *
     * <pre>
     *! col_family
     * </pre>
     */
    public ByteString getColFamily() {
      return colFamily_;
    }

    public static final int COL_QUALIFIER_FIELD_NUMBER = 2;
    private ByteString colQualifier_ = ByteString.EMPTY;
    /**
     * <code>required bytes col_qualifier = 2;</code>
     *
     * <pre>
     *! col_qualifier
     * </pre>
     */
    public boolean hasColQualifier() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>required bytes col_qualifier = 2;</code>
     *
     * <pre>
     *! col_qualifier
     * </pre>
     */
    public ByteString getColQualifier() {
      return colQualifier_;
    }

    public static final int VALUE_TYPE_FIELD_NUMBER = 3;
    private int valueType_ = 0;
    /**
     * <code>optional .ColumnQualifier.ValueType value_type = 3;</code>
     *
     * <pre>
     *! value_type
     * </pre>
     */
    public boolean hasValueType() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional .ColumnQualifier.ValueType value_type = 3;</code>
     *
     * <pre>
     *! value_type
     * </pre>
     */
    public ColumnQualifier.ValueType getValueType() {
      ColumnQualifier.ValueType result = ColumnQualifier.ValueType.forNumber(valueType_);
      // A stored number with no ValueType constant reads back as STRING, the same value an unset
      // field returns. Use hasValueType() to tell "unset" apart from "set to STRING".
      return result == null ? ColumnQualifier.ValueType.STRING : result;
    }

    public static final int MAX_VALUE_LENGTH_FIELD_NUMBER = 4;
    private int maxValueLength_ = Integer.MAX_VALUE;
    /**
     * <code>optional int32 max_value_length = 4 [default = 2147483647];</code>
     */
    public boolean hasMaxValueLength() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>optional int32 max_value_length = 4 [default = 2147483647];</code>
     */
    public int getMaxValueLength() {
      return maxValueLength_;
    }

    /**
     * Three states: -1 means not yet checked, 0 means a required field is missing, 1 means
     * complete. The cached answer stays valid because the message cannot change after it is built.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // Only col_family and col_qualifier are required. value_type and max_value_length may be
      // absent.
      if (!hasColFamily()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasColQualifier()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Fields are written in field-number order, and only when their presence bit is set. Unset
      // fields take no bytes on the wire.
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeBytes(1, colFamily_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        output.writeBytes(2, colQualifier_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        output.writeEnum(3, valueType_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        output.writeInt32(4, maxValueLength_);
      }
      // Fields not known to this type are written after the known ones so they survive a parse and
      // re-serialize round trip.
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // -1 means the size has not been computed yet. The cache is sound because the message cannot
      // change after it is built.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      // Each field must be counted under exactly the same presence bit that writeTo tests.
      // Otherwise the computed size disagrees with the bytes actually written.
      if (((bitField0_ & 0x00000001) != 0)) {
        size += CodedOutputStream
          .computeBytesSize(1, colFamily_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        size += CodedOutputStream
          .computeBytesSize(2, colQualifier_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        size += CodedOutputStream
          .computeEnumSize(3, valueType_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        size += CodedOutputStream
          .computeInt32Size(4, maxValueLength_);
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
      if (!(obj instanceof ColumnQualifier)) {
        // Any object other than a ColumnQualifier falls back to the superclass comparison.
        return super.equals(obj);
      }
      ColumnQualifier other = (ColumnQualifier) obj;

      // Presence is compared before the value. A field explicitly set to its default is not equal
      // to an unset one; for example, max_value_length set to 2147483647 differs from
      // max_value_length absent.
      if (hasColFamily() != other.hasColFamily()) return false;
      if (hasColFamily()) {
        if (!getColFamily()
            .equals(other.getColFamily())) return false;
      }
      if (hasColQualifier() != other.hasColQualifier()) return false;
      if (hasColQualifier()) {
        if (!getColQualifier()
            .equals(other.getColQualifier())) return false;
      }
      if (hasValueType() != other.hasValueType()) return false;
      if (hasValueType()) {
        // This compares the raw stored numbers, not getValueType(). Two messages holding different
        // unrecognized numbers are unequal even though both getters return STRING.
        if (valueType_ != other.valueType_) return false;
      }
      if (hasMaxValueLength() != other.hasMaxValueLength()) return false;
      if (hasMaxValueLength()) {
        if (getMaxValueLength()
            != other.getMaxValueLength()) return false;
      }
      // Unknown fields take part in equality, so two messages with the same known fields can still
      // be unequal.
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // 0 means "not computed". A hash that really comes out as 0 is recomputed on every call,
      // which is still correct.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      // Mixing in the descriptor and each field number keeps identical bytes from hashing the same
      // when they sit in col_family rather than col_qualifier, or in another message type.
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasColFamily()) {
        hash = (37 * hash) + COL_FAMILY_FIELD_NUMBER;
        hash = (53 * hash) + getColFamily().hashCode();
      }
      if (hasColQualifier()) {
        hash = (37 * hash) + COL_QUALIFIER_FIELD_NUMBER;
        hash = (53 * hash) + getColQualifier().hashCode();
      }
      if (hasValueType()) {
        hash = (37 * hash) + VALUE_TYPE_FIELD_NUMBER;
        hash = (53 * hash) + valueType_;
      }
      if (hasMaxValueLength()) {
        hash = (37 * hash) + MAX_VALUE_LENGTH_FIELD_NUMBER;
        hash = (53 * hash) + getMaxValueLength();
      }
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static ColumnQualifier parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ColumnQualifier parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ColumnQualifier parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ColumnQualifier parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ColumnQualifier parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ColumnQualifier parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ColumnQualifier parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessage
          .parseWithIOException(PARSER, input);
    }
    public static ColumnQualifier parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessage
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static ColumnQualifier parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessage
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static ColumnQualifier parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessage
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static ColumnQualifier parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessage
          .parseWithIOException(PARSER, input);
    }
    public static ColumnQualifier parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessage
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(ColumnQualifier prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance has nothing to copy, so it gets a fresh builder without a merge.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    // @@protoc_insertion_point(class_scope:hbase.pb.ColumnQualifier)
    private static final ColumnQualifier DEFAULT_INSTANCE;
    static {
      // The runtime check runs before DEFAULT_INSTANCE is created. An incompatible protobuf
      // runtime therefore fails class initialization instead of producing a half-working type.
      RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, 4, 27, 3, "",
          ColumnQualifier.class.getName());
      DEFAULT_INSTANCE = new ColumnQualifier();
    }

    private static final Parser<ColumnQualifier>
        PARSER = new AbstractParser<ColumnQualifier>() {
      @Override
      public ColumnQualifier parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // The partially merged message is attached to the exception so callers can see which
          // fields were read before the failure.
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (UninitializedMessageException e) {
          // A missing required field found during merge is reported as an
          // InvalidProtocolBufferException, like any other parse error.
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (IOException e) {
          // Plain I/O failures are wrapped so this parser only ever throws
          // InvalidProtocolBufferException.
          throw new InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        // buildPartial() does not check required fields. AbstractParser.parseFrom checks
        // isInitialized() afterwards and fails if col_family or col_qualifier is missing.
        // parsePartialFrom accepts such input.
        return builder.buildPartial();
      }
    };

  }

}
