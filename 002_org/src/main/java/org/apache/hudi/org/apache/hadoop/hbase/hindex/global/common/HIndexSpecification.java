/*
 * Holds the definition of one secondary index and converts it to and from protobuf
 * HIndexSpecification messages. The definition covers the index name, an ordered set of indexed
 * columns, covered columns and families, a covered-all flag, split keys, TTL and max versions.
 * Indexed columns enter through internalAdd, which also keeps lastColumn and totalValueLength
 * current, so the protobuf readers and testData add columns through it. Split keys are only stored
 * through setSplitKeys, which sorts and checks them. equals compares the name, columns, flags,
 * split keys and numeric settings, while hashCode and compareTo look only at the name bytes.
 */
package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.hudi.org.apache.hadoop.hbase.HConstants;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos;
import org.apache.hudi.org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specification for secondary index.
 */
@InterfaceAudience.Private
public class HIndexSpecification implements Comparable<HIndexSpecification> {

  private static final Logger LOG = LoggerFactory.getLogger(HIndexSpecification.class);

  /**
   * Raw name bytes; the same array is wrapped by nameAsImmutableByteArray, and hashCode, compareTo
   * and toString read it.
   */
  private byte[] name;
  /**
   * Insertion order matters here: equals, isIndexColumnSubsetOf and getColumnInIndexByPosition
   * walk this set in the order columns were added, so the same columns added in a different order
   * make a different index.
   */
  private Set<ColumnQualifier> indexColumns = new LinkedHashSet<>();
  private Set<ColumnQualifier> coveredColumns = new LinkedHashSet<>();
  /**
   * Null until setSplitKeys stores a value; a non-empty stored array is in ascending byte order
   * with no empty or repeated keys.
   */
  private byte[][] splitKeys;
  private Set<String> coveredFamilies = new LinkedHashSet<>();
  private boolean coveredAllColumns = false;
  /**
   * Column from the most recent internalAdd call, and null while no index column has been added.
   */
  private ColumnQualifier lastColumn = null;
  /**
   * Running sum of getMaxValueLength over internalAdd calls, changed nowhere else.
   */
  private int totalValueLength = 0;
  /**
   * Defaults to Integer.MAX_VALUE; fromPB and fromShadedPB overwrite it with the message value.
   */
  private int ttl = Integer.MAX_VALUE;
  /**
   * Starts at -1 and has no setter; only the protobuf readers assign it.
   */
  private int maxVersions = -1;
  /**
   * Built once in the constructor around the same array as name, so getName and compareTo reach
   * the raw bytes without wrapping them again.
   */
  private ImmutableBytesWritable nameAsImmutableByteArray;

  public HIndexSpecification(String name) {
    // A null string is passed on as a null byte array instead of being converted.
    this(name != null ? Bytes.toBytes(name) : null);
  }

  public HIndexSpecification(byte[] name) {
    this.name = name;
    nameAsImmutableByteArray = new ImmutableBytesWritable(this.name);
  }

  public int getMaxVersions() {
    return maxVersions;
  }

  public int getTTL() {
    return ttl;
  }

  public void setTTL(int ttl) {
    this.ttl = ttl;
  }

  public ColumnQualifier getLastColumn() {
    return lastColumn;
  }

  public Set<ColumnQualifier> getIndexColumns() {
    return indexColumns;
  }

  public Set<byte[]> getFamilies() {
    // Collects families from indexed columns, then covered columns, then covered family names, in
    // that order, turning the string families into bytes with Bytes.toBytes.
    Set<byte[]> familySet = new LinkedHashSet<>();
    for (ColumnQualifier cq : indexColumns) {
      familySet.add(cq.getColumnFamily());
    }
    for (ColumnQualifier cq : coveredColumns) {
      familySet.add(cq.getColumnFamily());
    }
    for (String coveredFamily : coveredFamilies) {
      familySet.add(Bytes.toBytes(coveredFamily));
    }
    return familySet;
  }

  public Set<byte[]> getIndexColumnFamilies() {
    Set<byte[]> familySet = new LinkedHashSet<>();
    for (ColumnQualifier cq : indexColumns) {
      familySet.add(cq.getColumnFamily());
    }
    return familySet;
  }

