/*
 * Logs a client in with a username and password, using a krb5.conf kept in ZooKeeper. login
 * connects to the client quorum if one is configured, otherwise to the main quorum, and attaches
 * both credentials as auth info. Unless this JVM's krb5.conf already exists in hbase.tmp.dir, it
 * then reads the file from a znode, writes it locally with owner-only permissions, points
 * java.security.krb5.conf at it and refreshes the Kerberos config cache. Either way the final
 * login is delegated to BasicAuthUtil.loginUsingContext. The local file name includes the JVM
 * start time, so later logins in the same process reuse it, and a shutdown hook deletes it on
 * exit.
 */
package org.apache.hudi.org.apache.hadoop.hbase.security;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

import javax.security.auth.login.LoginException;

import org.apache.hudi.org.apache.hadoop.hbase.util.JVM;
import org.apache.hudi.org.apache.hadoop.hbase.zookeeper.ZKConfig;
import org.apache.yetus.audience.InterfaceAudience;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.krb5.Config;
import sun.security.krb5.KrbException;

/**
 * User provider that logs in with basic auth credentials, using a krb5.conf fetched from ZooKeeper.
 */
@InterfaceAudience.Private
public class BasicAuthUserProvider extends UserProvider {
  private static final Logger LOG = LoggerFactory.getLogger(BasicAuthUserProvider.class);

  @Override
  public boolean shouldLoginFromKeytab() {
    // Keytab login is reported as off because the credentials come from configuration keys read in
    // login.
    return false;
  }

  @Override
  public boolean isHBaseBasicAuthEnabled() {
    // True only when HBase security and Hadoop security are both on and hasBasicAuthCredentials
    // accepts the configuration.
    return isHBaseSecurityEnabled() && isHadoopSecurityEnabled()
      && hasBasicAuthCredentials(getConf());
  }

  @Override
  public void login(final String fileConfKey, final String principalConfKey) throws IOException {
    // Passes a null host, and the three-argument form never reads that argument.
    login(fileConfKey, principalConfKey, null);
  }

  @Override
  public void login(final String fileConfKey, final String principalConfKey,
                    final String localhost) throws IOException {
    String clientZkQuorumServers = ZKConfig.getClientZKQuorumServersString(getConf());
    String connectString;
    // A dedicated client quorum takes priority, and the server quorum string is only the fallback.
    if (clientZkQuorumServers != null) {
      connectString = clientZkQuorumServers;
    } else {
      connectString = ZKConfig.getZKQuorumServersString(getConf());
    }

    // Set as a JVM-wide system property before the ZooKeeper client is constructed.
    System.setProperty("zookeeper.basic.auth.enabled", "true");
    // Defaults to 90000 ms, which is 90 seconds.
    int sessionTimeoutMs = getConf().getInt("zookeeper.session.timeout", 90000);
    // The watcher ignores all events, and try-with-resources closes the session once the krb5.conf
    // fetch and the login finish.
    try (ZooKeeper zk = new ZooKeeper(connectString, sessionTimeoutMs, event -> {
    })) {
      String userName = getConf().get("hbase.basic.auth.username");
      String password = getConf().get("hbase.basic.auth.password");
      // Both credentials are attached under the schemes "username" and "password" before the znode
      // read, so that read carries them.
      zk.addAuthInfo("username", userName.getBytes(StandardCharsets.UTF_8));
      zk.addAuthInfo("password", password.getBytes(StandardCharsets.UTF_8));
      fetchKrb5ConfAndPerformLogin(zk, userName, password);
    } catch (InterruptedException e) {
      LOG.error("Exception occurred while performing zookeeper operations", e);
      throw new IOException(e);
    }
  }

