// Stand-in for a vendor Hive metastore class that no registry serves: hands out the context helper,
// here one that keeps the context data per thread.
package org.apache.hadoop.hive.metastore.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hive.metastore.MetaContextHelper;

public final class MetaContextHelperFactory {

  private static final ThreadLocal<Map<String, String>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

  private static final MetaContextHelper THREAD_LOCAL_HELPER = new MetaContextHelper() {
    @Override
    public Map<String, String> getAllContextData() {
      return new HashMap<>(CONTEXT.get());
    }

    @Override
    public void clearAllContextData() {
      CONTEXT.get().clear();
    }

    @Override
    public void setContextData(String key, String value) {
      CONTEXT.get().put(key, value);
    }
  };

  private MetaContextHelperFactory() {
  }

  public static MetaContextHelper getMetaContextHelperImpl() {
    return THREAD_LOCAL_HELPER;
  }
}
