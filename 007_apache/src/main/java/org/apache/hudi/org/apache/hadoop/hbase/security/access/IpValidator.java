package org.apache.hudi.org.apache.hadoop.hbase.security.access;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hudi.org.apache.hadoop.hbase.CommonUtils;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;

@InterfaceAudience.Private
public class IpValidator {
  private Logger log;
  private static final String COMMA = ",";
  private static final String DOT = ".";
  private static final String HYPHEN = "-";
  private static final String COLON = ":";
  private static final String SCOPE_ID_SPECIFIER = "%";

  private List<PatternWrapper> patternWrappers;

  public IpValidator(String patternExp, Logger log) {
    this.log = log;
    patternWrappers = getPatternsList(patternExp);
  }

  /**
   * Gets all ip patterns list to be matched against ip
   *
   * @return list of patternWrapper of pattern and RangePattern.
   */
  private List<PatternWrapper> getPatternsList(String patternExp) {
    // The expression is a comma-separated list of entries; each entry becomes one pattern or is
    // skipped with a warning.
    String[] expressions = patternExp.split(COMMA);
    List<PatternWrapper> patternWrapperList = new ArrayList<>(expressions.length);
    for (String expression : expressions) {
      String exp = expression.trim();
      // Any colon marks the entry as IPv6, which switches the range delimiter from dot to colon.
      boolean ipv6 = exp.contains(COLON);
      if (ipv6) {
        try {
          exp = validateAndGetIPV6Content(exp);
        } catch (IllegalArgumentException e) {
          logWarn(exp, e);
          continue;
        }
      }
      // A bracket means a range in the last octet or hexet, for example 10.0.0.[5-20].
      if (exp.contains("[")) {
        createRangePattern(exp, patternWrapperList, ipv6);
      } else {
        if (ipv6) {
          // IPv6 text has no dots to escape, so only the wildcard is widened; a single star
          // matches any run of characters.
          exp = exp.replace("*", ".*");
        } else {
          // Dots are escaped so 10.0.0.* matches only literal dots, becoming the regex
          // 10\.0\.0\..*.
          exp = exp.replace(DOT, "\\" + DOT).replace("*", ".*");
        }
        createRegexPattern(exp, patternWrapperList);
      }
    }
    return patternWrapperList;
  }

  private void createRegexPattern(String exp, List<PatternWrapper> patternWrapperList) {
    PatternWrapper regexPattern = new RegexPattern(exp);
    patternWrapperList.add(regexPattern);
  }

  private void createRangePattern(String rangeExp, List<PatternWrapper> patternWrapperList) {
    createRangePattern(rangeExp, patternWrapperList, false);
  }

  private void createRangePattern(String rangeExp, List<PatternWrapper> patternWrapperList, boolean ipv6) {
    // The static prefix is everything before the last separator; for 10.0.0.[5-20] that is 10.0.0.
    int lastIndex = ipv6 ? rangeExp.lastIndexOf(COLON) : rangeExp.lastIndexOf(DOT);
    try {
      String staticExp = rangeExp.substring(0, lastIndex);
      // The bracket must start right after the last separator and close the expression; otherwise
      // the entry is rejected.
      if (rangeExp.charAt(lastIndex + 1) != '[' || rangeExp.charAt(rangeExp.length() - 1) != ']') {
        throw new IllegalArgumentException();
      }
      // Strips the separator, the opening bracket and the closing bracket, leaving for example
      // 5-20.
      String remaining = rangeExp.substring(lastIndex + 2, rangeExp.length() - 1);
      String[] range = remaining.split(HYPHEN);
      if (ipv6) {
        patternWrapperList.add(new RangePatternIPV6(staticExp, getHexBytes(range[0]), getHexBytes(range[1])));
      } else {
        patternWrapperList.add(new RangePattern(staticExp, Integer.parseInt(range[0]),
            Integer.parseInt(range[1])));
      }
    } catch (RuntimeException e) {
      logWarn(rangeExp, e);
    }
  }

  /**
   * Unlike matchIP, this does not strip a scope id first.
   */
  public boolean isValidIp(String ip) {
    for (PatternWrapper patternWrapper : patternWrappers) {
      try {
        if (patternWrapper.matches(ip)) {
          return true;
        }
      } catch (Exception e) {
        log.warn("Ignore any Exception from matches {}", e);
      }
    }
    return false;
  }

