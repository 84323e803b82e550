package org.apache.hudi.org.apache.hbase.thirdparty.org.eclipse.jetty.security;

import org.apache.hudi.javax.servlet.ServletRequest;
import org.apache.hudi.org.apache.hbase.thirdparty.org.eclipse.jetty.server.UserIdentity;

/** 
 * LoginService
 * <p>
 *
 * Implementations of this interface provide a mechanism for:
 *   - authenticating users 
 *   - managing user identities and roles
 */
public interface LoginService
{
    /** Get the name of the login service (used for logging).
     * @return the login service name
     */
    String getName();
    
    /**
     * Login a user.
     *
     * @param username the user name
     * @param credentials A username specific credential (eg password) that is used to authenticate the user.
     * The actual type and contents of the credentials is scheme and user specific and opaque to the container.
     * @param request The request if there was one
     * @return A populated UserIdentity object or null if login failed.
     */
    UserIdentity login(String username, Object credentials, ServletRequest request);

    /**
     * Validate a UserIdentity.
     *
     * @param user A UserIdentity previously created by a call to {@link #login(String, Object, ServletRequest)}
     * @return true if the identity represented by the UserIdentity is still valid.
     */
    boolean validate(UserIdentity user);
    
    /**
     * Get this service's IdentityService.
     * @return the IdentityService.
     */
    IdentityService getIdentityService();

    /**
     * Set the IdentityService associated with this LoginService.
     * @param service the IdentityService.
     */
    void setIdentityService(IdentityService service);

    /**
     * Logout a UserIdentity
     * @param user A UserIdentity returned earlier by {@link #login(String, Object, ServletRequest)}
     */
    void logout(UserIdentity user);
}
