/*
 * Holds a data table name as bytes together with the list of its index maintainers. The
 * no-argument form starts with a null name and an empty ArrayList, while the other constructor and
 * the setter store the list they are given.
 */
package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.cache;

import java.util.ArrayList;
import java.util.List;

import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class GlobalIndexMetaData {

    private byte[] tableName;
    private List<IndexMaintainer> indexList = new ArrayList<>();

    public GlobalIndexMetaData() {
    }

    public GlobalIndexMetaData(byte[] tableName, List<IndexMaintainer> indexList) {
        this.tableName = tableName;
        this.indexList = indexList;
    }

    public byte[] getTableName() {
        return tableName;
    }

    public List<IndexMaintainer> getIndexMaintainers() {
        return indexList;
    }

    public void setIndexList(List<IndexMaintainer> indexList) {
        this.indexList = indexList;
    }

}
