package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos;
import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.AbstractMessage;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.AbstractMessageLite;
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
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Message;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.MessageOrBuilder;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Parser;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ProtocolMessageEnum;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ProtocolStringList;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.RepeatedFieldBuilder;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.RuntimeVersion;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.SingleFieldBuilder;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.UninitializedMessageException;

/**
 * This class holds the file descriptor, per-message descriptors and field accessor tables. The
 * private constructor keeps it from being instantiated.
 */
public final class HIndexProtos {
  private HIndexProtos() {}
  /**
   * The body is empty, so there is nothing to register. Calling it is harmless.
   */
  public static void registerAllExtensions(
      org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * This overload exists so callers holding a full ExtensionRegistry can register extensions with
   * it.
   */
  public static void registerAllExtensions(
      org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistry registry) {
    // The cast is needed: without it, overload resolution would pick this same ExtensionRegistry
    // overload and the call would recurse forever.
    registerAllExtensions(
        (org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Protobuf enum {@code hbase.pb.AddTableIndexState}
   */
  public enum AddTableIndexState
      implements org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>ADD_INDEX_PREPARE = 1;</code>
     */
    ADD_INDEX_PREPARE(1),
    /**
     * <code>ADD_INDEX_MODIFY_TABLE = 2;</code>
     */
    ADD_INDEX_MODIFY_TABLE(2),
    /**
     * <code>ADD_INDEX_META_UPDATE = 3;</code>
     */
    ADD_INDEX_META_UPDATE(3),
    /**
     * <code>ADD_INDEX_CREATE_INDEX_TABLE = 4;</code>
     */
    ADD_INDEX_CREATE_INDEX_TABLE(4),
    /**
     * <code>ADD_INDEX_COMMIT_NOTIFY = 5;</code>
     */
    ADD_INDEX_COMMIT_NOTIFY(5),
    /**
     * <code>ADD_INDEX_BUILD_INDEX_DATA = 6;</code>
     */
    ADD_INDEX_BUILD_INDEX_DATA(6),
    /**
     * <code>ADD_INDEX_BUILD_META_UPDATE = 7;</code>
     */
    ADD_INDEX_BUILD_META_UPDATE(7),
    /**
     * <code>ADD_INDEX_BUILD_NOTIFY = 8;</code>
     */
    ADD_INDEX_BUILD_NOTIFY(8),
    /**
     * <code>ADD_INDEX_SYNC_TO_PEER = 9;</code>
     */
    ADD_INDEX_SYNC_TO_PEER(9),
    /**
     * The lone semicolon ends the constant list, so fields and methods can follow.
     */
    ;

    /**
     * <code>ADD_INDEX_PREPARE = 1;</code>
     */
    public static final int ADD_INDEX_PREPARE_VALUE = 1;
    /**
     * <code>ADD_INDEX_MODIFY_TABLE = 2;</code>
     */
    public static final int ADD_INDEX_MODIFY_TABLE_VALUE = 2;
    /**
     * <code>ADD_INDEX_META_UPDATE = 3;</code>
     */
    public static final int ADD_INDEX_META_UPDATE_VALUE = 3;
    /**
     * <code>ADD_INDEX_CREATE_INDEX_TABLE = 4;</code>
     */
    public static final int ADD_INDEX_CREATE_INDEX_TABLE_VALUE = 4;
    /**
     * <code>ADD_INDEX_COMMIT_NOTIFY = 5;</code>
     */
    public static final int ADD_INDEX_COMMIT_NOTIFY_VALUE = 5;
    /**
     * <code>ADD_INDEX_BUILD_INDEX_DATA = 6;</code>
     */
    public static final int ADD_INDEX_BUILD_INDEX_DATA_VALUE = 6;
    /**
     * <code>ADD_INDEX_BUILD_META_UPDATE = 7;</code>
     */
    public static final int ADD_INDEX_BUILD_META_UPDATE_VALUE = 7;
    /**
     * <code>ADD_INDEX_BUILD_NOTIFY = 8;</code>
     */
    public static final int ADD_INDEX_BUILD_NOTIFY_VALUE = 8;
    /**
     * <code>ADD_INDEX_SYNC_TO_PEER = 9;</code>
     */
    public static final int ADD_INDEX_SYNC_TO_PEER_VALUE = 9;


    /**
     * This returns the wire number, so it is the value to persist or send. Never use ordinal() for
     * that.
     */
    public final int getNumber() {
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static AddTableIndexState valueOf(int value) {
      // This behaves the same as forNumber, including returning null for unknown numbers.
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static AddTableIndexState forNumber(int value) {
      switch (value) {
        case 1: return ADD_INDEX_PREPARE;
        case 2: return ADD_INDEX_MODIFY_TABLE;
        case 3: return ADD_INDEX_META_UPDATE;
        case 4: return ADD_INDEX_CREATE_INDEX_TABLE;
        case 5: return ADD_INDEX_COMMIT_NOTIFY;
        case 6: return ADD_INDEX_BUILD_INDEX_DATA;
        case 7: return ADD_INDEX_BUILD_META_UPDATE;
        case 8: return ADD_INDEX_BUILD_NOTIFY;
        case 9: return ADD_INDEX_SYNC_TO_PEER;
        // Any number without a case gives null, including 0 and negative values, so callers must
        // handle null. Numbers added to the schema later also arrive here as null until a case
        // exists for them.
        default: return null;
      }
    }

    /**
     * This exposes the number-to-constant lookup used when enum fields are read from the wire.
     */
    public static org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Internal.EnumLiteMap<AddTableIndexState>
        internalGetValueMap() {
      return internalValueMap;
    }
    static {
      // The enum checks the runtime too, so loading the enum on its own still fails fast against
      // an incompatible runtime.
      org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
        org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
        4, 27, 3, "", AddTableIndexState.class.getName());
    }
    /**
     * The map delegates to forNumber, so map lookups and direct lookups cannot disagree, and
     * unknown numbers give null here as well.
     */
    private static final org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Internal.EnumLiteMap<
        AddTableIndexState> internalValueMap =
          new org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Internal.EnumLiteMap<AddTableIndexState>() {
            // This is called by the runtime with raw wire numbers. Null means unrecognized.
            public AddTableIndexState findValueByNumber(int number) {
              return AddTableIndexState.forNumber(number);
            }
          };

    public final org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // This looks up the descriptor by ordinal(), so the enum constants must stay in the same
      // order as the values in the serialized descriptor. Reordering or inserting a constant would
      // return the wrong descriptor.
      return getDescriptor().getValues().get(ordinal());
    }
    public final org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      // This enum is the first enum type in the file, so it is at index 0. Adding an enum before
      // it in the schema would change this index.
      return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * The values() result is cached once because each values() call returns a fresh array copy.
     */
    private static final AddTableIndexState[] VALUES = values();

    public static AddTableIndexState valueOf(
        org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      // Only descriptors from this exact enum type are accepted. Any other descriptor throws
      // before the index is used.
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // This indexes by descriptor position, with the same ordering rule as getValueDescriptor.
      // The type check above stops an index taken from another enum's descriptor from selecting an
      // unrelated constant.
      return VALUES[desc.getIndex()];
    }

    /**
     * This holds the wire number, which is not the ordinal. The numbering starts at 1, so ordinal
     * and number differ by one for every constant.
     */
    private final int value;

    private AddTableIndexState(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:hbase.pb.AddTableIndexState)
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

    @Override
    protected ColumnQualifier.Builder newBuilderForType(AbstractMessage.BuilderParent parent) {
      // The nested builder reports its changes to the given parent through onChanged.
      ColumnQualifier.Builder builder = new ColumnQualifier.Builder(parent);
      return builder;
    }

    /**
     * Protobuf type {@code hbase.pb.ColumnQualifier}
     */
    public static final class Builder extends GeneratedMessage.Builder<ColumnQualifier.Builder> implements ColumnQualifierOrBuilder {

      private int bitField0_;

      public static final Descriptors.Descriptor
          getDescriptor() {
        return HIndexProtos.internal_static_hbase_pb_ColumnQualifier_descriptor;
      }

      @Override
      protected GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        // Binds the reflective field accessors on first use and returns the same table afterwards.
        return HIndexProtos.internal_static_hbase_pb_ColumnQualifier_fieldAccessorTable
            .ensureFieldAccessorsInitialized(ColumnQualifier.class, ColumnQualifier.Builder.class);
      }

      private Builder() {
      }

      private Builder(AbstractMessage.BuilderParent parent) {
        super(parent);
      }

      @Override
      public ColumnQualifier.Builder clear() {
        super.clear();
        // Clears every presence bit and restores the same initial values the message fields start
        // with.
        bitField0_ = 0;
        colFamily_ = ByteString.EMPTY;
        colQualifier_ = ByteString.EMPTY;
        valueType_ = 0;
        maxValueLength_ = Integer.MAX_VALUE;
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return HIndexProtos.internal_static_hbase_pb_ColumnQualifier_descriptor;
      }

      @Override
      public ColumnQualifier getDefaultInstanceForType() {
        return ColumnQualifier.getDefaultInstance();
      }

      @Override
      public ColumnQualifier build() {
        ColumnQualifier result = buildPartial();
        // build enforces the required col_family and col_qualifier. buildPartial does not, which
        // lets the parser return an incomplete message.
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public ColumnQualifier buildPartial() {
        ColumnQualifier result = new ColumnQualifier(this);
        // With no presence bit set there is nothing to copy, and the message keeps its field
        // initialisers.
        if (bitField0_ != 0) {
          buildPartial0(result);
        }
        onBuilt();
        return result;
      }

      // Copies the fields set in this builder into the message, with their presence bits.
      private void buildPartial0(ColumnQualifier result) {
        // Presence bits are 0x1 col_family, 0x2 col_qualifier, 0x4 value_type and 0x8
        // max_value_length, the same layout as the message's bitField0_. Only fields marked
        // present are copied, so unset ones keep the message's initial values.
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if ((from_bitField0_ & 0x00000001) != 0) {
          result.colFamily_ = colFamily_;
          to_bitField0_ |= 0x00000001;
        }
        if ((from_bitField0_ & 0x00000002) != 0) {
          result.colQualifier_ = colQualifier_;
          to_bitField0_ |= 0x00000002;
        }
        if ((from_bitField0_ & 0x00000004) != 0) {
          result.valueType_ = valueType_;
          to_bitField0_ |= 0x00000004;
        }
        if ((from_bitField0_ & 0x00000008) != 0) {
          result.maxValueLength_ = maxValueLength_;
          to_bitField0_ |= 0x00000008;
        }
        // ORed rather than assigned, so bits already set on the result are kept.
        result.bitField0_ |= to_bitField0_;
      }

      @Override
      public ColumnQualifier.Builder mergeFrom(Message other) {
        if (other instanceof ColumnQualifier) {
          return mergeFrom((ColumnQualifier) other);
        }
        super.mergeFrom(other);
        return this;
      }

      public ColumnQualifier.Builder mergeFrom(ColumnQualifier other) {
        // Reference comparison. Merging the shared default instance changes nothing, including the
        // unknown fields.
        if (other == ColumnQualifier.getDefaultInstance()) {
          return this;
        }
        // Only fields present in other are copied, and they overwrite this builder's values.
        // Absent fields leave the builder as it is.
        if (other.hasColFamily()) {
          setColFamily(other.getColFamily());
        }
        if (other.hasColQualifier()) {
          setColQualifier(other.getColQualifier());
        }
        if (other.hasValueType()) {
          setValueType(other.getValueType());
        }
        if (other.hasMaxValueLength()) {
          setMaxValueLength(other.getMaxValueLength());
        }
        mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // Only the two required fields are checked. value_type and max_value_length may be absent.
        if (!hasColFamily()) {
          return false;
        }
        if (!hasColQualifier()) {
          return false;
        }
        return true;
      }

      @Override
      public ColumnQualifier.Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        // A null registry is rejected before any byte is read.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              // readTag returns 0 at the end of the input, which ends the loop.
              case 0:
                done = true;
                break;
              // Tags are (field number << 3) | wire type. 10 and 18 are fields 1 and 2 as
              // length-delimited bytes; 24 and 32 are fields 3 and 4 as varints. A known field
              // sent with another wire type falls to the default branch and is kept as an unknown
              // field.
              case 10:
                colFamily_ = input.readBytes();
                bitField0_ |= 0x00000001;
                break;
              case 18:
                colQualifier_ = input.readBytes();
                bitField0_ |= 0x00000002;
                break;
              case 24: {
                int tmpRaw = input.readEnum();
                ValueType tmpValue = ValueType.forNumber(tmpRaw);
                // An unrecognised number leaves valueType_ and its presence bit untouched, so
                // hasValueType() reads as before while the raw number still travels on in the
                // unknown fields.
                if (tmpValue == null) {
                  // Unknown enum numbers are kept as unknown fields
                  mergeUnknownVarintField(3, tmpRaw);
                } else {
                  valueType_ = tmpRaw;
                  bitField0_ |= 0x00000004;
                }
                break;
              }
              case 32:
                maxValueLength_ = input.readInt32();
                bitField0_ |= 0x00000008;
                break;
              default:
                // parseUnknownField returns false on an end-group tag, so parsing stops there and
                // the rest of the stream is left to the caller.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true;
                }
                break;
            }
          }
        } catch (InvalidProtocolBufferException e) {
          // If the failure came from the underlying stream, the caller gets that original
          // IOException rather than a protobuf one.
          throw e.unwrapIOException();
        } finally {
          // onChanged runs even when parsing fails, so a parent builder sees the fields read
          // before the error.
          onChanged();
        }
        return this;
      }

