/*
 * Stand-in for an outside security library's URI helper (not served by any registry): normalizes a
 * URL with java.net.URI, removing "." and ".." path segments.
 */
package com.huawei.us.common.url;

import java.net.URI;

public final class UsUriUtils {

  private UsUriUtils() {
  }

  public static String normalize(String url) {
    return URI.create(url).normalize().toString();
  }
}
