/*
 * Turns a two-operand comparison between one field and one literal into a Parquet FilterPredicate.
 * isParsable checks the call's shape, and of() normalizes it so the field always comes first,
 * swapping the comparison when the literal is on the left. It then stores the column name, the
 * column's logical type, the function name and the literal value. At conversion time, convert
 * pairs the column built by buildColumn with the literal turned into the column's physical Java
 * value by evaluate, which consults EncodingDetails for decimals and timestamps. If either part is
 * missing or cannot be compared, convert returns null and no predicate is produced for this leaf.
 */
package org.apache.flink.formats.parquet.filters;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.flink.formats.parquet.vector.reader.TimestampColumnReader;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.expressions.CallExpression;
import org.apache.flink.table.expressions.Expression;
import org.apache.flink.table.expressions.ResolvedExpression;
import org.apache.flink.table.expressions.ValueLiteralExpression;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.parquet.filter2.predicate.FilterApi;
import org.apache.parquet.filter2.predicate.FilterPredicate;
import org.apache.parquet.filter2.predicate.Operators;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.PrimitiveType;

/**
 * Binary expression (for example, equals or greater than). Function works on a single column and
 * requires a literal.
 */
public final class BinaryExpression extends LeafExpression {

    private static final long serialVersionUID = 980905516965769401L;

    /**
     * These names are matched against the names returned by getFunctionName for built-in
     * functions, and they are the keys of both FUNCTIONS and FUNCTION_SWAPS.
     */
    private static final String EQUALS = "equals";
    private static final String GREATER_THAN = "greaterThan";
    private static final String GREATER_THAN_OR_EQUAL = "greaterThanOrEqual";
    private static final String LESS_THAN = "lessThan";
    private static final String LESS_THAN_OR_EQUAL = "lessThanOrEqual";
    private static final String NOT_EQUALS = "notEquals";

    /**
     * Kept as a plain Object together with its DataType, so that evaluate can rebuild a literal
     * and read it back as whatever Java class the column type needs.
     */
    @Nonnull final Object value;
    @Nonnull final DataType valueType;

    public BinaryExpression(
            @Nonnull String column,
            @Nonnull LogicalType columnType,
            @Nonnull String function,
            @Nonnull Object value,
            @Nonnull DataType valueType) {
        super(column, columnType, function);
        this.value = Objects.requireNonNull(value);
        // The expression tree is Serializable, so a value that cannot be serialized would only
        // fail later, during serialization; rejecting it here surfaces the problem at
        // construction.
        if (!(this.value instanceof Serializable)) {
            throw new IllegalArgumentException("value should be serializable");
        }
        this.valueType = Objects.requireNonNull(valueType);
    }

    @Nonnull
    public Object getValue() {
        return value;
    }

    @Nonnull
    public DataType getValueType() {
        return valueType;
    }

    @Nonnull
    @SuppressWarnings("squid:S1192")
    public static BinaryExpression of(@Nonnull CallExpression expression) {
        Objects.requireNonNull(expression);

        // isParsable rejects calls that do not have exactly two children, lack a field or a
        // serializable literal, or use a function outside FUNCTIONS.
        if (!BinaryExpression.isParsable(expression)) {
            throw new IllegalArgumentException("Non-parsable expression: " + expression);
        }

        List<Expression> children = expression.getChildren();

        ResolvedExpression fieldExpression;
        ValueLiteralExpression literal;
        String function;

        // Example: lessThan(5, a) has the literal first, so the field is read from child 1 and the
        // function becomes greaterThan, giving a > 5.
        if (isFieldExpression(children.get(0))) {
            fieldExpression = (ResolvedExpression) children.get(0);
            literal = (ValueLiteralExpression) children.get(1);
            function = getFunctionName(expression);
        } else {
            fieldExpression = (ResolvedExpression) children.get(1);
            literal = (ValueLiteralExpression) children.get(0);
            // equals and notEquals map to themselves, because swapping their operands does not
            // change the result.
            function = FUNCTION_SWAPS.get(getFunctionName(expression));
        }

        Optional<Object> literalObject = literal.getValueAs(Object.class);
        if (!literalObject.isPresent()) {
            throw new IllegalArgumentException("literal value is not present in " + expression);
        }

        // requireNonNull(function) fails fast if the function name had no entry in FUNCTION_SWAPS.
        return new BinaryExpression(
                getFieldName(fieldExpression),
                getType(fieldExpression),
                Objects.requireNonNull(function),
                literalObject.get(),
                Objects.requireNonNull(literal.getOutputDataType()));
    }

