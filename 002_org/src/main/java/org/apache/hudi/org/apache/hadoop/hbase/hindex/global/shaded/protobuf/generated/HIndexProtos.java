package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated;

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
