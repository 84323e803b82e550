package org.apache.hudi;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * For managing cache rdds.
 */
public class RDDCacheManager {
  /**
   * Maps each registered base path to its RDD ids. Every access goes through synchronized methods,
   * because the inner HashSets are not thread-safe.
   */
  private static Map<String, Set<Integer>> basePath2RDDSet = new ConcurrentHashMap<>();

  /**
   * Registering twice keeps the existing set and its ids.
   */
  public static synchronized void regBasePath(String basePath) {
    if (basePath2RDDSet.containsKey(basePath)) {
      return;
    }
    basePath2RDDSet.put(basePath, new HashSet<>());
  }

  /**
   * Ids for a base path that was never registered are dropped without any error.
   */
  public static synchronized void addRdd(String basePath, int id) {
    Set<Integer> set = basePath2RDDSet.get(basePath);
    if (set == null) {
      return;
    }
    set.add(id);
  }

  /**
   * For an unknown path this returns a fresh empty set. A known path returns a copy of the
   * internal set, taken under the lock.
   */
  public static synchronized Set<Integer> getRdd(String basePath) {
    return new HashSet<>(basePath2RDDSet.getOrDefault(basePath, new HashSet<>()));
  }

  /**
   * Returns a new set, so callers may change it freely. Ids shared by several paths appear once.
   */
  public static synchronized Set<Integer> getAllRdd() {
    Set<Integer> set = new HashSet<>();
    for (Set<Integer> s : basePath2RDDSet.values()) {
      set.addAll(s);
    }
    return set;
  }

  /**
   * Removes the path's registration, so a later addRdd is ignored until regBasePath is called
   * again.
   */
  public static synchronized void clearRdd(String basePath) {
    if (basePath == null) {
      return;
    }

    basePath2RDDSet.remove(basePath);
  }
}
