package org.apache.hudi.source.filters;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.flink.table.expressions.CallExpression;
import org.apache.flink.table.expressions.Expression;
import org.apache.flink.table.expressions.FieldReferenceExpression;
import org.apache.flink.table.expressions.ValueLiteralExpression;
import org.apache.flink.table.functions.BuiltInFunctionDefinition;
import org.apache.flink.table.functions.FunctionDefinition;
import org.apache.flink.table.types.logical.LogicalTypeRoot;
import org.apache.parquet.filter2.predicate.FilterPredicate;

/**
 * A abstract class for filter expressions which can be converted to parquet predicates.
 */
public abstract class FilterExpression implements Serializable {
    /**
     * Convert the expression filter to parquet predicate.
     *
     * @return the parquet filter predicate, or null if can not convert to a predicate.
     */
    @Nullable
    public abstract FilterPredicate convert();

    /**
     * Returns true if the given expression is a field reference expression.
     */
    protected static boolean isReference(@Nullable final Expression expression) {
        return expression instanceof FieldReferenceExpression;
    }

    /**
     * True only for ValueLiteralExpression, and false for null.
     */
    protected static boolean isLiteral(@Nullable final Expression expression) {
        return expression instanceof ValueLiteralExpression;
    }

    protected static boolean isBuiltIn(@Nullable final FunctionDefinition function) {
        return function instanceof BuiltInFunctionDefinition;
    }

    /**
     * Returns null for user-defined functions, so such calls are never matched by name and are
     * never pushed down.
     */
    @Nullable
    protected static String getFunctionName(@Nonnull final CallExpression expression) {
        Objects.requireNonNull(expression);
        FunctionDefinition function = expression.getFunctionDefinition();
        return isBuiltIn(function) ? ((BuiltInFunctionDefinition) function).getName() : null;
    }

    @Nonnull
    protected static LogicalTypeRoot getColumnType(@Nonnull final FieldReferenceExpression expression) {
        // Only the type root is kept, so precision and length are dropped. For example,
        // VARCHAR(10) and VARCHAR(20) both map to VARCHAR.
        Objects.requireNonNull(expression);
        return expression.getOutputDataType().getLogicalType().getTypeRoot();
    }
}
