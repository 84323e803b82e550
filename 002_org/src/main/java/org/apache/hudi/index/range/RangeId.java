/*
 * Static helpers that turn a numeric record key into a range id and convert between range ids and
 * the 20-digit zero-padded prefixes of file ids.
 */
package org.apache.hudi.index.range;

import org.apache.hudi.common.fs.FSUtils;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieRecord;

public class RangeId {

    // Fixed number of digits of the range id prefix in a file id; shorter ids are padded with leading zeros.
    public static final int RANGE_ID_LENTH = 20;

    public static long getRangeId(HoodieRecord record, String indexKeyField, long range) {
        return getRangeId(record.getKey(), indexKeyField, range);
    }

    public static long getRangeId(HoodieKey hoodieKey, String indexKeyField, long range) {
        String recordKey = "";
        // A key containing a colon is treated as field:value, and the field name with its colon is
        // removed before parsing; a key that is not numeric throws NumberFormatException.
        if (!hoodieKey.getRecordKey().contains(":")) {
            recordKey = hoodieKey.getRecordKey();
        } else {
            recordKey = hoodieKey.getRecordKey().replace(indexKeyField + ":", "");
        }
        long key = Long.valueOf(recordKey);
        // Negative keys are negated first, so with range 1000 both 12345 and -12345 give range id
        // 12.
        return key >= 0 ? key / range : key * -1 / range;
    }

    public static long rangeIdFromFileId(String fileId) {
        // Reads the first 20 characters as the range id, so "00000000000000000012-x" gives 12; a
        // shorter id throws.
        return Long.parseLong(fileId.substring(0, RANGE_ID_LENTH));
    }

    public static String prefixFromRangeId(long rangeId) {
        return String.format("%020d", rangeId);
    }

    public static boolean isValidFileId(String fileId) {
        return fileId.length() > RANGE_ID_LENTH;
    }

    public static String newRangeFileIdPrefix(String bucketId) {
        // Overwrites the first eight characters of a newly generated file id prefix with bucketId.
        return FSUtils.createNewFileIdPfx().replaceFirst(".{8}", bucketId);
    }
}
