package org.apache.hudi.security;

import java.security.PrivilegedExceptionAction;
import java.util.Base64;

import org.apache.hadoop.security.UserGroupInformation;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Makes the SPNEGO token for an HTTP "Authorization: Negotiate" header, from the Kerberos
 * credentials of the logged-in user.
 */
public class SpnegoAuthenticator {
  private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

  private static final String KRB5_PRINCIPAL_NAME_OID = "1.2.840.113554.1.2.2.1";

  /**
   * @param serverPrincipal the service principal of the server, e.g. HTTP/host.example
   * @param curUser the logged-in user, whose Kerberos credentials make the token
   * @return the token, Base64 encoded
   */
  public String authenticateAndGetToken(String serverPrincipal, String curUser) throws Exception {
    byte[] token = UserGroupInformation.getLoginUser().doAs((PrivilegedExceptionAction<byte[]>) () -> {
      GSSManager manager = GSSManager.getInstance();
      GSSName serverName = manager.createName(serverPrincipal, new Oid(KRB5_PRINCIPAL_NAME_OID));
      GSSContext context = manager.createContext(serverName, new Oid(SPNEGO_OID), null, GSSContext.DEFAULT_LIFETIME);
      try {
        context.requestMutualAuth(true);
        context.requestCredDeleg(false);
        return context.initSecContext(new byte[0], 0, 0);
      } finally {
        context.dispose();
      }
    });
    return Base64.getEncoder().encodeToString(token);
  }
}
