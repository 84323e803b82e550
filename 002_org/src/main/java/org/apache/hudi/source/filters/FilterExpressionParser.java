/*
 * Translates resolved Flink filter expressions into FilterExpression trees that can later be
 * converted to parquet predicates. The list entry point parses each filter on its own and keeps
 * only those that succeed. The single-expression entry dispatches on runtime type to the private
 * call and reference parsers. These recurse through AND, OR and NOT and stop at binary or unary
 * leaves. A null from any parser means the expression cannot be pushed down.
 */
package org.apache.hudi.source.filters;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.flink.table.expressions.CallExpression;
import org.apache.flink.table.expressions.Expression;
import org.apache.flink.table.expressions.FieldReferenceExpression;
import org.apache.flink.table.expressions.ResolvedExpression;
import org.apache.flink.table.functions.BuiltInFunctionDefinitions;
import org.apache.flink.table.functions.FunctionDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A expression parser to convert a Flink expression to filter expression.
 */
public class FilterExpressionParser {
    private static final Logger LOG = LoggerFactory.getLogger(FilterExpressionParser.class);
    private static final String EXPRESSION_NOT_SUPPORTED = "Unsupported expression [{}] cannot be pushed to parquet reader.";

    /**
     * Static utility; the constructor throws, so no instance can be created even through
     * reflection.
     */
    private FilterExpressionParser() {
        throw new AssertionError("no instances");
    }

    /**
     * Parse a Flink expression to filter expression.
     *
     * @param expression the expression tree.
     * @return the filter expression tree, or null if parse failed.
     */
    @Nullable
    public static FilterExpression parse(@Nullable final Expression expression) {
        // Any other expression kind, including a literal or null, gives null.
        if (expression instanceof FieldReferenceExpression) {
            return FilterExpressionParser.parse((FieldReferenceExpression) expression);
        }
        if (expression instanceof CallExpression) {
            return FilterExpressionParser.parse((CallExpression) expression);
        }
        return null;
    }

    /**
     * Parse a list of call expressions.
     *
     * @param expressions the pushed down filters.
     */
    @Nonnull
    public static List<FilterExpression> parse(@Nullable final List<ResolvedExpression> expressions) {
        final List<FilterExpression> result = new ArrayList<>();
        if (expressions == null) {
            return result;
        }
        // Entries that fail are logged at debug level and dropped, so the result can be shorter
        // than the input and is empty for null or empty input.
        for (final Expression expr : expressions) {
            final FilterExpression resolvedExpr = parse(expr);
            if (resolvedExpr != null) {
                result.add(resolvedExpr);
            } else {
                LOG.debug(EXPRESSION_NOT_SUPPORTED, expr);
            }
        }
        return result;
    }

    /**
     * Parse a call expression.
     */
    @Nullable
    private static FilterExpression parse(@Nonnull final CallExpression expression) {
        final FunctionDefinition function = expression.getFunctionDefinition();
        final List<Expression> expressions = expression.getChildren();
        // AND and OR are handled only with exactly two operands, and both must parse. If one side
        // is unsupported, the whole AND or OR is dropped rather than keeping the supported side.
        if ((function == BuiltInFunctionDefinitions.OR || function == BuiltInFunctionDefinitions.AND) && expressions.size() == 2) {
            final FilterExpression e1 = FilterExpressionParser.parse(expressions.get(0));
            final FilterExpression e2 = FilterExpressionParser.parse(expressions.get(1));
            if (e1 == null || e2 == null) {
                return null;
            }
            return (function == BuiltInFunctionDefinitions.OR) ? new OrExpression(e1, e2) : new AndExpression(e1, e2);
        } else if (function == BuiltInFunctionDefinitions.NOT && expressions.size() == 1) {
            FilterExpression input = FilterExpressionParser.parse(expressions.get(0));
            // A NOT whose operand does not parse falls through to the final return of null.
            if (input != null) {
                return new NotExpression(input);
            }
        } else {
            // The binary column-versus-literal form is tried before the unary form, so a call
            // matching both becomes a BinaryExpression.
            if (BinaryExpression.isParsable(expression)) {
                return BinaryExpression.of(expression);
            }
            if (UnaryExpression.isParsable(expression)) {
                return UnaryExpression.of(expression);
            }
        }
        return null;
    }

    /**
     * Parse a reference expression.
     */
    @Nullable
    private static FilterExpression parse(@Nonnull final FieldReferenceExpression expression) {
        // A bare column reference is accepted only when UnaryExpression.isParsable allows it.
        if (UnaryExpression.isParsable(expression)) {
            return UnaryExpression.of(expression);
        }
        return null;
    }
}