    /**
     * This is the only set of function names that isParsable accepts.
     */
    private static final Set<String> FUNCTIONS =
            new HashSet<>(
                    Arrays.asList(
                            EQUALS,
                            NOT_EQUALS,
                            LESS_THAN,
                            LESS_THAN_OR_EQUAL,
                            GREATER_THAN,
                            GREATER_THAN_OR_EQUAL));

    // Swaps functions, for example: 1 < field; becomes: field > 1;
    private static final Map<String, String> FUNCTION_SWAPS =
            new HashMap<String, String>() {
                {
                    put(EQUALS, EQUALS);
                    put(NOT_EQUALS, NOT_EQUALS);
                    put(LESS_THAN, GREATER_THAN);
                    put(LESS_THAN_OR_EQUAL, GREATER_THAN_OR_EQUAL);
                    put(GREATER_THAN, LESS_THAN);
                    put(GREATER_THAN_OR_EQUAL, LESS_THAN_OR_EQUAL);
                }
            };

    /**
     * The value must already have the Java type of the column's physical storage, for example an
     * Integer for an int column or a Binary for a string column. A function name outside the six
     * cases yields null, which convert passes on unchanged.
     */
    private <C extends Comparable<C>, COL extends Operators.Column<C> & Operators.SupportsLtGt>
            FilterPredicate build(COL column, C value) {
        switch (function) {
            case EQUALS:
                return FilterApi.eq(column, value);
            case GREATER_THAN:
                return FilterApi.gt(column, value);
            case GREATER_THAN_OR_EQUAL:
                return FilterApi.gtEq(column, value);
            case LESS_THAN:
                return FilterApi.lt(column, value);
            case LESS_THAN_OR_EQUAL:
                return FilterApi.ltEq(column, value);
            case NOT_EQUALS:
                return FilterApi.notEq(column, value);
            default:
                return null;
        }
    }

    /**
     * Maps the literal to the value Parquet stores for the column type, rebuilding a literal from
     * value and valueType on every call. For example, DATE 1970-01-11 becomes the epoch day 10,
     * and TIME 00:00:01.5 becomes 1_500_000_000 nanos / 1_000_000 = 1500 milliseconds.
     */
    private Optional<?> evaluate(@Nullable EncodingDetails encoding) {
        ValueLiteralExpression literal = new ValueLiteralExpression(value, valueType);

        if (columnType.getTypeRoot() == null) {
            return Optional.empty();
        }

        switch (columnType.getTypeRoot()) {
            case BOOLEAN:
                return literal.getValueAs(Boolean.class);
            case TINYINT:
            case SMALLINT:
            case INTEGER:
                return literal.getValueAs(Integer.class);
            case DOUBLE:
                return literal.getValueAs(Double.class);
            case FLOAT:
                return literal.getValueAs(Float.class);
            case BIGINT:
                return literal.getValueAs(Long.class);
            case VARCHAR:
            case CHAR:
                // Strings are compared as Binary built from the string's bytes.
                return literal.getValueAs(String.class).map(Binary::fromString);
            case DATE:
                return literal
                        .getValueAs(LocalDate.class)
                        .map(x -> Long.valueOf(x.toEpochDay()).intValue());
            case TIME_WITHOUT_TIME_ZONE:
                return literal
                        .getValueAs(LocalTime.class)
                        .map(
                                x ->
                                        Long.valueOf(x.toNanoOfDay() / 1000000L)
                                                .intValue());
            case DECIMAL:
                // Decimals and timestamps need the file's physical encoding, so these branches
                // return empty when encoding is null.
                return evaluateDecimal(literal, encoding);
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                return evaluateTimestampLtz(literal, encoding);
            case TIMESTAMP_WITHOUT_TIME_ZONE:
                return evaluateTimestampNtz(literal, encoding);
            default:
                break;
        }

        // Any other type root returns empty, so convert produces no predicate for that column.
        return Optional.empty();
    }

