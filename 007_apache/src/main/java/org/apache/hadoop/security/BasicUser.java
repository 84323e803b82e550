/*
 * Subclass of User whose constructor passes the name, authentication method and login context
 * unchanged to User.
 */
package org.apache.hadoop.security;

import javax.security.auth.login.LoginContext;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * To differ different user instances.
 */
@InterfaceAudience.Private
public class BasicUser extends User {

    public BasicUser(String name, UserGroupInformation.AuthenticationMethod authMethod, LoginContext login) {
        super(name, authMethod, login);
    }
}
