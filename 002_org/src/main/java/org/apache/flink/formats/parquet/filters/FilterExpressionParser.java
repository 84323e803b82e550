/*
 * Converts Table API filter expressions into FilterExpression trees through static methods only.
 * AND and OR with two children, and NOT with one child, recurse into their children. Other calls
 * go first to BinaryExpression and then to UnaryExpression, while bare field references and field
 * accesses go to UnaryExpression. Anything that cannot be converted yields null, and the list
 * variant drops those entries after logging them at debug level, so its result contains only
 * convertible filters in input order.
 */
package org.apache.flink.formats.parquet.filters;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.flink.table.expressions.CallExpression;
import org.apache.flink.table.expressions.Expression;
import org.apache.flink.table.expressions.FieldAccessExpression;
import org.apache.flink.table.expressions.FieldReferenceExpression;
import org.apache.flink.table.expressions.ResolvedExpression;
import org.apache.flink.table.functions.BuiltInFunctionDefinitions;
import org.apache.flink.table.functions.FunctionDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Parses expressions and creates {@link FilterExpression} wrappers. */
public class FilterExpressionParser {
    private static final Logger LOG = LoggerFactory.getLogger(FilterExpressionParser.class);
    private static final String EXPRESSION_NOT_SUPPORTED =
            "Unsupported expression [{}] cannot be pushed to parquet reader.";

    /**
     * Throwing here also prevents creating an instance through reflection.
     */
    private FilterExpressionParser() {
        throw new AssertionError("no instances");
    }

    /**
     * Dispatches on the runtime type; null, literals and any other expression kind return null.
     */
    @Nullable
    public static FilterExpression parse(@Nullable Expression expression) {
        if (expression instanceof FieldReferenceExpression) {
            return parse((FieldReferenceExpression) expression);
        }

        if (expression instanceof FieldAccessExpression) {
            return parse((FieldAccessExpression) expression);
        }

        if (expression instanceof CallExpression) {
            return parse((CallExpression) expression);
        }

        return null;
    }

    @Nonnull
    public static List<FilterExpression> parse(@Nullable List<ResolvedExpression> expressions) {
        List<FilterExpression> result = new ArrayList<>();
        // A null list is treated as empty rather than rejected.
        if (expressions == null) {
            return result;
        }

        for (Expression expression : expressions) {
            FilterExpression filterExpression = parse(expression);
            if (filterExpression != null) {
                result.add(filterExpression);
            } else {
                LOG.debug(EXPRESSION_NOT_SUPPORTED, expression);
            }
        }

        return result;
    }

    /** Function parses expressions based on Table API's {@link CallExpression}. */
    @Nullable
    @SuppressWarnings("squid:S3776")
    private static FilterExpression parse(@Nonnull CallExpression expression) {
        FunctionDefinition function = expression.getFunctionDefinition();
        List<Expression> children = expression.getChildren();

        // Both children must convert, otherwise the whole AND or OR returns null. For example, a
        // AND f(b) with an unsupported f drops the entire conjunction.
        if ((function == BuiltInFunctionDefinitions.OR || function == BuiltInFunctionDefinitions.AND)
                && children.size() == 2) {
            FilterExpression left = parse(children.get(0));
            FilterExpression right = parse(children.get(1));
            if (left != null && right != null) {
                return (function == BuiltInFunctionDefinitions.OR)
                        ? new OrExpression(left, right)
                        : new AndExpression(left, right);
            }
        } else if (function == BuiltInFunctionDefinitions.NOT && children.size() == 1) {
            // NOT converts only if its single operand converts.
            FilterExpression inner = parse(children.get(0));
            if (inner != null) {
                return new NotExpression(inner);
            }
        } else if (BinaryExpression.isParsable(expression)) {
            return BinaryExpression.of(expression);
        } else if (UnaryExpression.isParsable(expression)) {
            return UnaryExpression.of(expression);
        }

        // Reached for unrecognized calls and for logical calls whose children did not all convert.
        return null;
    }

    @Nullable
    private static FilterExpression parse(@Nonnull FieldReferenceExpression expression) {
        // A bare field reference is handed to UnaryExpression when it accepts it; otherwise the
        // result is null.
        if (UnaryExpression.isParsable(expression)) {
            return UnaryExpression.of(expression);
        }
        return null;
    }

    @Nullable
    private static FilterExpression parse(@Nonnull FieldAccessExpression expression) {
        // Same as for field references, applied to nested field access.
        if (UnaryExpression.isParsable(expression)) {
            return UnaryExpression.of(expression);
        }
        return null;
    }
}
