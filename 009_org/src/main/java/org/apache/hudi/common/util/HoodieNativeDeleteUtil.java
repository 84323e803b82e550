/*
 * Packs an array of delete records into a new Arrow VectorSchemaRoot with three nullable columns:
 * record key and partition path as UTF-8 strings, and an ordering value whose Arrow type is picked
 * from the first record's ordering value. getField chooses the column type, getOrderingVector
 * casts the created column to its vector class, and setOrderingVal writes each row. All three test
 * the same ten Java types in the same order, so a new type must be added to each. The caller owns
 * the returned root and must close it; if filling fails, the root is closed before the exception
 * is rethrown.
 */
package org.apache.hudi.common.util;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Arrays;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.BaseValueVector;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.DateDayVector;
import org.apache.arrow.vector.DecimalVector;
import org.apache.arrow.vector.Float4Vector;
import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.IntVector;
import org.apache.arrow.vector.TimeStampVector;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.types.DateUnit;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.TimeUnit;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.arrow.vector.types.pojo.Schema;
import org.apache.hudi.common.model.DeleteRecord;

public class HoodieNativeDeleteUtil {
	/**
	 * Column name shared by getField, which names the field, and getOrderingVector, which looks
	 * the column up by it.
	 */
	private static final String ORDERING_VAL_NAME = "orderingVal";

	/**
	 * Needs at least one record: an empty array fails at recordsToDelete[0] before any memory is
	 * taken, and a null first ordering value throws NullPointerException in getField. Every later
	 * ordering value must have the first one's class, or the casts in setOrderingVal throw
	 * ClassCastException.
	 */
	public static VectorSchemaRoot getDeleteRoot(DeleteRecord[] recordsToDelete, BufferAllocator allocator) {
		String partitionPathName = "partitionPath";
		String recordKeyName = "recordKey";

		Field recordKey = new Field(recordKeyName, FieldType.nullable(new ArrowType.Utf8()), null);
		Field partitionPath = new Field(partitionPathName, FieldType.nullable(new ArrowType.Utf8()), null);
		Field orderingVal = getField(recordsToDelete[0].getOrderingValue());

		Schema deleteRecordSchema = new Schema(Arrays.asList(recordKey, partitionPath, orderingVal));
		// Buffers come from the given allocator; from here on the root must be released on
		// failure, which the catch below does.
		VectorSchemaRoot vectorSchemaRoot = VectorSchemaRoot.create(deleteRecordSchema, allocator);
		try {
			VarCharVector recordKeyVector = ((VarCharVector) vectorSchemaRoot.getVector(recordKeyName));
			// Reserves room for one key per record; setSafe grows the buffers when needed.
			recordKeyVector.allocateNew(recordsToDelete.length);

			VarCharVector partitionPathVector = ((VarCharVector) vectorSchemaRoot.getVector(partitionPathName));
			partitionPathVector.allocateNew(recordsToDelete.length);

			BaseValueVector orderingValVector = getOrderingVector(recordsToDelete[0].getOrderingValue(), vectorSchemaRoot);
			// Sized by the record count.
			orderingValVector.setInitialCapacity(recordsToDelete.length);
			// setInitialCapacity must come before allocateNew so fixed-width buffers get one slot
			// per record; setOrderingVal writes them with set, which does not grow them.
			orderingValVector.allocateNew();

			// Row i of all three columns comes from recordsToDelete[i]; a null record key or
			// partition path throws NullPointerException here.
			for (int i = 0; i < recordsToDelete.length; i++) {
				recordKeyVector.setSafe(i, recordsToDelete[i].getRecordKey().getBytes(StandardCharsets.UTF_8));
				partitionPathVector.setSafe(i, recordsToDelete[i].getPartitionPath().getBytes(StandardCharsets.UTF_8));
				setOrderingVal(orderingValVector, i, recordsToDelete[i].getOrderingValue());
			}
			// Set once every row is written, giving all three vectors the same value count.
			vectorSchemaRoot.setRowCount(recordsToDelete.length);
		} catch (RuntimeException | Error e) {
			vectorSchemaRoot.close();
			throw e;
		}
		return vectorSchemaRoot;
	}

	/**
	 * Writes one row by the value's runtime class; the vector must be the one getOrderingVector
	 * returned for a value of that same class.
	 */
	private static void setOrderingVal(BaseValueVector orderingValVector, int index, Comparable<?> value) {
		if (value instanceof LocalDate) {
			((DateDayVector) orderingValVector).set(index, (int) ((LocalDate) value).toEpochDay());
			return;
		}
		if (value instanceof BigDecimal) {
			DecimalVector decimalVector = (DecimalVector) orderingValVector;
			// setScale without a rounding mode throws ArithmeticException when digits would be
			// lost: at scale 2, 3.125 fails, while 3.5 becomes 3.50.
			decimalVector.set(index, ((BigDecimal) value).setScale(decimalVector.getScale()));
			return;
		}
		if (value instanceof Instant) {
			((TimeStampVector) orderingValVector).set(index, ((Instant) value).toEpochMilli());
			return;
		}
		if (value instanceof Boolean) {
			((BitVector) orderingValVector).set(index, (Boolean) value ? 1 : 0);
			return;
		}
		if (value instanceof Integer) {
			((IntVector) orderingValVector).set(index, (Integer) value);
			return;
		}
		if (value instanceof Long) {
			((BigIntVector) orderingValVector).set(index, (Long) value);
			return;
		}
		if (value instanceof Float) {
			((Float4Vector) orderingValVector).set(index, (Float) value);
			return;
		}
		if (value instanceof Double) {
			((Float8Vector) orderingValVector).set(index, (Double) value);
			return;
		}
		if (value instanceof ByteBuffer) {
			ByteBuffer bytes = (ByteBuffer) value;
			((VarBinaryVector) orderingValVector).setSafe(index, bytes, bytes.position(), bytes.remaining());
			return;
		}
		if (value instanceof String) {
			((VarCharVector) orderingValVector).setSafe(index, ((String) value).getBytes(StandardCharsets.UTF_8));
			return;
		}
		// Reached for a type getField would also reject; a null value throws NullPointerException
		// here instead.
		throw new IllegalArgumentException("Unsupported type: " + value.getClass());
	}

