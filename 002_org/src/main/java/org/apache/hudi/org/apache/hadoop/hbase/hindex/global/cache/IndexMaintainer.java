/*
 * Turns a data-table Put into rows of a global index table. buildGlobalRowKey joins the delimited,
 * sort-adjusted values of the indexed columns, then the data row key. buildUpdateMutation writes
 * the covered cells under that key, plus two marker cells in a fixed family.
 * rowKeyValuePositionOffsets records where each value sits in that key, so it must walk the index
 * columns in the same order and count positions the same way as buildGlobalRowKey.
 * buildDeleteMutation removes from the same index row the covered columns that the Put lacks. The
 * static encoders flip sign bits so that signed numbers sort by value under byte-wise comparison.
 */
package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.hudi.org.apache.hadoop.hbase.Cell;
import org.apache.hudi.org.apache.hadoop.hbase.CellUtil;
import org.apache.hudi.org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hudi.org.apache.hadoop.hbase.KeyValue;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.client.Delete;
import org.apache.hudi.org.apache.hadoop.hbase.client.Put;
import org.apache.hudi.org.apache.hadoop.hbase.client.Result;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.ColumnQualifier;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.Constants;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.ImmutableBytesPtr;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.IndexState;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.ValueType;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.util.ByteArrayBuilder;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.util.IndexUtil;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.util.SimpleValueGetter;
import org.apache.hudi.org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.hudi.org.apache.hadoop.hbase.util.Pair;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Builds the index row keys and the index update and delete mutations for a global index.
 */
@InterfaceAudience.Private
public class IndexMaintainer {

	/**
	 * Used as the column family of the two marker cells added by buildUpdateMutation.
	 */
	private static final String EMPTY_COLUMN_NAME = "0";
	public static final byte[] EMPTY_COLUMN_BYTES = Bytes.toBytes(EMPTY_COLUMN_NAME);
	/**
	 * Used as the qualifier of the cell holding the verified or unverified marker, despite the
	 * value-like name.
	 */
	private static final String EMPTY_COLUMN_VALUE = "x";
	public static final byte[] EMPTY_COLUMN_VALUE_BYTES = Bytes.toBytes(EMPTY_COLUMN_VALUE);
	/**
	 * Qualifier of the cell holding the position text built by rowKeyValuePositionOffsets.
	 */
	private static final String EMPTY_ROWKEY_POSITION_VALUE = "pos";
	public static final byte[] EMPTY_ROWKEY_POSITION_VALUE_BYTES =
			Bytes.toBytes(EMPTY_ROWKEY_POSITION_VALUE);

	private ImmutableBytesWritable indexName;
	private HIndexSpecification spec;
	private TableName indexTableName;
	private IndexState state;

	/**
	 * Leaves every field null.
	 */
	public IndexMaintainer() {
	}

	public IndexMaintainer(HIndexSpecification idxSpec,
						   ImmutableBytesWritable indexName, TableName indexTableName,
						   IndexState state) {
		this.indexName = indexName;
		this.indexTableName = indexTableName;
		this.spec = idxSpec;
		this.state = state;
	}

	public ImmutableBytesWritable getIndexName() {
		return this.indexName;
	}

	public byte[] getIndexTableNameInBytes() {
		return this.indexTableName.getName();
	}

	public String getIndexTableNameInString() {
		return this.indexTableName.getNameAsString();
	}

	public TableName getIndexTableName() {
		return this.indexTableName;
	}

	public byte[] getEmptyKeyValueFamily() {
		return EMPTY_COLUMN_BYTES;
	}

	public byte[] getEmptyKeyValueQualifier() {
		return EMPTY_COLUMN_VALUE_BYTES;
	}

	public byte[] getIndexRowKeyOffsetInfoQualifier() {
		return EMPTY_ROWKEY_POSITION_VALUE_BYTES;
	}

	public HIndexSpecification getSpec() {
		return this.spec;
	}

	public Set<ColumnQualifier> getCoveredColumns() {
		return this.spec.getCoveredColumns();
	}

	public Set<String> getCoveredFamilies() {return this.spec.getCoveredFamilies();}

