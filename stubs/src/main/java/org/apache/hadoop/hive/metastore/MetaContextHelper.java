// Stand-in for a vendor Hive metastore class that no registry serves: the per-thread context data that
// a metastore client sends along with its calls. Only the members the project calls.
package org.apache.hadoop.hive.metastore;

import java.util.Map;

public interface MetaContextHelper {

  Map<String, String> getAllContextData();

  void clearAllContextData();

  void setContextData(String key, String value);
}
