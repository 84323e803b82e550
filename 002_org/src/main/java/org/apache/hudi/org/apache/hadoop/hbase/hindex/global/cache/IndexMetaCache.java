/*
 * Holds index metadata of type T in a concurrent two-level map from table name string to index
 * name to entry; subclasses decide which entries are in given states. updateIndexStatesAll
 * replaces the set of tables and marks the cache initialized. The updateIndexCache overloads merge
 * or replace entries per table without dropping other tables. With skip caching on, only the
 * per-table collection getters return empty results; getIndex, getIndicesAll and getTableIndices
 * still read the map.
 */
package org.apache.hudi.org.apache.hadoop.hbase.hindex.global.cache;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.hindex.global.common.IndexState;
import org.apache.hudi.org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Base class for caching index metadata per table, keyed by index name.
 */
@InterfaceAudience.Private
public abstract class IndexMetaCache<T> {
	/**
	 * Inner maps are handed out live by getIndicesMapForTable, so callers share them with the
	 * cache.
	 */
	private final ConcurrentMap<String, ConcurrentMap<ImmutableBytesWritable, T>> tblIndexMap =
			new ConcurrentHashMap<>();
	private boolean skipCache;
	private boolean initialized = false;

	/**
	 * Package-private, so only classes in this package can subclass it.
	 */
	IndexMetaCache() {
	}

	/**
	 * The table entry is dropped once its last index is gone; checking emptiness inside
	 * computeIfPresent makes the check and removal one atomic step for that key.
	 */
	public void removeIndex(String tableNameStr, ImmutableBytesWritable indexName) {
		ConcurrentMap<ImmutableBytesWritable, T> indicesMetaDataMap =
				tblIndexMap.get(tableNameStr);
		if (indicesMetaDataMap != null) {
			indicesMetaDataMap.remove(indexName);
			tblIndexMap.computeIfPresent(tableNameStr, (k, m) -> m.isEmpty() ? null : m);
		}
	}

	public void removeIndices(String tableNameStr) {
		tblIndexMap.remove(tableNameStr);
	}

	public T getIndex(String tableNameStr, ImmutableBytesWritable indexName) {
		Map<ImmutableBytesWritable, T> indices =
				tblIndexMap.get(tableNameStr);
		if (indices != null) {
			return indices.get(indexName);
		}
		return null;
	}
	public void setSkipCaching(boolean skipCache) {
		this.skipCache = skipCache;
	}

	/**
	 * Returns the cached inner map itself, so writes through it change the cache; a missing table
	 * or skip caching yields a new empty map that is never stored.
	 */
	public ConcurrentMap<ImmutableBytesWritable, T> getIndicesMapForTable(String tableNameStr) {
		if (skipCache) return new ConcurrentHashMap<>();
		ConcurrentMap<ImmutableBytesWritable, T> indicesMetaDataMap =
				tblIndexMap.get(tableNameStr);
		ConcurrentMap<ImmutableBytesWritable, T> emptyMap = new ConcurrentHashMap<>();
		return indicesMetaDataMap == null ? emptyMap : indicesMetaDataMap;
	}

	/**
	 * Read-only live view of the table's entries; empty when skipping or when the table is
	 * unknown.
	 */
	public Collection<T> getIndicesForTable(String tableNameStr) {
		if (skipCache) return Collections.emptyList();
		ConcurrentMap<ImmutableBytesWritable, T> indicesMetaDataMap =
				tblIndexMap.get(tableNameStr);
		return indicesMetaDataMap == null ? Collections.emptyList()
				: Collections.unmodifiableCollection(indicesMetaDataMap.values());
	}


	/**
	 * Collects into a HashSet, so equal entries across tables appear once; this ignores skipCache.
	 */
	public Collection<T> getIndicesAll() {

		Collection<T> allIndices = new HashSet<>();

		for (String tableNameStr: tblIndexMap.keySet()) {
			ConcurrentMap<ImmutableBytesWritable, T> indicesMetaDataMap =
					tblIndexMap.get(tableNameStr);
			allIndices.addAll(indicesMetaDataMap == null ? Collections.emptyList() :
					Collections.unmodifiableCollection(indicesMetaDataMap.values()));
		}
		return allIndices;
	}