	public boolean isCoveredAllColumns() {
		return this.spec.isCoveredAllColumns();
	}

	public Set<ColumnQualifier> getIndexedColumns() {
		return this.spec.getIndexColumns();
	}

	public IndexState getState() {
		return this.state;
	}

	/**
	 * Produces a text map of the row key built by buildGlobalRowKey. It starts with the start
	 * offset and length of the data row key, then gives one offset-length entry per index column,
	 * each followed by INDEX_ROWKEY_VALUE_DELIMITER; a null or empty column gets the offset-length
	 * delimiter alone. Example with columns A (4-byte value) and B (missing) and a 5-byte row key:
	 * A starts at 1 and the offset moves to 6, B moves it to 8, and the row key starts at 9. That
	 * gives "9 D 5", "1 D 4", "D", where D is the offset-length delimiter.
	 */
	public byte[] rowKeyValuePositionOffsets(Put userPut, ImmutableBytesWritable rowKeyPtr)
			throws IOException {

		int offset = 0;
		List<String> indexColValOffset =
				new ArrayList<>(this.spec.getIndexColumns().size());
		for (ColumnQualifier col : this.spec.getIndexColumns()) {
			// Skips the start delimiter position that precedes the value.
			offset++;
			byte[] latestValue =
					SimpleValueGetter.getLatestValue(userPut, col.getColumnFamily(),
							col.getQualifier());
			// A missing value occupies only its two delimiter positions, one counted above and one
			// here, matching the gap left in the row key.
			if(latestValue == null || latestValue.length == 0) {
				indexColValOffset.add(IndexUtil.INDEX_VALUE_OFFSET_LENGTH_DELIMITER);
				offset++;
				continue;
			}
			// The encoded array has the same length as the input, so this length matches the bytes
			// written into the key.
			byte[] valueAccToDataType = changeValueAccToDataType(latestValue, col.getValueType());
			indexColValOffset.add(offset+IndexUtil.INDEX_VALUE_OFFSET_LENGTH_DELIMITER
					+valueAccToDataType.length);
			// Moves past the value and its end delimiter.
			offset = offset + valueAccToDataType.length + 1;
		}
		// Skips the start delimiter placed before the data row key.
		offset++;
		String rowKeyBytes = offset+IndexUtil.INDEX_VALUE_OFFSET_LENGTH_DELIMITER +
				rowKeyPtr.getLength();
		// The row key entry comes first in the text even though the row key is the last part of
		// the key.
		StringBuilder rowKeyValuePositionOffsets = new StringBuilder(rowKeyBytes);
		rowKeyValuePositionOffsets.append(IndexUtil.INDEX_ROWKEY_VALUE_DELIMITER);
		for (String rowKeyOffset: indexColValOffset) {
			rowKeyValuePositionOffsets.append(rowKeyOffset).append(IndexUtil.INDEX_ROWKEY_VALUE_DELIMITER);
		}
		return Bytes.toBytes(rowKeyValuePositionOffsets.toString());
	}

	/**
	 * Reads each index column's latest value from the Put and delegates to the function-based
	 * builder.
	 */
	public byte[] buildGlobalRowKey(Put userPut,  ImmutableBytesWritable rowKeyPtr)
			throws IOException {
		Function<ColumnQualifier, byte[]> func = col ->
				SimpleValueGetter.getLatestValue(userPut, col.getColumnFamily(),
						col.getQualifier());
		return buildGlobalRowKey(func, rowKeyPtr);
	}

