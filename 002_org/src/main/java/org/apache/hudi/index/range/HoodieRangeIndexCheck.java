/*
 * Validates the range index width. getSaveProperties returns the write config's range as the
 * property to store and rejects zero or negative values. checkIndexProperties requires the range
 * stored with the table to equal the range in the write config.
 */
package org.apache.hudi.index.range;

import java.util.HashMap;
import java.util.Map;

import org.apache.hudi.common.config.HoodieConfig;
import org.apache.hudi.config.HoodieIndexConfig;
import org.apache.hudi.exception.HoodieValidationException;
import org.apache.hudi.index.HoodieIndexCheck;

public class HoodieRangeIndexCheck extends HoodieIndexCheck {
  @Override
  public Map<String, String> getSaveProperties(final HoodieConfig writeIndexConfig) {
    Map<String, String> prop = new HashMap<>();
    int range = getRangeIndexRange(writeIndexConfig);
    if (range > 0) {
      prop.put(HoodieIndexConfig.RANGE_INDEX_RANGE.key(), Integer.toString(range));
    } else {
      throw new HoodieValidationException("The value of hoodie.range.index.range must be greater than 0");
    }
    return prop;
  }

  @Override
  public void checkIndexProperties(final HoodieConfig tableIndexConfig, final HoodieConfig writeIndexConfig) {
    int tableRange = getRangeIndexRange(tableIndexConfig);
    int writeRange = getRangeIndexRange(writeIndexConfig);
    // A different width would map the same key to a different range id, and so to a different
    // file; any mismatch is rejected.
    if (tableRange != writeRange) {
      throw new HoodieValidationException("The parameter hoodie.range.index.range of the table must be " + tableRange);
    }
  }

  private static int getRangeIndexRange(HoodieConfig config) {
    // Falls back to the option's default value when the key is not set.
    return config.getIntOrDefault(HoodieIndexConfig.RANGE_INDEX_RANGE);
  }
}
