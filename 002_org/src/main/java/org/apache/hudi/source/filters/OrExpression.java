package org.apache.hudi.source.filters;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.parquet.filter2.predicate.FilterApi;
import org.apache.parquet.filter2.predicate.FilterPredicate;

/**
 * An expression which evaluates to <code>true</code> if at least one of the given expression are evaluated to <code>true</code>.
 */
public final class OrExpression extends FilterExpression {
    private static final long serialVersionUID = -2335409188215499867L;

    @Nonnull final FilterExpression left;
    @Nonnull final FilterExpression right;

    /**
     * Creates an 'or' expression from the given left to right.
     */
    public OrExpression(@Nonnull final FilterExpression left, @Nonnull final FilterExpression right) {
        this.left = Objects.requireNonNull(left);
        this.right = Objects.requireNonNull(right);
    }

    @Nullable
    @Override
    public FilterPredicate convert() {
        final FilterPredicate leftCall = left.convert();
        final FilterPredicate rightCall = right.convert();
        // Both sides must convert. Keeping only one side of a disjunction would filter out rows
        // that match the other side.
        if (leftCall == null || rightCall == null) {
            return null;
        }
        return (FilterApi.or(leftCall, rightCall));
    }

    @Override
    public String toString() {
        return "or(" + left + ", " + right + ")";
    }
}