    private Optional<Long> evaluateTimestampLtz(
            @Nonnull ValueLiteralExpression literal, @Nullable EncodingDetails encoding) {
        return Optional.empty();
    }

    /**
     * Produces an epoch value in the column's time unit, but only when encoding is present, the
     * column has a timestamp annotation with a unit, and it is stored as INT64; otherwise it
     * returns empty.
     */
    @SuppressWarnings("squid:S00112")
    private Optional<Long> evaluateTimestampNtz(
            @Nonnull ValueLiteralExpression literal, @Nullable EncodingDetails encoding) {
        if (encoding == null) {
            return Optional.empty();
        }

        LocalDateTime literalValue = literal.getValueAs(LocalDateTime.class).orElse(null);

        LogicalTypeAnnotation.TimeUnit timeUnit = encoding.getTimeUnit(column);
        PrimitiveType.PrimitiveTypeName primitiveTypeName = encoding.getPrimitiveTypeName(column);

        if (literalValue == null
                || timeUnit == null
                || primitiveTypeName != PrimitiveType.PrimitiveTypeName.INT64) {
            return Optional.empty();
        }

        TimestampData timestampData = TimestampData.fromLocalDateTime(literalValue);
        long millis;
        long nanoOfMillisecond;
        // With UTC timestamps, the wall-clock value is taken from TimestampData as is. Otherwise
        // it goes through java.sql.Timestamp, whose getTime interprets it in the JVM default time
        // zone. getNanos returns nanos of the second, so the modulo keeps only the part below one
        // millisecond.
        if (encoding.isUtcTimestamp()) {
            millis = timestampData.getMillisecond();
            nanoOfMillisecond = timestampData.getNanoOfMillisecond();
        } else {
            Timestamp timestamp = timestampData.toTimestamp();
            millis = timestamp.getTime();
            nanoOfMillisecond = timestamp.getNanos() % TimestampColumnReader.NANOS_PER_MILLISECOND;
        }

        try {
            // Each conversion throws ArithmeticException on overflow or when sub-unit digits would
            // be dropped; the catch below turns this into an empty result.
            switch (timeUnit) {
                case NANOS:
                    return Optional.of(toNanosExact(millis, nanoOfMillisecond));
                case MICROS:
                    return Optional.of(toMicrosExact(millis, nanoOfMillisecond));
                case MILLIS:
                    return Optional.of(toMillisExact(millis, nanoOfMillisecond));
                default:
                    break;
            }
        } catch (ArithmeticException ex) {
            // the literal's value does not fit into the column's encoding
            // (overflow or precision loss), so the filter is skipped.
            return Optional.empty();
        }

        return Optional.empty();
    }

    /**
     * Scales milliseconds up to nanoseconds and adds the remainder; multiplyExact throws for
     * instants too far from the epoch to fit a long in nanoseconds.
     */
    private static Long toNanosExact(long millis, long nanoOfMillisecond) {
        return Math.addExact(
                Math.multiplyExact(millis, TimestampColumnReader.NANOS_PER_MILLISECOND),
                nanoOfMillisecond);
    }

    private static Long toMicrosExact(long millis, long nanoOfMillisecond) {
        // A remainder that is not a whole number of microseconds would be truncated, shifting the
        // comparison bound, so it is reported as precision loss instead.
        if (nanoOfMillisecond % TimestampColumnReader.NANOS_PER_MICROSECONDS != 0) {
            throw new ArithmeticException("precision loss");
        }
        return Math.addExact(
                Math.multiplyExact(millis, TimestampColumnReader.MICROS_PER_MILLISECOND),
                nanoOfMillisecond / TimestampColumnReader.NANOS_PER_MICROSECONDS);
    }

    private static Long toMillisExact(long millis, long nanoOfMillisecond) {
        // Example: a literal of 12:00:00.000 has a remainder of 0 and returns millis unchanged;
        // any sub-millisecond part throws.
        if (nanoOfMillisecond != 0) {
            throw new ArithmeticException("precision loss");
        }
        return millis;
    }