  /**
   * Validates the passed ipv6 expression and returns the ip part of it.
   *
   * @param exp the ipv6 address that can contain colons.
   * @return the ip content of the expression.
   * @throws IllegalArgumentException If valid check fails.
   */
  private String validateAndGetIPV6Content(String exp) {
    // Rejects any double colon, which also excludes compressed forms such as fe80::1.
    if (exp.contains(":" + COLON)) {
      // Assuming that only shorthand IPV6 addresses are using this delimiter.
      throw new IllegalArgumentException("Shorthand IPV6 addresses are not allowed.");
    }
    if (exp.contains(SCOPE_ID_SPECIFIER)) {
      throw new IllegalArgumentException("Addresses appended with scope id are not allowed.");
    }
    String[] ipv6HostAndPort = CommonUtils.getIPV6HostAndPort(exp);
    if (ipv6HostAndPort == null) {
      return exp;
    }
    if (ipv6HostAndPort.length != 1) {
      // More than one element means the entry holds more than just the ip.
      throw new IllegalArgumentException("Only ip is allowed.");
    }
    // returned value will always be ip.
    return ipv6HostAndPort[0];
  }

  /**
   * Converts the hexet passed as parameter to a byte buffer.
   *
   * @param hexet string value of the hexet. Example: 0040, db12, even a, 123f, ffff ...
   * @return the equivalent ByteBuffer
   */
  private static ByteBuffer getHexBytes(String hexet) {
    // Pads short hexets to four digits so every value is two bytes; for example "a" becomes
    // "000a", giving bytes 00 0a.
    if (hexet.length() != 4) {
      hexet = prependZeros(hexet, 4 - hexet.length());
    }
    return ByteBuffer.wrap(Bytes.fromHex(hexet));
  }

  /**
   * Method to prepend zeros if they are not present with hexet.
   * This is done only for the hexets with less than four characters.
   *
   * @param string                   string that needs to be prepended.
   * @param zeroAppendCountNeeded The number of zeros to be prepended.
   * @return prepended string.
   */
  private static String prependZeros(String string, int zeroAppendCountNeeded) {
    // Only counts 1 to 3 are valid; an empty hexet needs 4 and a hexet longer than four needs a
    // negative count, so both throw.
    switch (zeroAppendCountNeeded) {
      case 1: return "0" + string;
      case 2: return "00" + string;
      case 3: return "000" + string;
      default: throw new IllegalArgumentException("Invalid zero append count " + zeroAppendCountNeeded);
    }
  }

  private void logWarn(String rangeExp, RuntimeException e) {
    log.warn("Ignoring the pattern [ {} ] as It is invalid.", rangeExp, e);
  }

  public boolean matchIP(String ip) {
    // Drops a trailing scope id such as %eth0 before matching, since patterns never include one.
    ip = ip.contains(SCOPE_ID_SPECIFIER) ? ip.split(SCOPE_ID_SPECIFIER)[0] : ip;
    for (PatternWrapper patternWrapper : patternWrappers) {
      try {
        if (patternWrapper.matches(ip)) {
          return true;
        }
      } catch (Exception e) {
        log.warn("Ignore any Exception from matches ", e);
      }
    }
    return false;
  }

  public boolean isEmpty() {
    return patternWrappers.isEmpty();
  }

  private static class RegexPattern implements PatternWrapper {
    private Pattern pattern;

    RegexPattern(String singlePatternExp) {
      this.pattern = Pattern.compile(singlePatternExp);
    }

    @Override public boolean matches(String ip) {
      return pattern.matcher(ip).matches();
    }
  }

  private static class RangePattern implements PatternWrapper {
    private int low;
    private int high;
    private String staticExp;

    RangePattern(String staticExp, int low, int high) {
      this.staticExp = staticExp;
      this.low = low;
      this.high = high;
    }

    @Override public boolean matches(String ip) {
      // An ip without a dot gives -1 here and substring throws; callers catch it and move on.
      int lastIndex = ip.lastIndexOf(DOT);
      if (!staticExp.equals(ip.substring(0, lastIndex))) {
        return false;
      }
      String lastOctet = ip.substring(lastIndex + 1);
      int val = Integer.parseInt(lastOctet);
      // Both bounds are inclusive, so [5-20] accepts 5 and 20.
      return val >= low && val <= high;
    }
  }

  private static class RangePatternIPV6 implements PatternWrapper {
    private ByteBuffer low;
    private ByteBuffer high;
    private String staticExp;

    RangePatternIPV6(String staticExp, ByteBuffer low, ByteBuffer high) {
      this.staticExp = staticExp;
      this.low = low;
      this.high = high;
    }

    @Override public boolean matches(String ip) {
      int lastIndexOfColon = ip.lastIndexOf(COLON);
      if (!staticExp.equals(ip.substring(0, lastIndexOfColon))) {
        return false;
      }
      ByteBuffer lastHexet = getHexBytes(ip.substring(lastIndexOfColon + 1));
      // Compared as unsigned bytes, so two-byte hexets compare numerically, for example 00ff is
      // below 0100 and 000b lies in [000a, 00ff].
      return Bytes.compareTo(lastHexet.array(), low.array()) >= 0 && Bytes.compareTo(lastHexet.array(), high.array()) <= 0;
    }
  }

  private interface PatternWrapper {
    boolean matches(String ip);
  }
}
