package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated;

import java.util.List;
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

public final class HIndexProtos {
  /**
   * Read-only view of a column entry, shared by the message and its builder. Each has-method
   * reports whether its field was set, since the getters return defaults when it is not.
   */
  public interface ColumnQualifierOrBuilder extends
      MessageOrBuilder {

    boolean hasColFamily();

    ByteString getColFamily();

    boolean hasColQualifier();

    ByteString getColQualifier();

    boolean hasValueType();

    ColumnQualifier.ValueType getValueType();

    boolean hasMaxValueLength();

    int getMaxValueLength();
  }

  /**
   * Message describing one index: a required name, indexed and covered columns, split keys,
   * covered families and optional TTL, maxVersion and cover-all flag. Instances are immutable once
   * built.
   */
  public static final class HIndexSpecification extends
      GeneratedMessage implements
      // @@protoc_insertion_point(message_implements:hbase.pb.HIndexSpecification)
      HIndexSpecificationOrBuilder {
    private int bitField0_;
    private ByteString name_ = ByteString.EMPTY;

    @SuppressWarnings("serial")
    private List<ColumnQualifier> indexedColumns_;

    private int tTL_ = 0;

    private int maxVersion_ = 0;

    @SuppressWarnings("serial")
    private List<ColumnQualifier> coveredColumns_;

    @SuppressWarnings("serial")
    private Internal.ProtobufList<ByteString> splitKeys_ =
        emptyList(ByteString.class);

    @SuppressWarnings("serial")
    private LazyStringArrayList coveredFamilies_ =
        LazyStringArrayList.emptyList();

    private boolean coveredAllColumns_ = false;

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
    }

    private static final HIndexSpecification DEFAULT_INSTANCE;

    private static final Parser<HIndexSpecification> PARSER;
  }

  private static final Descriptors.Descriptor
    internal_static_hbase_pb_HIndexSpecification_descriptor;
  private static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_hbase_pb_HIndexSpecification_fieldAccessorTable;
}
