/*
 * Performs a password-based Kerberos login through JAAS and installs the result as Hadoop's
 * process-wide login user. loginUsingContext builds a Subject with the Kerberos principal, a
 * BasicAuthJaasConf and a callback handler that supplies the password, and then logs in. It keeps
 * the conf name, JAAS config, handler and LoginContext on a BasicAuthUserGroupInformation so later
 * relogins can repeat the same login. getBasicAuthRenewalChore optionally wraps
 * reLoginWithPassword in a ScheduledChore that runs at a fixed interval.
 */
package org.apache.hudi.org.apache.hadoop.hbase.security;

import java.io.IOException;
import java.security.Principal;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.BasicAuthUserGroupInformation;
import org.apache.hadoop.security.BasicUser;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hudi.org.apache.hadoop.hbase.AuthUtil;
import org.apache.hudi.org.apache.hadoop.hbase.ScheduledChore;
import org.apache.hudi.org.apache.hadoop.hbase.Stoppable;
import org.apache.yetus.audience.InterfaceAudience;
import org.apache.zookeeper.server.auth.SaslClientPasswdCallbackHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class BasicAuthUtil {
  private static final Logger LOG = LoggerFactory.getLogger(BasicAuthUtil.class);

  /**
   * Creates a {@link ScheduledChore} when basic auth is enabled, that can fetch/refresh the
   * credentials. If not using basic auth, a null value will be returned.
   * @param ugi Connecting UserGroupInformation
   * @param conf Configuration
   */
  public static ScheduledChore getBasicAuthRenewalChore(UserGroupInformation ugi,
                                                        Configuration conf) {
    // Returns null when the UGI has no Kerberos credentials or renewal chores are disabled, so
    // callers must handle null.
    if (!ugi.hasKerberosCredentials() || !AuthUtil.isAuthRenewalChoreEnabled(conf)) {
      return null;
    }

    Stoppable stoppable = AuthUtil.createDummyStoppable();
    // Defaults to 30 seconds, and the same value is used as both the initial delay and the period.
    int interval = conf.getInt("hbase.client.basic.auth.renewal.interval", 30);
    return new ScheduledChore("RefreshBasicAuthCredentials", stoppable, interval, interval, TimeUnit.SECONDS) {
      @Override
      protected void chore() {
        // The cast requires the UGI to be a BasicAuthUserGroupInformation, and an IOException is
        // only logged, so the chore runs again at the next period.
        try {
          ((BasicAuthUserGroupInformation)ugi).reLoginWithPassword(true);
        } catch (IOException e) {
          LOG.error("Got exception while trying to refresh credentials: " + e.getMessage(), e);
        }
      }
    };
  }

  /**
   * Do a basic auth login.
   */
  public static void loginUsingContext(String username, String password) throws LoginException {
    Set<Principal> principals= new HashSet<>();
    KerberosPrincipal kerberosPrincipal = new KerberosPrincipal(username);
    principals.add(kerberosPrincipal);
    // The Subject is created writable (false) because a BasicUser principal is added to it after
    // login.
    Subject subject = new Subject(false, principals, new HashSet(), new HashSet());

    javax.security.auth.login.Configuration krbConf = BasicAuthUtil.usePassword(username);
    // This name selects the entry that the LoginContext looks up in krbConf.
    String confName = "hadoop-kerberos";
    // The handler answers the login module's name and password callbacks with these credentials.
    CallbackHandler callback = new SaslClientPasswdCallbackHandler(username, password);
    LoginContext loginContext;
    try {
      loginContext = new LoginContext(confName, subject, callback, krbConf);
      loginContext.login();
    } catch (LoginException e) {
      LOG.error("Exception occurred while doing Basic Authentication login for user {} ", username, e);
      throw e;
    }

    BasicUser user = new BasicUser(kerberosPrincipal.getName(),
      UserGroupInformation.AuthenticationMethod.KERBEROS, loginContext);
    // The BasicUser, which holds the LoginContext, sits next to the KerberosPrincipal in the
    // Subject's principals.
    loginContext.getSubject().getPrincipals().add(user);

    BasicAuthUserGroupInformation ugi = new BasicAuthUserGroupInformation(loginContext.getSubject());
    // These fields keep everything a later password relogin needs to rebuild the same
    // LoginContext.
    ugi.setConfName(confName);
    ugi.setKrbConf(krbConf);
    ugi.setCallbackHandler(callback);
    ugi.setLogin(loginContext);
    // Set the login user
    UserGroupInformation.setLoginUser(ugi);
  }

  private static javax.security.auth.login.Configuration usePassword(String principal) {
    // Each call builds a new JAAS configuration bound to the given principal.
    return new BasicAuthJaasConf(principal);
  }
}