  public Set<String> getIndexColumnFamiliesAsStrSet() {
    // Only indexed columns count here; covered columns and covered families are left out, unlike
    // getFamilyNamesAsStrSet.
    Set<String> familySet = new LinkedHashSet<>();
    for (ColumnQualifier cq : indexColumns) {
      familySet.add(cq.getColumnFamilyString());
    }
    return familySet;
  }

  public Set<String> getFamilyNamesAsStrSet() {
    // Strings compare by content, so a family shared by an indexed and a covered column appears
    // once, e.g. cf on both sides gives {cf}.
    Set<String> familyNameSet = new LinkedHashSet<>();
    for (ColumnQualifier cq : indexColumns) {
      familyNameSet.add(cq.getColumnFamilyString());
    }
    for (ColumnQualifier cq : coveredColumns) {
      familyNameSet.add(cq.getColumnFamilyString());
    }
    familyNameSet.addAll(coveredFamilies);
    return familyNameSet;
  }

  public ImmutableBytesWritable getName() {
    return nameAsImmutableByteArray;
  }

  public Optional<String> getNameAsString() {
    // Optional.ofNullable turns a null result from Bytes.toString into an empty Optional, whereas
    // getNameAsStr returns that result directly.
    return Optional.ofNullable(Bytes.toString(name));
  }

  public String getNameAsStr() {
    return Bytes.toString(name);
  }

  public Set<ColumnQualifier> getCoveredColumns() {
    return coveredColumns;
  }

  public Set<String> getCoveredFamilyName() {
    // Built only from coveredColumns, not from coveredFamilies, and held in a HashSet, so
    // insertion order is not kept.
    Set<String> familyName = new HashSet<>();
    for (ColumnQualifier c : coveredColumns) {
      familyName.add(c.getColumnFamilyString());
    }
    return familyName;
  }

  public void addCoveredColumn(byte[] cf, byte[] qualifier) {
    ColumnQualifier cq = new ColumnQualifier(cf, qualifier);
    addCoveredColumn(cq);
  }

  public void addCoveredColumn(ColumnQualifier cq) {
    // Adding a column equal to one already present leaves the set unchanged.
    coveredColumns.add(cq);
  }

  public Set<String> getCoveredFamilies() {
    return coveredFamilies;
  }

  public void addCoveredFamilies(String coveredFamily) {
    coveredFamilies.add(coveredFamily);
  }

  public boolean isCoveredAllColumns() {
    return coveredAllColumns;
  }

  public void setCoveredAllColumns(boolean coveredAllColumns) {
    this.coveredAllColumns = coveredAllColumns;
  }

  /**
   * Add an index column
   *
   * @param cf        column family name
   * @param qualifier Column Qualifier
   * @param type      Value Type of the index columns
   * @throws IllegalArgumentException
   */
  public void addIndexColumn(byte[] cf, byte[] qualifier, ValueType type)
      throws IllegalArgumentException {
    // Goes through internalAdd so lastColumn and totalValueLength follow the new column;
    // addCoveredColumn touches neither.
    ColumnQualifier cq = new ColumnQualifier(cf, qualifier, type);
    internalAdd(cq);
  }

  public byte[][] getSplitKeys() {
    // Returns the stored array itself, so callers see the sorted keys and any change they make
    // reaches this spec.
    return splitKeys;
  }

  public void setSplitKeys(byte[][] splitKeys) {
    if (splitKeys != null && splitKeys.length > 0) {
      // Sorts the caller's array in place, so duplicates end up adjacent and one pass comparing
      // each key with the previous finds them; for {b, a, b} the order becomes a, b, b and the
      // second b throws.
      Arrays.sort(splitKeys, Bytes.BYTES_COMPARATOR);
      byte[] lastKey = null;
      for (byte[] splitKey : splitKeys) {
        // A zero-length key is rejected wherever it sits in the sorted array.
        if (Bytes.compareTo(splitKey, HConstants.EMPTY_BYTE_ARRAY) == 0) {
          throw new IllegalArgumentException(
              "Empty split key must not be passed in the split keys.");
        }
        if (lastKey != null && Bytes.equals(splitKey, lastKey)) {
          throw new IllegalArgumentException("All split keys must be unique, "
              + "found duplicate: " + Bytes.toStringBinary(splitKey) + ", "
              + Bytes.toStringBinary(lastKey));
        }
        lastKey = splitKey;
      }
    }
    // Null and zero-length arrays skip all checks and are stored as given; equals treats an empty
    // array and null as different.
    this.splitKeys = splitKeys;
  }

