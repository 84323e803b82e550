/*
 * Re-logs a password-based Kerberos user in through JAAS, reusing the login context, configuration
 * name, JAAS configuration and callback handler stored on the instance. All four setters must be
 * called before reLoginWithPassword. That method can skip the work while the ticket-granting
 * ticket is still fresh; otherwise it logs out and logs in again under the subject lock. The
 * stored context is replaced only after a successful login.
 */
package org.apache.hadoop.security;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.hadoop.util.Time;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * User provider which inherits UserGroupInformation so no conflicting with kerberos.
 */
@InterfaceAudience.Private
public class BasicAuthUserGroupInformation extends UserGroupInformation {
    /**
     * Volatile because reLoginWithPassword reads it without a lock, and relogin compares it again
     * under the subject lock to spot a relogin that another thread has already finished.
     */
    private volatile LoginContext login;
    private String confName;
    private Configuration krbConf;
    private CallbackHandler callback;

    public BasicAuthUserGroupInformation(Subject subject) {
        super(subject);
    }
    /**
     * Fraction of a ticket's lifetime after which a relogin is due: a ticket valid from hour 0 to
     * hour 10 is refreshed from hour 8 on.
     */
    private static final float TICKET_RENEW_WINDOW = 0.80f;

    /**
     * Returns the first private Kerberos ticket that SecurityUtil treats as an original TGT, or
     * null when the subject holds none.
     */
    private KerberosTicket getTGT() {
        Set<KerberosTicket> tickets = getSubject()
                .getPrivateCredentials(KerberosTicket.class);
        for (KerberosTicket ticket : tickets) {
            if (SecurityUtil.isOriginalTGT(ticket)) {
                return ticket;
            }
        }
        return null;
    }

    public static Optional<ExecutorService> getKerberosLoginRenewalExecutor() {
        return UserGroupInformation.getKerberosLoginRenewalExecutor();
    }

    /**
     * With checkTGT false the relogin always runs. With true it is skipped while a TGT exists and
     * its refresh time is still ahead. Users without Kerberos credentials only get a warning.
     */
    public void reLoginWithPassword(boolean checkTGT) throws IOException{
        if (hasKerberosCredentials()) {
            LoginContext login = getLogin();
            if (login == null) {
                throw new KerberosAuthException("loginUserWithPassword must be done first");
            }
            if (checkTGT) {
                // if the TGT is still valid, no need to re-login
                KerberosTicket tgt = getTGT();
                if (tgt != null && Time.now() < getRefreshTime(tgt)) {
                    return;
                }
            }
            relogin(login, false);
        } else {
            LOG.warn("To reLogin with credentials, AuthenticationMethod is not KERBEROS");
        }
    }

    private void relogin(LoginContext login, boolean ignoreLastLoginTime)
            throws IOException {
        // ensure the relogin is atomic to avoid leaving credentials in an
        // inconsistent state.
        synchronized(getSubjectLock()) {
            // another racing thread may have beat us to the relogin.
            if (login == getLogin()) {
                unprotectedRelogin(login, ignoreLastLoginTime);
            }
        }
    }

    Object getSubjectLock() {
        Subject subject = getSubject();
        // lock on the subject's private credentials when a subject exists
        return subject == null ? this : subject.getPrivateCredentials();
    }

    /**
     * Logout runs first so the old credentials leave the shared Subject. The new context logs into
     * that same Subject. On LoginException the stored context is left unchanged and the error
     * carries the user name.
     */
    private void unprotectedRelogin(LoginContext login, boolean ignoreLastLoginTime)
            throws IOException {
        try {
            LOG.debug("Initiating logout for {}", getUserName());
            login.logout();
            // make a new login context and login.
            login = new LoginContext(confName, login.getSubject(), callback, krbConf);
            LOG.debug("Initiating re-login for {}", getUserName());
            login.login();
            fixKerberosTicketOrder();
            // set a new login context for next relogin
            setLogin(login);
        } catch (LoginException le) {
            KerberosAuthException kae = new KerberosAuthException("Login failure", le);
            kae.setUser(getUserName());
            throw kae;
        }
    }

    /**
     * Start time plus 80 percent of the lifetime, truncated to long; start 1000 ms and end 11000
     * ms give 9000 ms.
     */
    private long getRefreshTime(KerberosTicket tgt) {
        long start = tgt.getStartTime().getTime();
        long end = tgt.getEndTime().getTime();
        return start + (long) ((end - start) * TICKET_RENEW_WINDOW);
    }

    public void setLogin(LoginContext login) {
        this.login = login;
    }

    public LoginContext getLogin() {
        return login;
    }

    public void setConfName(String confName) {
        this.confName = confName;
    }

    public void setKrbConf(Configuration krbConf) {
        this.krbConf = krbConf;
    }

    public void setCallbackHandler(CallbackHandler callback) {
        this.callback = callback;
    }
}