	/**
	 * Each index column becomes a start delimiter, its encoded value and an end delimiter; then
	 * come a start delimiter, the data row key and an end delimiter. The buffer size counts two
	 * positions per column plus the raw value length, which equals the encoded length.
	 */
	public byte[] buildGlobalRowKey(Function<ColumnQualifier, byte[]> func,
									 ImmutableBytesWritable rowKeyPtr) throws IOException {
		int totalLength = 0;
		Map<ColumnQualifier, byte[]> colValueForIndexRow =
				new HashMap<>(this.spec.getIndexColumns().size());
		for (ColumnQualifier col : this.spec.getIndexColumns()) {
			totalLength += 2;
			byte[] latestValue = func.apply(col);
			// Null and empty values are stored as they are: in addColValueForRowKey a null leaves
			// a two-position gap, while an empty array writes both delimiters around nothing, so
			// both take two positions.
			if(latestValue == null || latestValue.length == 0) {
				colValueForIndexRow.put(col, latestValue);
				continue;
			}
			totalLength += latestValue.length;
			byte[] valueAccToDataType = changeValueAccToDataType(latestValue, col.getValueType());
			colValueForIndexRow.put(col, valueAccToDataType);
		}

		ByteArrayBuilder indexRowKey =
				ByteArrayBuilder.allocate(totalLength + rowKeyPtr.getLength() + 2, true);
		addColValueForRowKey(indexRowKey, colValueForIndexRow, this.spec);
		indexRowKey.put(Constants.VALUE_START_DELIMITER_BYTES);
		// copyBytes takes only the pointer's range, not the whole backing array.
		indexRowKey.put(rowKeyPtr.copyBytes());
		indexRowKey.put(Constants.END_DELIMITER_BYTES);
		return indexRowKey.array();
	}

	/**
	 * Must iterate the index columns in the same order as the caller's loop, since the map itself
	 * carries no order.
	 */
	private void addColValueForRowKey(ByteArrayBuilder rowKey,
									  Map<ColumnQualifier, byte[]> colValueMap,
									  HIndexSpecification spec) {
		for (ColumnQualifier col : spec.getIndexColumns()) {
			byte[] colValue = colValueMap.get(col);
			if (colValue == null) {
				// Position the buffer. This way the position will remain constant
				// even when we reuse this. This way we get rid of the append whenever
				// the value is null.
				rowKey.position(rowKey.position() + 2);
			} else {
				rowKey.put(Constants.VALUE_START_DELIMITER_BYTES);
				rowKey.put(colValue);
				rowKey.put(Constants.END_DELIMITER_BYTES);
			}
		}
	}

	/**
	 * Covered cells keep their own timestamps. The two marker cells use the newest timestamp among
	 * the Put's indexed columns, or ts when none are present. The marker is VERIFIED_BYTES or
	 * UNVERIFIED_BYTES depending on isVerified.
	 */
	public Put buildUpdateMutation(Put dataPut, ImmutableBytesWritable rowKeyPtr,
								   long ts, boolean isVerified)
			throws IOException {
		byte[] indexRowKey = buildGlobalRowKey(dataPut, rowKeyPtr);
		// Wrapped once for all buildPut calls; because it spans the whole array,
		// copyBytesIfNecessary hands back this same array each time.
		ImmutableBytesPtr rowKey = new ImmutableBytesPtr(indexRowKey);
		Put put = new Put(indexRowKey);
		// The index write follows the data Put's durability.
		put.setDurability(dataPut.getDurability());

		// When all columns are covered, every cell in the Put is copied, whatever its family.
		if (isCoveredAllColumns()) {
			List<Cell> cellList = dataPut.getFamilyCellMap().values().stream().
					flatMap(Collection::stream).collect(Collectors.toList());
			for (Cell cell: cellList) {
				put.add(buildPut(rowKey, new ImmutableBytesWritable(CellUtil.cloneFamily(cell)),
						new ImmutableBytesWritable(CellUtil.cloneQualifier(cell)),
						cell.getTimestamp(), new ImmutableBytesWritable(CellUtil.cloneValue(cell))));
			}
		} else {
			for (String coveredFamily: getCoveredFamilies()) {
				NavigableMap<byte[], List<Cell>> familyCellMap = dataPut.getFamilyCellMap();
				// Families not present in the Put are skipped.
				if (familyCellMap.get(Bytes.toBytes(coveredFamily)) != null) {
					for (Cell cell : familyCellMap.get(Bytes.toBytes(coveredFamily))) {
						put.add(buildPut(rowKey,
								new ImmutableBytesWritable(CellUtil.cloneFamily(cell)),
								new ImmutableBytesWritable(CellUtil.cloneQualifier(cell)),
								cell.getTimestamp(),
								new ImmutableBytesWritable(CellUtil.cloneValue(cell))));
					}
				}
			}

			// Add the covered columns present in the data put
			for (ColumnQualifier coveredCQ : getCoveredColumns()) {
				// Generate the ValueGetter
				byte[] cf = coveredCQ.getColumnFamily();
				byte[] cq = coveredCQ.getQualifier();

				// Only the latest value of each covered column is copied, with that cell's
				// timestamp.
				SimpleValueGetter nextDataRowVG = new SimpleValueGetter(dataPut);
				Optional<Pair<ImmutableBytesWritable, Cell>> latestValue =
						nextDataRowVG.getLatestValue(coveredCQ);
				if (latestValue.isPresent()) {
					put.add(buildPut(rowKey,
							new ImmutableBytesWritable(cf),
							new ImmutableBytesWritable(cq),
							latestValue.get().getSecond().getTimestamp(),
							latestValue.get().getFirst()));
				}
			}
		}

		long maxTs = getMaxTsOfIndexColumns(dataPut,  ts);
		put.addColumn(getEmptyKeyValueFamily(), getEmptyKeyValueQualifier(), maxTs,
				isVerified ? Constants.VERIFIED_BYTES : Constants.UNVERIFIED_BYTES);
		put.addColumn(getEmptyKeyValueFamily(), getIndexRowKeyOffsetInfoQualifier(), maxTs,
				rowKeyValuePositionOffsets(dataPut, rowKeyPtr));
		return put;
	}