	/**
	 * Each table's entries are copied into a new set, so later cache changes do not show in the
	 * result.
	 */
	public Map<String, Collection<T>> getTableIndices() {
		Map<String, Collection<T>> allIndexForTableMap = new HashMap<>();
		tblIndexMap.entrySet().stream().forEach(tableIndices -> {
			ConcurrentMap<ImmutableBytesWritable, T> indicesMetaDataMap =
					tblIndexMap.get(tableIndices.getKey());
			Collection<T> allIndicesForTable = new HashSet<>(indicesMetaDataMap == null ?
					Collections.emptyList() : Collections.unmodifiableCollection(indicesMetaDataMap.values()));
			allIndexForTableMap.put(tableIndices.getKey(), allIndicesForTable);
		});

		return allIndexForTableMap;
	}

	public List<T> getActiveIndices(String tableNameStr) {
		return getIndexMetaDataInStates(tableNameStr, IndexState.ACTIVE);
	}

	/**
	 * ACTIVE and UNUSABLE are the states treated as writable here.
	 */
	public List<T> getIndexMetaDataInWritableStates(String tableName) {
		return getIndexMetaDataInStates(tableName, IndexState.ACTIVE, IndexState.UNUSABLE);
	}

	/**
	 * Subclasses return the table's entries whose state is among the given ones.
	 */
	abstract List<T> getIndexMetaDataInStates(String tableNameStr, IndexState... states);

	/**
	 * Puts first, then drops tables absent from the input; per-table maps are replaced, not
	 * merged. Example: a cache with t1 and t2 given t2 and t3 ends with t2 and t3.
	 */
	public void updateIndexStatesAll(Map<String, ConcurrentMap<ImmutableBytesWritable, T>> allTableIndexMap)
			throws IOException{
		tblIndexMap.putAll(allTableIndexMap);
		tblIndexMap.keySet().retainAll(allTableIndexMap.keySet());
		initialized = true;
	}

	public void updateIndexCache(Map<String, ConcurrentMap<ImmutableBytesWritable, T>> fewTableIndexMap)
			throws IOException {
		for (Map.Entry<String, ConcurrentMap<ImmutableBytesWritable, T>> e :
				fewTableIndexMap.entrySet()) {

			String tableNameStr = e.getKey();
			ConcurrentMap<ImmutableBytesWritable, T> tableIndexMapOfATable = e.getValue();
			// Merges into any existing map for the table; indices not in the input are kept.
			tblIndexMap.compute(tableNameStr, (k, existingIndicsMapOfTable) -> {
				if (existingIndicsMapOfTable == null) {
					existingIndicsMapOfTable = new ConcurrentHashMap<>();
				}
				existingIndicsMapOfTable.putAll(tableIndexMapOfATable);
				return existingIndicsMapOfTable;
			});
		}

	}

	/**
	 * Replaces the table's whole index map with the caller's map object, which the cache then
	 * shares.
	 */
	public void updateIndexCache(TableName tableName,
								 ConcurrentMap<ImmutableBytesWritable, T> tableIndexDataMap) {
		tblIndexMap.put(tableName.getNameAsString(), tableIndexDataMap);
	}

	/**
	 * compute creates the table map if needed and adds the entry atomically for that table key.
	 */
	public void updateIndexCache(TableName tableName, ImmutableBytesWritable indexName,
								 T idxMetaData) {
		String tableNameStr = tableName.getNameAsString();
		tblIndexMap.compute(tableNameStr, (k, currTableIndexMap) -> {
			if (currTableIndexMap == null) {
				currTableIndexMap = new ConcurrentHashMap<>();
			}
			currTableIndexMap.put(indexName, idxMetaData);
			return currTableIndexMap;
		});
	}

	/**
	 * True only after updateIndexStatesAll has run at least once.
	 */
	public boolean isCacheInitialized() {
		return this.initialized;
	}

}
