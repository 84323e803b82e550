/*
 * Negates one filter expression, giving a parquet NOT predicate only when the inner expression
 * converts.
 */
package org.apache.hudi.source.filters;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.parquet.filter2.predicate.FilterApi;
import org.apache.parquet.filter2.predicate.FilterPredicate;

/**
 * A unary expression which evaluates to <code>true</code> if the given expression evaluates to <code>false</code>.
 */
public final class NotExpression extends FilterExpression {
    private static final long serialVersionUID = 1282593358610219314L;

    @Nonnull final FilterExpression inner;

    public NotExpression(@Nonnull final FilterExpression inner) {
        this.inner = Objects.requireNonNull(inner);
    }

    @Nullable
    @Override
    public FilterPredicate convert() {
        // A null inner predicate makes this null too, so the NOT is dropped along with its
        // operand.
        final FilterPredicate call = inner.convert();
        if (call != null) {
            return FilterApi.not(call);
        }
        return null;
    }

    @Override
    public String toString() {
        // Renders as not(inner), e.g. not(equals(a, 1)).
        return "not(" + inner + ")";
    }
}
