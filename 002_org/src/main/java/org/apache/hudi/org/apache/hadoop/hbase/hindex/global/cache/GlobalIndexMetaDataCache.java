/*
 * Answers which indexes of a table are in any of several states, reading the table's entries
 * through the inherited getIndicesForTable. Instances come only from newInstance, because the
 * constructor is private.
 */
package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.IndexState;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public final class GlobalIndexMetaDataCache extends IndexMetaCache<IndexMaintainer> {

    private GlobalIndexMetaDataCache() {
    }

    static GlobalIndexMetaDataCache newInstance() {
        return new GlobalIndexMetaDataCache();
    }

    /**
     * Matches keep the order in which the table's collection yields them. Passing no states, or
     * asking for a table with no entries, gives an immutable empty list. Otherwise a new list is
     * built; for example, passing ACTIVE alone copies only the ACTIVE indexes.
     */
    @Override
    List<IndexMaintainer> getIndexMetaDataInStates(String tableNameStr,
                                                   IndexState... indexStates) {
        if (indexStates == null || indexStates.length == 0) {
            return Collections.emptyList();
        }
        Collection<IndexMaintainer> indicesWithMeta = getIndicesForTable(tableNameStr);
        if (indicesWithMeta == null) {
            return Collections.emptyList();
        }

        List<IndexState> stateList = Arrays.asList(indexStates);
        List<IndexMaintainer> indicesToReturn = new ArrayList<>();
        for (IndexMaintainer indexMetaData : indicesWithMeta) {
            if (stateList.contains(indexMetaData.getState())) {
                indicesToReturn.add(indexMetaData);
            }
        }
        return indicesToReturn;
    }
}
