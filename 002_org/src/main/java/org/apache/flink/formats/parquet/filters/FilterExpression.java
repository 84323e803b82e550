package org.apache.flink.formats.parquet.filters;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.flink.table.expressions.CallExpression;
import org.apache.flink.table.expressions.Expression;
import org.apache.flink.table.expressions.FieldAccessExpression;
import org.apache.flink.table.expressions.FieldReferenceExpression;
import org.apache.flink.table.expressions.ResolvedExpression;
import org.apache.flink.table.expressions.ValueLiteralExpression;
import org.apache.flink.table.functions.BuiltInFunctionDefinition;
import org.apache.flink.table.functions.FunctionDefinition;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.parquet.filter2.predicate.FilterPredicate;

/** Base class for filters that can be converted to {@link FilterPredicate}. */
public abstract class FilterExpression implements Serializable {

    /**
     * Converts to {@link FilterPredicate}.
     *
     * @param encoding details about parquet's internal data encoding, logical and primitive types.
     * @return instance of {@link FilterPredicate} or null if conversion is not possible.
     */
    @Nullable
    public abstract FilterPredicate convert(@Nullable EncodingDetails encoding);

    /**
     * Specifies if {@link FilterExpression} conversion requires {@link EncodingDetails}.
     *
     * <p>Method returns true if detailed information about parquet file schema is required for
     * conversion process.
     *
     * @return true if parquet's file encoding details are required for filter conversion, otherwise
     *     false.
     */
    public abstract boolean requiresEncodingDetails();

    protected static boolean isFieldExpression(@Nullable Expression expression) {
        return expression instanceof FieldReferenceExpression
                || expression instanceof FieldAccessExpression;
    }

    protected static boolean isLiteral(@Nullable Expression expression) {
        return expression instanceof ValueLiteralExpression;
    }

    protected static boolean isBuiltIn(@Nullable FunctionDefinition function) {
        return function instanceof BuiltInFunctionDefinition;
    }

    @Nullable
    protected static String getFunctionName(@Nonnull CallExpression expression) {
        Objects.requireNonNull(expression);

        FunctionDefinition function = expression.getFunctionDefinition();
        // Non-built-in functions give null, which matches no known operator name, so such calls
        // are never parsed as comparisons.
        return isBuiltIn(function) ? ((BuiltInFunctionDefinition) function).getName() : null;
    }

    @Nonnull
    protected static String getFieldName(@Nonnull ResolvedExpression fieldExpression) {
        Objects.requireNonNull(fieldExpression);

        if (fieldExpression instanceof FieldReferenceExpression) {
            return ((FieldReferenceExpression) fieldExpression).getName();
        }

        if (fieldExpression instanceof FieldAccessExpression) {
            // Nested fields use their full dotted name, which matches the column keys in
            // EncodingDetails.
            return ((FieldAccessExpression) fieldExpression).getFullName();
        }

        // Callers check isFieldExpression first, so any other expression type here is a caller
        // error.
        throw new IllegalArgumentException("Invalid expression");
    }

    @Nonnull
    protected static LogicalType getType(@Nonnull ResolvedExpression expression) {
        Objects.requireNonNull(expression);
        // Callers compare the column against this type's root, so it has to be the logical type of
        // the field as resolved by the planner.
        return expression.getOutputDataType().getLogicalType();
    }
}
