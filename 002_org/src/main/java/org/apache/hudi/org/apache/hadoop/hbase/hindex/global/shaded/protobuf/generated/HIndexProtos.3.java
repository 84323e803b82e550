package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.AbstractMessage;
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
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ProtocolStringList;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.RuntimeVersion;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.UninitializedMessageException;

public final class HIndexProtos {

  private static final Descriptors.Descriptor internal_static_hbase_pb_ColumnQualifier_descriptor;

  private static final GeneratedMessage.FieldAccessorTable internal_static_hbase_pb_ColumnQualifier_fieldAccessorTable;

  private static final Descriptors.Descriptor internal_static_hbase_pb_HIndexSpecification_descriptor;

  private static final GeneratedMessage.FieldAccessorTable internal_static_hbase_pb_HIndexSpecification_fieldAccessorTable;

  public interface ColumnQualifierOrBuilder extends MessageOrBuilder {

    /** required bytes col_family = 1; */
    boolean hasColFamily();

    /** required bytes col_family = 1; */
    ByteString getColFamily();

    /** required bytes col_qualifier = 2; */
    boolean hasColQualifier();

    /** required bytes col_qualifier = 2; */
    ByteString getColQualifier();

    /**
     * <code>optional .hbase.pb.ColumnQualifier.ValueType value_type = 3;</code>
     */
    boolean hasValueType();

    /**
     * <code>optional .hbase.pb.ColumnQualifier.ValueType value_type = 3;</code>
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
  public static final class ColumnQualifier extends GeneratedMessage implements ColumnQualifierOrBuilder {

    private int bitField0_;

    private ByteString colFamily_ = ByteString.EMPTY;

    private ByteString colQualifier_ = ByteString.EMPTY;

    private int valueType_ = 0;

    /**
     * Starts at the declared default 2147483647, so an unset max_value_length reads as
     * Integer.MAX_VALUE.
     */
    private int maxValueLength_ = Integer.MAX_VALUE;

    private static final ColumnQualifier DEFAULT_INSTANCE;

    private static final Parser<ColumnQualifier> PARSER;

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

  }

}
