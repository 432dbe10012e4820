/*
 * Holds database connection data for the setup step with the password kept in plain form, and adds
 * a system user and a system password to what the base class carries. The encoded form is produced
 * only when asked for, through SecurityUtils, and both password setters write the same plain
 * field. A value read through either password getter therefore reflects the last call to either
 * setter. Equality and hashing extend the base class result with the two passwords.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.core.utils.SecurityUtils;

import java.util.Objects;

@JsonData
public class DatabaseConfigInfoW extends DatabaseConfigInfo
{

    /**
     * Starts empty rather than null, so getEncodedPassword can call toCharArray before any setter
     * has run.
     */
    private String decodedPassword = "";

    private String decodedSystemPassword = "";

    private String systemUser = "";

    @Override
    public String getDecodedPassword()
    {
        return decodedPassword;
    }

    @Override
    public void setDecodedPassword(char[] decodedPassword)
    {
        // The characters are copied into a new String, so later changes to the caller's array do
        // not affect the stored password.
        this.decodedPassword = new String(decodedPassword);
    }

    @Override
    public String getEncodedPassword()
    {
        return SecurityUtils.encodePassword(decodedPassword.toCharArray());
    }

    @Override
    public void setEncodedPassword(String password)
    {
        // Only the decoded result is stored, so a later getEncodedPassword encodes it again
        // instead of keeping the given string.
        this.decodedPassword = SecurityUtils.decodePassword(password);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((decodedPassword == null) ? 0 : decodedPassword.hashCode());
        result = prime * result + ((decodedSystemPassword == null) ? 0 : decodedSystemPassword.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if( this == obj )
        {
            return true;
        }

        // The base comparison runs first, and obj is cast only after the exact class match below
        // has passed.
        if( !super.equals( obj ) )
        {
            return false;
        }

        if( getClass() != obj.getClass() )
        {
            return false;
        }

        final DatabaseConfigInfoW other = (DatabaseConfigInfoW)obj;

        if( !Objects.equals( decodedPassword, other.decodedPassword ) )
        {
            return false;
        }

        if( !Objects.equals( decodedSystemPassword, other.decodedSystemPassword ) )
        {
            return false;
        }

        return true;
    }

    public String getDecodedSystemPassword()
    {
        return decodedSystemPassword;
    }

    public void setDecodedSystemPassword( String decodedSystemPassword )
    {
        this.decodedSystemPassword = decodedSystemPassword;
    }

    public String getSystemUser()
    {
        return systemUser;
    }

    public void setSystemUser( String systemUser )
    {
        this.systemUser = systemUser;
    }

}
