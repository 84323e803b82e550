package org.apache.hudi.org.apache.hadoop.hbase.security.access;

import org.slf4j.LoggerFactory;

/**
 * Start of {@link IpValidator}: does the region server's part. It builds the validator from a
 * white-list expression as the server reads it from its configuration, and checks each client
 * address the way an incoming request's origin is checked.
 *
 * <p>Usage: {@code IpValidatorExample <patterns> <ip>...}, e.g. {@code "10.0.0.*,192.168.1.[5-20]"}
 */
public final class IpValidatorExample {
  private IpValidatorExample() {
  }

  public static void main(String[] args) {
    IpValidator validator = new IpValidator(args[0], LoggerFactory.getLogger(IpValidatorExample.class));
    for (int i = 1; i < args.length; i++) {
      System.out.println(args[i] + (validator.matchIP(args[i]) ? " allowed" : " denied"));
    }
  }
}
