package org.apache.hudi.table.lookup;

import org.apache.flink.table.data.RowData;
import org.apache.flink.table.functions.TableFunction;

/**
 * Lookup table function for Hoodie tables.
 */
public class HoodieLookupTableFunction extends TableFunction<RowData> {

  /**
   * Direct lookups are not supported; only the 'ALL' cache mode works.
   */
  public void eval(Object... keys) {
    // Any per-key call fails at runtime, so this table can only be joined when its full contents
    // are cached.
    throw new UnsupportedOperationException("HUDI Lookup connector currently works only via 'ALL' cache.");
  }
}