  /**
   * @param position The inclusive position in indexColumns Set
   * @return the {@link ColumnQualifier} instance for the column at index {position}
   */
  public ColumnQualifier getColumnInIndexByPosition(int position) {
    // Position is zero-based and must be below the column count, so a spec with three columns
    // accepts 0 to 2 and throws for 3.
    if (position >= indexColumns.size()) {
      throw
          new IllegalArgumentException("the position is out of the size of the indexed "
              + "columns, hardly happens");
    }
    Iterator<ColumnQualifier> iterator = indexColumns.iterator();
    ColumnQualifier columnQualifier = null;
    while (iterator.hasNext()) {
      // Counts down once per column and stops when the count goes below zero; for position 1 the
      // count is 0 after the first column and -1 after the second, which is returned.
      position--;
      ColumnQualifier next = iterator.next();
      if (position < 0) {
        columnQualifier = next;
        break;
      }
    }
    return columnQualifier;
  }

  public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
      .HIndexProtos.ColumnQualifier.ValueType
  toValueTypePB(ValueType type) {
    // Null and any type not named in the switch both map to STRING, the same default the reverse
    // mappers use.
    if (type == null) {
      return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
          .HIndexProtos
          .ColumnQualifier.ValueType.STRING;
    }
    switch (type) {
      case STRING:
        return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
            .HIndexProtos.ColumnQualifier.ValueType.STRING;
      case INTEGER:
        return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
            .HIndexProtos.ColumnQualifier.ValueType.INTEGER;
      case FLOAT:
        return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
            .HIndexProtos.ColumnQualifier.ValueType.FLOAT;
      case LONG:
        return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
            .HIndexProtos.ColumnQualifier.ValueType.LONG;
      case DOUBLE:
        return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
            .HIndexProtos.ColumnQualifier.ValueType.DOUBLE;
      case SHORT:
        return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
            .HIndexProtos.ColumnQualifier.ValueType.SHORT;
      case BYTE:
        return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
            .HIndexProtos.ColumnQualifier.ValueType.BYTE;
      case CHAR:
        return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
            .HIndexProtos.ColumnQualifier.ValueType.CHAR;
      default:
        return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
            .HIndexProtos.ColumnQualifier.ValueType.STRING;
    }
  }

  public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf
      .generated.HIndexProtos.ColumnQualifier.ValueType toShadedValueTypePB(ValueType type) {
    // Same mapping as toValueTypePB: the eight named types map one to one, and null or anything
    // else maps to STRING.
    if (type == null) {
      return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf
          .generated.HIndexProtos.ColumnQualifier.ValueType.STRING;
    }
    switch (type) {
      case STRING:
        return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
            .HIndexProtos.ColumnQualifier.ValueType.STRING;
      case INTEGER:
        return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
            .HIndexProtos.ColumnQualifier.ValueType.INTEGER;
      case FLOAT:
        return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
            .HIndexProtos.ColumnQualifier.ValueType.FLOAT;
      case LONG:
        return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
            .HIndexProtos.ColumnQualifier.ValueType.LONG;
      case DOUBLE:
        return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
            .HIndexProtos.ColumnQualifier.ValueType.DOUBLE;
      case SHORT:
        return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
            .HIndexProtos.ColumnQualifier.ValueType.SHORT;
      case BYTE:
        return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
            .HIndexProtos.ColumnQualifier.ValueType.BYTE;
      case CHAR:
        return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
            .HIndexProtos.ColumnQualifier.ValueType.CHAR;
      default:
        return org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
            .HIndexProtos.ColumnQualifier.ValueType.STRING;
    }
  }

