/*
 * Turns Flink filter expressions into Parquet filter predicates through FilterExpressionParser and
 * FilterExpression.convert. The output is compared with predicates built directly by FilterApi.
 * The cases cover reversed comparisons, null and truth tests, bare boolean columns, and conditions
 * the parser drops because they cannot be pushed down.
 */
package org.apache.hudi.source.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.expressions.CallExpression;
import org.apache.flink.table.expressions.FieldReferenceExpression;
import org.apache.flink.table.expressions.ResolvedExpression;
import org.apache.flink.table.expressions.ValueLiteralExpression;
import org.apache.flink.table.functions.BuiltInFunctionDefinition;
import org.apache.flink.table.functions.BuiltInFunctionDefinitions;
import org.apache.parquet.filter2.predicate.FilterApi;
import org.apache.parquet.filter2.predicate.FilterPredicate;
import org.apache.parquet.io.api.Binary;
import org.junit.jupiter.api.Test;

class FilterExpressionParserTest {
  /**
   * Three column references on input 0, at positions 0 to 2, typed BIGINT, STRING and BOOLEAN.
   * These types decide the Parquet column kind: long, binary and boolean.
   */
  private static final FieldReferenceExpression TS = new FieldReferenceExpression("ts", DataTypes.BIGINT(), 0, 0);
  private static final FieldReferenceExpression NAME = new FieldReferenceExpression("name", DataTypes.STRING(), 0, 1);
  private static final FieldReferenceExpression FLAG = new FieldReferenceExpression("flag", DataTypes.BOOLEAN(), 0, 2);

  /**
   * Wraps a built-in function and its arguments as a call with a BOOLEAN result, the shape of a
   * filter condition.
   */
  private static CallExpression call(BuiltInFunctionDefinition function, ResolvedExpression... args) {
    return CallExpression.permanent(function, Arrays.asList(args), DataTypes.BOOLEAN());
  }

  /**
   * Parses the whole list first and then converts each parsed expression, so the result holds one
   * predicate per condition the parser kept.
   */
  private static List<FilterPredicate> convert(ResolvedExpression... expressions) {
    return FilterExpressionParser.parse(Arrays.asList(expressions)).stream()
        .map(FilterExpression::convert).collect(java.util.stream.Collectors.toList());
  }

  @Test
  void comparisonsWithTheLiteralFirstAreTurnedAround() {
    // With the literal on the left, 15 < ts becomes ts > 15, and 15 <= ts becomes ts >= 15.
    assertEquals(Arrays.<FilterPredicate>asList(FilterApi.gt(FilterApi.longColumn("ts"), 15L), FilterApi.gtEq(FilterApi.longColumn("ts"), 15L)),
        convert(call(BuiltInFunctionDefinitions.LESS_THAN, new ValueLiteralExpression(15L), TS),
            call(BuiltInFunctionDefinitions.LESS_THAN_OR_EQUAL, new ValueLiteralExpression(15L), TS)));
  }

  @Test
  void nullAndTruthTestsAndBareBooleanColumns() {
    // IS_NULL and IS_NOT_NULL become equality tests against a typed null. A bare boolean column
    // means flag == true, and IS_FALSE means flag == false. NOT flag wraps flag == true in not.
    assertEquals(Arrays.<FilterPredicate>asList(
            FilterApi.eq(FilterApi.binaryColumn("name"), (Binary) null),
            FilterApi.notEq(FilterApi.longColumn("ts"), (Long) null),
            FilterApi.eq(FilterApi.booleanColumn("flag"), true),
            FilterApi.eq(FilterApi.booleanColumn("flag"), false),
            FilterApi.not(FilterApi.eq(FilterApi.booleanColumn("flag"), true))),
        convert(call(BuiltInFunctionDefinitions.IS_NULL, NAME), call(BuiltInFunctionDefinitions.IS_NOT_NULL, TS),
            FLAG, call(BuiltInFunctionDefinitions.IS_FALSE, FLAG), call(BuiltInFunctionDefinitions.NOT, FLAG)));
  }

  @Test
  void conditionsThatCannotBePushedAreDroppedWhole() {
    // a truth test on a non-boolean column, and an OR with one side that cannot be pushed
    assertTrue(FilterExpressionParser.parse(Arrays.asList(call(BuiltInFunctionDefinitions.IS_TRUE, TS),
        call(BuiltInFunctionDefinitions.OR, call(BuiltInFunctionDefinitions.EQUALS, NAME, new ValueLiteralExpression("a")),
            call(BuiltInFunctionDefinitions.LIKE, NAME, new ValueLiteralExpression("a%")))))
        .isEmpty());
    // When both sides of an OR can be pushed, the OR is kept as one predicate, with the string
    // literal stored as Parquet Binary.
    assertEquals(Collections.<FilterPredicate>singletonList(FilterApi.or(FilterApi.eq(FilterApi.binaryColumn("name"), Binary.fromString("a")),
            FilterApi.lt(FilterApi.longColumn("ts"), 5L))),
        convert(call(BuiltInFunctionDefinitions.OR, call(BuiltInFunctionDefinitions.EQUALS, NAME, new ValueLiteralExpression("a")),
            call(BuiltInFunctionDefinitions.LESS_THAN, TS, new ValueLiteralExpression(5L)))));
  }
}
