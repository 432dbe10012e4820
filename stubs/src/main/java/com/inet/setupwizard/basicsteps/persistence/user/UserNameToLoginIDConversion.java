// Stand-in for the platform's user name to login conversion, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.persistence.user;

import java.util.Collections;
import java.util.List;

import com.inet.usersandgroups.api.user.LoginSettings;

/**
 * Turns the user name of an older version into the login of a user account.
 */
public class UserNameToLoginIDConversion {

    private final String username;

    /**
     * @param username the user name
     */
    public UserNameToLoginIDConversion( String username ) {
        this.username = username;
    }

    /**
     * @return the login: the user name with the built-in login source "system"
     */
    public List<LoginSettings> settings() {
        return Collections.singletonList( new LoginSettings( "system", username, null ) );
    }
}
