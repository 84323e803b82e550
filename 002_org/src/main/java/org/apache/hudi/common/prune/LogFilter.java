/*
 * Holds an optional Parquet filter predicate set through fromParquetFilter, and wraps it with
 * FilterCompat.get on request, returning null when none was set.
 */
package org.apache.hudi.common.prune;

import java.io.Serializable;

import org.apache.parquet.filter2.compat.FilterCompat;
import org.apache.parquet.filter2.predicate.FilterPredicate;

public class LogFilter implements Serializable {
  private FilterPredicate parquetFilter;

  public void fromParquetFilter(FilterPredicate parquetFilter) {
    this.parquetFilter = parquetFilter;
  }

  public FilterCompat.Filter asParquetFilter() {
    if (parquetFilter != null) {
      return FilterCompat.get(parquetFilter);
    } else {
      return null;
    }
  }
}
