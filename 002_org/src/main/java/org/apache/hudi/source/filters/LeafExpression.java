/*
 * Base for filter expressions bound to a single column. It holds the column name, the column's
 * Flink type root and the operator name, and maps the type root to the parquet column used when
 * building predicates.
 */
package org.apache.hudi.source.filters;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.flink.table.types.logical.LogicalTypeRoot;
import org.apache.parquet.filter2.predicate.FilterApi;
import org.apache.parquet.filter2.predicate.Operators;

/**
 * A leaf expression that does not reference to other expressions, in another word, expression with zero children.
 * The reference column are bound into the leaf class.
 */
public abstract class LeafExpression extends FilterExpression {
    /**
     * These fields are package-private, and subclasses such as BinaryExpression read them directly
     * when building and printing predicates.
     */
    @Nonnull String column;
    @Nonnull LogicalTypeRoot columnType;
    @Nonnull String function;

    protected LeafExpression(
            @Nonnull final String column,
            @Nonnull final LogicalTypeRoot columnType,
            @Nonnull final String function) {
        this.column = Objects.requireNonNull(column);
        this.columnType = Objects.requireNonNull(columnType);
        this.function = Objects.requireNonNull(function);
    }

    @Nonnull
    public LogicalTypeRoot getColumnType() {
        return columnType;
    }

    @Nonnull
    public String getColumn() {
        return column;
    }

    @Nonnull
    public String getFunction() {
        return function;
    }

    @Nullable
    protected Operators.Column<?> buildColumn() {
        // Picks the parquet column kind by Flink type root. TINYINT, SMALLINT, INTEGER, DATE and
        // TIME share the int column, which matches the int values BinaryExpression produces for
        // them. Any unlisted type returns null, and BinaryExpression then converts to null.
        switch (getColumnType()) {
            case BOOLEAN:
                return FilterApi.booleanColumn(column);
            case TINYINT:
            case SMALLINT:
            case INTEGER:
            case DATE:
            case TIME_WITHOUT_TIME_ZONE:
                return FilterApi.intColumn(column);
            case DOUBLE:
                return FilterApi.doubleColumn(column);
            case FLOAT:
                return FilterApi.floatColumn(column);
            case BIGINT:
                return FilterApi.longColumn(column);
            case VARCHAR:
            case CHAR:
            case VARBINARY:
                return FilterApi.binaryColumn(column);
            default:
                return null;
        }
    }
}