  public static ValueType fromValueTypePB(org.apache.hudi.org.apache.hadoop.hbase.hindex.global
      .shaded.protobuf.generated.HIndexProtos.ColumnQualifier.ValueType type) {
    // Null becomes STRING, so a round trip through toValueTypePB and back returns each of the
    // eight named types unchanged and STRING for null or any other value.
    if (type == null) {
      return ValueType.STRING;
    }
    switch (type) {
      case STRING:
        return ValueType.STRING;
      case INTEGER:
        return ValueType.INTEGER;
      case FLOAT:
        return ValueType.FLOAT;
      case LONG:
        return ValueType.LONG;
      case DOUBLE:
        return ValueType.DOUBLE;
      case SHORT:
        return ValueType.SHORT;
      case BYTE:
        return ValueType.BYTE;
      case CHAR:
        return ValueType.CHAR;
      default:
        return ValueType.STRING;
    }
  }

  public static ValueType fromShadedValueTypePB(org.apache.hudi.org.apache.hadoop.hbase
      .hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier.ValueType type) {
    // Mirrors fromValueTypePB: null and unmatched values give STRING.
    if (type == null) {
      return ValueType.STRING;
    }
    switch (type) {
      case STRING:
        return ValueType.STRING;
      case INTEGER:
        return ValueType.INTEGER;
      case FLOAT:
        return ValueType.FLOAT;
      case LONG:
        return ValueType.LONG;
      case DOUBLE:
        return ValueType.DOUBLE;
      case SHORT:
        return ValueType.SHORT;
      case BYTE:
        return ValueType.BYTE;
      case CHAR:
        return ValueType.CHAR;
      default:
        return ValueType.STRING;
    }
  }


  private void internalAdd(ColumnQualifier cq) {
    // Each call adds the column's maximum value length to totalValueLength, e.g. columns with
    // lengths 4 and 8 give 12, and makes the column the new lastColumn.
    indexColumns.add(cq);
    lastColumn = cq;
    totalValueLength += cq.getMaxValueLength();
  }

  /**
   * @param indexSpecsPB
   * @return Object form of HIndexSpecification
   * @throws IOException
   */
  public static HIndexSpecification fromPB(HIndexProtos.HIndexSpecification indexSpecsPB)
      throws IOException {
    // ByteString.toByteArray returns a fresh array, so the spec does not share name bytes with the
    // message.
    byte[] nameFromPB = indexSpecsPB.getName().toByteArray();
    HIndexSpecification spec = new HIndexSpecification(nameFromPB);
    List<HIndexProtos.ColumnQualifier> indexedColList = indexSpecsPB.getIndexedColumnsList();
    ColumnQualifier cq;
    for (HIndexProtos.ColumnQualifier idxCol : indexedColList) {
      cq = ColumnQualifier.fromPB(idxCol);
      // internalAdd keeps the column object built by ColumnQualifier.fromPB and rebuilds
      // lastColumn and totalValueLength in message order.
      spec.internalAdd(cq);
    }
    List<HIndexProtos.ColumnQualifier> coveredColList = indexSpecsPB.getCoveredColumnsList();
    for (HIndexProtos.ColumnQualifier idxCol : coveredColList) {
      cq = ColumnQualifier.fromPB(idxCol);
      spec.addCoveredColumn(cq);
    }
    // Covered families are appended straight into the live set returned by getCoveredFamilies, as
    // there is no bulk setter.
    spec.getCoveredFamilies().addAll(indexSpecsPB.getCoveredFamiliesList());
    spec.setCoveredAllColumns(indexSpecsPB.getCoveredAllColumns());
    // These fields are assigned directly; there is no setter for maxVersions.
    spec.ttl = indexSpecsPB.getTTL();
    spec.maxVersions = indexSpecsPB.getMaxVersion();
    int splitKeysCount = indexSpecsPB.getSplitKeysCount();
    // With no keys in the message splitKeys stays null rather than becoming an empty array, which
    // matters to equals.
    if (splitKeysCount > 0) {
      byte[][] splitKeys = new byte[splitKeysCount][];
      for (int i = 0; i < splitKeysCount; i++) {
        splitKeys[i] = indexSpecsPB.getSplitKeys(i).toByteArray();
      }
      // Keys go through setSplitKeys, so they are sorted, and an empty or repeated key in the
      // message throws IllegalArgumentException.
      spec.setSplitKeys(splitKeys);
    }
    return spec;
  }

