package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated;
import java.util.List;

import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos;
import org.apache.hudi.org.apache.hadoop.hbase.shaded.protobuf.generated.RPCProtos;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.AbstractParser;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.CodedInputStream;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Descriptors;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ExtensionRegistryLite;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.GeneratedMessage;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.MessageOrBuilder;
import org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.Parser;

/**
 * Holder for the index-related message types and their read-only accessor interfaces, all under
 * one file descriptor.
 */
public final class HIndexProtos {
  private static Descriptors.FileDescriptor
      descriptor;

  /**
   * Message for altering index state. Only the default instance and the parser are reachable from
   * this class.
   */
  public static final class AlterTableIndexStateData extends
      GeneratedMessage implements
      AlterTableIndexStateDataOrBuilder {
    /**
     * One shared immutable instance, handed out by both the static and the per-instance accessor,
     * so callers always get the same object.
     */
    private static final AlterTableIndexStateData DEFAULT_INSTANCE =
        new AlterTableIndexStateData();
    /**
     * A single parser instance, shared by parser() and getParserForType().
     */
    private static final Parser<AlterTableIndexStateData>
        PARSER = new AbstractParser<AlterTableIndexStateData>() {

      @Override
      public AlterTableIndexStateData parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry) {
        throw new RuntimeException("Unsupported");
      }
    };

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

  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }

  /**
   * Read-only view shared by the message and its builder. Each has* method tells an unset optional
   * field from one set to its default value, because the matching getter returns the default value
   * when the field is unset.
   */
  public interface AlterTableIndexStateDataOrBuilder extends
      MessageOrBuilder {

    boolean hasTableName();

    HBaseProtos.TableName getTableName();

    HBaseProtos.TableNameOrBuilder getTableNameOrBuilder();

    boolean hasUserInfo();

    RPCProtos.UserInformation getUserInfo();

    RPCProtos.UserInformationOrBuilder getUserInfoOrBuilder();

    /**
     * Index names are kept as raw bytes, not Strings, so no charset is applied to them. The list,
     * count and indexed getters all read the same repeated field.
     */
    List<ByteString> getIndexNameList();

    int getIndexNameCount();

    ByteString getIndexName(int index);

    boolean hasOpType();

    AlterTableIndexStateData.NewIndexStateOpType getOpType();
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

  public interface TableAndIndicesOrBuilder extends
      MessageOrBuilder {

    boolean hasTableName();

    HBaseProtos.TableName getTableName();

    HBaseProtos.TableNameOrBuilder getTableNameOrBuilder();

    List<ByteString> getIndexNameList();

    int getIndexNameCount();

    ByteString getIndexName(int index);
  }

  public interface TableIndicesOrBuilder extends
      MessageOrBuilder {

    List<HIndexSpecification> getIndicesList();

    HIndexSpecification getIndices(int index);

    int getIndicesCount();

    List<? extends HIndexSpecificationOrBuilder>
        getIndicesOrBuilderList();

    HIndexSpecificationOrBuilder getIndicesOrBuilder(
        int index);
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
   * Identifies one indexed or covered column by family and qualifier, plus an optional value type
   * and maximum value length.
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
}
