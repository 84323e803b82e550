/*
 * Closes each Arrow C-data array or schema in a list, keeps going past failures, and after every
 * element has been tried throws the first failure wrapped in HoodieNativeIOException.
 */
package org.apache.hudi.nativeio.util;

import java.util.List;

import org.apache.arrow.c.ArrowArray;
import org.apache.arrow.c.ArrowSchema;
import org.apache.hudi.nativeio.exception.HoodieNativeIOException;

public class CloseUtil {
  public static void closeArrays(List<ArrowArray> arrays) {
    List<HoodieNativeIOException> errors = new java.util.ArrayList<>();
    for (ArrowArray array : arrays) {
      try {
        array.close();
      } catch (Exception e) {
        // Failures are collected instead of thrown so the loop still reaches the remaining
        // elements. Only the first one is rethrown below, and later ones are dropped.
        errors.add(new HoodieNativeIOException(e.getMessage(), e));
      }
    }
    if (!errors.isEmpty()) {
      throw errors.get(0);
    }
  }

  public static void closeSchemas(List<ArrowSchema> schemas) {
    List<HoodieNativeIOException> errors = new java.util.ArrayList<>();
    for (ArrowSchema schema : schemas) {
      try {
        schema.close();
      } catch (Exception e) {
        errors.add(new HoodieNativeIOException(e.getMessage(), e));
      }
    }
    if (!errors.isEmpty()) {
      throw errors.get(0);
    }
  }
}