	/**
	 * Delete cells are ignored, and a Put with no indexed-column cells falls back to ts. Example:
	 * indexed cells at 100 and 250 give 250.
	 */
	private long getMaxTsOfIndexColumns(Put dataPut, long ts) {
		List<Cell> cellList = dataPut.getFamilyCellMap().values().stream().
				flatMap(Collection::stream).filter(c ->
						!CellUtil.isDelete(c) && getIndexedColumns().contains(new ColumnQualifier(
								CellUtil.cloneFamily(c), CellUtil.cloneQualifier(c))))
				.collect(Collectors.toList());
		return cellList.isEmpty() ? ts : cellList.stream()
				.max(Comparator.comparingLong(Cell::getTimestamp)).get().getTimestamp();
	}

	/**
	 * Same rule as getMaxTsOfIndexColumns, but over a Result and without excluding delete cells.
	 */
	public static long getMaxTsFromIndexColumns(Result result, IndexMaintainer indexMaintainer, long ts) {
		List<Cell> cellList = Arrays.stream(result.rawCells()).
				filter(c -> indexMaintainer.getIndexedColumns().contains(new ColumnQualifier(
						CellUtil.cloneFamily(c), CellUtil.cloneQualifier(c))))
				.collect(Collectors.toList());
		return cellList.isEmpty() ? ts : cellList.stream()
				.max(Comparator.comparingLong(Cell::getTimestamp)).get().getTimestamp();
	}

	/**
	 * For each listed table column that the index covers but the Put has no value for, deletes all
	 * versions of that column on the index row. Returns null when no column qualifies, so callers
	 * must check for null.
	 */
	public Delete buildDeleteMutation(Put dataPut, ImmutableBytesPtr rowKeyPtr,
									  List<Pair<byte[], byte[]>> tableColumnList)
			throws IOException {
		// New index row
		byte[] indexRowKey = buildGlobalRowKey(dataPut, rowKeyPtr);
		SimpleValueGetter nextDataRowVG = new SimpleValueGetter(dataPut);

		Delete delete = new Delete(indexRowKey);
		for (Pair<byte[], byte[]> tableColumn: tableColumnList) {

			ColumnQualifier columnQualifier = new ColumnQualifier(tableColumn.getFirst(),
					tableColumn.getSecond());
			// A column counts as covered if the index covers all columns, its family or that exact
			// column.
			if (!isCoveredAllColumns() && !getCoveredFamilies().contains(Bytes.toString(tableColumn.getFirst()))
					&& !getCoveredColumns().contains(columnQualifier)) {
				continue;
			}
			if (!nextDataRowVG.getLatestValue(columnQualifier).isPresent()) {
				delete.addColumns(tableColumn.getFirst(), tableColumn.getSecond());
			}
		}
		return delete.numFamilies() == 0 ? null : delete;
	}

