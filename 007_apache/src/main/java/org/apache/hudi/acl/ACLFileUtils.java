/*
 * Hands the files written by a Hudi commit over from the process's login user to the requesting
 * user, then resets their permissions. getLoginUGI refreshes the Kerberos login from its keytab
 * when needed. getGroup picks a group for a user through a proxy of that login. changePermission
 * first runs changeFileOwner over the written files, then sets each one, in parallel, to the
 * default file mode with the configured umask. Both methods report failures only through warnings
 * and return true regardless.
 */
package org.apache.hudi.acl;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hudi.common.model.HoodieWriteStat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ACLFileUtils {
  private static final Logger LOG = LoggerFactory.getLogger(ACLFileUtils.class);

  /**
   * Returns the login user after renewing its ticket when it came from a keytab; returns null,
   * after a warning, if that renewal throws.
   */
  public static UserGroupInformation getLoginUGI() {
    try {
      UserGroupInformation ugi = UserGroupInformation.getLoginUser();
      if (ugi.isFromKeytab()) {
        ugi.checkTGTAndReloginFromKeytab();
      }
      return ugi;
    } catch (IOException e) {
      LOG.warn("Relogin using keytab failed.", e);
      return null;
    }
  }

  /**
   * Looks up groups as a proxy of the login user. It prefers "hive" whenever that group is listed,
   * otherwise takes the first group, and returns null when the user has no groups.
   */
  public static String getGroup(UserGroupInformation loginUGI, String currentUser) {
    UserGroupInformation proxyUser = UserGroupInformation.createProxyUser(currentUser, loginUGI);
    List<String> groups = proxyUser.getGroups();
    String group = null;
    if (!groups.isEmpty()) {
      if (groups.contains("hive")) {
        group = "hive";
      } else {
        group = groups.get(0);
      }
    }
    return group;
  }

  /**
   * Changes the owner only of files owned by loginUser, and of none when loginUser equals
   * currentUser. For each changed file it also handles the partition metadata file and walks up
   * the folders. The walk stops at the base path, at a folder already in changeSet, or at a folder
   * owned by someone else. A null group passed to setOwner leaves the group as it is. An
   * IOException ends the whole loop, yet true is still returned.
   */
  public static Boolean changeFileOwner(Configuration conf, String basePath, List<HoodieWriteStat> writeStats, String loginUser, String currentUser) {
    Path tableBasePath = new Path(basePath);
    Set<Path> changeSet = new HashSet<>();
    try {
      FileSystem fs = tableBasePath.getFileSystem(conf);
      for (HoodieWriteStat writeStat : writeStats) {
        // Get the full path
        Path path = new Path(tableBasePath, writeStat.getPath());

        // Change the file's owner.
        if (fs.getFileStatus(path).getOwner().equals(loginUser) && !loginUser.equals(currentUser)) {
          fs.setOwner(path, currentUser, null);

          // Change the owner of the partition metadata file if its folder has not been handled yet.
          Path parent = path.getParent();
          if (!changeSet.contains(parent)) {
            Path partitionFile = new Path(parent, ".hoodie_partition_metadata");
            // Files staged under a folder ending in .tmp may have the metadata file one level
            // higher, so that level is checked when the usual folder has none.
            if (!fs.exists(partitionFile) && (parent.toString().endsWith(".tmp") || parent.toString().endsWith(".tmp/"))) {
              partitionFile = new Path(parent.getParent(), ".hoodie_partition_metadata");
            }
            if (fs.exists(partitionFile) && fs.getFileStatus(partitionFile).getOwner().equals(loginUser)) {
              fs.setOwner(partitionFile, currentUser, null);
            }
          }

          // Change the owner of parent folders up to the table base path that have not been handled yet.
          while (!tableBasePath.equals(parent) && !changeSet.contains(parent)
                  && fs.getFileStatus(parent).getOwner().equals(loginUser)) {
            fs.setOwner(parent, currentUser, null);
            changeSet.add(parent);
            parent = parent.getParent();
          }
        }
      }
    } catch (IOException e) {
      LOG.warn("Change file owner failed.", e);
    }
    return true;
  }

  public static Boolean changePermission(Configuration conf, String basePath, String currentUser,
      String loginUser, List<HoodieWriteStat> writeStats) {
    Path tableBasePath = new Path(basePath);
    try {
      FileSystem fs = tableBasePath.getFileSystem(conf);
      // Ownership is changed before permissions, using the file system's own configuration.
      changeFileOwner(fs.getConf(), basePath, writeStats, loginUser, currentUser);
      writeStats.stream().parallel().forEach(
              writeStat -> {
                // Get the full path
                Path path = new Path(tableBasePath, writeStat.getPath());
                try {
                  // Change the file permission to the default file permission with the configured umask.
                  fs.setPermission(path, FsPermission.getFileDefault().applyUMask(FsPermission.getUMask(conf)));
                } catch (IOException ioException) {
                  LOG.warn("Change file permission failed.", ioException);
                }
              }
      );
    } catch (IOException e) {
      LOG.warn("Change file owner failed.", e);
    }
    return true;
  }
}