	/**
	 * Returns the orderingVal column cast to the class for the value's type; a mismatch with the
	 * schema built by getField throws ClassCastException.
	 */
	private static BaseValueVector getOrderingVector(Comparable<?> value, VectorSchemaRoot vectorSchemaRoot) {
		if (value instanceof LocalDate) {
			return (DateDayVector) vectorSchemaRoot.getVector(ORDERING_VAL_NAME);
		}
		if (value instanceof BigDecimal) {
			return (DecimalVector) vectorSchemaRoot.getVector(ORDERING_VAL_NAME);
		}
		if (value instanceof Instant) {
			return (TimeStampVector) vectorSchemaRoot.getVector(ORDERING_VAL_NAME);
		}
		if (value instanceof Boolean) {
			return (BitVector) vectorSchemaRoot.getVector(ORDERING_VAL_NAME);
		}
		if (value instanceof Integer) {
			return (IntVector) vectorSchemaRoot.getVector(ORDERING_VAL_NAME);
		}
		if (value instanceof Long) {
			return (BigIntVector) vectorSchemaRoot.getVector(ORDERING_VAL_NAME);
		}
		if (value instanceof Float) {
			return (Float4Vector) vectorSchemaRoot.getVector(ORDERING_VAL_NAME);
		}
		if (value instanceof Double) {
			return (Float8Vector) vectorSchemaRoot.getVector(ORDERING_VAL_NAME);
		}
		if (value instanceof ByteBuffer) {
			return (VarBinaryVector) vectorSchemaRoot.getVector(ORDERING_VAL_NAME);
		}
		if (value instanceof String) {
			return (VarCharVector) vectorSchemaRoot.getVector(ORDERING_VAL_NAME);
		}
		throw new IllegalArgumentException("Unsupported type: " + value.getClass());
	}

	private static Field getField(Comparable<?> value) {
		if (value instanceof LocalDate) {
			return new Field(ORDERING_VAL_NAME, FieldType.nullable(new ArrowType.Date(DateUnit.DAY)), null);
		}
		if (value instanceof BigDecimal) {
			// The scale comes from the first value, and every row is set at that scale. For example,
			// 12.50 gives scale 2, so 3.5 is stored as 3.50; the precision is the widest, so larger
			// values fit.
			int scale = ((BigDecimal) value).scale();
			return new Field(ORDERING_VAL_NAME, FieldType.nullable(new ArrowType.Decimal(DecimalVector.MAX_PRECISION, scale)), null);
		}
		if (value instanceof Instant) {
			// Millisecond unit with a UTC time zone, which pairs with Instant.toEpochMilli in
			// setOrderingVal.
			return new Field(ORDERING_VAL_NAME, FieldType.nullable(new ArrowType.Timestamp(TimeUnit.MILLISECOND, "UTC")),
					null);
		}
		if (value instanceof Boolean) {
			return new Field(ORDERING_VAL_NAME, FieldType.nullable(new ArrowType.Bool()), null);
		}
		if (value instanceof Integer) {
			// Integer and Long map to signed 32- and 64-bit Arrow ints.
			return new Field(ORDERING_VAL_NAME, FieldType.nullable(new ArrowType.Int(32, true)), null);
		}
		if (value instanceof Long) {
			return new Field(ORDERING_VAL_NAME, FieldType.nullable(new ArrowType.Int(64, true)), null);
		}
		if (value instanceof Float) {
			return new Field(ORDERING_VAL_NAME,
					FieldType.nullable(new ArrowType.FloatingPoint(FloatingPointPrecision.SINGLE)), null);
		}
		if (value instanceof Double) {
			return new Field(ORDERING_VAL_NAME,
					FieldType.nullable(new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE)), null);
		}
		if (value instanceof ByteBuffer) {
			// Binary type can be mapped to ArrowType.Binary
			return new Field(ORDERING_VAL_NAME, FieldType.nullable(new ArrowType.Binary()), null);
		}
		if (value instanceof String) {
			return new Field(ORDERING_VAL_NAME, FieldType.nullable(new ArrowType.Utf8()), null);
		}
		throw new IllegalArgumentException("Unsupported type: " + value.getClass());
	}
}
