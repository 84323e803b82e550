/*
 * Represents a comparison between one column and one literal, built from a Flink call expression
 * and converted to a parquet comparison predicate. isParsable decides whether a call qualifies. of
 * normalizes the call so the column is on the left, mirroring the operator when needed. convert
 * turns the stored literal into the Java type matching the column's parquet kind and then picks
 * the parquet operator. Calls whose column type or operator cannot be mapped convert to null.
 */
package org.apache.hudi.source.filters;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.flink.table.expressions.CallExpression;
import org.apache.flink.table.expressions.Expression;
import org.apache.flink.table.expressions.FieldReferenceExpression;
import org.apache.flink.table.expressions.ValueLiteralExpression;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.LogicalTypeRoot;
import org.apache.hudi.common.util.Option;
import org.apache.parquet.filter2.predicate.FilterApi;
import org.apache.parquet.filter2.predicate.FilterPredicate;
import org.apache.parquet.filter2.predicate.Operators;
import org.apache.parquet.io.api.Binary;

/**
 * An expression for a binary operation between a column reference and a literal.
 * Handles for a specific column for parsable literals, like String, primitive types.
 */
public final class BinaryExpression extends LeafExpression {
    private static final long serialVersionUID = 980905516965769401L;

    private static final String EQUALS = "equals";
    private static final String GREATER_THAN = "greaterThan";
    private static final String GREATER_THAN_OR_EQUAL = "greaterThanOrEqual";
    private static final String LESS_THAN = "lessThan";
    private static final String LESS_THAN_OR_EQUAL = "lessThanOrEqual";
    private static final String NOT_EQUALS = "notEquals";

    /**
     * Raw literal object as read from the Flink literal; it is turned into the column's type only
     * later, in evaluate.
     */
    @Nonnull final Object value;
    @Nonnull final DataType valueType;

