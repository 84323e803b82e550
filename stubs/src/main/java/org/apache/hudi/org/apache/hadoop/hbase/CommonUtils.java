package org.apache.hudi.org.apache.hadoop.hbase;

/**
 * Stand-in for the vendor HBase server's CommonUtils (not served by any registry): only the member
 * the project calls, written from its caller (IpValidator).
 */
public final class CommonUtils {
  private CommonUtils() {
  }

  /**
   * Splits a bracketed IPv6 address, {@code [ip]} or {@code [ip]:port}, into the ip and, when
   * present, the port. An address without brackets gives null.
   *
   * @throws IllegalArgumentException when the brackets are not closed or something other than a
   *     port follows them
   */
  public static String[] getIPV6HostAndPort(String address) {
    if (!address.startsWith("[")) {
      return null;
    }
    int close = address.indexOf(']');
    if (close < 0) {
      throw new IllegalArgumentException("Unclosed bracket in " + address);
    }
    String host = address.substring(1, close);
    String rest = address.substring(close + 1);
    if (rest.isEmpty()) {
      return new String[] {host};
    }
    if (!rest.startsWith(":") || rest.length() == 1) {
      throw new IllegalArgumentException("Expected :port after the address in " + address);
    }
    return new String[] {host, rest.substring(1)};
  }
}