    /**
     * Returns the literal's unscaled integer at the column's scale, in the physical form the
     * column uses: Integer, Long or Binary.
     */
    private Optional<?> evaluateDecimal(
            @Nonnull ValueLiteralExpression literal, @Nullable EncodingDetails encoding) {
        if (encoding == null) {
            return Optional.empty();
        }

        BigDecimal literalValue = literal.getValueAs(BigDecimal.class).orElse(null);
        PrimitiveType primitiveType = encoding.getPrimitiveType(column);
        PrimitiveType.PrimitiveTypeName primitiveTypeName = encoding.getPrimitiveTypeName(column);

        if (primitiveType == null
                || literalValue == null
                || !(columnType instanceof DecimalType)
                || primitiveTypeName == null) {
            return Optional.empty();
        }

        int columnScale = ((DecimalType) columnType).getScale();
        // Example: with a column scale of 2, the literal 1.234 has scale 3; reducing it would
        // round, so no filter is produced.
        if (literalValue.scale() > columnScale) {
            // literal scale should be less or equal to column scale. Otherwise the filter should
            // be skipped.
            return Optional.empty();
        }

        // Scale can only grow here, so UNNECESSARY never throws. Example: 1.5 becomes 1.50 at
        // scale 2, with unscaled value 150.
        literalValue = literalValue.setScale(columnScale, RoundingMode.UNNECESSARY);
        BigInteger unscaledValue = literalValue.unscaledValue();
        try {
            switch (primitiveTypeName) {
                case INT32:
                    // intValueExact and longValueExact throw when the unscaled value is outside
                    // the range of the physical type.
                    return Optional.of(unscaledValue.intValueExact());
                case INT64:
                    return Optional.of(unscaledValue.longValueExact());
                case FIXED_LEN_BYTE_ARRAY:
                    // Wraps the big-endian two's-complement bytes of the unscaled value.
                    return Optional.of(Binary.fromReusedByteArray(unscaledValue.toByteArray()));
                default:
                    break;
            }
        } catch (ArithmeticException ex) {
            // in case the literal's value does not fit into provided
            // encoding the most likely cause is overflow. If overflow
            // occurs skip the filter.
            return Optional.empty();
        }

        return Optional.empty();
    }

    @Override
    @Nullable
    public FilterPredicate convert(@Nullable EncodingDetails encoding) {
        // Both the column and the value come from the same encoding; an empty evaluate result
        // becomes null and fails the instanceof check below.
        Operators.Column<?> column = buildColumn(encoding);
        Object value = evaluate(encoding).orElse(null);

        // A predicate is built only if the column supports ordering comparisons and the value is
        // Comparable; otherwise the result is null.
        @SuppressWarnings({"rawtypes", "unchecked"})
        FilterPredicate result =
                (column instanceof Operators.SupportsLtGt && value instanceof Comparable)
                        ? build(
                                (Operators.Column & Operators.SupportsLtGt) column,
                                (Comparable) value)
                        : null;

        return result;
    }

    /**
     * A literal whose value is absent reads as null, and null fails the Serializable test, so such
     * literals are not parsable.
     */
    private static boolean isParsableLiteral(@Nonnull Expression expression) {
        Objects.requireNonNull(expression);
        if (!isLiteral(expression)) {
            return false;
        }
        ValueLiteralExpression literal = (ValueLiteralExpression) expression;
        Object value = literal.getValueAs(Object.class).orElse(null);
        return value instanceof Serializable;
    }

    public static boolean isParsable(@Nonnull CallExpression expression) {
        Objects.requireNonNull(expression);

        // Only two-operand calls qualify; for example, a three-argument function is rejected
        // before its function name is examined.
        List<Expression> children = expression.getChildren();
        if (children.size() != 2) {
            return false;
        }

        boolean hasFieldExpression =
                isFieldExpression(children.get(0)) || isFieldExpression(children.get(1));
        boolean hasLiteral =
                isParsableLiteral(children.get(0)) || isParsableLiteral(children.get(1));
        return hasFieldExpression && hasLiteral && FUNCTIONS.contains(getFunctionName(expression));
    }

    @Override
    public String toString() {
        // Prints the normalized form, so 5 < a shows as greaterThan(a, 5).
        return function + "(" + column + ", " + value + ")";
    }
}
