package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.AbstractMessageLite;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Internal;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.LazyStringArrayList;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.MessageOrBuilder;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Parser;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ProtocolStringList;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.RepeatedFieldBuilder;

public final class HIndexProtos {

  /**
   * Each has* method reports whether the field was set, which its getter alone cannot show for
   * default values.
   */
  public interface ColumnQualifierOrBuilder extends MessageOrBuilder {

    boolean hasColFamily();
    ByteString getColFamily();
    boolean hasColQualifier();
    ByteString getColQualifier();
    boolean hasValueType();
    org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier.ValueType getValueType();
    boolean hasMaxValueLength();
    int getMaxValueLength();
  }

  public  static final class HIndexSpecification extends
      GeneratedMessage
      implements HIndexSpecificationOrBuilder {

  
    /**
     * Presence bits for the message's optional fields; a scalar's value alone cannot tell an unset
     * field from one set to its default.
     */
    private int bitField0_;
    private List<org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier> indexedColumns_;
    
    /**
     * The default 0 is what getters return when the field is absent.
     */
    private int tTL_ = 0;
    
    private int maxVersion_ = 0;
    
    private List<org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier> coveredColumns_;
    
    private Internal.ProtobufList<ByteString> splitKeys_ = emptyList(ByteString.class);
    
    private LazyStringArrayList coveredFamilies_ = LazyStringArrayList.emptyList();
    
    private boolean coveredAllColumns_ = false;
    private static final HIndexSpecification DEFAULT_INSTANCE;
    private static final Parser<HIndexSpecification> PARSER;

    /**
     * Each repeated message field lives either in a plain list or in a RepeatedFieldBuilder, never
     * both. Every accessor first checks which one is in use.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder> implements
        org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.HIndexSpecificationOrBuilder {

        /**
         * Builder presence and ownership bits: 0x02 indexed columns, 0x04 TTL, 0x08 maxVersion,
         * 0x10 covered columns, 0x20 split keys, 0x40 covered families, 0x80 coveredAllColumns.
         */
        private int bitField0_;

        private List<org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier> indexedColumns_ =
          Collections.emptyList();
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

      private RepeatedFieldBuilder<
          ColumnQualifier, ColumnQualifier.Builder, ColumnQualifierOrBuilder> indexedColumnsBuilder_;
      private int tTL_;
      private int maxVersion_;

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

      private List<org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier> coveredColumns_ =
          Collections.emptyList();
      private void ensureCoveredColumnsIsMutable() {
        if (!((bitField0_ & 0x00000010) == 0x00000010)) {
          coveredColumns_ = new ArrayList<org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier>(coveredColumns_);
          bitField0_ |= 0x00000010;
         }
      }

      private RepeatedFieldBuilder<
          ColumnQualifier, ColumnQualifier.Builder, ColumnQualifierOrBuilder> coveredColumnsBuilder_;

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

      private Internal.ProtobufList<ByteString> splitKeys_ = HIndexSpecification.emptyList(ByteString.class);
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

      private LazyStringArrayList coveredFamilies_ = LazyStringArrayList.emptyList();
      private boolean coveredAllColumns_;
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

  }

}