  public static HIndexSpecification fromShadedPB(org.apache.hudi.org.apache.hadoop.hbase
      .hindex.global.shaded.protobuf.generated.HIndexProtos.HIndexSpecification indexSpecsPB)
      throws IOException {
    // Like fromPB, this reader takes the name, columns, covered families, covered-all flag, TTL,
    // max versions and split keys from the message.
    HIndexSpecification spec = new HIndexSpecification(indexSpecsPB.getName().toByteArray());
    // Each column is decoded with ColumnQualifier.fromShadedPB and added through internalAdd,
    // keeping the same order and running totals as fromPB.
    List<org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
        .HIndexProtos.ColumnQualifier>
        indexedColList = indexSpecsPB.getIndexedColumnsList();
    ColumnQualifier cq;
    for (org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
        .HIndexProtos.ColumnQualifier idxCol : indexedColList) {
      cq = ColumnQualifier.fromShadedPB(idxCol);
      spec.internalAdd(cq);
    }
    List<org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
        .HIndexProtos.ColumnQualifier>
        coveredColList = indexSpecsPB.getCoveredColumnsList();
    for (org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
        .HIndexProtos.ColumnQualifier idxCol : coveredColList) {
      cq = ColumnQualifier.fromShadedPB(idxCol);
      spec.addCoveredColumn(cq);
    }
    // Covered families, flag, TTL and max versions are copied as in fromPB, with no checks.
    spec.getCoveredFamilies().addAll(indexSpecsPB.getCoveredFamiliesList());
    spec.setCoveredAllColumns(indexSpecsPB.getCoveredAllColumns());
    spec.ttl = indexSpecsPB.getTTL();
    spec.maxVersions = indexSpecsPB.getMaxVersion();
    int splitKeysCount = indexSpecsPB.getSplitKeysCount();
    // Zero keys leave splitKeys null; otherwise setSplitKeys sorts and checks them just as in
    // fromPB.
    if (splitKeysCount > 0) {
      byte[][] splitKeys = new byte[splitKeysCount][];
      for (int i = 0; i < splitKeysCount; i++) {
        splitKeys[i] = indexSpecsPB.getSplitKeys(i).toByteArray();
      }
      spec.setSplitKeys(splitKeys);
    }
    return spec;
  }

  /**
   * Build a HIndexSpecification instance for testing using the given column count
   *
   * @param colCount  Total column count in the INDEXED COLUMNS in specs
   * @param valueType value type of the columns added
   * @return the built {@link HIndexSpecification}
   * @throws IOException
   */
  public static HIndexSpecification testData(String tableName, int colCount, ValueType valueType)
      throws IOException {
    // tableName becomes the index name; a null value throws NullPointerException from getBytes.
    byte[] testName = tableName.getBytes(StandardCharsets.UTF_8);
    HIndexSpecification spec = new HIndexSpecification(testName);
    ColumnQualifier cq = null;
    // Builds columns cf:cq0 through cf:cq(colCount-1), e.g. colCount 2 gives cf:cq0 and cf:cq1; a
    // count of zero or less gives a spec with no index columns.
    for (int i = 0; i < colCount; i++) {
      cq = new ColumnQualifier("cf".getBytes(StandardCharsets.UTF_8),
          ("cq" + i).getBytes(StandardCharsets.UTF_8),
          valueType);
      spec.internalAdd(cq);
    }
    return spec;
  }

