/*
 * Keeps the setup wizard's database passwords in decoded form and derives the encoded password on
 * demand. It also carries a system user and that user's password for connections made with
 * administrative rights. Equality and hash codes combine the superclass state with both decoded
 * passwords, so two wrappers that differ only in a password are unequal.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.mail.api.SecurityUtils;

import java.util.Objects;

/**
 * Wrapper class around {@link DatabaseConfigInfo}.
 *
 */
@JsonData
public class DatabaseConfigInfoW extends DatabaseConfigInfo {

    /**
     * Starts empty rather than null, so getEncodedPassword can call toCharArray before any
     * password was set.
     */
    private String decodedPassword = "";

    /**
     * Read together with systemUser by the checkers' testSystemConnection.
     */
    private String decodedSystemPassword = "";

    private String systemUser = "";

    @Override
    public String getDecodedPassword() {
        return decodedPassword;
    }

    @Override
    public void setDecodedPassword(char[] password) {
        // Copies the characters into a new String; a null array throws a NullPointerException.
        this.decodedPassword = new String(password);
    }

    @Override
    public String getEncodedPassword() {
        // Computed on every call from the decoded field; no encoded value is stored.
        return SecurityUtils.encodePassword(decodedPassword.toCharArray());
    }

    @Override
    public void setEncodedPassword(String password) {
        // Decodes at once, so only the decoded form is held.
        this.decodedPassword = SecurityUtils.decodePassword(password);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the superclass hash, so the inherited settings count as well as the two
        // passwords.
        int result = super.hashCode();
        result = prime * result + (decodedPassword == null ? 0 : decodedPassword.hashCode());
        result = prime * result + (decodedSystemPassword == null ? 0 : decodedSystemPassword.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Exact class comparison, so a plain DatabaseConfigInfo with equal settings never equals a
        // wrapper, and the cast below cannot fail.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DatabaseConfigInfoW other = (DatabaseConfigInfoW)obj;
        if (!Objects.equals(decodedPassword, other.decodedPassword)) {
            return false;
        }
        if (!Objects.equals(decodedSystemPassword, other.decodedSystemPassword)) {
            return false;
        }
        return true;
    }

    /**
     * @return decoded system user password.
     */
    public String getDecodedSystemPassword() {
        return decodedSystemPassword;
    }

    /**
     * @param decodedSystemPassword the decodedSystemPassword to set
     */
    public void setDecodedSystemPassword(String decodedSystemPassword) {
        this.decodedSystemPassword = decodedSystemPassword;
    }

    /**
     * @return the system user name
     */
    public String getSystemUser() {
        return systemUser;
    }

    /**
     * @param systemUser the systemUser to set
     */
    public void setSystemUser(String systemUser) {
        this.systemUser = systemUser;
    }

}