      private ByteString colFamily_ = ByteString.EMPTY;
      /**
       * <code>required bytes col_family = 1;</code>
       */
      @Override
      public boolean hasColFamily() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>required bytes col_family = 1;</code>
       */
      @Override
      public ByteString getColFamily() {
        return colFamily_;
      }
      /**
       * <code>required bytes col_family = 1;</code>
       */
      public ColumnQualifier.Builder setColFamily(ByteString value) {
        // Null is rejected. An unset bytes field is instead represented by the empty ByteString
        // with its presence bit cleared.
        if (value == null) {
          throw new NullPointerException();
        }
        colFamily_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <code>required bytes col_family = 1;</code>
       */
      public ColumnQualifier.Builder clearColFamily() {
        bitField0_ &= ~0x00000001;
        // Reset from the default instance's value, so the getter never returns null.
        colFamily_ = ColumnQualifier.getDefaultInstance().getColFamily();
        onChanged();
        return this;
      }

      private ByteString colQualifier_ = ByteString.EMPTY;
      /**
       * <code>required bytes col_qualifier = 2;</code>
       */
      @Override
      public boolean hasColQualifier() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * <code>required bytes col_qualifier = 2;</code>
       */
      @Override
      public ByteString getColQualifier() {
        return colQualifier_;
      }
      /**
       * <code>required bytes col_qualifier = 2;</code>
       */
      public ColumnQualifier.Builder setColQualifier(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        colQualifier_ = value;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      /**
       * <code>required bytes col_qualifier = 2;</code>
       */
      public ColumnQualifier.Builder clearColQualifier() {
        bitField0_ &= ~0x00000002;
        colQualifier_ = ColumnQualifier.getDefaultInstance().getColQualifier();
        onChanged();
        return this;
      }

      private int valueType_ = 0;
      /**
       * <code>optional .hbase.pb.ColumnQualifier.ValueType value_type = 3;</code>
       */
      @Override
      public boolean hasValueType() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <code>optional .hbase.pb.ColumnQualifier.ValueType value_type = 3;</code>
       */
      @Override
      public ValueType getValueType() {
        // Falls back to STRING when the stored number has no ValueType constant, so callers never
        // receive null.
        ValueType result = ValueType.forNumber(valueType_);
        return result == null ? ValueType.STRING : result;
      }
      /**
       * <code>optional .hbase.pb.ColumnQualifier.ValueType value_type = 3;</code>
       */
      public ColumnQualifier.Builder setValueType(ValueType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000004;
        valueType_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>optional .hbase.pb.ColumnQualifier.ValueType value_type = 3;</code>
       */
      public ColumnQualifier.Builder clearValueType() {
        bitField0_ &= ~0x00000004;
        valueType_ = 0;
        onChanged();
        return this;
      }

      private int maxValueLength_ = Integer.MAX_VALUE;
      /**
       * <code>optional int32 max_value_length = 4 [default = 2147483647];</code>
       */
      @Override
      public boolean hasMaxValueLength() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      /**
       * <code>optional int32 max_value_length = 4 [default = 2147483647];</code>
       */
      @Override
      public int getMaxValueLength() {
        return maxValueLength_;
      }
      /**
       * <code>optional int32 max_value_length = 4 [default = 2147483647];</code>
       */
      public ColumnQualifier.Builder setMaxValueLength(int value) {
        // There is no range check. Any int, including zero or a negative value, is stored and
        // marked present.
        maxValueLength_ = value;
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }
      /**
       * <code>optional int32 max_value_length = 4 [default = 2147483647];</code>
       */
      public ColumnQualifier.Builder clearMaxValueLength() {
        bitField0_ &= ~0x00000008;
        // Resets to the declared default 2147483647 rather than 0, so a cleared field reads the
        // same as one never set.
        maxValueLength_ = Integer.MAX_VALUE;
        onChanged();
        return this;
      }
    }

    public static ColumnQualifier getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static Parser<ColumnQualifier> parser() {
      return PARSER;
    }

    @Override
    public Parser<ColumnQualifier> getParserForType() {
      return PARSER;
    }

    @Override
    public ColumnQualifier getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  public interface HIndexSpecificationOrBuilder extends
      MessageOrBuilder {

    boolean hasName();

    ByteString getName();

    List<ColumnQualifier> 
        getIndexedColumnsList();

    ColumnQualifier getIndexedColumns(int index);

    int getIndexedColumnsCount();

    List<? extends ColumnQualifierOrBuilder> 
        getIndexedColumnsOrBuilderList();

    ColumnQualifierOrBuilder getIndexedColumnsOrBuilder(
        int index);

    /**
     * An unset TTL and a TTL of 0 both make getTTL() return 0, so check this first.
     */
    boolean hasTTL();

    int getTTL();

    boolean hasMaxVersion();

    int getMaxVersion();

    List<ColumnQualifier> 
        getCoveredColumnsList();

    ColumnQualifier getCoveredColumns(int index);

    int getCoveredColumnsCount();

    List<? extends ColumnQualifierOrBuilder> 
        getCoveredColumnsOrBuilderList();

    ColumnQualifierOrBuilder getCoveredColumnsOrBuilder(
        int index);

    /**
     * Split keys are raw row-key bytes, compared as bytes and never decoded.
     */
    List<ByteString> getSplitKeysList();

    int getSplitKeysCount();

    ByteString getSplitKeys(int index);

    List<String>
        getCoveredFamiliesList();

    int getCoveredFamiliesCount();

    String getCoveredFamilies(int index);

    ByteString
        getCoveredFamiliesBytes(int index);

    boolean hasCoveredAllColumns();

    boolean getCoveredAllColumns();
  }

  /**
   * Protobuf type {@code hbase.pb.HIndexSpecification}
   */
  public static final class HIndexSpecification extends GeneratedMessage implements HIndexSpecificationOrBuilder {

    private static final long serialVersionUID = 0L;

    private int bitField0_;

    public static final int NAME_FIELD_NUMBER = 1;

    private HIndexSpecification(GeneratedMessage.Builder<?> builder) {
      super(builder);
    }
    /**
     * Used for DEFAULT_INSTANCE. Repeated fields start as empty lists, so their getters never
     * return null.
     */
    private HIndexSpecification() {
      name_ = ByteString.EMPTY;
      indexedColumns_ = Collections.emptyList();
      coveredColumns_ = Collections.emptyList();
      splitKeys_ = emptyList(ByteString.class);
      coveredFamilies_ = LazyStringArrayList.emptyList();
    }

    public static final Descriptors.Descriptor
        getDescriptor() {
      return HIndexProtos.internal_static_hbase_pb_HIndexSpecification_descriptor;
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return HIndexProtos.internal_static_hbase_pb_HIndexSpecification_fieldAccessorTable
          .ensureFieldAccessorsInitialized(HIndexSpecification.class, HIndexSpecification.Builder.class);
    }

    private ByteString name_ = ByteString.EMPTY;
    /**
     * <code>required bytes name = 1;</code>
     */
    public boolean hasName() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>required bytes name = 1;</code>
     */
    public ByteString getName() {
      return name_;
    }

    public static final int INDEXED_COLUMNS_FIELD_NUMBER = 2;

    @SuppressWarnings("serial")
    private List<ColumnQualifier> indexedColumns_;
    /**
     * <code>repeated .hbase.pb.ColumnQualifier indexed_columns = 2;</code>
     */
    public List<ColumnQualifier> getIndexedColumnsList() {
      return indexedColumns_;
    }
    /**
     * <code>repeated .hbase.pb.ColumnQualifier indexed_columns = 2;</code>
     */
    public List<? extends ColumnQualifierOrBuilder>
        getIndexedColumnsOrBuilderList() {
      return indexedColumns_;
    }
    /**
     * <code>repeated .hbase.pb.ColumnQualifier indexed_columns = 2;</code>
     */
    public int getIndexedColumnsCount() {
      return indexedColumns_.size();
    }
    /**
     * <code>repeated .hbase.pb.ColumnQualifier indexed_columns = 2;</code>
     */
    public ColumnQualifier getIndexedColumns(int index) {
      return indexedColumns_.get(index);
    }
    /**
     * <code>repeated .hbase.pb.ColumnQualifier indexed_columns = 2;</code>
     */
    public ColumnQualifierOrBuilder getIndexedColumnsOrBuilder(
        int index) {
      return indexedColumns_.get(index);
    }

    public static final int TTL_FIELD_NUMBER = 3;

    private int tTL_ = 0;
    /**
     * <code>optional int32 TTL = 3 [default = 0];</code>
     */
    public boolean hasTTL() {
      // Bit 0x1 belongs to name, so TTL uses 0x2, max_version 0x4 and covered_all_columns 0x8.
      // Repeated fields take no presence bit.
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional int32 TTL = 3 [default = 0];</code>
     */
    public int getTTL() {
      return tTL_;
    }

    public static final int MAX_VERSION_FIELD_NUMBER = 4;

    private int maxVersion_ = 0;
    /**
     * <code>optional int32 max_version = 4 [default = 0];</code>
     */
    public boolean hasMaxVersion() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional int32 max_version = 4 [default = 0];</code>
     */
    public int getMaxVersion() {
      return maxVersion_;
    }

    public static final int COVERED_COLUMNS_FIELD_NUMBER = 5;

    @SuppressWarnings("serial")
    private List<ColumnQualifier> coveredColumns_;
    /**
     * <code>repeated .hbase.pb.ColumnQualifier covered_columns = 5;</code>
     */
    public List<ColumnQualifier> getCoveredColumnsList() {
      return coveredColumns_;
    }
    /**
     * <code>repeated .hbase.pb.ColumnQualifier covered_columns = 5;</code>
     */
    public List<? extends ColumnQualifierOrBuilder>
        getCoveredColumnsOrBuilderList() {
      return coveredColumns_;
    }
    /**
     * <code>repeated .hbase.pb.ColumnQualifier covered_columns = 5;</code>
     */
    public int getCoveredColumnsCount() {
      return coveredColumns_.size();
    }
    /**
     * <code>repeated .hbase.pb.ColumnQualifier covered_columns = 5;</code>
     */
    public ColumnQualifier getCoveredColumns(int index) {
      return coveredColumns_.get(index);
    }
    /**
     * <code>repeated .hbase.pb.ColumnQualifier covered_columns = 5;</code>
     */
    public ColumnQualifierOrBuilder getCoveredColumnsOrBuilder(
        int index) {
      return coveredColumns_.get(index);
    }

    public static final int SPLIT_KEYS_FIELD_NUMBER = 6;

    @SuppressWarnings("serial")
    private Internal.ProtobufList<ByteString> splitKeys_ = emptyList(ByteString.class);
    /**
     * <code>repeated bytes split_keys = 6;</code>
     */
    public List<ByteString>
        getSplitKeysList() {
      return splitKeys_;
    }
    /**
     * <code>repeated bytes split_keys = 6;</code>
     */
    public int getSplitKeysCount() {
      return splitKeys_.size();
    }
    /**
     * <code>repeated bytes split_keys = 6;</code>
     */
    public ByteString getSplitKeys(int index) {
      return splitKeys_.get(index);
    }

    public static final int COVERED_FAMILIES_FIELD_NUMBER = 7;

    @SuppressWarnings("serial")
    private LazyStringArrayList coveredFamilies_ = LazyStringArrayList.emptyList();
    /**
     * <code>repeated string covered_families = 7;</code>
     */
    public ProtocolStringList
        getCoveredFamiliesList() {
      return coveredFamilies_;
    }
    /**
     * <code>repeated string covered_families = 7;</code>
     */
    public int getCoveredFamiliesCount() {
      return coveredFamilies_.size();
    }
    /**
     * <code>repeated string covered_families = 7;</code>
     */
    public String getCoveredFamilies(int index) {
      return coveredFamilies_.get(index);
    }
    /**
     * <code>repeated string covered_families = 7;</code>
     */
    public ByteString
        getCoveredFamiliesBytes(int index) {
      return coveredFamilies_.getByteString(index);
    }

    public static final int COVERED_ALL_COLUMNS_FIELD_NUMBER = 8;

    private boolean coveredAllColumns_ = false;
    /**
     * <code>optional bool covered_all_columns = 8;</code>
     */
    public boolean hasCoveredAllColumns() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>optional bool covered_all_columns = 8;</code>
     */
    public boolean getCoveredAllColumns() {
      return coveredAllColumns_;
    }

    /**
     * Cache for isInitialized: -1 means not yet computed, 0 means false and 1 means true. The
     * cache holds because a built message does not change.
     */
    private byte memoizedIsInitialized = -1;

    private static final HIndexSpecification DEFAULT_INSTANCE;

    private static final Parser<HIndexSpecification> PARSER;

    static {
      // Checks that the protobuf runtime on the classpath is compatible with this generated code
      // before the default instance and parser are created. A mismatch fails class initialisation.
      RuntimeVersion.validateProtobufGencodeVersion(
          RuntimeVersion.RuntimeDomain.PUBLIC,
          4,
          27,
          3,
          "",
          HIndexSpecification.class.getName());
      DEFAULT_INSTANCE = new HIndexSpecification();
      PARSER = new AbstractParser<HIndexSpecification>() {
        @Override
        public HIndexSpecification parsePartialFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          HIndexSpecification.Builder builder = HIndexSpecification.newBuilder();
          try {
            builder.mergeFrom(input, extensionRegistry);
          } catch (InvalidProtocolBufferException e) {
            // A parse failure carries whatever was read so far as the unfinished message.
            throw e.setUnfinishedMessage(builder.buildPartial());
          } catch (UninitializedMessageException e) {
            throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
          } catch (IOException e) {
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
          }
          // buildPartial rather than build, so a message missing required fields is returned
          // instead of thrown. Callers check isInitialized.
          return builder.buildPartial();
        }
      };
    }

    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) {
        return true;
      }
      if (isInitialized == 0) {
        return false;
      }

      if (!hasName()) {
        memoizedIsInitialized = 0;
        return false;
      }
      // Each nested ColumnQualifier must also carry its own required fields, or the whole
      // specification counts as uninitialised.
      for (int i = 0; i < getIndexedColumnsCount(); i++) {
        if (!getIndexedColumns(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      for (int i = 0; i < getCoveredColumnsCount(); i++) {
        if (!getCoveredColumns(i).isInitialized()) {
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
      // Fields are written in field-number order, with unknown fields last. getSerializedSize must
      // count exactly the same bytes.
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeBytes(1, name_);
      }
      for (int i = 0; i < indexedColumns_.size(); i++) {
        output.writeMessage(2, indexedColumns_.get(i));
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        output.writeInt32(3, tTL_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        output.writeInt32(4, maxVersion_);
      }
      for (int i = 0; i < coveredColumns_.size(); i++) {
        output.writeMessage(5, coveredColumns_.get(i));
      }
      for (int i = 0; i < splitKeys_.size(); i++) {
        output.writeBytes(6, splitKeys_.get(i));
      }
      for (int i = 0; i < coveredFamilies_.size(); i++) {
        // getRaw hands over the stored element, String or ByteString, so it is written without
        // first converting it.
        GeneratedMessage.writeString(output, 7, coveredFamilies_.getRaw(i));
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        output.writeBool(8, coveredAllColumns_);
      }
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // -1 means not yet computed. The size is cached after the first call.
      int size = memoizedSize;
      if (size != -1) {
        return size;
      }

      size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        size += CodedOutputStream.computeBytesSize(1, name_);
      }
      for (int i = 0; i < indexedColumns_.size(); i++) {
        size += CodedOutputStream.computeMessageSize(2, indexedColumns_.get(i));
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        // A negative int32 is encoded as a 10-byte varint, so a TTL of -1 costs 11 bytes with its
        // tag.
        size += CodedOutputStream.computeInt32Size(3, tTL_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        size += CodedOutputStream.computeInt32Size(4, maxVersion_);
      }
      for (int i = 0; i < coveredColumns_.size(); i++) {
        size += CodedOutputStream.computeMessageSize(5, coveredColumns_.get(i));
      }
      {
        // Each split key costs a length prefix plus its data. For example, a 3-byte key costs 1 +
        // 3 bytes here, and its 1-byte tag is added below, 5 bytes in total.
        int dataSize = 0;
        for (int i = 0; i < splitKeys_.size(); i++) {
          dataSize += CodedOutputStream.computeBytesSizeNoTag(splitKeys_.get(i));
        }
        size += dataSize;
        // one tag byte per element
        size += 1 * getSplitKeysList().size();
      }
      {
        int dataSize = 0;
        for (int i = 0; i < coveredFamilies_.size(); i++) {
          dataSize += computeStringSizeNoTag(coveredFamilies_.getRaw(i));
        }
        size += dataSize;
        // one tag byte per element
        size += 1 * getCoveredFamiliesList().size();
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        size += CodedOutputStream.computeBoolSize(8, coveredAllColumns_);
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
      if (!(obj instanceof HIndexSpecification)) {
        // Another Message type is handed to the generic comparison, which can still match a
        // message of the same descriptor.
        return super.equals(obj);
      }
      HIndexSpecification other = (HIndexSpecification) obj;

      if (hasName() != other.hasName()) return false;
      if (hasName()) {
        if (!getName()
            .equals(other.getName())) return false;
      }
      if (!getIndexedColumnsList()
          .equals(other.getIndexedColumnsList())) return false;
      // Presence is compared before value, so an explicitly set TTL of 0 differs from an unset one
      // even though both getters return 0.
      if (hasTTL() != other.hasTTL()) return false;
      if (hasTTL()) {
        if (getTTL()
            != other.getTTL()) return false;
      }
      if (hasMaxVersion() != other.hasMaxVersion()) return false;
      if (hasMaxVersion()) {
        if (getMaxVersion()
            != other.getMaxVersion()) return false;
      }
      if (!getCoveredColumnsList()
          .equals(other.getCoveredColumnsList())) return false;
      if (!getSplitKeysList()
          .equals(other.getSplitKeysList())) return false;
      if (!getCoveredFamiliesList()
          .equals(other.getCoveredFamiliesList())) return false;
      if (hasCoveredAllColumns() != other.hasCoveredAllColumns()) return false;
      if (hasCoveredAllColumns()) {
        if (getCoveredAllColumns()
            != other.getCoveredAllColumns()) return false;
      }
      // Unknown fields count toward equality, so two specs with the same known fields but
      // different unrecognised data are unequal.
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // A memoized 0 counts as "not yet computed", so a message whose hash really is 0 recomputes
      // it on every call.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasName()) {
        // Mixing in the field number keeps equal values in different fields, such as TTL 5 and
        // maxVersion 5, from hashing alike.
        hash = (37 * hash) + 1;
        hash = (53 * hash) + getName().hashCode();
      }
      // Repeated fields join the hash only when non-empty. This agrees with equals, where two
      // empty lists are equal.
      if (getIndexedColumnsCount() > 0) {
        hash = (37 * hash) + 2;
        hash = (53 * hash) + getIndexedColumnsList().hashCode();
      }
      if (hasTTL()) {
        hash = (37 * hash) + 3;
        hash = (53 * hash) + getTTL();
      }
      if (hasMaxVersion()) {
        hash = (37 * hash) + 4;
        hash = (53 * hash) + getMaxVersion();
      }
      if (getCoveredColumnsCount() > 0) {
        hash = (37 * hash) + 5;
        hash = (53 * hash) + getCoveredColumnsList().hashCode();
      }
      if (getSplitKeysCount() > 0) {
        hash = (37 * hash) + 6;
        hash = (53 * hash) + getSplitKeysList().hashCode();
      }
      if (getCoveredFamiliesCount() > 0) {
        hash = (37 * hash) + 7;
        hash = (53 * hash) + getCoveredFamiliesList().hashCode();
      }
      if (hasCoveredAllColumns()) {
        hash = (37 * hash) + 8;
        hash = (53 * hash) + Internal.hashBoolean(
            getCoveredAllColumns());
      }
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static HIndexSpecification parseFrom(
        java.nio.ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static HIndexSpecification parseFrom(
        java.nio.ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static HIndexSpecification parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static HIndexSpecification parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static HIndexSpecification parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static HIndexSpecification parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static HIndexSpecification parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      // Parse failures caused by the stream surface as IOException rather than
      // InvalidProtocolBufferException.
      return GeneratedMessage
          .parseWithIOException(PARSER, input);
    }
    public static HIndexSpecification parseFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return GeneratedMessage
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static HIndexSpecification parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      // The stream is read as a varint length followed by exactly that many message bytes,
      // allowing several specs in one stream.
      return GeneratedMessage
          .parseDelimitedWithIOException(PARSER, input);
    }

    public static HIndexSpecification parseDelimitedFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return GeneratedMessage
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static HIndexSpecification parseFrom(
        CodedInputStream input)
        throws java.io.IOException {
      return GeneratedMessage
          .parseWithIOException(PARSER, input);
    }
    public static HIndexSpecification parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return GeneratedMessage
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(HIndexSpecification prototype) {
      // Copies every set field of the prototype into a fresh builder; repeated fields may share
      // the prototype's lists until first modified.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance holds nothing to copy, so it skips the merge and returns a fresh
      // builder.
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
     * Protobuf type {@code hbase.pb.HIndexSpecification}
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:hbase.pb.HIndexSpecification)
        HIndexSpecificationOrBuilder {
      private List<ColumnQualifier> coveredColumns_ =
        java.util.Collections.emptyList();
      private RepeatedFieldBuilder<
          ColumnQualifier, ColumnQualifier.Builder, ColumnQualifierOrBuilder> coveredColumnsBuilder_;

      private Internal.ProtobufList<ByteString> splitKeys_ = emptyList(ByteString.class);

      private LazyStringArrayList coveredFamilies_ =
          LazyStringArrayList.emptyList();
      private boolean coveredAllColumns_ ;

      public static final Descriptors.Descriptor
          getDescriptor() {
        return HIndexProtos.internal_static_hbase_pb_HIndexSpecification_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return HIndexProtos.internal_static_hbase_pb_HIndexSpecification_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                HIndexSpecification.class, HIndexSpecification.Builder.class);
      }

      // Construct using HIndexSpecification.newBuilder()
      private Builder() {

      }

      private Builder(
          BuilderParent parent) {
        super(parent);

      }
      @Override
      public Builder clear() {
        super.clear();
        // Clearing the whole word also drops the ownership bits 0x02 and 0x10, so both lists start
        // over as shared empty lists.
        bitField0_ = 0;
        name_ = ByteString.EMPTY;
        // With a field builder active, the builder owns the list contents and the plain reference
        // is nulled.
        if (indexedColumnsBuilder_ == null) {
          indexedColumns_ = java.util.Collections.emptyList();
        } else {
          indexedColumns_ = null;
          indexedColumnsBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000002);
        tTL_ = 0;
        maxVersion_ = 0;
        if (coveredColumnsBuilder_ == null) {
          coveredColumns_ = java.util.Collections.emptyList();
        } else {
          coveredColumns_ = null;
          coveredColumnsBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000010);
        splitKeys_ = emptyList(ByteString.class);
        coveredFamilies_ = LazyStringArrayList.emptyList();
        coveredAllColumns_ = false;
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return HIndexProtos.internal_static_hbase_pb_HIndexSpecification_descriptor;
      }

      @Override
      public HIndexSpecification getDefaultInstanceForType() {
        return HIndexSpecification.getDefaultInstance();
      }

      @Override
      public HIndexSpecification build() {
        HIndexSpecification result = buildPartial();
        // buildPartial() skips this check, so use it only where a spec without a name is
        // acceptable.
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public HIndexSpecification buildPartial() {
        HIndexSpecification result = new HIndexSpecification(this);
        buildPartialRepeatedFields(result);
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      private void buildPartialRepeatedFields(HIndexSpecification result) {
        if (indexedColumnsBuilder_ == null) {
          // Bit 0x02 set means the builder owns a mutable copy. Wrapping it unmodifiable and
          // clearing the bit makes a later add on this builder copy first instead of changing the
          // built message's list.
          if (((bitField0_ & 0x00000002) != 0)) {
            indexedColumns_ = java.util.Collections.unmodifiableList(indexedColumns_);
            bitField0_ = (bitField0_ & ~0x00000002);
          }
          result.indexedColumns_ = indexedColumns_;
        } else {
          result.indexedColumns_ = indexedColumnsBuilder_.build();
        }
        if (coveredColumnsBuilder_ == null) {
          if (((bitField0_ & 0x00000010) != 0)) {
            coveredColumns_ = java.util.Collections.unmodifiableList(coveredColumns_);
            bitField0_ = (bitField0_ & ~0x00000010);
          }
          result.coveredColumns_ = coveredColumns_;
        } else {
          result.coveredColumns_ = coveredColumnsBuilder_.build();
        }
      }

      // The builder's presence bits are mapped onto the message's own bit layout.
      private void buildPartial0(HIndexSpecification result) {
        // The builder keeps eight bits and the message only four, because bits 0x02 and 0x10 here
        // mean "list is a private mutable copy" and repeated fields carry no presence bit. So
        // builder 0x04 (TTL) becomes message 0x02, 0x08 (maxVersion) becomes 0x04 and 0x80
        // (coveredAllColumns) becomes 0x08; a builder value of 0x8D yields message bits 0x0F.
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.name_ = name_;
          to_bitField0_ |= 0x00000001;
        }
        if (((from_bitField0_ & 0x00000004) != 0)) {
          result.tTL_ = tTL_;
          to_bitField0_ |= 0x00000002;
        }
        if (((from_bitField0_ & 0x00000008) != 0)) {
          result.maxVersion_ = maxVersion_;
          to_bitField0_ |= 0x00000004;
        }
        // Bit 0x20 means the builder holds split keys to hand over; if it is clear, the result
        // keeps its own empty default list. The list is frozen and shared by reference, not
        // copied.
        if (((from_bitField0_ & 0x00000020) != 0)) {
          splitKeys_.makeImmutable();
          result.splitKeys_ = splitKeys_;
        }
        if (((from_bitField0_ & 0x00000040) != 0)) {
          coveredFamilies_.makeImmutable();
          result.coveredFamilies_ = coveredFamilies_;
        }
        if (((from_bitField0_ & 0x00000080) != 0)) {
          result.coveredAllColumns_ = coveredAllColumns_;
          to_bitField0_ |= 0x00000008;
        }
        result.bitField0_ |= to_bitField0_;
      }

      @Override
      public Builder mergeFrom(Message other) {
        if (other instanceof HIndexSpecification) {
          return mergeFrom((HIndexSpecification)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(HIndexSpecification other) {
        // Merging the default instance changes nothing, so it returns at once without marking the
        // builder changed.
        if (other == HIndexSpecification.getDefaultInstance()) return this;
        if (other.hasName()) {
          // Singular fields from the other message overwrite this builder's values, while repeated
          // fields are appended.
          setName(other.getName());
        }
        if (indexedColumnsBuilder_ == null) {
          if (!other.indexedColumns_.isEmpty()) {
            // When this builder's list is empty it adopts the other message's list by reference
            // and clears the ownership bit, so a later add must copy before writing and the other
            // message's list stays untouched.
            if (indexedColumns_.isEmpty()) {
              indexedColumns_ = other.indexedColumns_;
              bitField0_ = (bitField0_ & ~0x00000002);
            } else {
              ensureIndexedColumnsIsMutable();
              indexedColumns_.addAll(other.indexedColumns_);
            }
            onChanged();
          }
        } else {
          if (!other.indexedColumns_.isEmpty()) {
            // An empty field builder is dropped in favour of the plain shared list. It is
            // recreated only when alwaysUseFieldBuilders is set; otherwise later edits go through
            // the list path.
            if (indexedColumnsBuilder_.isEmpty()) {
              indexedColumnsBuilder_.dispose();
              indexedColumnsBuilder_ = null;
              indexedColumns_ = other.indexedColumns_;
              bitField0_ = (bitField0_ & ~0x00000002);
              indexedColumnsBuilder_ =
                GeneratedMessage.alwaysUseFieldBuilders ?
                   getIndexedColumnsFieldBuilder() : null;
            } else {
              indexedColumnsBuilder_.addAllMessages(other.indexedColumns_);
            }
          }
        }
        if (other.hasTTL()) {
          setTTL(other.getTTL());
        }
        if (other.hasMaxVersion()) {
          setMaxVersion(other.getMaxVersion());
        }
        if (coveredColumnsBuilder_ == null) {
          if (!other.coveredColumns_.isEmpty()) {
            if (coveredColumns_.isEmpty()) {
              coveredColumns_ = other.coveredColumns_;
              bitField0_ = (bitField0_ & ~0x00000010);
            } else {
              ensureCoveredColumnsIsMutable();
              coveredColumns_.addAll(other.coveredColumns_);
            }
            onChanged();
          }
        } else {
          if (!other.coveredColumns_.isEmpty()) {
            if (coveredColumnsBuilder_.isEmpty()) {
              coveredColumnsBuilder_.dispose();
              coveredColumnsBuilder_ = null;
              coveredColumns_ = other.coveredColumns_;
              bitField0_ = (bitField0_ & ~0x00000010);
              coveredColumnsBuilder_ =
                GeneratedMessage.alwaysUseFieldBuilders ?
                   getCoveredColumnsFieldBuilder() : null;
            } else {
              coveredColumnsBuilder_.addAllMessages(other.coveredColumns_);
            }
          }
        }
        if (!other.splitKeys_.isEmpty()) {
          // Unlike the message lists, this branch sets bit 0x20 after sharing, because
          // buildPartial0 transfers split keys only when that bit is set. The shared list is made
          // immutable first so appends cannot reach the other message.
          if (splitKeys_.isEmpty()) {
            splitKeys_ = other.splitKeys_;
            splitKeys_.makeImmutable();
            bitField0_ |= 0x00000020;
          } else {
            ensureSplitKeysIsMutable();
            splitKeys_.addAll(other.splitKeys_);
          }
          onChanged();
        }
        if (!other.coveredFamilies_.isEmpty()) {
          if (coveredFamilies_.isEmpty()) {
            // Bit 0x40 plays the same role for covered families as 0x20 does for split keys:
            // without it buildPartial0 would not carry the adopted list into the result.
            coveredFamilies_ = other.coveredFamilies_;
            bitField0_ |= 0x00000040;
          } else {
            ensureCoveredFamiliesIsMutable();
            coveredFamilies_.addAll(other.coveredFamilies_);
          }
          onChanged();
        }
        if (other.hasCoveredAllColumns()) {
          setCoveredAllColumns(other.getCoveredAllColumns());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // Name is the only required field; build() fails without it. Each indexed and covered
        // ColumnQualifier must also be initialized in turn.
        if (!hasName()) {
          return false;
        }
        for (int i = 0; i < getIndexedColumnsCount(); i++) {
          if (!getIndexedColumns(i).isInitialized()) {
            return false;
          }
        }
        for (int i = 0; i < getCoveredColumnsCount(); i++) {
          if (!getCoveredColumns(i).isInitialized()) {
            return false;
          }
        }
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // A null registry is rejected before anything is read, so the builder is left unchanged.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            // Each tag is (field number << 3) | wire type. 10, 18, 42, 50 and 58 are fields 1, 2,
            // 5, 6 and 7 as length-delimited data; 24, 32 and 64 are fields 3, 4 and 8 as varints.
            // Tag 0 marks the end of input.
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 10: {
                name_ = input.readBytes();
                bitField0_ |= 0x00000001;
                break;
              } // case 10
              case 18: {
                ColumnQualifier m =
                    input.readMessage(
                        ColumnQualifier.parser(),
                        extensionRegistry);
                if (indexedColumnsBuilder_ == null) {
                  ensureIndexedColumnsIsMutable();
                  indexedColumns_.add(m);
                } else {
                  indexedColumnsBuilder_.addMessage(m);
                }
                break;
              } // case 18
              case 24: {
                tTL_ = input.readInt32();
                bitField0_ |= 0x00000004;
                break;
              } // case 24
              case 32: {
                maxVersion_ = input.readInt32();
                bitField0_ |= 0x00000008;
                break;
              } // case 32
              case 42: {
                ColumnQualifier m =
                    input.readMessage(
                        ColumnQualifier.parser(),
                        extensionRegistry);
                if (coveredColumnsBuilder_ == null) {
                  ensureCoveredColumnsIsMutable();
                  coveredColumns_.add(m);
                } else {
                  coveredColumnsBuilder_.addMessage(m);
                }
                break;
              } // case 42
              case 50: {
                ByteString v = input.readBytes();
                ensureSplitKeysIsMutable();
                splitKeys_.add(v);
                break;
              } // case 50
              case 58: {
                ByteString bs = input.readBytes();
                ensureCoveredFamiliesIsMutable();
                coveredFamilies_.add(bs);
                break;
              } // case 58
              case 64: {
                coveredAllColumns_ = input.readBool();
                bitField0_ |= 0x00000080;
                break;
              } // case 64
              default: {
                // Unrecognised fields are kept as unknown fields so they survive a re-serialise. A
                // false return ends the loop without error.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true;
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (InvalidProtocolBufferException e) {
          // A wrapped I/O failure from the stream is rethrown as the original IOException rather
          // than as a protocol error.
          throw e.unwrapIOException();
        } finally {
          onChanged();
        } // finally
        return this;
      }
      private int bitField0_;

      private ByteString name_ = ByteString.EMPTY;
      public boolean hasName() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      public ByteString getName() {
        return name_;
      }
      public Builder setName(ByteString value) {
        // Null is rejected because an absent name is represented by clearing the bit, not by a
        // null value.
        if (value == null) { throw new NullPointerException(); }
        name_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      public Builder clearName() {
        bitField0_ = (bitField0_ & ~0x00000001);
        // Restores the default instance's value along with clearing presence, so hasName() is
        // false and getName() returns the default.
        name_ = getDefaultInstance().getName();
        onChanged();
        return this;
      }

      private List<ColumnQualifier> indexedColumns_ =
        java.util.Collections.emptyList();

      private RepeatedFieldBuilder<
          ColumnQualifier, ColumnQualifier.Builder, ColumnQualifierOrBuilder> indexedColumnsBuilder_;

      private int tTL_ ;

      private int maxVersion_ ;
      /**
       * Bit 0x00000002 records that indexedColumns_ is a private ArrayList owned by this builder.
       * Until it is set, the list may be the shared empty list, so the first write must copy it.
       * Without the copy, writes would hit an immutable or shared list.
       */
      private void ensureIndexedColumnsIsMutable() {
        if (!((bitField0_ & 0x00000002) == 0x00000002)) {
          indexedColumns_ = new ArrayList<org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier>(indexedColumns_);
          bitField0_ |= 0x00000002;
         }
      }

      /**
       * In list mode this is a read-only view of the current list, not a copy.
       */
      public List<org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier> getIndexedColumnsList() {
        if (indexedColumnsBuilder_ == null) {
          return Collections.unmodifiableList(indexedColumns_);
        } else {
          return indexedColumnsBuilder_.getMessageList();
        }
      }
      public int getIndexedColumnsCount() {
        if (indexedColumnsBuilder_ == null) {
          return indexedColumns_.size();
        } else {
          return indexedColumnsBuilder_.getCount();
        }
      }
      public org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier getIndexedColumns(int index) {
        if (indexedColumnsBuilder_ == null) {
          return indexedColumns_.get(index);
        } else {
          return indexedColumnsBuilder_.getMessage(index);
        }
      }
      /**
       * In list mode a null value is rejected before the list is touched. An index outside
       * 0..size-1 throws IndexOutOfBoundsException from ArrayList.set.
       */
      public Builder setIndexedColumns(
          int index, ColumnQualifier value) {
        if (indexedColumnsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureIndexedColumnsIsMutable();
          indexedColumns_.set(index, value);
          onChanged();
        } else {
          indexedColumnsBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * There is no null check here: a null builderForValue fails on build(). The value is built
       * at call time, so later edits to builderForValue are not reflected.
       */
      public Builder setIndexedColumns(
          int index, ColumnQualifier.Builder builderForValue) {
        if (indexedColumnsBuilder_ == null) {
          ensureIndexedColumnsIsMutable();
          indexedColumns_.set(index, builderForValue.build());
          onChanged();
        } else {
          indexedColumnsBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      public Builder addIndexedColumns(ColumnQualifier value) {
        if (indexedColumnsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureIndexedColumnsIsMutable();
          indexedColumns_.add(value);
          onChanged();
        } else {
          indexedColumnsBuilder_.addMessage(value);
        }
        return this;
      }
      public Builder addIndexedColumns(
          int index, ColumnQualifier value) {
        if (indexedColumnsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureIndexedColumnsIsMutable();
          indexedColumns_.add(index, value);
          onChanged();
        } else {
          indexedColumnsBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * Builds immediately; later changes to builderForValue do not reach this list.
       */
      public Builder addIndexedColumns(
          ColumnQualifier.Builder builderForValue) {
        if (indexedColumnsBuilder_ == null) {
          ensureIndexedColumnsIsMutable();
          indexedColumns_.add(builderForValue.build());
          onChanged();
        } else {
          indexedColumnsBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      public Builder addIndexedColumns(
          int index, ColumnQualifier.Builder builderForValue) {
        if (indexedColumnsBuilder_ == null) {
          ensureIndexedColumnsIsMutable();
          indexedColumns_.add(index, builderForValue.build());
          onChanged();
        } else {
          indexedColumnsBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * The target list is made private before the copy-in, so the shared empty list is never
       * written. AbstractMessageLite.Builder.addAll rejects null elements.
       */
      public Builder addAllIndexedColumns(
          Iterable<? extends ColumnQualifier> values) {
        if (indexedColumnsBuilder_ == null) {
          ensureIndexedColumnsIsMutable();
          AbstractMessageLite.Builder.addAll(
              values, indexedColumns_);
          onChanged();
        } else {
          indexedColumnsBuilder_.addAllMessages(values);
        }
        return this;
      }
      public Builder clearIndexedColumns() {
        if (indexedColumnsBuilder_ == null) {
          // Goes back to the shared empty list and drops the ownership bit, so the next write
          // makes a new ArrayList instead of mutating the shared one.
          indexedColumns_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000002);
          onChanged();
        } else {
          indexedColumnsBuilder_.clear();
        }
        return this;
      }
      /**
       * The list is made private before the remove, so a shared list is never altered. An
       * out-of-range index throws IndexOutOfBoundsException in list mode.
       */
      public Builder removeIndexedColumns(int index) {
        if (indexedColumnsBuilder_ == null) {
          ensureIndexedColumnsIsMutable();
          indexedColumns_.remove(index);
          onChanged();
        } else {
          indexedColumnsBuilder_.remove(index);
        }
        return this;
      }
      /**
       * Forces the switch to field-builder mode for good. Edits made through the returned child
       * builder flow back into this list.
       */
      public ColumnQualifier.Builder getIndexedColumnsBuilder(
          int index) {
        return getIndexedColumnsFieldBuilder().getBuilder(index);
      }
      public ColumnQualifierOrBuilder getIndexedColumnsOrBuilder(
          int index) {
        if (indexedColumnsBuilder_ == null) {
          return indexedColumns_.get(index);  } else {
          return indexedColumnsBuilder_.getMessageOrBuilder(index);
        }
      }
      public List<? extends ColumnQualifierOrBuilder>
           getIndexedColumnsOrBuilderList() {
        if (indexedColumnsBuilder_ != null) {
          return indexedColumnsBuilder_.getMessageOrBuilderList();
        } else {
          return Collections.unmodifiableList(indexedColumns_);
        }
      }
      /**
       * Appends a child builder starting from ColumnQualifier's default instance. Like the other
       * builder accessors, this switches to field-builder mode.
       */
      public ColumnQualifier.Builder addIndexedColumnsBuilder() {
        return getIndexedColumnsFieldBuilder().addBuilder(
            ColumnQualifier.getDefaultInstance());
      }
      public ColumnQualifier.Builder addIndexedColumnsBuilder(
          int index) {
        return getIndexedColumnsFieldBuilder().addBuilder(
            index, ColumnQualifier.getDefaultInstance());
      }
      public List<ColumnQualifier.Builder>
           getIndexedColumnsBuilderList() {
        return getIndexedColumnsFieldBuilder().getBuilderList();
      }
      private RepeatedFieldBuilder<
          ColumnQualifier, ColumnQualifier.Builder, ColumnQualifierOrBuilder>
          getIndexedColumnsFieldBuilder() {
        // The first call moves the list into a RepeatedFieldBuilder, passing along the ownership
        // bit so it knows whether it may mutate the list in place. indexedColumns_ is then nulled,
        // and every method takes the field-builder branch from then on. Nothing shown ever sets
        // indexedColumnsBuilder_ back to null.
        if (indexedColumnsBuilder_ == null) {
          indexedColumnsBuilder_ = new RepeatedFieldBuilder<
              ColumnQualifier, ColumnQualifier.Builder, ColumnQualifierOrBuilder>(
                  indexedColumns_,
                  ((bitField0_ & 0x00000002) == 0x00000002),
                  getParentForChildren(),
                  isClean());
          indexedColumns_ = null;
        }
        return indexedColumnsBuilder_;
      }

      /**
       * Presence is kept apart from the value. After setTTL(0), hasTTL() is true and getTTL() is
       * 0; after clearTTL() both report unset and 0.
       */
      public boolean hasTTL() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public int getTTL() {
        return tTL_;
      }
      /**
       * Sets the presence bit 0x00000004 even when value is 0, so an explicit zero still counts as
       * set.
       */
      public Builder setTTL(int value) {
        bitField0_ |= 0x00000004;
        tTL_ = value;
        onChanged();
        return this;
      }
      /**
       * Clears the bit and restores the default 0, so hasTTL() and getTTL() stay consistent.
       */
      public Builder clearTTL() {
        bitField0_ = (bitField0_ & ~0x00000004);
        tTL_ = 0;
        onChanged();
        return this;
      }

      /**
       * Bit 0x00000008 tracks presence for maxVersion independently of its value.
       */
      public boolean hasMaxVersion() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public int getMaxVersion() {
        return maxVersion_;
      }
      public Builder setMaxVersion(int value) {
        bitField0_ |= 0x00000008;
        maxVersion_ = value;
        onChanged();
        return this;
      }
      public Builder clearMaxVersion() {
        bitField0_ = (bitField0_ & ~0x00000008);
        maxVersion_ = 0;
        onChanged();
        return this;
      }
      private void ensureCoveredColumnsIsMutable() {
        if (!((bitField0_ & 0x00000010) == 0x00000010)) {
          coveredColumns_ = new ArrayList<org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier>(coveredColumns_);
          bitField0_ |= 0x00000010;
         }
      }

      public List<org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier> getCoveredColumnsList() {
        if (coveredColumnsBuilder_ == null) {
          return Collections.unmodifiableList(coveredColumns_);
        } else {
          return coveredColumnsBuilder_.getMessageList();
        }
      }
      public int getCoveredColumnsCount() {
        if (coveredColumnsBuilder_ == null) {
          return coveredColumns_.size();
        } else {
          return coveredColumnsBuilder_.getCount();
        }
      }
      public org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier getCoveredColumns(int index) {
        if (coveredColumnsBuilder_ == null) {
          return coveredColumns_.get(index);
        } else {
          return coveredColumnsBuilder_.getMessage(index);
        }
      }
      public Builder setCoveredColumns(
          int index, ColumnQualifier value) {
        if (coveredColumnsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureCoveredColumnsIsMutable();
          coveredColumns_.set(index, value);
          onChanged();
        } else {
          coveredColumnsBuilder_.setMessage(index, value);
        }
        return this;
      }
      public Builder setCoveredColumns(
          int index, ColumnQualifier.Builder builderForValue) {
        if (coveredColumnsBuilder_ == null) {
          ensureCoveredColumnsIsMutable();
          coveredColumns_.set(index, builderForValue.build());
          onChanged();
        } else {
          coveredColumnsBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      public Builder addCoveredColumns(ColumnQualifier value) {
        if (coveredColumnsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureCoveredColumnsIsMutable();
          coveredColumns_.add(value);
          onChanged();
        } else {
          coveredColumnsBuilder_.addMessage(value);
        }
        return this;
      }
      public Builder addCoveredColumns(
          int index, ColumnQualifier value) {
        if (coveredColumnsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureCoveredColumnsIsMutable();
          coveredColumns_.add(index, value);
          onChanged();
        } else {
          coveredColumnsBuilder_.addMessage(index, value);
        }
        return this;
      }
      public Builder addCoveredColumns(
          ColumnQualifier.Builder builderForValue) {
        if (coveredColumnsBuilder_ == null) {
          ensureCoveredColumnsIsMutable();
          coveredColumns_.add(builderForValue.build());
          onChanged();
        } else {
          coveredColumnsBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      public Builder addCoveredColumns(
          int index, ColumnQualifier.Builder builderForValue) {
        if (coveredColumnsBuilder_ == null) {
          ensureCoveredColumnsIsMutable();
          coveredColumns_.add(index, builderForValue.build());
          onChanged();
        } else {
          coveredColumnsBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      public Builder addAllCoveredColumns(
          Iterable<? extends ColumnQualifier> values) {
        if (coveredColumnsBuilder_ == null) {
          ensureCoveredColumnsIsMutable();
          AbstractMessageLite.Builder.addAll(
              values, coveredColumns_);
          onChanged();
        } else {
          coveredColumnsBuilder_.addAllMessages(values);
        }
        return this;
      }
      public Builder clearCoveredColumns() {
        if (coveredColumnsBuilder_ == null) {
          // Goes back to the shared empty list and clears bit 0x00000010, so the next write
          // copies.
          coveredColumns_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000010);
          onChanged();
        } else {
          coveredColumnsBuilder_.clear();
        }
        return this;
      }
      public Builder removeCoveredColumns(int index) {
        if (coveredColumnsBuilder_ == null) {
          ensureCoveredColumnsIsMutable();
          coveredColumns_.remove(index);
          onChanged();
        } else {
          coveredColumnsBuilder_.remove(index);
        }
        return this;
      }
      public ColumnQualifier.Builder getCoveredColumnsBuilder(
          int index) {
        return getCoveredColumnsFieldBuilder().getBuilder(index);
      }
      public ColumnQualifierOrBuilder getCoveredColumnsOrBuilder(
          int index) {
        if (coveredColumnsBuilder_ == null) {
          return coveredColumns_.get(index);  } else {
          return coveredColumnsBuilder_.getMessageOrBuilder(index);
        }
      }
      public List<? extends ColumnQualifierOrBuilder>
           getCoveredColumnsOrBuilderList() {
        if (coveredColumnsBuilder_ != null) {
          return coveredColumnsBuilder_.getMessageOrBuilderList();
        } else {
          return Collections.unmodifiableList(coveredColumns_);
        }
      }
      public ColumnQualifier.Builder addCoveredColumnsBuilder() {
        return getCoveredColumnsFieldBuilder().addBuilder(
            ColumnQualifier.getDefaultInstance());
      }
      public ColumnQualifier.Builder addCoveredColumnsBuilder(
          int index) {
        return getCoveredColumnsFieldBuilder().addBuilder(
            index, ColumnQualifier.getDefaultInstance());
      }
      public List<ColumnQualifier.Builder>
           getCoveredColumnsBuilderList() {
        return getCoveredColumnsFieldBuilder().getBuilderList();
      }
      private RepeatedFieldBuilder<
          ColumnQualifier, ColumnQualifier.Builder, ColumnQualifierOrBuilder>
          getCoveredColumnsFieldBuilder() {
        // Same hand-off as for indexed columns, keyed on bit 0x00000010. After this runs,
        // coveredColumns_ is null and only coveredColumnsBuilder_ holds the elements.
        if (coveredColumnsBuilder_ == null) {
          coveredColumnsBuilder_ = new RepeatedFieldBuilder<
              ColumnQualifier, ColumnQualifier.Builder, ColumnQualifierOrBuilder>(
                  coveredColumns_,
                  ((bitField0_ & 0x00000010) == 0x00000010),
                  getParentForChildren(),
                  isClean());
          coveredColumns_ = null;
        }
        return coveredColumnsBuilder_;
      }
      /**
       * Split keys track ownership through isModifiable() rather than a bit. makeMutableCopy runs
       * only when the current list is frozen or shared. Bit 0x00000020 is set on every call, even
       * if no copy was made.
       */
      private void ensureSplitKeysIsMutable() {
        if (!splitKeys_.isModifiable()) {
          splitKeys_ = HIndexSpecification.makeMutableCopy(splitKeys_);
        }
        bitField0_ |= 0x00000020;
      }
      public List<ByteString>
          getSplitKeysList() {
        // Freezes the list before returning it, so callers cannot change the builder's state
        // through the returned list. The next add or set sees isModifiable() false and copies
        // first.
        splitKeys_.makeImmutable();
        return splitKeys_;
      }
      public int getSplitKeysCount() {
        return splitKeys_.size();
      }
      public ByteString getSplitKeys(int index) {
        return splitKeys_.get(index);
      }
      /**
       * Null is rejected before ensureSplitKeysIsMutable, so a rejected call leaves the builder
       * unchanged.
       */
      public Builder setSplitKeys(
          int index, ByteString value) {
        if (value == null) {
        throw new NullPointerException();
      }
      ensureSplitKeysIsMutable();
        splitKeys_.set(index, value);
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }
      public Builder addSplitKeys(ByteString value) {
        if (value == null) {
        throw new NullPointerException();
      }
      ensureSplitKeysIsMutable();
        splitKeys_.add(value);
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }
      public Builder addAllSplitKeys(
          Iterable<? extends ByteString> values) {
        ensureSplitKeysIsMutable();
        AbstractMessageLite.Builder.addAll(
            values, splitKeys_);
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }
      public Builder clearSplitKeys() {
        // Goes back to the shared empty list; because it is not modifiable, the next write copies
        // it.
        splitKeys_ = HIndexSpecification.emptyList(ByteString.class);
        bitField0_ = (bitField0_ & ~0x00000020);
        onChanged();
        return this;
      }
      /**
       * LazyStringArrayList follows the same freeze-then-copy rule as the split keys. A list
       * frozen by getCoveredFamiliesList is copied into a new LazyStringArrayList on the next
       * write.
       */
      private void ensureCoveredFamiliesIsMutable() {
        if (!coveredFamilies_.isModifiable()) {
          coveredFamilies_ = new LazyStringArrayList(coveredFamilies_);
        }
        bitField0_ |= 0x00000040;
      }
      public ProtocolStringList
          getCoveredFamiliesList() {
        // Returns the builder's own list after freezing it; any later mutation goes to a fresh
        // copy, not to this one.
        coveredFamilies_.makeImmutable();
        return coveredFamilies_;
      }
      public int getCoveredFamiliesCount() {
        return coveredFamilies_.size();
      }
      public String getCoveredFamilies(int index) {
        return coveredFamilies_.get(index);
      }
      /**
       * Returns the element as bytes whether it was added as a String or as a ByteString.
       */
      public ByteString
          getCoveredFamiliesBytes(int index) {
        return coveredFamilies_.getByteString(index);
      }
      /**
       * Null is rejected before the list is copied or changed. An index outside 0..size-1 throws
       * from the underlying list.
       */
      public Builder setCoveredFamilies(
          int index, String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  ensureCoveredFamiliesIsMutable();
        coveredFamilies_.set(index, value);
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }
      public Builder addCoveredFamilies(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  ensureCoveredFamiliesIsMutable();
        coveredFamilies_.add(value);
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }
      public Builder addAllCoveredFamilies(
          Iterable<String> values) {
        ensureCoveredFamiliesIsMutable();
        AbstractMessageLite.Builder.addAll(
            values, coveredFamilies_);
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }
      public Builder clearCoveredFamilies() {
        coveredFamilies_ = LazyStringArrayList.emptyList();
        bitField0_ = (bitField0_ & ~0x00000040);
        onChanged();
        return this;
      }
      /**
       * The element is kept as bytes and is decoded to a String when read through
       * getCoveredFamilies.
       */
      public Builder addCoveredFamiliesBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  ensureCoveredFamiliesIsMutable();
        coveredFamilies_.add(value);
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }

      /**
       * Bit 0x00000080 tells an explicit false apart from unset; getCoveredAllColumns() returns
       * false in both cases.
       */
      public boolean hasCoveredAllColumns() {
        return ((bitField0_ & 0x00000080) == 0x00000080);
      }
      public boolean getCoveredAllColumns() {
        return coveredAllColumns_;
      }
      public Builder setCoveredAllColumns(boolean value) {
        bitField0_ |= 0x00000080;
        coveredAllColumns_ = value;
        onChanged();
        return this;
      }
      public Builder clearCoveredAllColumns() {
        bitField0_ = (bitField0_ & ~0x00000080);
        coveredAllColumns_ = false;
        onChanged();
        return this;
      }
    }

    /**
     * Returns the one shared default message; the same object is returned on every call.
     */
    public static HIndexSpecification getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Returns the shared parser, the same one getParserForType hands out.
     */
    public static Parser<HIndexSpecification> parser() {
      return PARSER;
    }

    @Override
    public Parser<HIndexSpecification> getParserForType() {
      return PARSER;
    }

    @Override
    public HIndexSpecification getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }


  }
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
  /**
   * <pre>
   * **
   * Message for the indices of a table
   * </pre>
   *
   * Protobuf type {@code hbase.pb.TableIndices}
   */
  public static final class TableIndices extends
      GeneratedMessage implements
      // @@protoc_insertion_point(message_implements:hbase.pb.TableIndices)
      TableIndicesOrBuilder {
    private static final long serialVersionUID = 0L;
    static {
      RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 27,
        /* patch= */ 3,
        /* suffix= */ "",
        TableIndices.class.getName());
    }
    // Use TableIndices.newBuilder() to construct.
    private TableIndices(GeneratedMessage.Builder<?> builder) {
      super(builder);
    }
    private TableIndices() {
      indices_ = Collections.emptyList();
    }

    public static final Descriptors.Descriptor
        getDescriptor() {
      return HIndexProtos.internal_static_hbase_pb_TableIndices_descriptor;
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return HIndexProtos.internal_static_hbase_pb_TableIndices_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              TableIndices.class, Builder.class);
    }

    public static final int INDICES_FIELD_NUMBER = 1;
    @SuppressWarnings("serial")
    private List<HIndexSpecification> indices_;
    /**
     * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
     */
    @Override
    public List<HIndexSpecification> getIndicesList() {
      return indices_;
    }
    /**
     * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
     */
    @Override
    public List<? extends HIndexSpecificationOrBuilder>
        getIndicesOrBuilderList() {
      return indices_;
    }
    /**
     * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
     */
    @Override
    public int getIndicesCount() {
      return indices_.size();
    }
    /**
     * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
     */
    @Override
    public HIndexSpecification getIndices(int index) {
      return indices_.get(index);
    }
    /**
     * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
     */
    @Override
    public HIndexSpecificationOrBuilder getIndicesOrBuilder(
        int index) {
      return indices_.get(index);
    }

    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      for (int i = 0; i < getIndicesCount(); i++) {
        if (!getIndices(i).isInitialized()) {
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
      for (int i = 0; i < indices_.size(); i++) {
        output.writeMessage(1, indices_.get(i));
      }
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      for (int i = 0; i < indices_.size(); i++) {
        size += CodedOutputStream
          .computeMessageSize(1, indices_.get(i));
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
      if (!(obj instanceof TableIndices)) {
        return super.equals(obj);
      }
      TableIndices other = (TableIndices) obj;

      if (!getIndicesList()
          .equals(other.getIndicesList())) return false;
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      if (getIndicesCount() > 0) {
        hash = (37 * hash) + INDICES_FIELD_NUMBER;
        hash = (53 * hash) + getIndicesList().hashCode();
      }
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static TableIndices parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static TableIndices parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static TableIndices parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static TableIndices parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static TableIndices parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static TableIndices parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static TableIndices parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessage
          .parseWithIOException(PARSER, input);
    }
    public static TableIndices parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessage
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static TableIndices parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessage
          .parseDelimitedWithIOException(PARSER, input);
    }

    public static TableIndices parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessage
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static TableIndices parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessage
          .parseWithIOException(PARSER, input);
    }
    public static TableIndices parseFrom(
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
    public static Builder newBuilder(TableIndices prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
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
     * <pre>
     * **
     * Message for the indices of a table
     * </pre>
     *
     * Protobuf type {@code hbase.pb.TableIndices}
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:hbase.pb.TableIndices)
        TableIndicesOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return HIndexProtos.internal_static_hbase_pb_TableIndices_descriptor;
      }

      @Override
      protected GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return HIndexProtos.internal_static_hbase_pb_TableIndices_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                TableIndices.class, Builder.class);
      }

      // Construct using TableIndices.newBuilder()
      private Builder() {

      }

      private Builder(
          BuilderParent parent) {
        super(parent);

      }
      @Override
      public Builder clear() {
        super.clear();
        bitField0_ = 0;
        if (indicesBuilder_ == null) {
          indices_ = Collections.emptyList();
        } else {
          indices_ = null;
          indicesBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000001);
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return HIndexProtos.internal_static_hbase_pb_TableIndices_descriptor;
      }

      @Override
      public TableIndices getDefaultInstanceForType() {
        return TableIndices.getDefaultInstance();
      }

      @Override
      public TableIndices build() {
        TableIndices result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public TableIndices buildPartial() {
        TableIndices result = new TableIndices(this);
        buildPartialRepeatedFields(result);
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      private void buildPartialRepeatedFields(TableIndices result) {
        if (indicesBuilder_ == null) {
          if (((bitField0_ & 0x00000001) != 0)) {
            indices_ = Collections.unmodifiableList(indices_);
            bitField0_ = (bitField0_ & ~0x00000001);
          }
          result.indices_ = indices_;
        } else {
          result.indices_ = indicesBuilder_.build();
        }
      }

      private void buildPartial0(TableIndices result) {
        int from_bitField0_ = bitField0_;
      }

      @Override
      public Builder mergeFrom(Message other) {
        if (other instanceof TableIndices) {
          return mergeFrom((TableIndices)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(TableIndices other) {
        if (other == TableIndices.getDefaultInstance()) return this;
        if (indicesBuilder_ == null) {
          if (!other.indices_.isEmpty()) {
            if (indices_.isEmpty()) {
              indices_ = other.indices_;
              bitField0_ = (bitField0_ & ~0x00000001);
            } else {
              ensureIndicesIsMutable();
              indices_.addAll(other.indices_);
            }
            onChanged();
          }
        } else {
          if (!other.indices_.isEmpty()) {
            if (indicesBuilder_.isEmpty()) {
              indicesBuilder_.dispose();
              indicesBuilder_ = null;
              indices_ = other.indices_;
              bitField0_ = (bitField0_ & ~0x00000001);
              indicesBuilder_ =
                GeneratedMessage.alwaysUseFieldBuilders ?
                   getIndicesFieldBuilder() : null;
            } else {
              indicesBuilder_.addAllMessages(other.indices_);
            }
          }
        }
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        for (int i = 0; i < getIndicesCount(); i++) {
          if (!getIndices(i).isInitialized()) {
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
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 10: {
                HIndexSpecification m =
                    input.readMessage(
                        HIndexSpecification.parser(),
                        extensionRegistry);
                if (indicesBuilder_ == null) {
                  ensureIndicesIsMutable();
                  indices_.add(m);
                } else {
                  indicesBuilder_.addMessage(m);
                }
                break;
              } // case 10
              default: {
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (InvalidProtocolBufferException e) {
          throw e.unwrapIOException();
        } finally {
          onChanged();
        } // finally
        return this;
      }
      private int bitField0_;

      private List<HIndexSpecification> indices_ =
        Collections.emptyList();
      private void ensureIndicesIsMutable() {
        if (!((bitField0_ & 0x00000001) != 0)) {
          indices_ = new ArrayList<HIndexSpecification>(indices_);
          bitField0_ |= 0x00000001;
         }
      }

      private RepeatedFieldBuilder<
          HIndexSpecification, HIndexSpecification.Builder, HIndexSpecificationOrBuilder> indicesBuilder_;

      /**
       * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
       */
      @Override
      public List<HIndexSpecification> getIndicesList() {
        if (indicesBuilder_ == null) {
          return Collections.unmodifiableList(indices_);
        } else {
          return indicesBuilder_.getMessageList();
        }
      }
      /**
       * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
       */
      @Override
      public int getIndicesCount() {
        if (indicesBuilder_ == null) {
          return indices_.size();
        } else {
          return indicesBuilder_.getCount();
        }
      }
      /**
       * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
       */
      @Override
      public HIndexSpecification getIndices(int index) {
        if (indicesBuilder_ == null) {
          return indices_.get(index);
        } else {
          return indicesBuilder_.getMessage(index);
        }
      }
      /**
       * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
       */
      public Builder setIndices(
          int index, HIndexSpecification value) {
        if (indicesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureIndicesIsMutable();
          indices_.set(index, value);
          onChanged();
        } else {
          indicesBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
       */
      public Builder setIndices(
          int index, HIndexSpecification.Builder builderForValue) {
        if (indicesBuilder_ == null) {
          ensureIndicesIsMutable();
          indices_.set(index, builderForValue.build());
          onChanged();
        } else {
          indicesBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
       */
      public Builder addIndices(HIndexSpecification value) {
        if (indicesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureIndicesIsMutable();
          indices_.add(value);
          onChanged();
        } else {
          indicesBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
       */
      public Builder addIndices(
          int index, HIndexSpecification value) {
        if (indicesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureIndicesIsMutable();
          indices_.add(index, value);
          onChanged();
        } else {
          indicesBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
       */
      public Builder addIndices(
          HIndexSpecification.Builder builderForValue) {
        if (indicesBuilder_ == null) {
          ensureIndicesIsMutable();
          indices_.add(builderForValue.build());
          onChanged();
        } else {
          indicesBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
       */
      public Builder addIndices(
          int index, HIndexSpecification.Builder builderForValue) {
        if (indicesBuilder_ == null) {
          ensureIndicesIsMutable();
          indices_.add(index, builderForValue.build());
          onChanged();
        } else {
          indicesBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
       */
      public Builder addAllIndices(
          Iterable<? extends HIndexSpecification> values) {
        if (indicesBuilder_ == null) {
          ensureIndicesIsMutable();
          AbstractMessageLite.Builder.addAll(
              values, indices_);
          onChanged();
        } else {
          indicesBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
       */
      public Builder clearIndices() {
        if (indicesBuilder_ == null) {
          indices_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
        } else {
          indicesBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
       */
      public Builder removeIndices(int index) {
        if (indicesBuilder_ == null) {
          ensureIndicesIsMutable();
          indices_.remove(index);
          onChanged();
        } else {
          indicesBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
       */
      public HIndexSpecification.Builder getIndicesBuilder(
          int index) {
        return getIndicesFieldBuilder().getBuilder(index);
      }
      /**
       * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
       */
      @Override
      public HIndexSpecificationOrBuilder getIndicesOrBuilder(
          int index) {
        if (indicesBuilder_ == null) {
          return indices_.get(index);  } else {
          return indicesBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
       */
      @Override
      public List<? extends HIndexSpecificationOrBuilder>
           getIndicesOrBuilderList() {
        if (indicesBuilder_ != null) {
          return indicesBuilder_.getMessageOrBuilderList();
        } else {
          return Collections.unmodifiableList(indices_);
        }
      }
      /**
       * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
       */
      public HIndexSpecification.Builder addIndicesBuilder() {
        return getIndicesFieldBuilder().addBuilder(
            HIndexSpecification.getDefaultInstance());
      }
      /**
       * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
       */
      public HIndexSpecification.Builder addIndicesBuilder(
          int index) {
        return getIndicesFieldBuilder().addBuilder(
            index, HIndexSpecification.getDefaultInstance());
      }
      /**
       * <code>repeated .hbase.pb.HIndexSpecification indices = 1;</code>
       */
      public List<HIndexSpecification.Builder>
           getIndicesBuilderList() {
        return getIndicesFieldBuilder().getBuilderList();
      }
      private RepeatedFieldBuilder<
          HIndexSpecification, HIndexSpecification.Builder, HIndexSpecificationOrBuilder>
          getIndicesFieldBuilder() {
        if (indicesBuilder_ == null) {
          indicesBuilder_ = new RepeatedFieldBuilder<
              HIndexSpecification, HIndexSpecification.Builder, HIndexSpecificationOrBuilder>(
                  indices_,
                  ((bitField0_ & 0x00000001) != 0),
                  getParentForChildren(),
                  isClean());
          indices_ = null;
        }
        return indicesBuilder_;
      }

      // @@protoc_insertion_point(builder_scope:hbase.pb.TableIndices)
    }

    // @@protoc_insertion_point(class_scope:hbase.pb.TableIndices)
    private static final TableIndices DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new TableIndices();
    }

    public static TableIndices getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static final Parser<TableIndices>
        PARSER = new AbstractParser<TableIndices>() {
      @Override
      public TableIndices parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        Builder builder = newBuilder();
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
        return builder.buildPartial();
      }
    };

    public static Parser<TableIndices> parser() {
      return PARSER;
    }

    @Override
    public Parser<TableIndices> getParserForType() {
      return PARSER;
    }

    @Override
    public TableIndices getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }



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

  public interface AddTableIndexStateDataOrBuilder extends
      MessageOrBuilder {

    boolean hasTableName();

    HBaseProtos.TableName getTableName();

    HBaseProtos.TableNameOrBuilder getTableNameOrBuilder();

    boolean hasUserInfo();

    RPCProtos.UserInformation getUserInfo();

    RPCProtos.UserInformationOrBuilder getUserInfoOrBuilder();

    boolean hasWithoutData();

    boolean getWithoutData();

    boolean hasTableIndices();

    TableIndices getTableIndices();

    TableIndicesOrBuilder getTableIndicesOrBuilder();

    boolean hasAddCoprocessor();

    boolean getAddCoprocessor();

    boolean hasIsEmptyTable();

    boolean getIsEmptyTable();

    boolean hasOriginalTableSchema();

    HBaseProtos.TableSchema getOriginalTableSchema();

    HBaseProtos.TableSchemaOrBuilder getOriginalTableSchemaOrBuilder();

    boolean hasModifiedTableSchema();

    HBaseProtos.TableSchema getModifiedTableSchema();

    HBaseProtos.TableSchemaOrBuilder getModifiedTableSchemaOrBuilder();

    List<ByteString> getIndexMetadataAddedList();

    int getIndexMetadataAddedCount();

    ByteString getIndexMetadataAdded(int index);

    List<HBaseProtos.TableName> 
        getIndexTableAddedList();

    HBaseProtos.TableName getIndexTableAdded(int index);

    int getIndexTableAddedCount();

    List<? extends HBaseProtos.TableNameOrBuilder> 
        getIndexTableAddedOrBuilderList();

    HBaseProtos.TableNameOrBuilder getIndexTableAddedOrBuilder(
        int index);

    /**
     * getIndexAdded and getIndexAddedBytes read the same entries, as a decoded String and as its
     * UTF-8 bytes.
     */
    List<String>
        getIndexAddedList();

    int getIndexAddedCount();

    String getIndexAdded(int index);

    ByteString
        getIndexAddedBytes(int index);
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
  }

  public interface DropTableIndexStateDataOrBuilder extends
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

    List<HIndexSpecification> 
        getIndexSpecsList();

    HIndexSpecification getIndexSpecs(int index);

    int getIndexSpecsCount();

    /**
     * Same elements as getIndexSpecsList(), typed as read views so builders can return entries
     * that are still being built.
     */
    List<? extends HIndexSpecificationOrBuilder> 
        getIndexSpecsOrBuilderList();

    HIndexSpecificationOrBuilder getIndexSpecsOrBuilder(
        int index);

    boolean hasUnmodifiedTableDesc();

    HBaseProtos.TableSchema getUnmodifiedTableDesc();

    HBaseProtos.TableSchemaOrBuilder getUnmodifiedTableDescOrBuilder();

    boolean hasModifiedTableDesc();

    HBaseProtos.TableSchema getModifiedTableDesc();

    HBaseProtos.TableSchemaOrBuilder getModifiedTableDescOrBuilder();

    /**
     * Without this check, an unset flag cannot be told apart from an explicit false.
     */
    boolean hasAllIndexDropped();

    boolean getAllIndexDropped();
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
        }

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

    public static AlterTableIndexStateData getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static Parser<AlterTableIndexStateData> parser() {
      return PARSER;
    }

    @Override
    public Parser<AlterTableIndexStateData> getParserForType() {
      return PARSER;
    }

    @Override
    public AlterTableIndexStateData getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }
  }

  private static final org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors.Descriptor
    internal_static_hbase_pb_ColumnQualifier_descriptor;
  private static final 
    org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_hbase_pb_ColumnQualifier_fieldAccessorTable;
  private static final org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors.Descriptor
    internal_static_hbase_pb_HIndexSpecification_descriptor;
  private static final 
    org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_hbase_pb_HIndexSpecification_fieldAccessorTable;
  private static final org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors.Descriptor
    internal_static_hbase_pb_TableIndices_descriptor;
  private static final 
    org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_hbase_pb_TableIndices_fieldAccessorTable;
  private static final org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors.Descriptor
    internal_static_hbase_pb_TableAndIndices_descriptor;
  private static final 
    org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_hbase_pb_TableAndIndices_fieldAccessorTable;
  private static final org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors.Descriptor
    internal_static_hbase_pb_AddTableIndexStateData_descriptor;
  private static final 
    org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_hbase_pb_AddTableIndexStateData_fieldAccessorTable;
  private static final org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors.Descriptor
    internal_static_hbase_pb_DropTableIndexStateData_descriptor;
  private static final 
    org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_hbase_pb_DropTableIndexStateData_fieldAccessorTable;
  private static final org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors.Descriptor
    internal_static_hbase_pb_AlterTableIndexStateData_descriptor;
  private static final 
    org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_hbase_pb_AlterTableIndexStateData_fieldAccessorTable;

  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }

  /**
   * This is assigned once in the static block below and then read through getDescriptor().
   */
  private static org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The runtime compatibility check comes before any descriptor work, so an incompatible bundled
    // runtime fails class initialization instead of producing a half-built descriptor.
    org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
      org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
      4, 27, 3, "", HIndexProtos.class.getName());
    // This is a serialized file descriptor split across literals. Every positional lookup below
    // depends on it, so it must change only together with the message and enum classes built from
    // it.
    java.lang.String[] descriptorData = {
      "\n\014HIndex.proto\022\010hbase.pb\032\013HBase.proto\032\tRP" +
      "C.proto\"\211\002\n\017ColumnQualifier\022\022\n\ncol_famil" +
      "y\030\001 \002(\014\022\025\n\rcol_qualifier\030\002 \002(\014\022?\n\nvalue_" +
      "type\030\003 \001(\0162#.hbase.pb.ColumnQualifier.Va" +
      "lueType:\006STRING\022$\n\020max_value_length\030\004 \001(" +
      "\005:\n2147483647\"d\n\tValueType\022\n\n\006STRING\020\000\022" +
      "\013\n\007INTEGER\020\001\022\t\n\005FLOAT\020\002\022\010\n\004LONG\020\003\022\n\n\006DOU" +
      "BLE\020\004\022\t\n\005SHORT\020\005\022\010\n\004BYTE\020\006\022\010\n\004CHAR\020\007\"\377\001\n" +
      "\023HIndexSpecification\022\014\n\004name\030\001 \002(\014\0222\n\017in" +
      "dexed_columns\030\002 \003(\0132\031.hbase.pb.ColumnQua" +
      "lifier\022\013\n\003TTL\030\003 \001(\005\022\023\n\013max_version\030\004 \001(\005" +
      "\0222\n\017covered_columns\030\005 \003(\0132\031.hbase.pb.Col" +
      "umnQualifier\022\022\n\nsplit_keys\030\006 \003(\014\022\030\n\020cove" +
      "red_families\030\007 \003(\t\022\"\n\023covered_all_column" +
      "s\030\010 \001(\010:\005false\">\n\014TableIndices\022.\n\007indice" +
      "s\030\001 \003(\0132\035.hbase.pb.HIndexSpecification\"N" +
      "\n\017TableAndIndices\022\'\n\ntable_name\030\001 \002(\0132\023." +
      "hbase.pb.TableName\022\022\n\nindex_name\030\002 \003(\014\"\264" +
      "\003\n\026AddTableIndexStateData\022\'\n\ntable_name\030" +
      "\001 \002(\0132\023.hbase.pb.TableName\022,\n\tuser_info\030" +
      "\002 \002(\0132\031.hbase.pb.UserInformation\022\024\n\fwith" +
      "out_data\030\003 \002(\010\022-\n\rtable_indices\030\004 \002(\0132\026." +
      "hbase.pb.TableIndices\022\027\n\017add_coprocessor" +
      "\030\005 \002(\010\022\026\n\016is_empty_table\030\006 \002(\010\0224\n\025origin" +
      "al_table_schema\030\007 \001(\0132\025.hbase.pb.TableSc" +
      "hema\0224\n\025modified_table_schema\030\010 \001(\0132\025.hb" +
      "ase.pb.TableSchema\022\034\n\024index_metadata_add" +
      "ed\030\t \003(\014\022.\n\021index_table_added\030\n \003(\0132\023.hb" +
      "ase.pb.TableName\022\023\n\013index_added\030\013 \003(\t\"\304\002" +
      "\n\027DropTableIndexStateData\022\'\n\ntable_name\030" +
      "\001 \002(\0132\023.hbase.pb.TableName\022,\n\tuser_info\030" +
      "\002 \002(\0132\031.hbase.pb.UserInformation\022\022\n\nind" +
      "ex_name\030\003 \003(\014\0222\n\013index_specs\030\004 \003(\0132\035.hba" +
      "se.pb.HIndexSpecification\0224\n\025unmodified_" +
      "table_desc\030\005 \001(\0132\025.hbase.pb.TableSchema\022" +
      "2\n\023modified_table_desc\030\006 \001(\0132\025.hbase.pb." +
      "TableSchema\022 \n\021all_index_dropped\030\007 \001(\010:\005" +
      "false\"\250\002\n\030AlterTableIndexStateData\022\'\n\nta" +
      "ble_name\030\001 \002(\0132\023.hbase.pb.TableName\022,\n\tu" +
      "ser_info\030\002 \002(\0132\031.hbase.pb.UserInformatio" +
      "n\022\022\n\nindex_name\030\003 \003(\014\022F\n\006opType\030\004 \002(\01626." +
      "hbase.pb.AlterTableIndexStateData.NewInd" +
      "exStateOpType\"Y\n\023NewIndexStateOpType\022\n\n\006" +
      "ACTIVE\020\000\022\014\n\010INACTIVE\020\001\022\014\n\010BUILDING\020\002\022\014\n" +
      "\010DROPPING\020\003\022\014\n\010UNUSABLE\020\004*\232\002\n\022AddTableIn" +
      "dexState\022\025\n\021ADD_INDEX_PREPARE\020\001\022\032\n\026ADD_I" +
      "NDEX_MODIFY_TABLE\020\002\022\031\n\025ADD_INDEX_META_U" +
      "PDATE\020\003\022 \n\034ADD_INDEX_CREATE_INDEX_TABLE\020" +
      "\004\022\033\n\027ADD_INDEX_COMMIT_NOTIFY\020\005\022\036\n\032ADD_IND" +
      "EX_BUILD_INDEX_DATA\020\006\022\037\n\033ADD_INDEX_BUILD" +
      "_META_UPDATE\020\007\022\032\n\026ADD_INDEX_BUILD_NOTIFY" +
      "\020\010\022\032\n\026ADD_INDEX_SYNC_TO_PEER\020\t*\206\002\n\024Drop" +
      "GlobalIndexState\022\026\n\022DROP_INDEX_PREPARE\020\001" +
      "\022\032\n\026DROP_INDEX_META_UPDATE\020\002\022\034\n\030DROP_IND" +
      "EX_COMMIT_NOTIFY\020\003\022!\n\035DROP_INDEX_DELETE_" +
      "META_UPDATE\020\004\022\036\n\032DROP_INDEX_COMPLETE_NOT" +
      "IFY\020\005\022\037\n\033DROP_INDEX_DELETE_OPERATION\020\006\022\033" +
      "\n\027DROP_INDEX_MODIFY_TABLE\020\007\022\033\n\027DROP_INDE" +
      "X_SYNC_TO_PEER\020\010*z\n\017AlterIndexState\022\035\n\031A" +
      "LTER_INDEX_STATE_PREPARE\020\001\022!\n\035ALTER_INDE" +
      "X_STATE_META_UPDATE\020\002\022%\n!ALTER_INDEX_STA" +
      "TE_COMPLETE_NOTIFY\020\003BW\n?org.apache.hadoo" +
      "p.hbase.hindex.global.shaded.protobuf.ge" +
      "neratedB\014HIndexProtosH\001\210\001\001\240\001\001"
    };
    // The imported files' descriptors are built first through their getDescriptor() calls, which
    // forces those classes to initialize before this file's descriptor can resolve its cross-file
    // types.
    descriptor = org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors.FileDescriptor[] {
          org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.getDescriptor(),
          org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos.getDescriptor(),
        });
    // Message types are looked up by position in the serialized descriptor, so indexes 0 to 6 must
    // follow its declaration order. A mismatch wires a class to the wrong message's fields.
    internal_static_hbase_pb_ColumnQualifier_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // These names are resolved against the message class's accessor methods, in field order. A
    // misspelt or reordered name fails when reflection first runs, not here.
    internal_static_hbase_pb_ColumnQualifier_fieldAccessorTable = new
      org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_hbase_pb_ColumnQualifier_descriptor,
        new java.lang.String[] { "ColFamily", "ColQualifier", "ValueType", "MaxValueLength", });
    internal_static_hbase_pb_HIndexSpecification_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_hbase_pb_HIndexSpecification_fieldAccessorTable = new
      org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_hbase_pb_HIndexSpecification_descriptor,
        new java.lang.String[] { "Name", "IndexedColumns", "TTL", "MaxVersion", "CoveredColumns", "SplitKeys", "CoveredFamilies", "CoveredAllColumns", });
    internal_static_hbase_pb_TableIndices_descriptor =
      getDescriptor().getMessageTypes().get(2);
    internal_static_hbase_pb_TableIndices_fieldAccessorTable = new
      org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_hbase_pb_TableIndices_descriptor,
        new java.lang.String[] { "Indices", });
    internal_static_hbase_pb_TableAndIndices_descriptor =
      getDescriptor().getMessageTypes().get(3);
    internal_static_hbase_pb_TableAndIndices_fieldAccessorTable = new
      org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_hbase_pb_TableAndIndices_descriptor,
        new java.lang.String[] { "TableName", "IndexName", });
    internal_static_hbase_pb_AddTableIndexStateData_descriptor =
      getDescriptor().getMessageTypes().get(4);
    internal_static_hbase_pb_AddTableIndexStateData_fieldAccessorTable = new
      org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_hbase_pb_AddTableIndexStateData_descriptor,
        new java.lang.String[] { "TableName", "UserInfo", "WithoutData", "TableIndices", "AddCoprocessor", "IsEmptyTable", "OriginalTableSchema", "ModifiedTableSchema", "IndexMetadataAdded", "IndexTableAdded", "IndexAdded", });
    internal_static_hbase_pb_DropTableIndexStateData_descriptor =
      getDescriptor().getMessageTypes().get(5);
    internal_static_hbase_pb_DropTableIndexStateData_fieldAccessorTable = new
      org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_hbase_pb_DropTableIndexStateData_descriptor,
        new java.lang.String[] { "TableName", "UserInfo", "IndexName", "IndexSpecs", "UnmodifiedTableDesc", "ModifiedTableDesc", "AllIndexDropped", });
    internal_static_hbase_pb_AlterTableIndexStateData_descriptor =
      getDescriptor().getMessageTypes().get(6);
    internal_static_hbase_pb_AlterTableIndexStateData_fieldAccessorTable = new
      org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_hbase_pb_AlterTableIndexStateData_descriptor,
        new java.lang.String[] { "TableName", "UserInfo", "IndexName", "OpType", });
    // This runs only after every descriptor and accessor table above is assigned, so feature
    // resolution sees the complete file.
    descriptor.resolveAllFeaturesImmutable();
    // Touching the dependency descriptors again keeps their classes initialized alongside this
    // one.
    org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.getDescriptor();
    org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos.getDescriptor();
  }

}