  public static HIndexProtos.HIndexSpecification toPB(HIndexSpecification indexSpec) {
    HIndexProtos.HIndexSpecification.Builder specBuilder =
        HIndexProtos.HIndexSpecification.newBuilder();
    // getName().get() yields the raw name bytes and ByteString.copyFrom copies them, so later
    // changes to the array do not reach the message.
    specBuilder
        .setName(org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString
            .copyFrom(indexSpec.getName().get()));
    // Indexed columns are written in set order, which fromPB reads back in the same order.
    for (ColumnQualifier indexedCol : indexSpec.getIndexColumns()) {
      specBuilder.addIndexedColumns(ColumnQualifier.toPB(indexedCol));
    }
    for (ColumnQualifier coveredCol : indexSpec.getCoveredColumns()) {
      specBuilder.addCoveredColumns(ColumnQualifier.toPB(coveredCol));
    }
    for (String coveredFamily : indexSpec.getCoveredFamilies()) {
      specBuilder.addCoveredFamilies(coveredFamily);
    }
    // Reads the field directly rather than through isCoveredAllColumns; the value is the same.
    specBuilder.setCoveredAllColumns(indexSpec.coveredAllColumns);
    specBuilder.setTTL(indexSpec.getTTL());
    specBuilder.setMaxVersion(indexSpec.getMaxVersions());
    // Null split keys add nothing, so the message carries zero keys and fromPB restores null.
    byte[][] splitKeys = indexSpec.getSplitKeys();
    if (null != splitKeys) {
      for (int i = 0; i < splitKeys.length; i++) {
        specBuilder.addSplitKeys(
            org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf.ByteString.copyFrom(splitKeys[i]));
      }
    }
    return specBuilder.build();
  }

  public static org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
      .HIndexProtos.HIndexSpecification
  toShadedPB(HIndexSpecification indexSpec) {
    org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
        .HIndexProtos.HIndexSpecification.Builder specBuilder =
        org.apache.hudi.org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated
            .HIndexProtos.HIndexSpecification.newBuilder();
    // UnsafeByteOperations.unsafeWrap shares the name array with the message instead of copying it
    // as toPB does, so changes to the array would show in the message.
    specBuilder
        .setName(org.apache.hudi.org.apache.hbase.thirdparty.com.google.protobuf
            .UnsafeByteOperations.unsafeWrap(indexSpec.getName().get()));
    // Same fields and order as toPB, using ColumnQualifier.toShadedPB for each column.
    for (ColumnQualifier indexedCol : indexSpec.getIndexColumns()) {
      specBuilder.addIndexedColumns(ColumnQualifier.toShadedPB(indexedCol));
    }
    for (ColumnQualifier coveredCol : indexSpec.getCoveredColumns()) {
      specBuilder.addCoveredColumns(ColumnQualifier.toShadedPB(coveredCol));
    }
    for (String coveredFamily : indexSpec.getCoveredFamilies()) {
      specBuilder.addCoveredFamilies(coveredFamily);
    }
    specBuilder.setCoveredAllColumns(indexSpec.coveredAllColumns);
    specBuilder.setTTL(indexSpec.getTTL());
    specBuilder.setMaxVersion(indexSpec.getMaxVersions());
    // Split keys are wrapped the same way, in their stored order.
    byte[][] splitKeys = indexSpec.getSplitKeys();
    if (null != splitKeys) {
      for (int i = 0; i < splitKeys.length; i++) {
        specBuilder.addSplitKeys(org.apache.hudi.org
            .apache.hbase.thirdparty.com.google.protobuf
            .UnsafeByteOperations.unsafeWrap(splitKeys[i]));
      }
    }
    return specBuilder.build();
  }

  /**
   * @return Sum of the max value lengths of the index columns.
   */
  @Deprecated
  public int getTotalValueLength() {
    // Reflects every internalAdd call since construction; equals also compares it.
    return this.totalValueLength;
  }

  public boolean contains(byte[] family) {
    // Compares family bytes by content and looks only at indexed columns, so a family used only by
    // covered columns or covered families gives false.
    for (ColumnQualifier qual : indexColumns) {
      if (Bytes.equals(family, qual.getColumnFamily()))
        return true;
    }
    return false;
  }

