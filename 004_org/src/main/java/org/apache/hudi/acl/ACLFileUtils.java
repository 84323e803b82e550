/*
 * Hands ownership of the files a write produced from the keytab login user to the user who asked
 * for the write. The public entry takes write stats, or gathers them from a Spark RDD of
 * WriteStatus. It finds the requesting user from the active Spark session's "owner" local
 * property, or else the Hadoop current user, and re-logs in from the keytab when needed. It then
 * runs the private changeFileOwner as the login user through doAs. Nothing changes when Hadoop
 * security is off or the two users are the same.
 */
package org.apache.hudi.acl;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.common.model.HoodieWriteStat;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class for change file acl.
 */
public class ACLFileUtils {
    private static final Logger LOG = LoggerFactory.getLogger(ACLFileUtils.class);

    public static void changeFileOwner(FileSystem fs, String basePath, JavaRDD<WriteStatus> statuses) {
        if (statuses == null) {
            return;
        }

        // collect() evaluates the RDD and brings every write stat to the driver, where the
        // ownership changes run.
        List<HoodieWriteStat> writeStats = statuses.map(WriteStatus::getStat).collect();
        changeFileOwner(fs, basePath, writeStats);
    }

    /**
     * Change file owner to acl owner.
     */
    public static void changeFileOwner(FileSystem fs, String basePath, List<HoodieWriteStat> writeStats) {
        if (fs == null || basePath == null || writeStats == null) {
            return;
        }

        if (!UserGroupInformation.isSecurityEnabled()) {
            return;
        }

        String currentUser = getCurrentUser();
        UserGroupInformation loginUGI = getLoginUGI();

        // Each lookup returns null after logging an IOException, and in that case ownership is
        // left as it is.
        if (currentUser == null || loginUGI == null) {
            return;
        }

        LOG.debug(String.format("Current User name is %s", currentUser));

        String loginUser = loginUGI.getShortUserName();

        // When the requesting user is the login user, the files already belong to the right user.
        if (currentUser.equals(loginUser)) {
            return;
        }

        // the new owner's first group becomes the file group
        String group = getGroup(loginUGI, currentUser);

        // Runs the change with the login user's credentials, since that user owns the new files.
        // The Boolean result is ignored; the private method returns true in every case.
        loginUGI.doAs(new PrivilegedAction<Boolean>() {
            @Override
            public Boolean run() {
                return changeFileOwner(fs.getConf(), basePath, writeStats, loginUser, currentUser, group);
            }
        });
    }

    public static String getCurrentUser() {
        try {
            // Only IOException from the Hadoop fallback is caught, so this line expects an active
            // SparkSession.
            SparkContext sparkContext = ((SparkSession) SparkSession.getActiveSession().get()).sparkContext();
            String username = ((Properties) sparkContext.localProperties().get()).getProperty("owner");
            // A missing or empty "owner" property falls back to the short name of the Hadoop
            // current user.
            if (username == null || username.length() == 0) {
                return UserGroupInformation.getCurrentUser().getShortUserName();
            }
            return username;
        } catch (IOException e) {
            LOG.warn("Get current user name failed.", e);
            return null;
        }
    }

    private static UserGroupInformation getLoginUGI() {
        try {
            UserGroupInformation ugi = UserGroupInformation.getLoginUser();
            // Only keytab logins are refreshed. checkTGTAndReloginFromKeytab logs in again when
            // the ticket needs renewal.
            if (ugi.isFromKeytab()) {
                ugi.checkTGTAndReloginFromKeytab();
            }
            return ugi;
        } catch (IOException e) {
            LOG.warn("Relogin using keytab failed.", e);
            return null;
        }
    }

    private static String getGroup(UserGroupInformation loginUGI, String currentUser) {
        // Groups are resolved for a proxy user of currentUser on top of the login user, and the
        // first one is used.
        UserGroupInformation proxyUser = UserGroupInformation.createProxyUser(currentUser, loginUGI);
        List<String> groups = proxyUser.getGroups();
        String group = null;
        if (groups.size() > 0) {
            group = groups.get(0);
        }
        return group;
    }

    private static Boolean changeFileOwner(Configuration conf, String basePath, List<HoodieWriteStat> writeStats,
                                           String loginUser, String currentUser, String group) {
        Path tableBasePath = new Path(basePath);
        Set<Path> changeSet = new HashSet<>();
        try {
            FileSystem fs = tableBasePath.getFileSystem(conf);
            for (HoodieWriteStat writeStat : writeStats) {
                // Each stat's path is relative to the table base path.
                Path path = new Path(tableBasePath, writeStat.getPath());
                // Only files still owned by the login user are changed, so files owned by anyone
                // else are left alone.
                if (fs.getFileStatus(path).getOwner().equals(loginUser)) {
                    fs.setOwner(path, currentUser, group);

                    Path parent = path.getParent();

                    // changeSet holds directories already handed over. The partition metadata file
                    // is checked again for each file until its directory is recorded there.
                    if (!changeSet.contains(parent)) {
                        Path partitionFile = new Path(parent, ".hoodie_partition_metadata");

                        if (fs.exists(partitionFile)) {
                            if (fs.getFileStatus(partitionFile).getOwner().equals(loginUser)) {
                                fs.setOwner(partitionFile, currentUser, group);
                            }
                        }
                    }

                    // Walks up the tree and stops at the base path, which is never changed, at a
                    // directory already handled, or at the first directory not owned by the login
                    // user. For example, with base /t, file /t/a/b/f changes /t/a/b and then /t/a.
                    // A later file /t/a/b/g stops at once.
                    while (!tableBasePath.equals(parent) && !changeSet.contains(parent) &&
                            fs.getFileStatus(parent).getOwner().equals(loginUser)) {
                        fs.setOwner(parent, currentUser, group);
                        changeSet.add(parent);
                        parent = parent.getParent();
                    }
                }
            }
        } catch (IOException e) {
            // An IOException ends the loop, so stats after the failing one are skipped and changes
            // already made stay. True is returned either way.
            LOG.warn("Change file owner failed.", e);
        }
        return true;
    }
}