	/**
	 * Always creates a Put-type cell, and its arrays may be shared with the inputs rather than
	 * copied.
	 */
	private KeyValue buildPut(ImmutableBytesWritable row, ImmutableBytesWritable family,
							  ImmutableBytesWritable qualifier, long ts, ImmutableBytesWritable value) {
		return new KeyValue(copyBytesIfNecessary(row), copyBytesIfNecessary(family),
				copyBytesIfNecessary(qualifier), ts, KeyValue.Type.Put, value == null ? null : copyBytesIfNecessary(value));
	}

	/**
	 * Returns the backing array itself when the pointer covers all of it, so later changes to that
	 * array show through; otherwise copies the pointed range.
	 */
	public static byte[] copyBytesIfNecessary(ImmutableBytesWritable ptr) {
		if (ptr.getOffset() == 0 && ptr.getLength() == ptr.get().length) {
			return ptr.get();
		}
		return ptr.copyBytes();
	}

	/**
	 * Returns a re-encoded copy of equal length whose unsigned byte order follows numeric order
	 * for the signed types; other types are copied unchanged, and the input is not modified.
	 * Integer types only flip the top bit: 1 (00 00 00 01) becomes 80 00 00 01 and -1 (FF FF FF
	 * FF) becomes 7F FF FF FF, so -1 sorts first.
	 */
	public static byte[] changeValueAccToDataType(byte[] value, ValueType valueType)
			throws IOException{
		byte[] valueArr = new byte[value.length];
		System.arraycopy(value, 0, valueArr, 0, value.length);
		// Empty input is returned before any type handling.
		if (valueArr.length == 0) {
			return valueArr;
		}
		String msg;
		switch (valueType) {
			case FLOAT:
				msg = "Illegal argument: Provided row value does not match with the index value type ";
				changeFloatType(valueArr, valueType, msg);
				break;
			case DOUBLE:
				msg = "Illegal argument: Provided row value does not match with the index value type ";
				changeDoubleType(valueArr, valueType, msg);
				break;
			case INTEGER:
			case LONG:
			case SHORT:
			case BYTE:
				valueArr[0] ^= (byte) 0x80;
				break;
			default:
				break;
		}
		return valueArr;
	}

	/**
	 * Non-negative floats get the sign bit flipped; negative ones have all four bytes inverted,
	 * which reverses their order. Example: 1.0f (3F 80 00 00) becomes BF 80 00 00 and -1.0f (BF 80
	 * 00 00) becomes 40 7F FF FF, so -1.0f sorts first. A decoding IllegalArgumentException is
	 * rethrown as DoNotRetryIOException naming the type.
	 */
	private static void changeFloatType(byte[] valueArr, ValueType valueType, String msg)
			throws DoNotRetryIOException {
		try {
			float floatValue = Bytes.toFloat(valueArr);
			if (floatValue >= 0) {
				valueArr[0] ^= (byte) 0x80;
			} else {
				valueArr[0] ^= (byte) 0xFF;
				valueArr[1] ^= (byte) 0xFF;
				valueArr[2] ^= (byte) 0xFF;
				valueArr[3] ^= (byte) 0xFF;
			}
		} catch (IllegalArgumentException e) {
			throw new DoNotRetryIOException(msg + valueType, e);
		}
	}

	/**
	 * Same scheme as changeFloatType, applied over eight bytes.
	 */
	private static void changeDoubleType(byte[] valueArr, ValueType valueType, String msg)
			throws DoNotRetryIOException {
		try {
			double doubleValue = Bytes.toDouble(valueArr);
			if (doubleValue >= 0) {
				valueArr[0] ^= (byte) 0x80;
			} else {
				for (int i = 0; i < 8; i++) {
					valueArr[i] ^= (byte) 0xFF;
				}
			}
		} catch (IllegalArgumentException e) {
			throw new DoNotRetryIOException(msg + valueType, e);
		}
	}

	public static byte[] getEmptyColumnBytes() {
		return EMPTY_COLUMN_BYTES;
	}
}