  /**
   * Checks equality of only the list index columns in the specs.
   *
   * @param thisIndexColumns index columns to compare of this
   * @param otherIndexColumns index columns to compare of other
   * @return true if the given ordering and elements matches, otherwise false
   */
  private boolean sameOrderIndexColumns(Set<ColumnQualifier> thisIndexColumns,
                                        Set<ColumnQualifier> otherIndexColumns) {
    // The same set object, including null passed on both sides, counts as a match.
    if (thisIndexColumns == otherIndexColumns) {
      return true;
    }
    if (otherIndexColumns == null) {
      return false;
    }

    // Check for emptiness
    if (thisIndexColumns.isEmpty() && !otherIndexColumns.isEmpty()) {
      return false;
    }

    // Once sizes match, the lockstep iterator below cannot run out, since both sets yield the same
    // number of elements.
    if (thisIndexColumns.size() != otherIndexColumns.size()) {
      return false;
    }

    if (otherIndexColumns.isEmpty()) {
      return false;
    }

    // Walks both sets in lockstep in their iteration order; for [a, b] against [b, a] the first
    // pair differs and false is returned.
    Iterator<ColumnQualifier> iterator = otherIndexColumns.iterator();
    for (ColumnQualifier columnQualifier : thisIndexColumns) {
      if (!columnQualifier.equals(iterator.next())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks equality for same index columns regardless of order.
   *
   * @param thisIndexColumns index columns to compare of this
   * @param otherIndexColumns index columns to compare of other
   * @return true if the elements are same regardless of ordering, otherwise false
   */
  private boolean sameIndexColumns(Set<ColumnQualifier> thisIndexColumns,
                                   Set<ColumnQualifier> otherIndexColumns) {
    // The same set object counts as a match; otherwise sizes must agree and every member of other
    // must be in this, so [a, b] and [b, a] match.
    if (thisIndexColumns == otherIndexColumns) {
      return true;
    }
    if (otherIndexColumns == null) {
      return false;
    }

    // Check for emptiness
    if (thisIndexColumns.isEmpty() && !otherIndexColumns.isEmpty()) {
      return false;
    }

    if (thisIndexColumns.size() != otherIndexColumns.size()) {
      return false;
    }
    // With equal sizes and set semantics, every member of other being present in this means both
    // sets hold the same columns.
    for (ColumnQualifier columnQualifier : otherIndexColumns) {
      if (!thisIndexColumns.contains(columnQualifier)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks whether the index columns of this {@link HIndexSpecification} match, in the
   * same order, the leading index columns of the other {@link HIndexSpecification}.
   *
   * @param other other index spec to compare with this
   * @return true if this index spec is subset of other, otherwise false
   */
  public boolean isIndexColumnSubsetOf(HIndexSpecification other) {
    // A null other never counts as containing this spec's columns.
    if (other == null) {
      return false;
    }

    Set<ColumnQualifier> otherIndexColumns = other.indexColumns;
    // A longer column list cannot be a prefix, and this check also keeps iterator.next below from
    // running past the end of other.
    if (indexColumns.size() > otherIndexColumns.size()) {
      return false;
    }

    // Prefix test: [a, b] against [a, b, c] gives true, [b] against [a, b] gives false, and an
    // empty column set gives true for any non-null other.
    Iterator<ColumnQualifier> iterator = otherIndexColumns.iterator();
    for (ColumnQualifier columnQualifier : indexColumns) {
      if (!columnQualifier.equals(iterator.next())) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Exact class match, so a subclass instance never equals a plain HIndexSpecification.
    if (getClass() != obj.getClass())
      return false;
    if (obj instanceof HIndexSpecification) {
      HIndexSpecification other = (HIndexSpecification) obj;
      // Bytes.equals compares name contents, so names held in different arrays with the same bytes
      // pass.
      if (!Bytes.equals(this.name, other.name)) {
        return false;
      }

      if (this.indexColumns.isEmpty() ^ other.indexColumns.isEmpty()) {
        return false;
      }
      // Indexed columns must match in the same order, while covered columns and families below are
      // compared ignoring order.
      if (!sameOrderEquals(this.indexColumns, other.indexColumns)) {
        return false;
      }

      if (!compareCoveredColumns(this.coveredColumns, other.coveredColumns)) {
        return false;
      }

      if (!compareCoveredFamilies(this.coveredFamilies, other.coveredFamilies)) {
        return false;
      }

      if (this.coveredAllColumns ^ other.coveredAllColumns) {
        return false;
      }
      // Null split keys on exactly one side make the specs differ, even if the other side holds an
      // empty array.
      if (this.splitKeys != null ^ other.splitKeys != null) {
        return false;
      }
      if (this.splitKeys != null && other.splitKeys != null) {
        if (this.splitKeys.length != other.splitKeys.length) {
          return false;
        }
        // Keys are compared position by position; setSplitKeys keeps non-empty arrays sorted, so
        // equal key sets line up.
        for (int i = 0; i < this.splitKeys.length; i++) {
          if (!Bytes.equals(this.splitKeys[i], other.splitKeys[i])) {
            return false;
          }
        }
      }
      if (this.maxVersions != other.maxVersions) {
        return false;
      }
      // totalValueLength comes from the columns' maximum value lengths, so it is compared
      // alongside the columns.
      if (this.totalValueLength != other.totalValueLength) {
        return false;
      }
      if (this.ttl != other.ttl) {
        return false;
      }
    }
    return true;
  }

  private boolean sameOrderEquals(Set<ColumnQualifier> thisIndexColumns,
                                  Set<ColumnQualifier> otherIndexColumns) {
    // Sizes are checked first so the lockstep iterator never runs out; order counts, e.g. [a, b]
    // against [b, a] gives false.
    if (thisIndexColumns.size() != otherIndexColumns.size()) {
      return false;
    }
    Iterator<ColumnQualifier> iterator = otherIndexColumns.iterator();
    for (ColumnQualifier columnQualifier : thisIndexColumns) {
      if (!columnQualifier.equals(iterator.next())) {
        return false;
      }
    }
    return true;
  }

  private boolean compareCoveredColumns(Set<ColumnQualifier> thisCoveredColumns,
                                        Set<ColumnQualifier> otherCoveredColumns) {
    // Order-free: equal sizes plus every member of this being in other means the sets hold the
    // same members.
    if (thisCoveredColumns.size() != otherCoveredColumns.size()) {
      return false;
    }
    for (ColumnQualifier columnQualifier : thisCoveredColumns) {
      if (!otherCoveredColumns.contains(columnQualifier)) {
        return false;
      }
    }
    return true;
  }

  private boolean compareCoveredFamilies(Set<String> thisCoveredFamilies,
                                         Set<String> otherCoveredFamilies) {
    // Same membership test as compareCoveredColumns, applied to family name strings.
    if (thisCoveredFamilies.size() != otherCoveredFamilies.size()) {
      return false;
    }
    for (String coveredFamily : thisCoveredFamilies) {
      if (!otherCoveredFamilies.contains(coveredFamily)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Uses only the name, which agrees with equals because specs that equals accepts always have
    // equal name bytes.
    return Bytes.hashCode(this.name);
  }

  @Override
  public int compareTo(HIndexSpecification iSpec) {
    // Orders by name bytes alone, so two specs with the same name but different columns compare as
    // 0 while equals reports them different.
    return Bytes.compareTo(this.name, iSpec.getName().get());
  }

  @Override
  public String toString() {
    // Max versions and totalValueLength are not printed; split keys are formatted by
    // getSplitKeysStr.
    return "IndexName : " + Bytes.toString(this.name) + ", IndexColumns : " +
        String.valueOf(indexColumns) + ", " + "CoveredColumns : " +
        this.coveredColumns.toString() + ", CoveredFamilies : " +
        this.coveredFamilies.toString() +
        ", CoveredAllColumns : " + isCoveredAllColumns() +
        ", TTL : " + this.ttl + ", SplitKeys : " + getSplitKeysStr();
  }

  private String getSplitKeysStr() {
    // Writes each key with Bytes.toStringBinary, separated by commas, so two keys give [k1,k2] and
    // null split keys give [].
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    if (null != this.splitKeys) {
      for (int i = 0; i < this.splitKeys.length; i++) {
        sb.append(Bytes.toStringBinary(this.splitKeys[i]));
        if (i < this.splitKeys.length - 1) {
          sb.append(",");
        }
      }
    }
    sb.append("]");
    return sb.toString();
  }
}
