/*
 * Checks bucket-index settings. It builds the properties to save for a table from the write
 * config, and it checks a later write's settings against the saved ones. Both paths read the
 * bucket count and the hash field through the same helpers, so saved and compared values are found
 * the same way.
 */
package org.apache.hudi.index.bucket;

import java.util.HashMap;
import java.util.Map;

import org.apache.hudi.common.config.HoodieConfig;
import org.apache.hudi.common.table.HoodieTableConfig;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.config.HoodieIndexConfig;
import org.apache.hudi.exception.HoodieValidationException;
import org.apache.hudi.index.HoodieIndexCheck;
import org.apache.hudi.keygen.constant.KeyGeneratorOptions;

public class HoodieBucketIndexCheck extends HoodieIndexCheck {
  @Override
  public Map<String, String> getSaveProperties(HoodieConfig writeIndexConfig) {
    Map<String, String> prop = new HashMap<>();
    int bucketNum = getBucketIndexNumBuckets(writeIndexConfig);
    // A count of zero or below is rejected. This includes the default when the key is absent and
    // that default is not positive.
    if (bucketNum > 0) {
      prop.put(HoodieIndexConfig.BUCKET_INDEX_NUM_BUCKETS.key(), Integer.toString(bucketNum));
      String indexHashField = getBucketIndexHashField(writeIndexConfig);
      if (StringUtils.isNullOrEmpty(indexHashField)) {
        throw new HoodieValidationException("hoodie.bucket.index.hash.field or hoodie.datasource.write.recordkey.field not allow empty.");
      }
      prop.put(HoodieIndexConfig.BUCKET_INDEX_HASH_FIELD.key(), indexHashField);
    } else {
      throw new HoodieValidationException("The value of hoodie.bucket.index.num.buckets must be greater than 0");
    }
    return prop;
  }

  @Override
  public void checkIndexProperties(HoodieConfig tableIndexConfig, HoodieConfig writeIndexConfig) {
    int tableBucketNum = getBucketIndexNumBuckets(tableIndexConfig);
    int writeBucketNum = getBucketIndexNumBuckets(writeIndexConfig);
    // The counts must match exactly. For example, a table saved with 8 and a write asking for 16
    // throws.
    if (tableBucketNum != writeBucketNum) {
      throw new HoodieValidationException("The parameter hoodie.bucket.index.num.buckets of the table must be " + tableBucketNum);
    }
    String tableHashField = getBucketIndexHashField(tableIndexConfig);
    String writeHashField = getBucketIndexHashField(writeIndexConfig);
    // If the table has no hash field at any level, this check is skipped. Calling equals on the
    // non-null table value means a null write value counts as a mismatch.
    if (!StringUtils.isNullOrEmpty(tableHashField) && !tableHashField.equals(writeHashField)) {
      throw new HoodieValidationException("The parameter hoodie.bucket.index.hash.field of the table must be " + tableHashField);
    }
  }

  private int getBucketIndexNumBuckets(HoodieConfig config) {
    return config.getIntOrDefault(HoodieIndexConfig.BUCKET_INDEX_NUM_BUCKETS);
  }

  /**
   * The hash field is looked up in order: the index hash field, then the table record-key fields,
   * then the writer record-key option. The first non-empty one wins, and null may be returned.
   */
  private String getBucketIndexHashField(HoodieConfig config) {
    String indexHashField = config.getString(HoodieIndexConfig.BUCKET_INDEX_HASH_FIELD);
    if (StringUtils.isNullOrEmpty(indexHashField)) {
      indexHashField = config.getString(HoodieTableConfig.RECORDKEY_FIELDS.key());
    }
    if (StringUtils.isNullOrEmpty(indexHashField)) {
      indexHashField = config.getString(KeyGeneratorOptions.RECORDKEY_FIELD_NAME);
    }
    return indexHashField;
  }
}