    /**
     * Creates an expression for a binary operation using the given column, column type.
     */
    public BinaryExpression(
            @Nonnull final String column,
            @Nonnull final LogicalTypeRoot columnType,
            @Nonnull final String function,
            @Nonnull final Object value,
            @Nonnull final DataType valueType) {
        super(column, columnType, function);
        this.value = Objects.requireNonNull(value);
        // Rejects non-serializable literals, because FilterExpression is Serializable and the
        // value is part of the expression's state.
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
    public static BinaryExpression of(
            @Nonnull final CallExpression expression) {
        Objects.requireNonNull(expression);
        if (!isParsable(expression)) {
            throw new IllegalArgumentException("Non-parsable expression: " + expression);
        }
        final List<Expression> expressions = expression.getChildren();
        FieldReferenceExpression fieldRef;
        ValueLiteralExpression literal;
        String function;
        // With the column first the operator is kept. Otherwise the literal came first and the
        // operator is mirrored through FUNCTION_SWAPS, e.g. lessThan(5, x) becomes greaterThan(x,
        // 5).
        if (isReference(expressions.get(0))) {
            // isParsable guarantees one reference and one literal among the two children, so
            // whichever child is not the reference is the literal and these casts hold.
            fieldRef = (FieldReferenceExpression) expressions.get(0);
            literal = (ValueLiteralExpression) expressions.get(1);
            function = getFunctionName(expression);
        } else {
            fieldRef = (FieldReferenceExpression) expressions.get(1);
            literal = (ValueLiteralExpression) expressions.get(0);
            function = FUNCTION_SWAPS.get(getFunctionName(expression));
        }

        Option<Object> literalVal = Option.fromJavaOptional(literal.getValueAs(Object.class));
        if (!literalVal.isPresent()) {
            throw new IllegalArgumentException("literal value is not present in " + expression);
        }
        // Stores the literal together with its Flink output type so that evaluate can rebuild the
        // literal and let Flink convert it.
        return new BinaryExpression(fieldRef.getName(), getColumnType(fieldRef), Objects.requireNonNull(function),
                literalVal.get(), Objects.requireNonNull(literal.getOutputDataType()));
    }

    @SuppressWarnings("unchecked")
    private <
            C extends Comparable<C>,
            ColT extends Operators.Column<C> & Operators.SupportsLtGt>
    FilterPredicate build(final ColT column, final C value) {
        // Maps the normalized operator name to the parquet comparison. Any other name yields null,
        // though isParsable already limits names to FUNCTIONS.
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

    private Option<?> evaluate() {
        // Rebuilds a Flink literal from the stored value and type, so Flink does the conversion to
        // the Java class that matches the parquet column chosen in buildColumn; the result is
        // empty when that conversion gives nothing.
        final ValueLiteralExpression expr = new ValueLiteralExpression(value, this.valueType);
        switch (columnType) {
            case BOOLEAN:
                return Option.fromJavaOptional(expr.getValueAs(Boolean.class));
            case TINYINT:
            case SMALLINT:
            case INTEGER:
                return Option.fromJavaOptional(expr.getValueAs(Integer.class));
            case DOUBLE:
                return Option.fromJavaOptional(expr.getValueAs(Double.class));
            case FLOAT:
                return Option.fromJavaOptional(expr.getValueAs(Float.class));
            case BIGINT:
                return Option.fromJavaOptional(expr.getValueAs(Long.class));
            case VARCHAR:
            case CHAR:
                // Strings become parquet Binary values to match the binary column.
                return Option.fromJavaOptional(expr.getValueAs(String.class).map(Binary::fromString));
            case DATE:
                // Dates are compared as days since the epoch in an int column, e.g. 1970-01-11
                // becomes 10.
                return Option.fromJavaOptional(expr.getValueAs(LocalDate.class).map(x -> Long.valueOf(x.toEpochDay()).intValue()));
            // The millisecond result is an int, e.g. 00:00:01.5 gives 1_500_000_000 ns / 1_000_000
            // = 1500.
            case TIME_WITHOUT_TIME_ZONE:
                // Convert time of day from nanoseconds to milliseconds
                return Option.fromJavaOptional(expr.getValueAs(LocalTime.class).map(x -> Long.valueOf(x.toNanoOfDay() / 1000_000).intValue()));
            // Other types, VARBINARY included, yield empty, so convert returns null for them even
            // though buildColumn has a binary column for VARBINARY.
            default:
                return Option.empty();
        }
    }

    @Nullable
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public FilterPredicate convert() {
        // buildColumn returns null for unmapped types and evaluate returns empty for unhandled
        // ones. Only a column that supports ordering comparisons, paired with a Comparable value,
        // reaches build; anything else is not pushed to parquet.
        final Operators.Column<?> column = buildColumn();
        // eval lit
        Object value = evaluate().orElse(null);
        if (column instanceof Operators.SupportsLtGt && value instanceof Comparable) {
            return build((Operators.Column & Operators.SupportsLtGt) column, (Comparable) value);
        }
        return null;
    }

    private static final Set<String> FUNCTIONS =
            new HashSet<>(Arrays.asList(EQUALS, NOT_EQUALS, LESS_THAN,
                    LESS_THAN_OR_EQUAL, GREATER_THAN, GREATER_THAN_OR_EQUAL));

    /**
     * Mirror of each operator for when the literal comes before the column; equals and notEquals
     * map to themselves.
     */
    private static final Map<String, String> FUNCTION_SWAPS =
            new HashMap<String, String>() {{
                put(EQUALS, EQUALS);
                put(NOT_EQUALS, NOT_EQUALS);
                put(LESS_THAN, GREATER_THAN);
                put(LESS_THAN_OR_EQUAL, GREATER_THAN_OR_EQUAL);
                put(GREATER_THAN, LESS_THAN);
                put(GREATER_THAN_OR_EQUAL, LESS_THAN_OR_EQUAL);
            }};

    /**
     * The value is read with orElse(null), so a literal with no value fails the Serializable
     * check.
     */
    private static boolean isParsableLiteral(@Nonnull final Expression expression) {
        Objects.requireNonNull(expression);
        if (!isLiteral(expression)) {
            return false;
        }
        final ValueLiteralExpression literal = (ValueLiteralExpression) expression;
        Object value = literal.getValueAs(Object.class).orElse(null);
        return value instanceof Serializable;
    }

    public static boolean isParsable(@Nonnull final CallExpression expression) {
        Objects.requireNonNull(expression);
        final List<Expression> expressions = expression.getChildren();
        // Requires exactly two children, a reference on one side and a parsable literal on the
        // other, under one of the FUNCTIONS names. getFunctionName gives null for functions that
        // are not built in, and that never matches.
        if (expressions.size() != 2) {
            return false;
        }
        boolean hasRef, hasLit;
        hasRef = isReference(expressions.get(0)) || isReference(expressions.get(1));
        hasLit = isParsableLiteral(expressions.get(0)) || isParsableLiteral(expressions.get(1));
        return hasRef && hasLit && FUNCTIONS.contains(getFunctionName(expression));
    }

    @Override
    public String toString() {
        return function + "(" + column + ", " + value + ")";
    }
}
