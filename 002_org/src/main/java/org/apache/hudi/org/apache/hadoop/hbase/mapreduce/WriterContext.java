/*
 * Tracks the smallest and largest row keys passed to updateKeys, along with region start and end
 * keys and an index-family flag that callers set and read back. All of these are plain mutable
 * fields with no synchronization.
 */
package org.apache.hudi.org.apache.hadoop.hbase.mapreduce;

import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Context object that holds essential information for StoreFile creation and writing
 */
@InterfaceAudience.Private
public class WriterContext {
    private byte[] actualMinRowKey;
    private byte[] actualMaxRowKey;
    private byte[] regionStartKey;
    private byte[] regionEndKey;
    private boolean indexFamily;

    /**
     * The first key sets both bounds. Each later key widens only the bound it crosses, compared as
     * unsigned bytes by Bytes.compareTo; for example, keys b, a, c give min a and max c. Arrays
     * are stored by reference, not copied.
     */
    public void updateKeys(byte[] key) {
        if (actualMinRowKey == null) {
            actualMinRowKey = key;
            actualMaxRowKey = key;
            return;
        }
        if (Bytes.compareTo(key, actualMinRowKey) < 0) {
            actualMinRowKey = key;
            return;
        }
        if (Bytes.compareTo(key, actualMaxRowKey) > 0) {
            actualMaxRowKey = key;
        }
    }

    public byte[] getActualMinRowKey() {
        return actualMinRowKey;
    }

    public byte[] getActualMaxRowKey() {
        return actualMaxRowKey;
    }

    public boolean isIndexFamily() {
        return indexFamily;
    }

    public void setIndexFamily(boolean indexFamily) {
        this.indexFamily = indexFamily;
    }

    public byte[] getRegionStartKey() {
        return regionStartKey;
    }

    public byte[] getRegionEndKey() {
        return regionEndKey;
    }

    public void setRegionStartKey(byte[] regionStartKey) {
        this.regionStartKey = regionStartKey;
    }

    public void setRegionEndKey(byte[] regionEndKey) {
        this.regionEndKey = regionEndKey;
    }
}
