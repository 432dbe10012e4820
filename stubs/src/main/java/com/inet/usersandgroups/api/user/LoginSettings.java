// Stand-in for the platform's login entry of an account, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.user;

import java.util.Objects;

/**
 * One way of an account to sign in: the login source (e.g. "system"), the login name and a source specific value
 * such as the password hash.
 */
public class LoginSettings {

    private final String loginSource;

    private final String loginID;

    private final String additionalData;

    /**
     * For the JSON reader, which fills the fields of the stored accounts.
     */
    private LoginSettings() {
        this( null, null, null );
    }

    /**
     * @param loginSource the login source, e.g. "system"
     * @param loginID the login name
     * @param additionalData the source specific data, e.g. the password token, may be null
     */
    public LoginSettings( String loginSource, String loginID, String additionalData ) {
        this.loginSource = loginSource;
        this.loginID = loginID;
        this.additionalData = additionalData;
    }

    /**
     * @return the login source
     */
    public String getLoginSource() {
        return loginSource;
    }

    /**
     * @return the login name
     */
    public String getLoginID() {
        return loginID;
    }

    /**
     * @return the source specific data, may be null
     */
    public String getAdditionalData() {
        return additionalData;
    }

    /**
     * Whether this entry has the same source and login name (ignoring case) as the other.
     * @param other the other entry
     * @return true if both denote the same login
     */
    public boolean isSameLogin( LoginSettings other ) {
        return other != null && Objects.equals( loginSource, other.loginSource ) && loginID != null && loginID.equalsIgnoreCase( other.loginID );
    }

    @Override
    public int hashCode() {
        return Objects.hash( loginSource, loginID == null ? null : loginID.toLowerCase() );
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof LoginSettings && isSameLogin( (LoginSettings)obj ) && Objects.equals( additionalData, ((LoginSettings)obj).additionalData );
    }

    @Override
    public String toString() {
        return loginSource + ":" + loginID;
    }
}
