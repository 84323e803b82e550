/*
 * Matches partition paths against slash-separated rules and builds binary-copy handles. rulesMatch
 * splits both strings on "/" and tests the segments pairwise. A segment passes when
 * matchMathExpression accepts a >, >=, < or <= comparison, when the rule segment is empty, or when
 * the whole segment matches the rule as a regex. createHandle only forwards its arguments to the
 * HoodieBinaryCopyHandle constructor.
 */
package org.apache.hw;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.Path;
import org.apache.hudi.common.engine.TaskContextSupplier;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.table.HoodieTable;
import org.apache.hw.io.HoodieBinaryCopyHandle;

public class Utils {
  /**
   * Used by the comparator to check whether both values are made only of digits.
   */
  public static final Pattern PATTERN = Pattern.compile("\\d+");
  public static HoodieBinaryCopyHandle createHandle(
      HoodieWriteConfig config,
      String instantTime,
      String partitionPath,
      String fileId,
      HoodieTable hoodieTable,
      TaskContextSupplier taskContextSupplier,
      List<Path> inputFilePaths) {
    return new HoodieBinaryCopyHandle<>(config, instantTime, partitionPath,
        fileId, hoodieTable, taskContextSupplier, inputFilePaths);
  }

  /**
   * Partition pattern match.
   *
   * @param partition    the partition
   * @param ruleStr      rule expression
   * @return boolean: match or not
   */
  public static boolean rulesMatch(String partition, String ruleStr){
    if (StringUtils.isNullOrEmpty(partition)){
      return false;
    }
    String [] pars = partition.split("/");
    String [] rules = ruleStr.split("/");
    boolean patternResult = true;

    // A path with a different number of segments from the rule never matches. Example:
    // "task=1/dt=20230304" against "task=1/dt>=20230301". "task=1" has no comparison, so it is
    // matched as a regex. "dt>=20230301" then compares 20230304 >= 20230301 numerically, so the
    // result is true.
    if (pars.length == rules.length){
      for (int i = 0; i < pars.length; i++) {
        String rule = rules[i];
        String par = pars[i]; // task=1
        boolean mathMatch = matchMathExpression(rule, par);
        boolean match = mathMatch ? true : (rule.isEmpty() ? true : Pattern.matches(rule, par));
        if (!match) {
          patternResult = false;
          break;
        }
        patternResult = patternResult && match;
      }
      return patternResult;
    }
    return false;
  }

  private static boolean matchMathExpression(String rule, String partitionName) {
    if (StringUtils.isNullOrEmpty(rule) || StringUtils.isNullOrEmpty(partitionName)
        || (!rule.contains(">") && !rule.contains("<"))) {
      return false;
    }

    // For "dt=20230304", value is "20230304" and testPartition is "dt". A segment without "="
    // gives an empty testPartition, which every rule contains, so only the value is compared.
    String value = partitionName.contains("=") ? partitionName.split("=")[1].trim() : partitionName.trim();
    String testPartition = partitionName.contains("=") ? partitionName.split("=")[0].trim() : "";
    if (value.isEmpty() || !rule.contains(testPartition)) {
      return false;
    }

    String ruleValue = "";
    Comparator<String> comparator = (o1, o2) -> {
      // All-digit values compare numerically, so "9" < "10"; anything else compares as strings.
      // Digit values of any length are compared numerically.
      if (PATTERN.matcher(o1).matches() && PATTERN.matcher(o2).matches()) {
        return new BigInteger(o1).compareTo(new BigInteger(o2));
      } else {
        return o1.compareTo(o2);
      }
    };

    if (rule.contains(">")) {
      // For "dt>=20230301" the text after ">" is "=20230301". The leading "=" marks an inclusive
      // bound and is stripped, leaving "20230301".
      ruleValue = rule.split(">")[1].trim();
      boolean hasEqual = false;
      if (!ruleValue.isEmpty() && ruleValue.contains("=")) {
        ruleValue = ruleValue.split("=")[1];
        hasEqual = true;
      }
      return ruleValue.isEmpty() ? false : (hasEqual ? comparator.compare(value, ruleValue) >= 0 : comparator.compare(value, ruleValue) > 0);
    }
    // Reached only when the rule has "<" but no ">". "<=" is detected the same way as ">=" above.
    if (rule.contains("<")) {
      ruleValue = rule.split("<")[1].trim();
      boolean hasEqual = false;
      if (!ruleValue.isEmpty() && ruleValue.contains("=")) {
        ruleValue = ruleValue.split("=")[1];
        hasEqual = true;
      }
      return ruleValue.isEmpty() ? false : (hasEqual ? comparator.compare(value, ruleValue) <= 0 : comparator.compare(value, ruleValue) < 0);
    }
    return false;
  }
}
