/*
 * Turns a Flink predicate on one column with no literal into a Parquet filter predicate. The two
 * isParsable overloads decide whether a bare field reference or a one-argument call qualifies. The
 * matching of methods call isParsable first and throw IllegalArgumentException if it fails, so a
 * built expression always holds one of the four function names. convert then maps that name to a
 * Parquet eq or notEq predicate, or returns null when no predicate can be built. A bare boolean
 * field is stored as isTrue.
 */
package org.apache.hudi.source.filters;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.flink.table.expressions.CallExpression;
import org.apache.flink.table.expressions.Expression;
import org.apache.flink.table.expressions.FieldReferenceExpression;
import org.apache.flink.table.types.logical.LogicalTypeRoot;
import org.apache.parquet.filter2.predicate.FilterApi;
import org.apache.parquet.filter2.predicate.FilterPredicate;
import org.apache.parquet.filter2.predicate.Operators;

/**
 * An expression on one column and no literal: a null test on any column, a truth test on a boolean column,
 * or a bare boolean column used as a predicate.
 */
public final class UnaryExpression extends LeafExpression {
    private static final long serialVersionUID = 4127016364816262953L;

    private static final String IS_NULL = "isNull";
    private static final String IS_NOT_NULL = "isNotNull";
    private static final String IS_TRUE = "isTrue";
    private static final String IS_FALSE = "isFalse";

    /**
     * Only these four call names are accepted by isParsable, and convert switches on them.
     */
    private static final Set<String> FUNCTIONS = new HashSet<>(Arrays.asList(IS_NULL, IS_NOT_NULL, IS_TRUE, IS_FALSE));

    public UnaryExpression(
            @Nonnull final String column,
            @Nonnull final LogicalTypeRoot columnType,
            @Nonnull final String function) {
        super(column, columnType, function);
    }

    /**
     * A bare boolean column is read as "column is true".
     */
    public static boolean isParsable(@Nonnull final FieldReferenceExpression expression) {
        // For example, a reference to a BOOLEAN column `active` used alone as a WHERE condition is
        // accepted, while an INT reference is not.
        return getColumnType(Objects.requireNonNull(expression)) == LogicalTypeRoot.BOOLEAN;
    }

    public static boolean isParsable(@Nonnull final CallExpression expression) {
        final List<Expression> children = Objects.requireNonNull(expression).getChildren();
        final String function = getFunctionName(expression);
        // A call must have exactly one argument, that argument must be a column reference, and the
        // function name must be one of the four, otherwise it is refused.
        if (children.size() != 1 || !isReference(children.get(0)) || !FUNCTIONS.contains(function)) {
            return false;
        }
        // The null tests apply to any column type, but isTrue and isFalse apply only to a BOOLEAN
        // argument, through the field-reference check.
        return IS_NULL.equals(function) || IS_NOT_NULL.equals(function)
                || isParsable((FieldReferenceExpression) children.get(0));
    }

    @Nonnull
    public static UnaryExpression of(@Nonnull final FieldReferenceExpression expression) {
        if (!isParsable(expression)) {
            throw new IllegalArgumentException("Non-parsable expression: " + expression);
        }
        // A bare boolean reference has no call name of its own, so it is stored as isTrue.
        return new UnaryExpression(expression.getName(), getColumnType(expression), IS_TRUE);
    }

    @Nonnull
    public static UnaryExpression of(@Nonnull final CallExpression expression) {
        if (!isParsable(expression)) {
            throw new IllegalArgumentException("Non-parsable expression: " + expression);
        }
        // The cast holds because isParsable has already checked that the single child is a
        // reference.
        final FieldReferenceExpression fieldRef = (FieldReferenceExpression) expression.getChildren().get(0);
        return new UnaryExpression(fieldRef.getName(), getColumnType(fieldRef), getFunctionName(expression));
    }

    @Nullable
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public FilterPredicate convert() {
        final Operators.Column<?> column = buildColumn();
        // A column type without equality support gets no Parquet predicate, and null here means
        // the condition is not pushed down.
        if (!(column instanceof Operators.SupportsEqNotEq)) {
            return null;
        }
        switch (function) {
            case IS_NULL:
                // In Parquet's filter API, eq with a null value matches rows where the column is
                // null, and notEq with null matches non-null rows.
                return FilterApi.eq((Operators.Column & Operators.SupportsEqNotEq) column, null);
            case IS_NOT_NULL:
                return FilterApi.notEq((Operators.Column & Operators.SupportsEqNotEq) column, null);
            case IS_TRUE:
                // isParsable admits isTrue and isFalse only over BOOLEAN columns, so this cast
                // relies on the column being built as a boolean column.
                return FilterApi.eq((Operators.BooleanColumn) column, Boolean.TRUE);
            case IS_FALSE:
                return FilterApi.eq((Operators.BooleanColumn) column, Boolean.FALSE);
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return function + "(" + column + ")";
    }
}
