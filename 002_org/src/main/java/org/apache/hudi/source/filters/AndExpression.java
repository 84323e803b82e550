/*
 * Combines two filter expressions with logical AND into one parquet predicate, which exists only
 * when both sides convert.
 */
package org.apache.hudi.source.filters;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.parquet.filter2.predicate.FilterApi;
import org.apache.parquet.filter2.predicate.FilterPredicate;

/**
 * An expression which evaluates to <code>true</code> if both given expression are evaluated to <code>true</code>.
 */
public final class AndExpression extends FilterExpression {
    private static final long serialVersionUID = -2802899402036439520L;

    @Nonnull final FilterExpression left;
    @Nonnull final FilterExpression right;

    /**
     * Create an 'and'-expression from the given left to right.
     */
    public AndExpression(@Nonnull final FilterExpression left, @Nonnull final FilterExpression right) {
        this.left = Objects.requireNonNull(left);
        this.right = Objects.requireNonNull(right);
    }

    @Nullable
    @Override
    public FilterPredicate convert() {
        // Both sides are converted first. If either yields null, the whole conjunction yields
        // null, so an AND that is only partly convertible is not pushed down at all.
        final FilterPredicate leftCall = left.convert();
        final FilterPredicate rightCall = right.convert();
        if (leftCall == null || rightCall == null) {
            return null;
        }
        return FilterApi.and(leftCall, rightCall);
    }

    @Override
    public String toString() {
        // Renders the nested form, e.g. and(equals(a, 1), lessThan(b, 5)).
        return "and(" + left + ", " + right + ")";
    }
}
