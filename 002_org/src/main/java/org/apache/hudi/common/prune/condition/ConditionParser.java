/*
 * Turns condition strings such as "col >= 5" or "col in ('a', 'b')" into Condition objects,
 * converting each literal through the given converter by column name. Strings that do not match,
 * and in lists without parentheses, are logged and skipped, so the result may hold fewer
 * conditions than the input.
 */
package org.apache.hudi.common.prune.condition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hudi.avro.AvroToJavaConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConditionParser {

  private static final Logger LOG = LoggerFactory.getLogger(ConditionParser.class);
  /**
   * The column is matched lazily, so the first operator found splits the string. Two-character
   * operators are tried before '=', '<' and '>', so "x >= 5" yields '>=' and "5" rather than '>'
   * and "= 5". 'in' needs a leading space, so "pin = 1" is not split inside the name.
   */
  private static final Pattern CONDITION_PATTERN = Pattern.compile("(.*?)\\s*( in|>=|<=|!=|=|<|>)\\s*(.*)");
  /**
   * Captures the text inside the first parenthesised list whose items hold no comma or ')'; "('a',
   * 'b')" gives "'a', 'b'".
   */
  private static final Pattern IN_VALUE_PATTERN = Pattern.compile("\\(([^,)]+?(?:,\\s*[^,)]+?)*?)\\)");

  public static List<Condition> parseConditions(
      List<String> conditions,
      AvroToJavaConverter converter) {
    List<Condition> parsedConditions = new ArrayList<>();
    for (String condition : conditions) {
      final Matcher matcher = CONDITION_PATTERN.matcher(condition);
      if (matcher.find()) {
        String strValue = matcher.group(3).trim();
        String columnName = matcher.group(1).trim();
        String operator = matcher.group(2).trim();

        // Break in into custom Condition class for in
        if (operator.equals("in")) {
          final Matcher inValueMatcher = IN_VALUE_PATTERN.matcher(strValue);
          if (inValueMatcher.find()) {
            String group = inValueMatcher.group(1);
            List<Object> values = new ArrayList<>();
            // Items are split on a comma plus any following spaces, and each is unquoted and
            // converted on its own.
            Arrays.stream(group.split(",\\s*")).forEach(value ->
                values.add(converter.convertFromString(columnName, unwrapQuotes(value))));
            parsedConditions.add(new InCondition(columnName, values));
          } else {
            LOG.warn(String.format("Could not recognize '%s' value for in operator for partition skipping.", strValue));
          }
          continue;
        }

        Object value = converter.convertFromString(columnName, unwrapQuotes(strValue));
        switch (operator) {
          case "=":
            parsedConditions.add(new EqualsCondition(columnName, value));
            break;
          case "!=":
            parsedConditions.add(new NotEqualsCondition(columnName, value));
            break;
          case ">":
            parsedConditions.add(new GreaterThanCondition(columnName, value));
            break;
          case ">=":
            parsedConditions.add(new GreaterThanOrEqualsCondition(columnName, value));
            break;
          case "<":
            parsedConditions.add(new LessThanCondition(columnName, value));
            break;
          case "<=":
            parsedConditions.add(new LessThanOrEqualsCondition(columnName, value));
            break;
          default:
            LOG.warn(String.format("Could not recognize '%s' operator for partition skipping.", operator));
            break;
        }
      } else {
        LOG.warn(String.format("Could not recognize '%s' condition for partition skipping.", condition));
      }
    }
    return parsedConditions;
  }

  private static String unwrapQuotes(String value) {
    if (value.startsWith("'") && value.endsWith("'")) {
      // Math.max keeps the end index valid for a lone quote: "'" has length 1, giving substring(1,
      // 1), the empty string.
      return value.substring(1, Math.max(1, value.length() - 1));
    }
    return value;
  }

}
