package org.apache.hw.io;

import java.util.HashMap;
import java.util.Map;

/**
 * Determine how to merge the metadata in the old files.
 */
public class HoodieFileMetadataMerger {
  // the map stores merged metadata in the old files.
  private final HashMap<String, String> mergedMateData = new HashMap<>();

  /**
   * Merge the given meta data into the merged meta map.
   *
   * @param metaMap meta data to be merged.
   * @return merged meta map
   */
  public Map<String, String> mergeMetaData(Map<String, String> metaMap) {
    // entries are simply put over the existing ones
    mergedMateData.putAll(metaMap);
    // The same live map is returned on every call, so callers see all later merges. For a key
    // present in several inputs, the value from the last call wins.
    return mergedMateData;
  }

  /**
   * This returns the internal map itself and not a copy.
   */
  public Map<String, String> getMergedMetaData() {
    return mergedMateData;
  }
}
