/*
 * Builds an IpValidator from a comma-separated pattern string and checks which IPv4 and IPv6
 * addresses match, and that malformed entries leave it empty.
 */
package org.apache.hudi.org.apache.hadoop.hbase.security.access;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class IpValidatorTest {
  private static IpValidator validator(String patterns) {
    return new IpValidator(patterns, LoggerFactory.getLogger(IpValidatorTest.class));
  }

  @Test
  void wildcardsAndRangesOfBothFamilies() {
    // The patterns are an IPv4 wildcard, an inclusive last-octet range 5-20, a bracketed full IPv6
    // address, and an IPv6 last-group hex range a-ff.
    IpValidator validator = validator("10.0.0.*, 192.168.1.[5-20], [fe80:0:0:0:0:0:0:1], fe80:0:0:0:0:0:1:[a-ff]");
    assertTrue(validator.matchIP("10.0.0.7"));
    assertFalse(validator.matchIP("10.0.1.7"));
    assertFalse(validator.matchIP("10.0.0x7"));
    assertTrue(validator.matchIP("192.168.1.5"));
    assertTrue(validator.matchIP("192.168.1.20"));
    assertFalse(validator.matchIP("192.168.1.21"));
    // A zone suffix such as %eth0 does not stop the match.
    assertTrue(validator.matchIP("fe80:0:0:0:0:0:0:1%eth0"));
    // The last group is hex: 00b is 11, inside a..ff (10..255), while 100 is 256 and falls
    // outside.
    assertTrue(validator.matchIP("fe80:0:0:0:0:0:1:00b"));
    assertFalse(validator.matchIP("fe80:0:0:0:0:0:1:100"));
  }

  @Test
  void invalidEntriesAreSkipped() {
    assertTrue(validator("fe80::1, [fe80:0:0:0:0:0:0:1]:8080, 10.0.0.[5-x], 10.0.[1-2].3").isEmpty());
  }
}