  private void fetchKrb5ConfAndPerformLogin(ZooKeeper zk, String userName, String password) throws IOException {
    String hbaseTmpDir = getConf().get("hbase.tmp.dir");
    // Example: with hbase.tmp.dir "/tmp/hbase" and a JVM start time of 12345, the path is
    // "/tmp/hbase/12345_krb5.conf".
    String krb5ConfFilePath = hbaseTmpDir + "/" + ManagementFactory.getRuntimeMXBean().getStartTime()
        + "_krb5.conf";
    byte[] krb5Data = null;
    // Only the first login in this JVM finds no file and reads ZooKeeper, and later calls skip
    // straight to the login.
    if (!new File(krb5ConfFilePath).exists()) {
      LOG.debug("krb5.conf doesn't exist in local path {}, fetch the data from Zookeeper and write locally",
        krb5ConfFilePath);
      // With the defaults this is "/hbase/basic-auth/krb5.conf".
      String basicAuthZNode = getConf().get("zookeeper.znode.parent", "/hbase") + "/"
          + getConf().get("zookeeper.znode.basicAuth", "basic-auth") + "/" + "krb5.conf";
      try {
        // Any failure of the read, such as a missing node or a refused auth, becomes an
        // IOException.
        krb5Data = zk.getData(basicAuthZNode, false, new Stat());
      } catch (Exception e) {
        LOG.error("Exception occurred while fetching the {} znode", basicAuthZNode, e);
        throw new IOException(e);
      }

      // A null result means the znode holds no content, so there is nothing to write.
      if (krb5Data == null) {
        LOG.error("Krb5.conf ZNode content is null, can't authenticate");
        throw new IOException("Couldn't get data from ZNode:" + basicAuthZNode);
      }

      String krb5ConfContent = new String(krb5Data, StandardCharsets.UTF_8);
      Path tmpDir = Paths.get(hbaseTmpDir);
      Files.createDirectories(tmpDir);
      // The directory is restricted to its owner before the file is written into it.
      setPermission(tmpDir, false);
      generateAndSetKrb5Conf(krb5ConfFilePath, krb5ConfContent);
    } else {
      LOG.info("krb5.conf already exist in local path {}, reuse it", krb5ConfFilePath);
    }
    try {
      // This runs on both the fetch path and the reuse path.
      BasicAuthUtil.loginUsingContext(userName, password);
    } catch (LoginException e) {
      throw new IOException(e);
    }
  }

  /**
   * Writes the content, narrows its permissions, registers its deletion at exit, points
   * java.security.krb5.conf at it and reloads the Kerberos config, in that order.
   */
  private void generateAndSetKrb5Conf(String krb5ConfFilePath, String krb5ConfContent) throws IOException {
    LOG.debug("Creating local temporary file {} for writing krb5.conf file", krb5ConfFilePath);
    try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(krb5ConfFilePath))) {
      bufferedWriter.write(krb5ConfContent);
    } catch (IOException e) {
      LOG.error("Exception occurred while generating the krb5.com file at {} ", krb5ConfFilePath,  e);
      throw e;
    }
    // Leaves the file readable and writable by its owner only, with no execute bit.
    setPermission(Paths.get(krb5ConfFilePath), true);

    // Delete krb5.conf file when the program exits
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        // A failed delete is only logged, so JVM shutdown is not affected.
        if (!new File(krb5ConfFilePath).delete()) {
          LOG.warn("Failed to delete the krb5.conf file {}", krb5ConfFilePath);
        } else {
          LOG.debug("Deleted the krb5.conf file {} successfully", krb5ConfFilePath);
        }
      }
    });
    // set the java system property for krb5.conf
    System.setProperty("java.security.krb5.conf", krb5ConfFilePath);
    // refresh the Config class cache to load the krb5.conf file again
    try {
      // Config.refresh must follow the setProperty call, because otherwise cached realm and KDC
      // settings would stay in use.
      Config.refresh();
    } catch (KrbException e) {
      LOG.error("Exception occurred while refreshing the krb.conf", e);
      throw new IOException(e);
    }
  }

  /**
   * Set permission for the file.
   */
  private void setPermission(Path path, boolean isKrb5ConfFile) throws IOException {
    // The switch defaults to true, and when it is false both the directory and the file keep
    // whatever permissions they were created with.
    if (!getConf().getBoolean("hbase.basic.auth.set.krb5conf.file.perm", true)) {
      LOG.warn("hbase.basic.auth.set.krb5conf.file.perm is disabled, ignore permission set for {}", path);
      return;
    }
    // On Windows the File setters limit read and write to the owner, and the execute bit is
    // cleared for everyone on krb5.conf but kept for the owner on the directory.
    if (JVM.windows) {
      File file = new File(path.toString());
      file.setReadable(true, true);
      file.setWritable(true, true);
      if (isKrb5ConfFile) {
        // set executable to be false
        file.setExecutable(false, false);
      } else {
        file.setExecutable(true, true);
      }
    } else {
      // On POSIX systems krb5.conf gets owner read and write (600), and the directory also gets
      // owner execute (700) so it can be entered.
      Set<PosixFilePermission> perms = EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
      // If not krb5.conf file, then we need this execution permission.
      if (!isKrb5ConfFile) {
        perms.add(PosixFilePermission.OWNER_EXECUTE);
      }
      Files.setPosixFilePermissions(path, perms);
    }
  }
}
