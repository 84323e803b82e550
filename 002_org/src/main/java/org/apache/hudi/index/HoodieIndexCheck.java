/*
 * Default index checker that adds no properties to save and does no per-index property validation.
 */
package org.apache.hudi.index;

import java.util.HashMap;
import java.util.Map;

import org.apache.hudi.common.config.HoodieConfig;

public class HoodieIndexCheck {

  public Map<String, String> getSaveProperties(HoodieConfig writeIndexConfig) {
    return new HashMap<>();
  }

  public void checkIndexProperties(HoodieConfig tableIndexConfig, HoodieConfig writeIndexConfig) {
    // default is empty, no need to implement
  }
}
