/*
 * Finds table descriptor files under a root directory and opens output streams. Optional
 * FileSystem and DistributedFileSystem methods are reached through reflection, with a fall back to
 * the plain Hadoop or helper calls when they can't be used. getTableInfoPaths returns status
 * entries whose paths getTableNameFromTableInfoPath can turn back into table names. The reflected
 * globLocatedStatus method and its warn flag are static, so every caller in the JVM shares the
 * outcome of the lookup.
 */
package org.apache.hudi.org.apache.hadoop.hbase.fileutils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.EnumSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.util.Progressable;
import org.apache.hudi.org.apache.hadoop.hbase.TableName;
import org.apache.hudi.org.apache.hadoop.hbase.fs.HFileSystem;
import org.apache.hudi.org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hudi.org.apache.hadoop.hbase.util.FSUtils;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for interacting with file systems, including HDFS-specific ones.
 */
@InterfaceAudience.Private
public class InternalFSUtils {
  private static final Logger LOG = LoggerFactory.getLogger(InternalFSUtils.class);

  /**
   * Becomes true only after the globLocatedStatus lookup fails; from then on the lookup is skipped
   * and globLocatedStatus stays null, so every later call uses globStatus.
   */
  private static boolean isGlobLocatedStatusWarnLogged;
  private static Method globLocatedStatus;

  /**
   * Climbs two levels from the descriptor file to the table directory, whose own name is the table
   * and whose parent's name is the namespace; for example data/ns1/t1/.tabledesc/.tableinfo.1
   * yields namespace ns1 and table t1.
   */
  public static TableName getTableNameFromTableInfoPath(Path tableInfoPath) {
    // <namespace>/<table>/.tabledesc/.tableinfo*
    Path tableNamePath = tableInfoPath.getParent().getParent();
    return TableName.valueOf(tableNamePath.getParent().getName(), tableNamePath.getName());
  }

  /**
   * The glob matches one level of namespace and one level of table directories under rootdir/data,
   * so its results fit getTableNameFromTableInfoPath.
   */
  public static FileStatus[] getTableInfoPaths(FileSystem fs, Path rootdir)
          throws IOException {
    if (!isGlobLocatedStatusWarnLogged) {
      try {
        globLocatedStatus = FileSystem.class.getDeclaredMethod("globLocatedStatus", Path.class,
          PathFilter.class, boolean.class);
      } catch (NoSuchMethodException e) {
        LOG.warn(
            "Failed to invoke org.apache.hadoop.fs.FileSystem#globLocatedStatus(Path.class, " +
                    "PathFilter.class, boolean.class). Thus using org.apache.hadoop.fs.FileSystem#globStatus(Path.class) API.",
            e);
        isGlobLocatedStatusWarnLogged = true;
      }
    }
    FileStatus[] status = null;
    Path tableInfoPath = new Path(rootdir, new Path("data", "*/*/.tabledesc/.tableinfo*"));
    if (globLocatedStatus != null) {
      try {
        // A null filter and true fill the reflected method's PathFilter and boolean parameters; if
        // the reflective call throws, the plain globStatus result is returned instead.
        status = (FileStatus[]) globLocatedStatus.invoke(fs, tableInfoPath, null, true);
      } catch (IllegalAccessException | InvocationTargetException e) {
        status = fs.globStatus(tableInfoPath);
      }
    } else {
      status = fs.globStatus(tableInfoPath);
    }
    return status;
  }

  /**
   * With durableSync false the call goes straight to FSUtils.create. Otherwise it asks HDFS for a
   * sync-block create with favored nodes. Any reflection failure, other than an exception thrown
   * by the HDFS create itself, falls through to CommonFSUtils.create on the original fs.
   */
  public static FSDataOutputStream create(Configuration conf, FileSystem fs, Path path, FsPermission perm,
          InetSocketAddress[] favoredNodes, boolean durableSync) throws IOException {
    if (!durableSync) {
      return FSUtils.create(conf, fs, path, perm, favoredNodes);
    }

    EnumSet<CreateFlag> cflags = EnumSet.of(CreateFlag.CREATE, CreateFlag.OVERWRITE, CreateFlag.SYNC_BLOCK);
    // Call HDFS-only create method if the filesystem is actually HDFS.
    FileSystem fsTemp = fs;
    // An HFileSystem wraps another file system, so it is unwrapped to see whether HDFS lies
    // beneath it.
    if (fs instanceof HFileSystem) {
      fsTemp = ((HFileSystem) fs).getBackingFs();
    }
    if (fsTemp instanceof DistributedFileSystem) {
      // A value of 0 or less, including the default when the key is unset, means the file system's
      // default replication for the path. Text that isn't a short throws NumberFormatException
      // here, outside the try.
      short replication = Short.parseShort(conf.get("DFS_REPLICATION", String.valueOf(0)));
      try {
        Method createMethod =
            DistributedFileSystem.class.getDeclaredMethod("create", Path.class, FsPermission.class, EnumSet.class,
                int.class, short.class, long.class, Progressable.class, InetSocketAddress[].class);
        return (FSDataOutputStream) createMethod.invoke(fsTemp, path, perm, cflags,
                CommonFSUtils.getDefaultBufferSize(fsTemp), replication > 0 ? replication
                        : CommonFSUtils.getDefaultReplication(fsTemp, path),
                CommonFSUtils.getDefaultBlockSize(fsTemp, path), null, favoredNodes);
      } catch (InvocationTargetException ite) {
        // Function was properly called, but threw its own exception.
        throw new IOException(ite.getCause());
      } catch (NoSuchMethodException e) {
        LOG.debug("DFS Client does not support most favored nodes create; using default create");
        if (LOG.isTraceEnabled())
          LOG.trace("Ignoring; use default create", e);
      } catch (IllegalArgumentException e) {
        LOG.debug("Ignoring (most likely Reflection related exception) " + e);
      } catch (SecurityException e) {
        LOG.debug("Ignoring (most likely Reflection related exception) " + e);
      } catch (IllegalAccessException e) {
        LOG.debug("Ignoring (most likely Reflection related exception) " + e);
      }
    }
    return CommonFSUtils.create(fs, path, perm, true);
  }

}
