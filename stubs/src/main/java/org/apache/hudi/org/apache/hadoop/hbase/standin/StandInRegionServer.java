/*
 * Stand-in for an HBase region server process (not a copy of any HBase class): an HRegionServer
 * object whose constructor never ran, holding only a configuration and table descriptors, for the
 * region server code of the global index (the replication WAL entry filter) to run without a
 * cluster. HRegionServer's constructor starts ZooKeeper, RPC and file system services, so the
 * object is allocated without it and its two fields are set directly.
 */
package org.apache.hudi.org.apache.hadoop.hbase.standin;

import java.lang.reflect.Field;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.org.apache.hadoop.hbase.TableDescriptors;
import org.apache.hudi.org.apache.hadoop.hbase.regionserver.HRegionServer;

public final class StandInRegionServer {
  private StandInRegionServer() {
  }

  public static HRegionServer create(Configuration conf, TableDescriptors tableDescriptors) {
    try {
      Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
      unsafeField.setAccessible(true);
      Object unsafe = unsafeField.get(null);
      HRegionServer server = (HRegionServer) unsafe.getClass()
          .getMethod("allocateInstance", Class.class).invoke(unsafe, HRegionServer.class);
      set(server, "conf", conf);
      set(server, "tableDescriptors", tableDescriptors);
      return server;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot make the stand-in region server", e);
    }
  }

  private static void set(HRegionServer server, String name, Object value)
      throws ReflectiveOperationException {
    Field field = HRegionServer.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(server, value);
  }
}
